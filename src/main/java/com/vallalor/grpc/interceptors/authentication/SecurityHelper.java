package com.vallalor.grpc.interceptors.authentication;

import jakarta.inject.Inject;

import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Hands out the shared secrets that services exchange on calls that are not secured by mutual TLS: a client sends
 * the request secret, and the server answers with the response secret. They are read from properties on each
 * use, so that rotated values take effect:
 * <pre>
 * microservices.shared_secret.request.current / .pending / .previous
 * microservices.shared_secret.response.current / .pending / .previous
 * </pre>
 * With no current value configured, the secret is neither sent nor checked.
 */
@Component
public class SecurityHelper {
    private static final String PREFIX = "microservices.shared_secret.";

    private final PropertyResolver m_propertyResolver;

    @Inject
    public SecurityHelper(PropertyResolver propertyResolver) {
        m_propertyResolver = propertyResolver;
    }

    public ISharedSecret getRequestSecret() {
        return readSecret("request");
    }

    public ISharedSecret getResponseSecret() {
        return readSecret("response");
    }

    private ISharedSecret readSecret(String kind) {
        return new SharedSecret(
            m_propertyResolver.getProperty(PREFIX + kind + ".current"),
            m_propertyResolver.getProperty(PREFIX + kind + ".pending"),
            m_propertyResolver.getProperty(PREFIX + kind + ".previous"));
    }
}
