/*
 * A concrete RemoteStatusException with no state of its own. Its Builder names itself as T, so
 * chained with calls keep this builder and build returns this class.
 */
package com.vallalor.microservices.status.client;

public class RemoteInternalErrorException extends RemoteStatusException {
    protected RemoteInternalErrorException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteInternalErrorException build() {
            return new RemoteInternalErrorException(this);
        }
    }
}
