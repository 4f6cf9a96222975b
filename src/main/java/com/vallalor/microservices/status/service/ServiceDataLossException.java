/*
 * A status exception for lost data, made through its Builder, whose inherited with methods set
 * what build hands to StatusException.
 */
package com.vallalor.microservices.status.service;

public class ServiceDataLossException extends StatusException {
    protected ServiceDataLossException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public ServiceDataLossException build() {
            return new ServiceDataLossException(this);
        }
    }
}
