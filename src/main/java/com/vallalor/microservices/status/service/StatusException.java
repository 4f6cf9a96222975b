/*
 * Carries the message, cause and descriptive fields of a failed service call as an unchecked
 * exception. Each subclass supplies a Builder whose build calls the subclass's protected
 * constructor, which passes the builder here. This constructor copies every builder field into a
 * final field, so later changes to the builder don't reach an exception already built. Unset
 * fields stay null, except the error source, which defaults to NeedsClassification.
 */
package com.vallalor.microservices.status.service;

/**
 * Base of the exceptions a service throws to end a call with a status. The gRPC layer turns it into the
 * status and trailers its caller reads back.
 */
public abstract class StatusException extends RuntimeException {
    private final String m_serviceName;
    private final String m_operationName;
    private final ErrorSource m_errorSource;
    private final String m_resourceId;
    private final String m_attributeName;
    private final String m_validationCode;
    private final String m_rangeMin;
    private final String m_rangeMax;

    protected StatusException(Builder<?> builder) {
        // Message and cause go to RuntimeException so getMessage and getCause report them; either
        // may be null.
        super(builder.m_message, builder.m_cause);
        m_serviceName = builder.m_serviceName;
        m_operationName = builder.m_operationName;
        m_errorSource = builder.m_errorSource;
        m_resourceId = builder.m_resourceId;
        m_attributeName = builder.m_attributeName;
        m_validationCode = builder.m_validationCode;
        m_rangeMin = builder.m_rangeMin;
        m_rangeMax = builder.m_rangeMax;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public String getOperationName() {
        return m_operationName;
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
     * Builder shared by all status exceptions.
     * @param <T> the concrete builder type, returned by the with methods
     */
    public abstract static class Builder<T extends Builder<T>> {
        private String m_message;
        private Throwable m_cause;
        private String m_serviceName;
        private String m_operationName;
        /**
         * An exception built without withErrorSource still gets a source instead of null; passing
         * null to withErrorSource overrides this.
         */
        private ErrorSource m_errorSource = ErrorSource.NeedsClassification;
        private String m_resourceId;
        private String m_attributeName;
        private String m_validationCode;
        private String m_rangeMin;
        private String m_rangeMax;

        /**
         * Each with method stores its argument as given, null included, and returns self() so
         * calls chain with the subclass builder's type; calling it again replaces the earlier
         * value.
         */
        public T withMessage(String message) {
            m_message = message;
            return self();
        }

        public T withCause(Throwable cause) {
            m_cause = cause;
            return self();
        }

        public T withServiceName(String serviceName) {
            m_serviceName = serviceName;
            return self();
        }

        public T withOperationName(String operationName) {
            m_operationName = operationName;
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
         * Each subclass builder overrides this with a covariant return of its own exception type.
         */
        public abstract StatusException build();

        /**
         * The cast is unchecked because of erasure; it is right only when the runtime builder is
         * an instance of T, as the self-bounded type parameter expects of subclasses.
         */
        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }
}
