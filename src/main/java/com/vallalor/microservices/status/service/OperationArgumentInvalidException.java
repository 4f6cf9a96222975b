/*
 * StatusServerFactory sends this exact class as INVALID_ARGUMENT. Its Builder keeps the self type
 * T open for subclasses, so with calls chain, and build returns this type.
 */
package com.vallalor.microservices.status.service;

public class OperationArgumentInvalidException extends StatusException {
    protected OperationArgumentInvalidException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationArgumentInvalidException build() {
            return new OperationArgumentInvalidException(this);
        }
    }
}
