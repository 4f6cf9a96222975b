package com.vallalor.microservices.status.service;

public class ServiceUnknownErrorException extends StatusException {
    protected ServiceUnknownErrorException(Builder<?> builder) {
        super(builder);
    }

    /**
     * Also used raw (StatusClientFactory), so the with methods of such a chain are overridden to keep this
     * builder's type after erasure.
     */
    public static class Builder<T extends Builder<T>> extends StatusException.Builder<T> {
        @Override
        public T withServiceName(String serviceName) {
            return super.withServiceName(serviceName);
        }

        @Override
        public T withOperationName(String operationName) {
            return super.withOperationName(operationName);
        }

        @Override
        public T withMessage(String message) {
            return super.withMessage(message);
        }

        @Override
        public T withCause(Throwable cause) {
            return super.withCause(cause);
        }

        @Override
        public ServiceUnknownErrorException build() {
            return new ServiceUnknownErrorException(this);
        }
    }
}
