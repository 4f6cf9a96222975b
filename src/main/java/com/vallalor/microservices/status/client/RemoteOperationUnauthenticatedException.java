/*
 * A concrete RemoteStatusException with no own state. Its Builder names itself as the type
 * parameter, so with calls return it and build produces this exception without a cast.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationUnauthenticatedException extends RemoteStatusException {
    protected RemoteOperationUnauthenticatedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationUnauthenticatedException build() {
            return new RemoteOperationUnauthenticatedException(this);
        }
    }
}
