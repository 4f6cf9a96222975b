/*
 * A concrete RemoteStatusException with nothing added. Its Builder is its own type parameter, so
 * chained with calls return it and build constructs this exact exception.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationCancelledException extends RemoteStatusException {
    protected RemoteOperationCancelledException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationCancelledException build() {
            return new RemoteOperationCancelledException(this);
        }
    }
}
