package com.vallalor.microservices.status.service;

/**
 * Which side of a call caused an error; sent in the error source trailer by its header value.
 */
public enum ErrorSource {
    /** The caller's request caused the error. */
    Client("client"),
    /** The cause of the error is not known. */
    NeedsClassification("needs-classification");

    private final String m_headerValue;

    ErrorSource(String headerValue) {
        m_headerValue = headerValue;
    }

    public String getHeaderValue() {
        return m_headerValue;
    }
}
