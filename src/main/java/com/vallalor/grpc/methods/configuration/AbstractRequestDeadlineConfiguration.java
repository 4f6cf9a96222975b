package com.vallalor.grpc.methods.configuration;

import jakarta.annotation.Nullable;

import java.time.Duration;

/**
 * <p>Deadlines from configuration: the key {@code <serviceName>.<methodName>} gives a method's deadline, and
 * {@value #DEFAULT_DEADLINE_KEY} the deadline of the methods that have none. As for the proxy clients, a deadline that is
 * not positive means none.</p>
 */
public abstract class AbstractRequestDeadlineConfiguration implements IRequestDeadlineConfiguration {
    public static final String DEFAULT_DEADLINE_KEY = "grpc.timeout";

    private volatile Duration m_defaultDeadline;

    /**
     * Reads the default deadline from configuration again.
     */
    public void updateDefaultDeadline() {
        m_defaultDeadline = getPositiveDeadline(DEFAULT_DEADLINE_KEY);
    }

    /**
     * @param configurationKey the configuration key
     * @return the deadline configured under the key, or null if none is
     */
    @Nullable
    public abstract Duration getConfiguredDeadline(String configurationKey);

    @Override
    @Nullable
    public Duration getDeadlineDurationForMethod(String serviceName, String methodName) {
        Duration deadline = getPositiveDeadline(serviceName + "." + methodName);
        return null != deadline ? deadline : m_defaultDeadline;
    }

    @Nullable
    private Duration getPositiveDeadline(String configurationKey) {
        Duration deadline = getConfiguredDeadline(configurationKey);
        return null != deadline && !deadline.isNegative() && !deadline.isZero() ? deadline : null;
    }
}
