package com.vallalor.grpc.interceptors.authentication;

import io.grpc.Metadata;

/**
 * The headers that carry the shared secrets between services.
 */
public final class ServiceCredentialConstants {
    /** The request secret a client sends, for the server to check. */
    public static final Metadata.Key<String> REQUEST_SECRET_HEADER =
        Metadata.Key.of("tableau-request-secret", Metadata.ASCII_STRING_MARSHALLER);
    /** The response secret a server sends back, for the client to check. */
    public static final Metadata.Key<String> RESPONSE_SECRET_HEADER =
        Metadata.Key.of("tableau-response-secret", Metadata.ASCII_STRING_MARSHALLER);

    private ServiceCredentialConstants() {
    }
}
