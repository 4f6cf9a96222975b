/*
 * Checks the response secret that a server sends back in its response headers, and turns a missing
 * or wrong one into an UNAUTHENTICATED failure for the caller. The caller's listener is wrapped
 * when each call starts. The check runs when the headers arrive, and a failure found there blocks
 * later messages and replaces the status the call closes with.
 */
package com.vallalor.grpc.interceptors.authentication;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * This interceptor checks the response secret header of the server's response headers, when a response secret is
 * configured. A call whose server does not answer with it is cancelled and fails as UNAUTHENTICATED.
 */
@Component
public class ValidateServerResponseHeadersClientInterceptor implements ClientInterceptor {

    private final SecurityHelper m_securityHelper;

    @Inject
    public ValidateServerResponseHeadersClientInterceptor(final SecurityHelper securityHelper) {
        m_securityHelper = securityHelper;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                               final CallOptions callOptions, final Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(final Listener<RespT> responseListener, final Metadata requestHeaders) {
                super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                    // Set only in onHeaders when the check fails. Null means the headers passed or
                    // have not arrived yet.
                    private Status m_failure;

                    @Override
                    public void onHeaders(final Metadata responseHeaders) {
                        try {
                            m_securityHelper.getResponseSecret()
                                .validate(responseHeaders.get(ServiceCredentialConstants.RESPONSE_SECRET_HEADER));
                        } catch (final RuntimeException ex) {
                            m_failure = Status.UNAUTHENTICATED
                                .withDescription("Invalid server response: " + ex.getMessage()).withCause(ex);
                            // The call is cancelled and the headers are not passed on, so the
                            // caller's listener never sees them.
                            cancel(m_failure.getDescription(), ex);
                            return;
                        }
                        super.onHeaders(responseHeaders);
                    }

                    @Override
                    public void onMessage(final RespT message) {
                        if (null == m_failure) {
                            super.onMessage(message);
                        }
                    }

                    @Override
                    public void onClose(final Status status, final Metadata trailers) {
                        // After a failed check, the recorded UNAUTHENTICATED status replaces the
                        // status the cancellation produces, such as CANCELLED, so the caller sees
                        // why the call failed.
                        super.onClose(null == m_failure ? status : m_failure, trailers);
                    }
                }, requestHeaders);
            }
        };
    }
}
