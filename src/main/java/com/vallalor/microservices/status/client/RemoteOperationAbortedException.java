/*
 * A RemoteStatusException kind with no extra fields. Its Builder passes itself as the type
 * parameter, so with calls chain on it and build yields this specific exception.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationAbortedException extends RemoteStatusException {
    protected RemoteOperationAbortedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationAbortedException build() {
            return new RemoteOperationAbortedException(this);
        }
    }
}
