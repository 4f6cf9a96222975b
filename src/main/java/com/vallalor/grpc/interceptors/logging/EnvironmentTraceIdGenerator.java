package com.vallalor.grpc.interceptors.logging;

import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Generates random (type 4 UUID) trace ids, unique across the environment.
 */
@Component
public class EnvironmentTraceIdGenerator implements IRequestTraceIdGenerator {
    @Override
    public String generateId() {
        return UUID.randomUUID().toString();
    }
}
