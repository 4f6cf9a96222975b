/*
 * StatusServerFactory maps this exact class to gRPC ALREADY_EXISTS. Its generic Builder leaves T
 * open so subclasses keep chaining, and build returns this exception type.
 */
package com.vallalor.microservices.status.service;

public class ResourceAlreadyExistsException extends StatusException {
    protected ResourceAlreadyExistsException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ResourceAlreadyExistsException build() {
            return new ResourceAlreadyExistsException(this);
        }
    }
}
