/*
 * A status exception for an exceeded deadline; its Builder inherits each with method, and build
 * passes the builder to the StatusException constructor.
 */
package com.vallalor.microservices.status.service;

public class ServiceDeadlineExceededException extends StatusException {
    protected ServiceDeadlineExceededException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ServiceDeadlineExceededException build() {
            return new ServiceDeadlineExceededException(this);
        }
    }
}
