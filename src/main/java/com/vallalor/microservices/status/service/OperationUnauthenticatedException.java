/*
 * StatusServerFactory sends this exact class as gRPC UNAUTHENTICATED. Its Builder stays generic in
 * the self type for subclassing, and build creates this exception class.
 */
package com.vallalor.microservices.status.service;

public class OperationUnauthenticatedException extends StatusException {
    protected OperationUnauthenticatedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationUnauthenticatedException build() {
            return new OperationUnauthenticatedException(this);
        }
    }
}
