package com.vallalor.grpc.interceptors.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.grpc.interceptors.logging.RequestTraceClientInterceptor;
import com.vallalor.microservices.common.v1.RequestTrace;
import com.elverel.instrumentation.Instrumented;
import com.elverel.instrumentation.InstrumentationUtil;

import io.grpc.Attributes;
import io.grpc.Context;
import io.grpc.ForwardingServerCall;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/*
 * Server Interceptor to measure and emit metrics for server call durations.
 *
 * This interceptor captures timing with nanosecond precision, but will only send
 * metrics in microsecond precision. Measurements are internally stored as long integers.
 */
@Component
public class InstrumentationServerInterceptor implements ServerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentationServerInterceptor.class);
    private static final String GRPC_SERVER_METRICS_ODP = "odp.metrics.grpc.server";
    /**
     * A separate logger name lets metrics events be routed apart from ordinary log output.
     */
    private static final Logger METRICS = LoggerFactory.getLogger(GRPC_SERVER_METRICS_ODP);
    private static final String GRPC_SERVER_ODP_EVENT = "grpcServerCalls";
    private static final long NANOS_PER_MICROS = 1000;
    private final ObjectMapper m_mapper = new ObjectMapper();

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
            ServerCall<ReqT, RespT> call, final Metadata requestHeaders, ServerCallHandler<ReqT, RespT> next) {

        // These values are read here, where the current Context and headers of this call are in
        // scope, and then captured by the close callback.
        String methodName = extractMethodName(call);
        String callingServiceName = extractCallingServiceName(requestHeaders);
        String callerAuthentication = extractCallerAuthentication(Context.current());

        return InstrumentationUtil.instrumented(InstrumentationServerInterceptor.class, "instrumentedInterceptCall",
                () -> instrumentedInterceptCall(methodName, callerAuthentication, callingServiceName, call, requestHeaders, next), methodName);
    }

    @Instrumented(value = "microservice.{methodName}")
    private <ReqT, RespT> ServerCall.Listener<ReqT> instrumentedInterceptCall(String methodName, String callerAuthentication, String callingServiceName, ServerCall<ReqT, RespT> call,
            final Metadata requestHeaders, ServerCallHandler<ReqT, RespT> next) {

        // The clock starts before next.startCall, so the duration covers handler start-up as well
        // as the time until close.
        final long startTime = System.nanoTime();
        ServerCall.Listener<ReqT> serverCallListener = next.startCall(
                new ForwardingServerCall.SimpleForwardingServerCall(call) {
                    @Override
                    public void close(Status status, Metadata trailers) {

                        Map<String, Object> eventAttributes = new HashMap<>();
                        // Empty or null names are left out of the event rather than sent blank.
                        if (Objects.nonNull(callingServiceName) && !callingServiceName.isEmpty())
                            eventAttributes.put("callingService", callingServiceName);

                        // Integer division truncates toward zero. For example, 1,999,999 ns
                        // reports 1999 µs, and a call under 1000 ns reports 0.
                        final long durationInMicroSecs = (System.nanoTime() - startTime) / InstrumentationServerInterceptor.NANOS_PER_MICROS;
                        // This is the close time in epoch milliseconds, not the time the call
                        // started. It becomes the event's "timestamp".
                        long timestamp = Instant.now().toEpochMilli();

                        eventAttributes.put("callerAuthentication", callerAuthentication);
                        eventAttributes.put("microserviceMethod", methodName);
                        eventAttributes.put("durationMicroSecs", durationInMicroSecs);
                        eventAttributes.put("statusCode", status.getCode());
                        eventAttributes.put("statusDesc", status.getDescription());

                        final Throwable cause = status.getCause();
                        // Uses an empty string, not null, when the status has no cause.
                        eventAttributes.put("statusMessage", Objects.nonNull(cause) ? cause.getMessage() : "");
                        eventAttributes.put("isOk", status.isOk());

                        // Read from the MDC of the thread running close. It is null if "requestId"
                        // is not set there, and the null is still put in the map.
                        eventAttributes.put("traceId", MDC.get("requestId"));

                        // Add host and port information
                        final Attributes attributes = call.getAttributes();
                        if (Objects.nonNull(attributes)) {
                            final SocketAddress remoteAddr = attributes.get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
                            // Only socket addresses with a host and port are reported, so other
                            // transports get no "host" or "port" keys.
                            if (remoteAddr instanceof InetSocketAddress) {
                                final InetSocketAddress remoteInetSocketAddress = (InetSocketAddress) remoteAddr;
                                eventAttributes.put("host", remoteInetSocketAddress.getHostString());
                                // The port is stored as a string, not a number.
                                eventAttributes.put("port", Integer.toString(remoteInetSocketAddress.getPort()));
                            }
                        }

                        eventAttributes.put("local-addr", call.getAttributes().get(Grpc.TRANSPORT_ATTR_LOCAL_ADDR));
                        eventAttributes.put("authority", call.getAuthority());
                        eventAttributes.put("cancelled", call.isCancelled());
                        // Add service/method information
                        final MethodDescriptor methodInfo = call.getMethodDescriptor();
                        if (Objects.nonNull(methodInfo)) {
                            eventAttributes.put("fullName", methodInfo.getFullMethodName());
                            eventAttributes.put("methodType", methodInfo.getType());
                            eventAttributes.put("serviceName", methodInfo.getServiceName());
                        }

                        if (Objects.nonNull(requestHeaders)) {
                            eventAttributes.put("content-type", requestHeaders.get(Metadata.Key.of("content-type", Metadata.ASCII_STRING_MARSHALLER)));
                            eventAttributes.put("user-agent", requestHeaders.get(Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER)));
                        }

                        // Log metrics event
                        logEvent(GRPC_SERVER_ODP_EVENT, timestamp, eventAttributes);
                        // Pass status to next call in chain
                        super.close(status, trailers);
                    }
                }, requestHeaders);

        return new InstrumentedServerCallListener(this, serverCallListener);
    }

    /**
     * The method name is in the form auth.rest.v1.TabUserService/IsUserEntitled, we extract just "TabUserService.IsUserEntitled"
     *
     * @param call The ServerCall instance from which to extract the method name
     * @param <ReqT>  The request message type
     * @param <RespT> The response message type
     * @return A string representing the extracted method name
     */
    <ReqT, RespT> String extractMethodName(ServerCall<ReqT, RespT> call) {
        String fullMethodName = call.getMethodDescriptor().getFullMethodName();
        // Keeps only the text after the last dot, then splits service from method on "/". For
        // example, "auth.rest.v1.TabUserService/IsUserEntitled" gives
        // "TabUserService.IsUserEntitled". This relies on one "/" after the last dot; with none,
        // parts[1] throws.
        String[] path = fullMethodName.split("\\.");
        String[] parts = path[path.length-1].split("/");
        return new StringJoiner(".").add(parts[0]).add(parts[1]).toString();
    }

    /**
     * Returns the calling service name from the client info of the current context, or else
     * extracts the {@link RequestTrace} from the headers and returns its client name
     *
     * @param headers The Metadata object from which to extract the calling service's name
     * @param <ReqT>  The request message type
     * @param <RespT> The response message type
     * @return A string representing the extracted calling service name
     */
    <ReqT, RespT> String extractCallingServiceName(Metadata headers) {
        // Client info in the Context takes precedence over the RequestTrace header.
        if (null != ClientInfoV1Context.CLIENT_INFO_KEY.get(Context.current())) {
            return ClientInfoV1Context.CLIENT_INFO_KEY.get(Context.current()).getCallingServiceName();
        } else {
            // A missing header, an unparseable header or an empty client name all map to
            // "unknownCaller", so only an empty name from the Context yields an empty value.
            if (headers.containsKey(RequestTraceClientInterceptor.REQUEST_HEADER)) {
                try {
                    byte[] serializedRequestTrace = headers.get(RequestTraceClientInterceptor.REQUEST_HEADER);
                    RequestTrace trace = RequestTrace.parseFrom(serializedRequestTrace);
                    String clientName = trace.getClientName();
                    if (Objects.isNull(clientName) || clientName.isEmpty())
                        return "unknownCaller";
                    return clientName;
                } catch (InvalidProtocolBufferException invalidProtobuf) {
                    LOGGER.debug("Unable to parse calling service name from the headers of this request");
                    return "unknownCaller";
                }
            } else {
                LOGGER.trace("No RequestTrace found in headers. Unable to identify the " +
                        "calling service");
                return "unknownCaller";
            }
        }
    }

    /**
     * Reads the client info from the given context and returns the caller authentication
     *
     * @param context The Context from which to extract the caller authentication
     * @return a String literal of the caller authentication
     */
    <ReqT, RespT> String extractCallerAuthentication(final Context context) {
        if (null != ClientInfoV1Context.CLIENT_INFO_KEY.get(context)) {
            return ClientInfoV1Context.CLIENT_INFO_KEY.get(context).getCallerAuthentication();
        } else {
            LOGGER.trace("No client context is found in headers. Unable to identify the " +
                    "calling authentication");
            // With no client info in the Context, the caller is reported as "sharedSecret".
            return "sharedSecret";
        }
    }

    /**
     * Logs the metrics events in the form of JSON objects
     *
     * @param eventType the type of the event
     * @param requesttimestamp the timestamp of the request
     * @param eventAttributes the attributes of the event
     */
    void logEvent(String eventType, long requesttimestamp, Map<String, Object> eventAttributes) {
        try {
            // Skips copying and JSON serialization entirely when the metrics logger is below INFO.
            if (METRICS.isInfoEnabled()) {
                // Copies the map so the caller's map is not changed. "eventType" and "timestamp"
                // overwrite any attributes of the same name.
                Map<String, Object> odpAttrs = new HashMap<>(eventAttributes);
                odpAttrs.put("eventType", eventType);
                odpAttrs.put("timestamp", requesttimestamp);
                String event = m_mapper.writeValueAsString(odpAttrs);
                METRICS.info(event);
            }
        } catch (JsonProcessingException e) {
            // On a serialization failure the event is dropped, and only the event type is logged.
            LOGGER.warn("Unable to convert metrics event ( {} ) to JSON", eventType);
        }
    }
}
