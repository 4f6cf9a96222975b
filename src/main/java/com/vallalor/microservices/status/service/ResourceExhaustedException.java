/*
 * StatusServerFactory sends this exact class as gRPC RESOURCE_EXHAUSTED. Its Builder keeps T
 * generic for subclasses, and build produces this specific exception.
 */
package com.vallalor.microservices.status.service;

public class ResourceExhaustedException extends StatusException {
    protected ResourceExhaustedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ResourceExhaustedException build() {
            return new ResourceExhaustedException(this);
        }
    }
}
