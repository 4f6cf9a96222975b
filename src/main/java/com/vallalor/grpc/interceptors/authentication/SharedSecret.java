/*
 * Holds the current, pending and previous values of one shared secret and checks a submitted
 * secret against them in that order. An unset current value is stored as empty, which turns off
 * both sending and checking, while pending and previous stay null when unset.
 */
package com.vallalor.grpc.interceptors.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A shared secret read from configuration.
 */
final class SharedSecret implements ISharedSecret {
    private final String m_current;
    private final String m_pending;
    private final String m_previous;

    SharedSecret(String current, String pending, String previous) {
        // The current value is made empty rather than null, so get() and validate() can call
        // isEmpty on it.
        m_current = null == current ? "" : current;
        m_pending = pending;
        m_previous = previous;
    }

    @Override
    public String get() {
        return m_current;
    }

    @Override
    public String getPending() {
        return m_pending;
    }

    @Override
    public String getPrevious() {
        return m_previous;
    }

    @Override
    public ValidationType validate(String submitted) {
        if (m_current.isEmpty()) {
            return ValidationType.NOSECRET;
        }
        // Once a secret is configured, a missing or empty submission fails before any comparison.
        if (null == submitted || submitted.isEmpty()) {
            throw new SecurityException("No shared secret was sent");
        }
        // If one value equals two fields, the first match wins, so current, pending and previous
        // all set to "x" report CURRENT.
        if (matches(m_current, submitted)) {
            return ValidationType.CURRENT;
        }
        if (matches(m_pending, submitted)) {
            return ValidationType.PENDING;
        }
        if (matches(m_previous, submitted)) {
            return ValidationType.PREVIOUS;
        }
        throw new SecurityException("The shared secret sent is not valid");
    }

    private static boolean matches(String value, String submitted) {
        // Unset or empty values never match. MessageDigest.isEqual compares the UTF-8 bytes
        // without stopping at the first byte that differs.
        return null != value && !value.isEmpty() && MessageDigest.isEqual(
            value.getBytes(StandardCharsets.UTF_8), submitted.getBytes(StandardCharsets.UTF_8));
    }
}
