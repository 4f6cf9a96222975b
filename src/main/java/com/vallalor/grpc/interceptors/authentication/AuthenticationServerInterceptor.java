/*
 * Reads the peer identity from the TLS session of each incoming call. When a session exists, the
 * call runs in a Context whose ClientInfo records that calling service name, with MutualTLS as the
 * authentication kind. Calls without a TLS session pass through with the current Context
 * unchanged. A peer certificate that cannot be verified or read fails call setup with a
 * RuntimeException.
 */
package com.vallalor.grpc.interceptors.authentication;

import com.vallalor.grpc.context.ClientInfo;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Authentication interceptor for Mutual TLS authentication. This interceptor obtains the authenticated identity
 * from a client via mtls and stores it in the ClientInfoV1 Context.
 */
@Component
@Order(1)
public class AuthenticationServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationServerInterceptor.class);
    public static final String AUTHENTICATION_MTLS = "MutualTLS";

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, Metadata requestHeaders, ServerCallHandler<ReqT, RespT> next) {
        Context context = Context.current();

        context = getAuthenticatedIdentityFromSSL(call, context);
        // The anonymous forwarding listener only wraps the listener that Contexts.interceptCall
        // returns and adds no behavior of its own.
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(
                            Contexts.interceptCall(context, call, requestHeaders, next)) {
                        };
    }

    private <ReqT, RespT> Context getAuthenticatedIdentityFromSSL(ServerCall<ReqT, RespT> call, Context context) {
        try {
            // The SSL session attribute is null on plaintext transports, which is the case that
            // skips the identity step.
            SSLSession sslSession = call.getAttributes().get(Grpc.TRANSPORT_ATTR_SSL_SESSION);

            if (null != sslSession) {
                // Update ClientInfoV1 Context to include the CallingServiceName provided from the mtls cert.
                String callingServiceName = AuthenticationHelper.getAuthenticatedIdentityFromClient(sslSession);
                ClientInfo.Builder builder = ClientInfo.newBuilder()
                        .setCallingServiceName(callingServiceName)
                        .setCallerAuthentication(AUTHENTICATION_MTLS);
                // This shadows any ClientInfo already in the Context under this key with one
                // holding only the two fields set here.
                context = context.withValue(ClientInfoV1Context.CLIENT_INFO_KEY, builder.build());
            }
            return context;

        } catch (SSLPeerUnverifiedException | CertificateException certificateException) {
            // Both checked exceptions become one unchecked exception, thrown from interceptCall
            // before the call is started.
            throw new RuntimeException("Invalid certificate in SSL session.");
        }
    }

}
