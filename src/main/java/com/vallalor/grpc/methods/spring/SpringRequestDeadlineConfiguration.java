/*
 * Reads request deadlines from Spring properties: the value under each configuration key is
 * fetched as a string and turned into a Duration by one shared converter, so a deadline can be set
 * through any property source the resolver covers.
 */
package com.vallalor.grpc.methods.spring;

import com.vallalor.grpc.methods.configuration.AbstractRequestDeadlineConfiguration;

import jakarta.annotation.Nullable;

import java.time.Duration;

import org.springframework.core.env.PropertyResolver;

/**
 * <p>Retrieves the deadline from the Spring property resolver</p>
 *
 */
public class SpringRequestDeadlineConfiguration extends AbstractRequestDeadlineConfiguration {
    private final PropertyResolver m_propertyResolver;

    private static final StringToDurationConverter STRING_TO_DURATION_CONVERTER = new StringToDurationConverter();


    public SpringRequestDeadlineConfiguration(PropertyResolver propertyResolver) {
        m_propertyResolver = propertyResolver;

        // Runs only after the resolver is assigned, so any deadline lookup made while setting the
        // default finds it in place.
        updateDefaultDeadline();
    }

    @Override
    @Nullable
    public Duration getConfiguredDeadline(String configurationKey) {
        return STRING_TO_DURATION_CONVERTER.convert(m_propertyResolver.getProperty(configurationKey, String.class));
    }
}
