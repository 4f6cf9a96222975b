/*
 * StatusServerFactory maps this exact class to gRPC NOT_FOUND. Its Builder stays generic in T so
 * it can be extended, and build returns this exception class.
 */
package com.vallalor.microservices.status.service;

public class ResourceNotFoundException extends StatusException {
    protected ResourceNotFoundException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ResourceNotFoundException build() {
            return new ResourceNotFoundException(this);
        }
    }
}
