/*
 * Turns a StatusException thrown while the server handles a call into a gRPC close carrying a
 * status and trailers, instead of letting the exception escape. interceptCall starts the next
 * handler and wraps the listener it returns. Each listener callback forwards inside a try block
 * that catches StatusException and passes it to closeWithException. That helper asks
 * StatusServerFactory for a StatusRuntimeException built from the full method name, then closes
 * the call with that exception's status and trailers. Other exception types are not caught.
 */
package com.vallalor.grpc.interceptors.status;

import com.vallalor.grpc.status.StatusServerFactory;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.StatusRuntimeException;

/**
 * Handles StatusException and return with proper grpc Status and Trailer.
 */
public class StatusExceptionServerInterceptor implements ServerInterceptor
{
    /**
     * Built once from the service name and shared by every call passing through this interceptor.
     */
    final StatusServerFactory m_statusServerFactory;

    public StatusExceptionServerInterceptor(String serviceName) {
        m_statusServerFactory = new StatusServerFactory(serviceName);
    }

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next)
    {
        // The handler is started outside any try block, so a StatusException thrown by startCall
        // itself is not converted here.
        ServerCall.Listener<ReqT> listener = next.startCall(call, headers);
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(listener) {
            @Override
            public void onMessage(ReqT message)
            {
                try {
                    super.onMessage(message);
                } catch (StatusException e) {
                    closeWithException(e);
                }
            }

            @Override
            public void onHalfClose()
            {
                try {
                    super.onHalfClose();
                } catch (StatusException e) {
                    closeWithException(e);
                }
            }

            @Override
            public void onCancel()
            {
                try {
                    super.onCancel();
                } catch (StatusException e) {
                    closeWithException(e);
                }
            }

            @Override
            public void onComplete()
            {
                try {
                    super.onComplete();
                } catch (StatusException e) {
                    closeWithException(e);
                }
            }

            @Override
            public void onReady()
            {
                try {
                    super.onReady();
                } catch (StatusException e) {
                    closeWithException(e);
                }
            }

            private void closeWithException(StatusException e)
            {
                String methodName = call.getMethodDescriptor().getFullMethodName();
                // The full method name is passed so the factory can build the exception for this
                // specific operation.
                StatusRuntimeException t = m_statusServerFactory.getProtoException(methodName, e);
                Metadata metadata = t.getTrailers();
                // ServerCall.close requires non-null trailers, so an empty Metadata is used when
                // the exception carries none.
                if (metadata == null) {
                    metadata = new Metadata();
                }
                call.close(t.getStatus(), metadata);
            }
        };
    }
}
