package com.vallalor.grpc.interceptors.logging;

/**
 * Generates the ids of request traces.
 */
public interface IRequestTraceIdGenerator {
    /**
     * @return a new id, unique across the environment
     */
    String generateId();
}
