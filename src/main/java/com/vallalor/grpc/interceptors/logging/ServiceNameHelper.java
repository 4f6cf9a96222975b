package com.vallalor.grpc.interceptors.logging;

import org.slf4j.MDC;

/**
 * Finds the name of the running service.
 */
public final class ServiceNameHelper {
    /** The environment variable naming the service when the logging context does not. */
    private static final String SERVICE_NAME_ENV = "SERVICE_NAME";

    private ServiceNameHelper() {
    }

    /**
     * @return the service name in the logging context (see {@link ServerNameInterceptor}), else the one in the
     *     {@value #SERVICE_NAME_ENV} environment variable, else null
     */
    public static String getServiceNameFromMDCOrEnv() {
        final String serviceName = MDC.get(ServerNameInterceptor.MDC_SERVICE_NAME_KEY);
        if (null != serviceName && !serviceName.isEmpty()) {
            return serviceName;
        }
        return System.getenv(SERVICE_NAME_ENV);
    }
}
