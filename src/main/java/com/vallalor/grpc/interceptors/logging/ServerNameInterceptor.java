/*
 * Wraps each server call so that every listener callback runs with this service's name in the
 * SLF4J logging MDC. The call starts unchanged, and the returned listener is wrapped. Each
 * callback takes a copy of the current MDC map, adds the name, delegates, and then restores the
 * copy. The name therefore stays on the thread only while a callback runs.
 */
package com.vallalor.grpc.interceptors.logging;

import com.google.common.annotations.VisibleForTesting;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.Map;

import org.slf4j.MDC;

/** Place logging MDC for service name when receiving requests **/
public class ServerNameInterceptor implements ServerInterceptor {

    /**
     * The logging MDC key that can be used to log a service name included again every log statement
     */
    public static final String MDC_SERVICE_NAME_KEY = "serviceName";

    /**
     * Value stored under MDC_SERVICE_NAME_KEY on every listener callback.
     */
    private final String m_serviceName;

    public ServerNameInterceptor(String serviceName) {
        m_serviceName = serviceName;
    }


    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata requestHeaders,
            ServerCallHandler<ReqT, RespT> next) {
        // Only the listener is wrapped, so this interceptor does not add the name while startCall
        // runs or when ServerCall methods such as sendHeaders or close are invoked.
        ServerCall.Listener<ReqT> listener = next.startCall(call, requestHeaders);
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<>(listener) {
            @Override
            public void onMessage(ReqT message) {
                // The restore sits in finally, so the name is removed even when the handler throws
                // and does not stay on the thread after the callback.
                Map<String, String> previousContextMap = applyServiceNameToLoggingContext();
                try {
                    super.onMessage(message);
                } finally {
                    resetLoggingContext(previousContextMap);
                }
            }

            @Override
            public void onHalfClose() {
                Map<String, String> previousContextMap = applyServiceNameToLoggingContext();
                try {
                    super.onHalfClose();
                } finally {
                    resetLoggingContext(previousContextMap);
                }
            }

            @Override
            public void onCancel() {
                Map<String, String> previousContextMap = applyServiceNameToLoggingContext();
                try {
                    super.onCancel();
                } finally {
                    resetLoggingContext(previousContextMap);
                }
            }

            @Override
            public void onComplete() {
                Map<String, String> previousContextMap = applyServiceNameToLoggingContext();
                try {
                    super.onComplete();
                } finally {
                    resetLoggingContext(previousContextMap);
                }
            }

            @Override
            public void onReady() {
                Map<String, String> previousContextMap = applyServiceNameToLoggingContext();
                try {
                    super.onReady();
                } finally {
                    resetLoggingContext(previousContextMap);
                }
            }
        };
    }


    @VisibleForTesting
    Map<String, String> applyServiceNameToLoggingContext() {
        // The copy is taken before the put, so restoring it brings back the prior context, which
        // lacks the name unless it was already present.
        final Map<String, String> previousContextMap = MDC.getCopyOfContextMap();
        MDC.put(MDC_SERVICE_NAME_KEY, m_serviceName);
        return previousContextMap;
    }

    @VisibleForTesting
    void resetLoggingContext(Map<String, String> previousContextMap) {
        // A null copy is treated as an empty prior context, so the MDC is cleared entirely,
        // including any keys the callback added.
        if (null != previousContextMap) {
            MDC.setContextMap(previousContextMap);
        } else {
            MDC.clear();
        }
    }
}
