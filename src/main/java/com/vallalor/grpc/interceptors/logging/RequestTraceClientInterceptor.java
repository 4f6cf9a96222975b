package com.vallalor.grpc.interceptors.logging;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vallalor.microservices.common.v1.RequestTrace;
import com.vallalor.microservices.common.v1.ResponseTrace;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * The request trace client interceptor adds tracking information to an outgoing rpc message, and
 * logs the status of `calls` and statuses.
 *
 * <p>The request trace information is a standard proto.  There are two metadata entries:
 * tableau-request-trace-bin and tableau-response-trace-bin, which when decoded should conform to
 * the `tableau.microservices.common.v1.RequestTrace` and `ResponseTrace` classes, respectively.
 *
 * <p>All durations are logged in micros, whereas java generally uses nanos.
 */
@Component
public class RequestTraceClientInterceptor implements ClientInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestTraceClientInterceptor.class);
    
    /**
     * Binary metadata key names must end in "-bin". The values are the serialized RequestTrace and
     * ResponseTrace protos.
     */
    public static final Metadata.Key<byte[]> REQUEST_HEADER =
        Metadata.Key.of("tableau-request-trace-bin", Metadata.BINARY_BYTE_MARSHALLER);
    public static final Metadata.Key<byte[]> RESPONSE_HEADER =
        Metadata.Key.of("tableau-response-trace-bin", Metadata.BINARY_BYTE_MARSHALLER);

    private final IRequestTraceIdGenerator m_traceIdGenerator;

    /**
     * Integer division truncates, for example 2,500,999 ns elapsed is logged as 2,500 micros.
     */
    private static final long NANOS_PER_MICROS = 1000;

    /**
     * Constructor
     *
     * @param traceIdGenerator the strategy for generating ids
     */
    @Inject
    public RequestTraceClientInterceptor(IRequestTraceIdGenerator traceIdGenerator) {
        this.m_traceIdGenerator = traceIdGenerator;
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                               final CallOptions callOptions,
                                                               final Channel next) {

        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(
                next.newCall(method, callOptions)) {

            @Override
            public void start(ClientCall.Listener<RespT> responseListener, Metadata requestHeaders) {
                final String methodName = method.getFullMethodName();
                final String authority = next.authority();
                // The trace is added before super.start so that it is part of the request headers
                // when they are sent.
                final RequestTrace sentRequestTrace = handleRequest(requestHeaders, methodName, authority);
                
                super.start(
                        new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                            // Set when the listener is created, just before super.start, so the
                            // logged durations run from the start of the call.
                            long m_startTime = System.nanoTime();

                            @Override
                            public void onHeaders(Metadata responseHeaders) {
                                final byte[] serializedResponseTrace = 
                                        responseHeaders.get(RESPONSE_HEADER);

                                // This is the only place where successful calls are logged,
                                // because handleStatus returns early on OK.
                                handleResponse(
                                    sentRequestTrace,
                                    serializedResponseTrace,
                                    methodName,
                                    (System.nanoTime() - m_startTime) / NANOS_PER_MICROS);
                                super.onHeaders(responseHeaders);
                            }

                            @Override
                            public void onClose(Status status, Metadata trailers) {
                                // On close the response trace is looked for in the trailers, not
                                // in the headers.
                                final byte[] serializedResponseTrace = trailers.get(RESPONSE_HEADER);

                                handleStatus(
                                    sentRequestTrace,
                                    serializedResponseTrace,
                                    methodName,
                                    status,
                                    (System.nanoTime() - m_startTime) / NANOS_PER_MICROS,
                                    authority);
                                super.onClose(status, trailers);
                            }
                        },
                    requestHeaders);
            }
        };
    }
    
    /**
     * Builds a request trace, adds it to the request headers and logs the call.
     */
    @VisibleForTesting
    RequestTrace handleRequest(final Metadata requestHeaders, 
                               final String methodName,
                               final String authority) {
        final RequestTrace requestTrace = buildRequestTrace();
        requestHeaders.put(REQUEST_HEADER, requestTrace.toByteArray());
        LOGGER.info(
                "Calling {} with parent id {} on {}",
                methodName,
                requestTrace.getParentId(),
                authority);
        return requestTrace;
    }
    
    /**
     * Handles the received request trace for a response.
     *
     * @param sentRequestTrace the trace instrumented in a request to match against the responseTrace
     * @param serializedResponseTrace the serialized response trace from the response headers, or
     *     null if none was received
     * @param methodName the full name of the called method
     * @param micros the number of micros elapsed between sending the request and getting this response
     */
    @VisibleForTesting
    void handleResponse(final RequestTrace sentRequestTrace,
                        final byte[] serializedResponseTrace,
                        final String methodName,
                        final long micros) {
        if (serializedResponseTrace != null) {
            try {
                final ResponseTrace trace = ResponseTrace.parseFrom(serializedResponseTrace);
                // A mismatched trace or parent id is only logged. The response is still accepted,
                // and its response id is logged below.
                if (!sentRequestTrace.getTraceId().equals(trace.getTraceId()) ||
                        !sentRequestTrace.getParentId().equals(trace.getParentId())) {
                    LOGGER.info(
                            "Response to {} with parent id '{}' returned invalid traceid/parent id '{}/{}'"
                                    + " in {} micros.  The received response id may be incorrect.",
                            methodName,
                            sentRequestTrace.getParentId(),
                            trace.getTraceId(),
                            trace.getParentId(),
                            micros);
                }
                LOGGER.info(
                        "Received response id {} for {} with parent id {} in {} micros",
                        trace.getResponseId(),
                        methodName,
                        sentRequestTrace.getParentId(),
                        micros);
            } catch (InvalidProtocolBufferException ipbe) {
                LOGGER.info("Invalid response trace header received to {} with parent id {} in {} "
                        + "micros: {}", methodName, sentRequestTrace.getParentId(), micros, ipbe);
            }
        } else {
            LOGGER.info(
                    "No response trace header was received to {} with parent id {} in {} micros",
                    methodName, sentRequestTrace.getParentId(), micros);
        }
    }
    
    /**
     * Logs the response trace and exception trailer information.
     *
     * @param sentRequestTrace the trace instrumented in a request to match against the responseTrace
     * @param serializedResponseTrace the serialized response trace from the trailers, or null
     * @param methodName the method of the rpc service/method
     * @param status the status of the call
     * @param micros the number of micros elapsed between sending the request and getting this response
     * @param authority the authority of the request, useful for giving details on host names for
     *     endpoint issues
     */
    @VisibleForTesting
    void handleStatus(final RequestTrace sentRequestTrace,
                      final byte[] serializedResponseTrace,
                      final String methodName,
                      final Status status,
                      final long micros,
                      final String authority) {
        final Status.Code code = status.getCode();
        if (code.equals(Status.OK.getCode())) {
            // Response trace will have already been logged in onHeaders()
            return;
        }

        // Builds, for example, "Received exception with response id R for M with parent id P with
        // status UNAVAILABLE: down for host: myhost in 1200 micros".
        final StringBuilder messageBuilder = new StringBuilder("Received exception");

        if (serializedResponseTrace != null) {
            try {
                final ResponseTrace trace =
                    ResponseTrace.parseFrom(serializedResponseTrace);
                messageBuilder.append(" with response id ");
                messageBuilder.append(trace.getResponseId());
            } catch (InvalidProtocolBufferException ipbe) {
                messageBuilder.append(" with invalid response trailers");
            }
        } else {
            messageBuilder.append(" without response trailers");
        }

        messageBuilder.append(" for ");
        messageBuilder.append(methodName);
        messageBuilder.append(" with parent id ");
        messageBuilder.append(sentRequestTrace.getParentId());
        messageBuilder.append(" with status ");
        messageBuilder.append(code);

        final String description = status.getDescription();
        if (description != null && !description.isEmpty()) {
            messageBuilder.append(": ");
            messageBuilder.append(description);
        } else {
            messageBuilder.append(" and no description");
        }

        final Throwable cause = status.getCause();
        if (cause != null) {
            messageBuilder.append(" and cause: ");
            messageBuilder.append(cause.getMessage());
        }

        // The host name is added only for UNAVAILABLE. A null authority is appended as "null".
        if (code.equals(Status.UNAVAILABLE.getCode())) {
            String hostName = null;
            if (authority != null) {
                // Chop off the port if present for the log message
                int index = authority.indexOf(':');
                hostName = index != -1 ? authority.substring(0, index) : authority;
            }
            messageBuilder.append(" for host: ").append(hostName);
        }

        messageBuilder.append(" in ");
        messageBuilder.append(micros);
        messageBuilder.append(" micros");
        LOGGER.info(messageBuilder.toString());
    }
    
    /**
     * Builds a request trace by:
     *
     * <pre>
     *   - Looking up the service name from the logging context
     *   - Looking up the global request id from the logging context
     *   - Generating a parent id for this request
     * </pre>
     *
     * @return a trace for the current request
     */
    @VisibleForTesting
    RequestTrace buildRequestTrace() {
        final RequestTrace.Builder traceBuilder = RequestTrace.newBuilder();

        // The client name is left at the proto default when the MDC has no service name.
        final String serviceName = MDC.get("serviceName");
        if (serviceName != null && !serviceName.isEmpty()) {
            traceBuilder.setClientName(serviceName);
        }

        // The trace id comes from requestId, then from jobId, and is generated only when neither
        // is set.
        String traceId = MDC.get("requestId");
        if (traceId == null || traceId.isEmpty()) {
            traceId = MDC.get("jobId");
        }
        if (traceId == null || traceId.isEmpty()) {
            traceId = m_traceIdGenerator.generateId();
            // The generated id is written back to the MDC, so later calls on this thread reuse the
            // same trace id.
            MDC.put("requestId", traceId);
            LOGGER.info("No request trace information found in the logging context.  Generated new "
                              + "global request id {}", traceId);
        }
        traceBuilder.setTraceId(traceId);

        // A new parent id is generated for every outgoing call, so calls that share one trace id
        // can still be told apart.
        final String parentId = m_traceIdGenerator.generateId();
        traceBuilder.setParentId(parentId);

        return traceBuilder.build();
    }
}
