/*
 * Adds the configured request secret to the headers of each outgoing call, for the server to
 * check. Each call is wrapped around the channel's new call, and the secret is read afresh from
 * SecurityHelper when that call starts.
 */
package com.vallalor.grpc.interceptors.authentication;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * This interceptor appends the request secret header to outgoing calls, when a request secret is configured.
 */
@Component
public class AppendIdentifyingHeadersClientInterceptor implements ClientInterceptor {

    private final SecurityHelper m_securityHelper;

    @Inject
    public AppendIdentifyingHeadersClientInterceptor(final SecurityHelper securityHelper) {
        m_securityHelper = securityHelper;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                               final CallOptions callOptions, final Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(final Listener<RespT> responseListener, final Metadata requestHeaders) {
                // The secret is read at start, not when the interceptor is built, so the next call
                // uses a rotated current value. SharedSecret stores an unset current value as
                // empty, so get() is not null here.
                final String requestSecret = m_securityHelper.getRequestSecret().get();
                // With no current secret configured, no header is sent. Only the current value is
                // ever sent, never the pending or previous one.
                if (!requestSecret.isEmpty()) {
                    requestHeaders.put(ServiceCredentialConstants.REQUEST_SECRET_HEADER, requestSecret);
                }
                // The header must be added before super.start, because the headers go out when the
                // call starts.
                super.start(responseListener, requestHeaders);
            }
        };
    }
}
