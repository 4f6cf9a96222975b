/*
 * A concrete RemoteStatusException adding no members. Its Builder binds T to itself, so every with
 * call returns this builder and build creates this exact exception class.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationArgumentInvalidException extends RemoteStatusException {
    protected RemoteOperationArgumentInvalidException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationArgumentInvalidException build() {
            return new RemoteOperationArgumentInvalidException(this);
        }
    }
}
