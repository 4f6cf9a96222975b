/*
 * StatusServerFactory maps this exact class to gRPC FAILED_PRECONDITION. Its Builder keeps T
 * generic so subclasses chain with calls, and build returns this specific exception.
 */
package com.vallalor.microservices.status.service;

public class OperationPreconditionFailedException extends StatusException {
    protected OperationPreconditionFailedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationPreconditionFailedException build() {
            return new OperationPreconditionFailedException(this);
        }
    }
}
