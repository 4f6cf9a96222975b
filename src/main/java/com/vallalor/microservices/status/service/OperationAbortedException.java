/*
 * StatusServerFactory maps this exact class to gRPC ABORTED. Its Builder stays generic in T so it
 * can be subclassed and still chain, and build returns this class.
 */
package com.vallalor.microservices.status.service;

public class OperationAbortedException extends StatusException {
    protected OperationAbortedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationAbortedException build() {
            return new OperationAbortedException(this);
        }
    }
}
