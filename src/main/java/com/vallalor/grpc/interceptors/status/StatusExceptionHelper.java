package com.vallalor.grpc.interceptors.status;

import com.vallalor.grpc.interceptors.logging.ServiceNameHelper;
import com.vallalor.grpc.status.StatusServerFactory;
import com.vallalor.microservices.status.service.ErrorSource;
import com.vallalor.microservices.status.service.OperationUnauthenticatedException;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.StatusRuntimeException;

/**
 * Builds the status exceptions interceptors end calls with before the service is reached.
 */
public final class StatusExceptionHelper {
    private StatusExceptionHelper() {
    }

    /**
     * @param cause why the caller could not be authenticated
     * @return an unauthenticated exception blaming the caller
     */
    public static OperationUnauthenticatedException buildOperationUnauthenticatedException(Throwable cause) {
        return new OperationUnauthenticatedException.Builder<>()
            .withMessage(cause.getMessage())
            .withCause(cause)
            .withErrorSource(ErrorSource.Client)
            .build();
    }

    /**
     * @param fullMethodName the called method
     * @param exception the exception to end the call with
     * @return the status exception, with trailers naming this service (from the logging context or environment)
     */
    public static StatusRuntimeException getStatusRuntimeException(String fullMethodName, StatusException exception) {
        return new StatusServerFactory(ServiceNameHelper.getServiceNameFromMDCOrEnv())
            .getProtoException(fullMethodName, exception);
    }
}
