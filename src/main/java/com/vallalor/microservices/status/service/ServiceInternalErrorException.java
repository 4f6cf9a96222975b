/*
 * A status exception for an internal error; its Builder inherits each with method, and build
 * passes the builder to the StatusException constructor.
 */
package com.vallalor.microservices.status.service;

public class ServiceInternalErrorException extends StatusException {
    protected ServiceInternalErrorException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ServiceInternalErrorException build() {
            return new ServiceInternalErrorException(this);
        }
    }
}
