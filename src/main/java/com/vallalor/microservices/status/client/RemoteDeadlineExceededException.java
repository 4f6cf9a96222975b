/*
 * A RemoteStatusException subclass that adds nothing. Its non-generic Builder fixes T to itself,
 * so each with call returns it and build produces this exact type.
 */
package com.vallalor.microservices.status.client;

public class RemoteDeadlineExceededException extends RemoteStatusException {
    protected RemoteDeadlineExceededException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteDeadlineExceededException build() {
            return new RemoteDeadlineExceededException(this);
        }
    }
}
