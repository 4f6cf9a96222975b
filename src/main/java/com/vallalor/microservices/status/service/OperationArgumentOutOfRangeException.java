/*
 * StatusServerFactory maps this exact class to gRPC OUT_OF_RANGE. Its generic Builder can be
 * extended and still chain with calls, and build returns this exception class.
 */
package com.vallalor.microservices.status.service;

public class OperationArgumentOutOfRangeException extends StatusException {
    protected OperationArgumentOutOfRangeException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationArgumentOutOfRangeException build() {
            return new OperationArgumentOutOfRangeException(this);
        }
    }
}
