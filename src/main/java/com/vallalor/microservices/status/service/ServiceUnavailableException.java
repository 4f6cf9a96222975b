/*
 * A status exception for an unavailable service; its Builder inherits each with method, and build
 * passes the builder to StatusException's constructor.
 */
package com.vallalor.microservices.status.service;

public class ServiceUnavailableException extends StatusException {
    protected ServiceUnavailableException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ServiceUnavailableException build() {
            return new ServiceUnavailableException(this);
        }
    }
}
