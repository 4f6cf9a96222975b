package com.vallalor.grpc.interceptors.context;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;

import jakarta.inject.Inject;

import java.util.Collection;

import org.springframework.stereotype.Component;

/**
 * This class is suitable for use on gRPC clients to send the caller's context in headers, for
 * {@link ReadContextHeadersServerInterceptor} to read on the server.
 */
@Component
public class WriteContextHeadersClientInterceptor implements ClientInterceptor {
    private final Collection<IContextProvider> m_contextProviders;

    /**
     * Constructor
     *
     * @param contextProviders context providers able to write the current context into outgoing headers
     */
    @Inject
    public WriteContextHeadersClientInterceptor(Collection<IContextProvider> contextProviders) {
        m_contextProviders = contextProviders;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                               final CallOptions callOptions,
                                                               final Channel next) {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {
            @Override
            public void start(Listener<RespT> responseListener, Metadata headers) {
                for (IContextProvider contextProvider : m_contextProviders) {
                    contextProvider.writeToHeaders(headers);
                }
                super.start(responseListener, headers);
            }
        };
    }
}
