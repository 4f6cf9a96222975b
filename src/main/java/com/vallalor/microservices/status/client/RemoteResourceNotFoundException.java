/*
 * A RemoteStatusException subclass that adds nothing. Its Builder is its own type parameter, so
 * each with call returns this builder and build yields this specific exception type.
 */
package com.vallalor.microservices.status.client;

public class RemoteResourceNotFoundException extends RemoteStatusException {
    protected RemoteResourceNotFoundException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteResourceNotFoundException build() {
            return new RemoteResourceNotFoundException(this);
        }
    }
}
