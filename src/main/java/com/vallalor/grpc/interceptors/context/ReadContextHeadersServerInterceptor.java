package com.vallalor.grpc.interceptors.context;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class is suitable for use on gRPC servers to read context from headers sent by clients.
 */
@Component
public class ReadContextHeadersServerInterceptor implements ServerInterceptor {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(ReadContextHeadersServerInterceptor.class);

    private final Collection<IContextProvider> m_contextProviders;

    /**
     * Constructor
     *
     * @param contextProviders context providers able to derive new context from incoming headers
     */
    @Inject
    public ReadContextHeadersServerInterceptor(Collection<IContextProvider> contextProviders) {
        this.m_contextProviders = contextProviders;
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
        final ServerCall<ReqT, RespT> call,
        final Metadata headers,
        final ServerCallHandler<ReqT, RespT> next) {

        // The context is built once per call, before the handler starts, and
        // Contexts.interceptCall makes it current around each listener callback.
        Context context = getContextFromHeaders(headers);
        ServerCall.Listener<ReqT> listener = Contexts.interceptCall(context, call, headers, next);

        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(listener) {
            // Null until the first message arrives, and each later message replaces it.
            private RequestContextLookup.ID m_requestMessageID;

            @Override
            public void onMessage(ReqT requestMessage) {
                
                // Store the incoming context in RequestContextLookup, keyed by the request message.
                m_requestMessageID = new RequestContextLookup.ID(requestMessage);
                // Stored before super.onMessage so the handler can already look up the context for
                // this message while it processes it.
                RequestContextLookup.put(m_requestMessageID, context);

                super.onMessage(requestMessage);
            }

            @Override
            public void onComplete() {

                // Null when the call ends without any message having arrived, for example when it
                // is cancelled early.
                if (m_requestMessageID != null) {
                    RequestContextLookup.remove(m_requestMessageID);
                } else {
                    LOGGER.info("Completed request with no requestMessageID saved");
                }
                super.onComplete();
            }

            @Override
            public void onCancel() {

                if (m_requestMessageID != null) {
                    RequestContextLookup.remove(m_requestMessageID);
                } else {
                    LOGGER.info("Cancelled request with no requestMessageID saved");
                }
                super.onCancel();
            }
        };
    }


    // Utility methods..........................................................

    private Context getContextFromHeaders(Metadata headers) {
        // Starts from the caller's current context, so values already attached to it are kept
        // unless a provider replaces them.
        Context context = Context.current();
        
        // Providers run in collection order, and each receives the context built by the ones
        // before it, so a later provider can override an earlier value.
        for (IContextProvider contextProvider : m_contextProviders) {
            try {
                context = contextProvider.readFromHeaders(headers, context);
            } catch (IOException e) {
                LOGGER.warn("Could not read header: " + contextProvider.getClass().toString(), e);
            }
        }

        return context;
    }
}
