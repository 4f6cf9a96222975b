/*
 * Base of the client-side exceptions that carry a failed call's message, cause, error source and
 * optional attributes. Each concrete subclass pairs with a Builder whose with methods set values
 * and return the concrete builder. That builder's build hands itself to the protected constructor,
 * which copies every value once into final fields, so a built exception never changes.
 */
package com.vallalor.microservices.status.client;

import com.vallalor.microservices.status.service.ErrorSource;

/**
 * Base of the exceptions a client gets when a called service ended the call with a status that the
 * caller's request caused.
 */
public abstract class RemoteStatusException extends RuntimeException {
    private final ErrorSource m_errorSource;
    private final String m_resourceId;
    private final String m_attributeName;
    private final String m_validationCode;
    private final String m_rangeMin;
    private final String m_rangeMax;

    /**
     * Reads the builder only here, so changing the builder afterwards does not affect an exception
     * already built. One builder can build several exceptions.
     */
    protected RemoteStatusException(Builder<?> builder) {
        super(builder.m_message, builder.m_cause);
        m_errorSource = builder.m_errorSource;
        m_resourceId = builder.m_resourceId;
        m_attributeName = builder.m_attributeName;
        m_validationCode = builder.m_validationCode;
        m_rangeMin = builder.m_rangeMin;
        m_rangeMax = builder.m_rangeMax;
    }

    public ErrorSource getErrorSource() {
        return m_errorSource;
    }

    public String getResourceId() {
        return m_resourceId;
    }

    public String getAttributeName() {
        return m_attributeName;
    }

    public String getValidationCode() {
        return m_validationCode;
    }

    public String getRangeMin() {
        return m_rangeMin;
    }

    public String getRangeMax() {
        return m_rangeMax;
    }

    /**
     * Builder shared by all remote status exceptions.
     * @param <T> the concrete builder type, returned by the with methods
     */
    public abstract static class Builder<T extends Builder<T>> {
        private String m_message;
        private Throwable m_cause;
        /**
         * Defaults to NeedsClassification, so an exception built without withErrorSource reports
         * an unclassified source rather than null.
         */
        private ErrorSource m_errorSource = ErrorSource.NeedsClassification;
        private String m_resourceId;
        private String m_attributeName;
        private String m_validationCode;
        private String m_rangeMin;
        private String m_rangeMax;

        public T withMessage(String message) {
            m_message = message;
            return self();
        }

        public T withCause(Throwable cause) {
            m_cause = cause;
            return self();
        }

        public T withErrorSource(ErrorSource errorSource) {
            m_errorSource = errorSource;
            return self();
        }

        public T withResourceId(String resourceId) {
            m_resourceId = resourceId;
            return self();
        }

        public T withAttributeName(String attributeName) {
            m_attributeName = attributeName;
            return self();
        }

        public T withValidationCode(String validationCode) {
            m_validationCode = validationCode;
            return self();
        }

        public T withRangeMin(String rangeMin) {
            m_rangeMin = rangeMin;
            return self();
        }

        public T withRangeMax(String rangeMax) {
            m_rangeMax = rangeMax;
            return self();
        }

        /**
         * Each concrete builder overrides this with its own return type, so callers get the
         * specific exception without a cast.
         */
        public abstract RemoteStatusException build();

        /**
         * The cast holds because each concrete builder declares itself as T; for example,
         * RemoteDataLossException.Builder extends Builder<RemoteDataLossException.Builder>. So
         * chained with calls keep the concrete type.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }
}
