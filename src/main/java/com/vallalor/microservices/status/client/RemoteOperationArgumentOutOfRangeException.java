/*
 * A RemoteStatusException subclass with no fields of its own. Its non-generic Builder uses itself
 * as T, so with calls chain on it, and build gives this class without a cast.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationArgumentOutOfRangeException extends RemoteStatusException {
    protected RemoteOperationArgumentOutOfRangeException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationArgumentOutOfRangeException build() {
            return new RemoteOperationArgumentOutOfRangeException(this);
        }
    }
}
