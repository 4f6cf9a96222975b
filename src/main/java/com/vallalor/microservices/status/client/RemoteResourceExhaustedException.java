/*
 * A concrete RemoteStatusException with no fields of its own. Its Builder binds T to itself, so
 * with calls chain on it and build returns this exact exception class.
 */
package com.vallalor.microservices.status.client;

public class RemoteResourceExhaustedException extends RemoteStatusException {
    protected RemoteResourceExhaustedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteResourceExhaustedException build() {
            return new RemoteResourceExhaustedException(this);
        }
    }
}
