/*
 * StatusServerFactory sends this exact class as gRPC CANCELLED. Its Builder stays generic in T for
 * subclassing, and its build creates this specific exception.
 */
package com.vallalor.microservices.status.service;

public class OperationCancelledException extends StatusException {
    protected OperationCancelledException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationCancelledException build() {
            return new OperationCancelledException(this);
        }
    }
}
