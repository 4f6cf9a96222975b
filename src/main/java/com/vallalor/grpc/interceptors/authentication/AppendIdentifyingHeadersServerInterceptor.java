package com.vallalor.grpc.interceptors.authentication;

import io.grpc.ForwardingServerCall;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * This interceptor appends the response secret header, chosen by the request's validation type,
 * to the response headers.
 */
@Component
public class AppendIdentifyingHeadersServerInterceptor implements ServerInterceptor {

    private final SecurityHelper m_securityHelper;

    @Inject
    public AppendIdentifyingHeadersServerInterceptor(final SecurityHelper securityHelper)
    {
        m_securityHelper = securityHelper;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(final ServerCall<ReqT, RespT> call,
                                                      final Metadata requestHeaders, final ServerCallHandler<ReqT, RespT> next) {
        // Only sendHeaders is overridden, so the header is decided when headers are actually sent,
        // using the Context current at that moment.
        return next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<ReqT, RespT>(call) {
            @Override
            public void sendHeaders(final Metadata responseHeaders) {

                final ISharedSecret responseSecret = m_securityHelper.getResponseSecret();
                final ISharedSecret.ValidationType validationType = AbstractRequestValidatorInterceptor.VALIDATION_TYPE_KEY.get();

                if (validationType != ISharedSecret.ValidationType.NOSECRET)
                {
                    final String responseString;
                    if (validationType == ISharedSecret.ValidationType.PENDING)
                    {
                        responseString = responseSecret.getPending();
                    }
                    else if (validationType == ISharedSecret.ValidationType.PREVIOUS)
                    {
                        responseString = responseSecret.getPrevious();
                    }
                    else
                    {
                        responseString = responseSecret.get();
                    }
                    // A null or empty secret is skipped, so the header is left out rather than
                    // sent blank.
                    if ((null != responseString) && (!responseString.isEmpty()))
                    {
                        responseHeaders.put(ServiceCredentialConstants.RESPONSE_SECRET_HEADER, responseString);
                    }
                }
                // Headers are forwarded in every case, with or without the added entry.
                super.sendHeaders(responseHeaders);
            }
        }, requestHeaders);
    }
}
