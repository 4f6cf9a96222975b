package com.vallalor.grpc.interceptors.logging;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.microservices.common.v1.RequestTrace;
import com.vallalor.microservices.common.v1.ResponseTrace;

import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import jakarta.inject.Inject;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Provides interception on the server side for request tracing.
 */
@Component
public class RequestTraceServerInterceptor implements ServerInterceptor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTraceServerInterceptor.class);

    /**
     * The logging MDC key that can be used to log the request traces global request id by any of the 'downstream'
     * handlers.
     */
    public static final String MDC_GLOBAL_REQUEST_ID_KEY = "requestId";
    /**
     * The logging MDC key that can be used to log the request traces local request id by any of the 'downstream'
     * handlers.
     */
    public static final String MDC_LOCAL_REQUEST_ID_KEY = "localRequestId";
    /**
     * The logging MDC key that can be used to log the request traces job id by any of the 'downstream' handlers.
     * This key maps to the global request id.
     */
    public static final String MDC_JOB_ID_KEY = "jobId";

    /** An id generator used to add identifying ids to the request. */
    private final IRequestTraceIdGenerator m_traceIdGenerator;

    /**
     * There are 1000 nanoseconds in a microsecond. This converts System.nanoTime differences to
     * the micros that are logged.
     */
    private static final long NANOS_PER_MICROS = 1000L;

    /**
     * The generator supplies a local id for every request, and a global id when none is received.
     */
    @Inject
    public RequestTraceServerInterceptor(IRequestTraceIdGenerator traceIdGeneratorParam)
    {
        m_traceIdGenerator = traceIdGeneratorParam;
    }

    // Constructions like this are used by grpc interceptors as part of the interceptor model requiring carefully-planned
    // "sandwiching" and calling order of next.start(), onMessage(), etc.
    @SuppressWarnings({"PMD.UseTryWithResources", "PMD.CloseResource"})
    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
        ServerCall<ReqT, RespT> call,
        Metadata requestHeaders,
        ServerCallHandler<ReqT, RespT> next)
    {
        // Snapshot the thread's MDC before handleRequest, which removes and overwrites trace keys.
        // The finally block after startCall restores it, so nothing leaks onto the calling thread
        // once the call has started.
        final var originalContextMap = MDC.getCopyOfContextMap();
        final var methodName = formatMethodName(call.getMethodDescriptor().getFullMethodName());
        // The trace is read and applied to the MDC before next.startCall, so log lines written
        // while the handler starts already carry the request ids.
        final var traceData = handleRequest(requestHeaders, methodName);

        ServerCall.Listener<ReqT> listener;
        try
        {
            listener = next.startCall(new ForwardingServerCall.SimpleForwardingServerCall<>(call) {
                final long m_startTime;

                {
                    // The instance initializer runs when the wrapper is built, just before
                    // next.startCall. Reported durations therefore include handler start-up.
                    m_startTime = System.nanoTime();
                }

                @Override
                public void sendHeaders(Metadata responseHeaders)
                {
                    // The snapshot lets the MDC be restored after super.sendHeaders, whatever the
                    // downstream send path changes.
                    final var previousContextMap = MDC.getCopyOfContextMap();
                    // Nanoseconds are converted to whole microseconds with truncation, e.g.
                    // 2,500,900 ns / 1000 = 2500 micros.
                    long duration = (System.nanoTime() - m_startTime) / NANOS_PER_MICROS;
                    // This must run before super.sendHeaders, because the response trace is
                    // written into responseHeaders and headers cannot be changed once sent.
                    handleResponse(traceData, responseHeaders, methodName, duration);
                    try
                    {
                        super.sendHeaders(responseHeaders);
                    }
                    finally
                    {
                        resetMDC(previousContextMap);
                    }
                }

                @Override
                public void close(Status status, Metadata trailers)
                {
                    final var previousContextMap = MDC.getCopyOfContextMap();
                    long duration = (System.nanoTime() - m_startTime) / NANOS_PER_MICROS;
                    // This must run before super.close, because a non-OK status puts the response
                    // trace into the trailers being sent.
                    handleClose(traceData, status, trailers, methodName, duration);
                    try
                    {
                        super.close(status, trailers);
                    }
                    finally
                    {
                        resetMDC(previousContextMap);
                    }
                }
            }, requestHeaders);
        }
        finally
        {
            // This runs even if startCall throws, so a failed start still leaves the thread's MDC
            // as it was on entry.
            resetMDC(originalContextMap);
        }

        // When implementing a ServerInterceptor one ends up doing fun gymnastics like this.
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<>(listener) {
            @Override
            public void onMessage(ReqT message)
            {
                // Listener callbacks may run on any executor thread. The trace is therefore
                // re-applied for each callback and the prior MDC restored afterwards.
                final var previousContextMap = applyTraceToMDC(traceData);
                try
                {
                    super.onMessage(message);
                }
                finally
                {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onHalfClose()
            {
                final var previousContextMap = applyTraceToMDC(traceData);
                try
                {
                    super.onHalfClose();
                }
                finally
                {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onCancel()
            {
                final var previousContextMap = applyTraceToMDC(traceData);
                try
                {
                    super.onCancel();
                }
                finally
                {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onComplete()
            {
                final var previousContextMap = applyTraceToMDC(traceData);
                try
                {
                    super.onComplete();
                }
                finally
                {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onReady()
            {
                final var previousContextMap = applyTraceToMDC(traceData);
                try
                {
                    super.onReady();
                }
                finally
                {
                    resetMDC(previousContextMap);
                }
            }
        };
    }

    /**
     * Handles the received request and returns the trace data.
     *
     * @param requestHeaders
     *            The request headers to read the request trace from
     * @param methodName
     *            The name of the invoked method
     * @return <code>RequestTraceData</code> instance
     */
    @VisibleForTesting
    RequestTraceData handleRequest(Metadata requestHeaders, String methodName)
    {
        // A missing header gives null, which readAndAssignTrace treats as "no trace received".
        final var traceData =
            readAndAssignTrace(requestHeaders.get(RequestTraceClientInterceptor.REQUEST_HEADER));

        final var messageBuilder = new StringBuilder("Received ");
        messageBuilder.append(methodName);
        messageBuilder.append(" request from ");
        messageBuilder.append(traceData.m_clientName);
        messageBuilder.append(" with ");

        final var parentTraceId = traceData.m_parentTraceId;
        messageBuilder.append("parent id ");
        messageBuilder.append(parentTraceId);

        // When the gateway header is absent, gatewayId is null and is logged as "null".
        final var gatewayId = requestHeaders.get(Metadata.Key.of("x-request-id", Metadata.ASCII_STRING_MARSHALLER));
        messageBuilder.append(" via gateway ");
        messageBuilder.append(gatewayId);

        LOGGER.info(messageBuilder.toString());
        return traceData;
    }

    /**
     * Handles the specified response by adding the request trace to the response.  This enables downstream clients to
     * easily view the correlation between their trace context and what was invoked on this service.
     *
     * @param traceData
     *            The trace data
     * @param responseHeaders
     *            The response headers to add the response trace to
     * @param methodName
     *            The name of the invoked method
     * @param duration
     *            The duration taken to invoke the method in micros
     */
    @VisibleForTesting
    void handleResponse(RequestTraceData traceData, Metadata responseHeaders, String methodName, long duration)
    {
        final var messageBuilder = new StringBuilder();
        messageBuilder.append("Completed ");
        messageBuilder.append(methodName);
        messageBuilder.append(" request from ");
        messageBuilder.append(traceData.m_clientName);
        messageBuilder.append(" with parent id ");
        messageBuilder.append(traceData.m_parentTraceId);
        messageBuilder.append(" in ");
        messageBuilder.append(duration);
        messageBuilder.append(" micros");

        LOGGER.info(messageBuilder.toString());

        final var responseTrace = buildResponseTrace(traceData);
        responseHeaders.put(RequestTraceClientInterceptor.RESPONSE_HEADER, responseTrace.toByteArray());
    }

    /**
     * Handles the resulting status code from calling the specified method.  If the status code is not {@code OK}, then
     * the request trace is inserted into the trailer data and the information is logged appropriately noting failure.
     * Some clients may drop trailer data in their stubs, so only non-OK results are placed in this map.
     *
     * @param traceData
     *            The trace data
     * @param status
     *            The status code from invoking the specified method.
     * @param trailers
     *            The trailers to return
     * @param methodName
     *            The name of the invoked method
     * @param duration
     *            The duration taken to invoke the method in micros
     */
    @VisibleForTesting
    void handleClose(RequestTraceData traceData, Status status, Metadata trailers, String methodName, long duration)
    {
        final Status.Code code = status.getCode();

        // OK calls return here without logging or writing trailers. For them the response trace is
        // only sent through sendHeaders.
        if (code == Status.OK.getCode())
        {
            return;
        }

        final var messageBuilder = new StringBuilder();
        messageBuilder.append("Closing ");
        messageBuilder.append(methodName);
        messageBuilder.append(" request from ");
        messageBuilder.append(traceData.m_clientName);
        messageBuilder.append(" with parent id ");
        messageBuilder.append(traceData.m_parentTraceId);
        messageBuilder.append(" with Status ");
        messageBuilder.append(code);
        messageBuilder.append(": ");
        messageBuilder.append(status.getDescription());
        messageBuilder.append(" in ");
        messageBuilder.append(duration);
        messageBuilder.append(" micros");

        LOGGER.info(messageBuilder.toString());

        final var responseTrace = buildResponseTrace(traceData);
        trailers.put(RequestTraceClientInterceptor.RESPONSE_HEADER, responseTrace.toByteArray());
    }

    @VisibleForTesting
    RequestTraceData readAndAssignTrace(byte[] serializedRequestTrace)
    {
        // Stale keys from an earlier request on this thread are removed, so a failure below cannot
        // leave another request's ids in the MDC.
        MDC.remove(MDC_GLOBAL_REQUEST_ID_KEY);
        MDC.remove(MDC_JOB_ID_KEY);
        MDC.remove(MDC_LOCAL_REQUEST_ID_KEY);

        // A new local id is generated on every request, even when a global trace id is received.
        final var localId = assignLocalRequestTraceId();
        String globalTraceId = "";
        String parentTraceId = "";
        String clientName = "";

        // The authenticated calling service name wins over the client name carried in the trace
        // header.
        if (null != ClientInfoV1Context.CLIENT_INFO_KEY.get(Context.current()))
        {
            final String authenticatedIdentity =
                ClientInfoV1Context.CLIENT_INFO_KEY.get(Context.current()).getCallingServiceName();
            clientName = authenticatedIdentity;
        }

        if (null != serializedRequestTrace)
        {
            try
            {
                // On a parse failure globalTraceId and parentTraceId stay empty, so the defaults
                // below apply. An authenticated clientName is kept.
                final var trace = RequestTrace.parseFrom(serializedRequestTrace);
                globalTraceId = trace.getTraceId();
                parentTraceId = trace.getParentId();

                // An authenticated identity is the preferred way to get the client name; if there is not an
                // authenticated identity, we fall back to the one provided via the tracing interceptor.
                if (null == clientName || clientName.isEmpty())
                {
                    clientName = trace.getClientName();
                }
            }
            catch (InvalidProtocolBufferException ipbe)
            {
                LOGGER.info("Request received with invalid request trace header.", ipbe);
            }
        }

        // The empty checks cover both a missing header and unset fields, since generated protobuf
        // string getters return "" rather than null.
        if (null == globalTraceId || globalTraceId.isEmpty())
        {
            LOGGER.info("No request trace information was received.  Generating new global request id.");
            globalTraceId = m_traceIdGenerator.generateId();
        }
        if (null == parentTraceId || parentTraceId.isEmpty())
        {
            parentTraceId = "unspecifiedParent";
        }
        if (null == clientName || clientName.isEmpty())
        {
            clientName = "unknownCaller";
        }

        final var traceData = new RequestTraceData(localId, globalTraceId, parentTraceId, clientName);
        // The previous map returned here is discarded. interceptCall restores its own snapshot
        // taken before handleRequest.
        applyTraceToMDC(traceData);
        return traceData;
    }

    private String assignLocalRequestTraceId()
    {
        final var localId = m_traceIdGenerator.generateId();
        MDC.put(MDC_LOCAL_REQUEST_ID_KEY, localId);
        return localId;
    }

    private Map<String, String> applyTraceToMDC(RequestTraceData traceData)
    {
        final var previousContextMap = MDC.getCopyOfContextMap();
        MDC.put(MDC_GLOBAL_REQUEST_ID_KEY, traceData.m_globalTraceId);
        MDC.put(MDC_LOCAL_REQUEST_ID_KEY, traceData.m_localTraceId);
        // jobId always holds the same value as the global request id.
        MDC.put(MDC_JOB_ID_KEY, traceData.m_globalTraceId);
        return previousContextMap;
    }

    private void resetMDC(Map<String, String> previousContextMap)
    {
        // MDC.getCopyOfContextMap can return null when no context was set. In that case the MDC is
        // cleared rather than given a null map.
        if (null != previousContextMap)
        {
            MDC.setContextMap(previousContextMap);
        }
        else
        {
            MDC.clear();
        }
    }

    @VisibleForTesting
    ResponseTrace buildResponseTrace(RequestTraceData traceData)
    {
        final var responseTraceBuilder = ResponseTrace.newBuilder();
        // The response id is this service's local id. A client can use it to match its call to
        // this service's log lines.
        responseTraceBuilder.setResponseId(traceData.m_localTraceId);
        responseTraceBuilder.setTraceId(traceData.m_globalTraceId);
        responseTraceBuilder.setParentId(traceData.m_parentTraceId);
        return responseTraceBuilder.build();
    }

    @VisibleForTesting
    String formatMethodName(String fullMethodName)
    {
        // A null method name is replaced so log lines never read "Received null request".
        if (null != fullMethodName)
        {
            return fullMethodName;
        }
        return "UNIDENTIFIED_OPERATION";
    }
}
