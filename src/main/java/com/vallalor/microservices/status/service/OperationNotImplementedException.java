/*
 * StatusServerFactory maps this exact class to gRPC UNIMPLEMENTED. Its Builder leaves the self
 * type T open so subclasses still chain, and build returns this exception type.
 */
package com.vallalor.microservices.status.service;

public class OperationNotImplementedException extends StatusException {
    protected OperationNotImplementedException(Builder<?> builder) {
        super(builder);
    }

    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public OperationNotImplementedException build() {
            return new OperationNotImplementedException(this);
        }
    }
}
