/*
 * A concrete RemoteStatusException with no fields of its own. Its Builder binds the type parameter
 * to itself, so chained with calls end in a build of this class.
 */
package com.vallalor.microservices.status.client;

public class RemoteDataLossException extends RemoteStatusException {
    protected RemoteDataLossException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteDataLossException build() {
            return new RemoteDataLossException(this);
        }
    }
}
