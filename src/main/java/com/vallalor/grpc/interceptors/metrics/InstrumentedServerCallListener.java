package com.vallalor.grpc.interceptors.metrics;

import io.grpc.ForwardingServerCallListener;
import io.grpc.ServerCall;

/**
 * The listener {@link InstrumentationServerInterceptor} returns for an instrumented call: it hands the call's
 * events to the listener of the next handler, whose close the interceptor measures.
 *
 * @param <ReqT> the request message type
 */
class InstrumentedServerCallListener<ReqT> extends ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT> {
    /**
     * @param interceptor the interceptor instrumenting the call
     * @param delegate the listener of the next handler
     */
    InstrumentedServerCallListener(InstrumentationServerInterceptor interceptor,
                                   ServerCall.Listener<ReqT> delegate) {
        // Every event goes unchanged to the delegate; this listener adds no handling of its own.
        super(delegate);
    }
}
