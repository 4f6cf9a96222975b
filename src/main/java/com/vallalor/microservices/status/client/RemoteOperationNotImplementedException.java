/*
 * A RemoteStatusException kind that adds no state. Its Builder binds the self type to itself, so
 * with calls keep returning it and build produces this specific exception class.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationNotImplementedException extends RemoteStatusException {
    protected RemoteOperationNotImplementedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationNotImplementedException build() {
            return new RemoteOperationNotImplementedException(this);
        }
    }
}
