package com.vallalor.grpc.methods.configuration;

import jakarta.annotation.Nullable;

import java.time.Duration;

/**
 * <p>Gives the deadline of the calls to a grpc method</p>
 */
public interface IRequestDeadlineConfiguration {
    /**
     * @param serviceName the called service
     * @param methodName the called method, as the service definition names it
     * @return the time a call may take, or null for no deadline
     */
    @Nullable
    Duration getDeadlineDurationForMethod(String serviceName, String methodName);
}
