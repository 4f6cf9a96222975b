/*
 * A RemoteStatusException kind with nothing added. Its non-generic Builder uses itself as T, so
 * chained with calls keep this builder and build creates exactly this exception class.
 */
package com.vallalor.microservices.status.client;

public class RemoteResourceAlreadyExistsException extends RemoteStatusException {
    protected RemoteResourceAlreadyExistsException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteResourceAlreadyExistsException build() {
            return new RemoteResourceAlreadyExistsException(this);
        }
    }
}
