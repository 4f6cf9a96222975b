/*
 * A RemoteStatusException subclass adding no members. Its Builder passes itself as T, so every
 * chained with call returns this builder and build yields exactly this exception class.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationPreconditionFailedException extends RemoteStatusException {
    protected RemoteOperationPreconditionFailedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationPreconditionFailedException build() {
            return new RemoteOperationPreconditionFailedException(this);
        }
    }
}
