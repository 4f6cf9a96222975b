/*
 * StatusServerFactory sends this exact class as gRPC PERMISSION_DENIED. Its generic Builder can be
 * subclassed without breaking with-call chaining, and build produces this exception class.
 */
package com.vallalor.microservices.status.service;

public class OperationPermissionDeniedException extends StatusException {
    protected OperationPermissionDeniedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationPermissionDeniedException build() {
            return new OperationPermissionDeniedException(this);
        }
    }
}
