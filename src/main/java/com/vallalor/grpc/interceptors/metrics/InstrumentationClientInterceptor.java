/*
 * Wraps each outgoing gRPC client call so that, when the call closes, one JSON metrics event is
 * written to a dedicated metrics logger. interceptCall resolves the calling service name and a
 * "Service.Method" label once per call. instrumentedInterceptCall then wraps the call so that its
 * response listener times the span from start to close. On close, the listener gathers the status
 * code, duration, error-source trailer, MDC request id, pod name and channel authority. It hands
 * them to logEvent and then forwards the close to the caller's own listener. A JSON serialisation
 * failure is logged as a warning and does not reach the call.
 */
package com.vallalor.grpc.interceptors.metrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vallalor.grpc.interceptors.logging.ServiceNameHelper;
import com.vallalor.grpc.status.StatusAttributeKey;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Client interceptor which logs metrics for gRPC client call
 * <p>
 * Also maps Metrics logging to Grpc method calls.  The calling service is the configured
 * service name, or otherwise the one found in the MDC or environment.
 */
@Component
public class InstrumentationClientInterceptor implements ClientInterceptor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentationClientInterceptor.class);
    /**
     * Events go to this named logger rather than LOGGER; logEvent checks its info level before
     * building any JSON, so no serialisation work is done when it is disabled.
     */
    private static final Logger METRICS = LoggerFactory.getLogger("odp.metrics.grpc.client");
    private static final String NR_EVENT_CLIENT_CONNECTIONS = "grpcClientConnections";
    /**
     * Divisor from a System.nanoTime difference to microseconds; integer division truncates, so
     * 2,500,999 ns becomes 2500.
     */
    private static final long   NANOS_PER_MICROS = 1000;

    private final ObjectMapper m_mapper = new ObjectMapper();
    /**
     * Stays null when the no-arg constructor is used, in which case getCallingServiceName resolves
     * the name through ServiceNameHelper on every call.
     */
    private String m_serviceName;

    public InstrumentationClientInterceptor(String serviceName)
    {
        m_serviceName = serviceName;
    }

    public InstrumentationClientInterceptor()
    {
    }

    @Override
    public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next)
    {
        // Both labels are computed when the call is created, on the thread that creates it, and
        // are captured by the wrapper for use in onClose.
        return instrumentedInterceptCall(getCallingServiceName(), extractMethodName(method), method, callOptions, next);
    }

    private <ReqT, RespT> ClientCall<ReqT, RespT> instrumentedInterceptCall(String callingServiceName, String methodName, MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next)
    {
        return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions)) {

            @Override
            public void start(Listener<RespT> responseListener, Metadata requestHeaders)
            {
                super.start(new ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                    // Initialised as the listener is constructed inside start(), so the measured
                    // time runs from start to close, not from newCall.
                    final long m_startTime = System.nanoTime();

                    @Override
                    public void onClose(Status status, Metadata trailers)
                    {
                        long durationInMicroSecs = (System.nanoTime() - m_startTime) / NANOS_PER_MICROS;

                        // Wall-clock epoch milliseconds for the event, kept separate from the
                        // monotonic nanoTime used only for the duration.
                        long timestamp = Instant.now().toEpochMilli();
                        Map<String, Object> eventAttributes = new HashMap<>();

                        eventAttributes.put("callingService", callingServiceName);
                        eventAttributes.put("microserviceMethod", methodName);
                        eventAttributes.put("durationMicroSecs", durationInMicroSecs);
                        eventAttributes.put("statusCode", status.getCode());
                        // Holds null when the variable is unset; HashMap accepts the null and
                        // Jackson writes it as a JSON null.
                        eventAttributes.put("pod_name", System.getenv("POD_NAME"));
                        eventAttributes.put("errorSource", getErrorSourceFromMetaData(trailers));
                        // Read on whatever thread delivers onClose, unlike the service and method
                        // names captured earlier.
                        eventAttributes.put("traceId", MDC.get("requestId"));
                        eventAttributes.put("authority", next.authority());

                        // The event is logged before forwarding, so it is emitted even if the
                        // downstream listener throws from onClose.
                        logEvent(NR_EVENT_CLIENT_CONNECTIONS, timestamp, eventAttributes);
                        // Must always be forwarded; otherwise the caller's listener never learns
                        // the call finished.
                        super.onClose(status, trailers);
                    }
                }, requestHeaders);
            }
        };
    }

    private void logEvent(String eventType, long timestamp, Map<String, Object> eventAttributes)
    {
        try
        {
            if (METRICS.isInfoEnabled())
            {
                // Works on a copy so that eventType and timestamp are added without changing the
                // map passed in.
                Map<String, Object> odpAttrs = new HashMap<>(eventAttributes);
                odpAttrs.put("eventType", eventType);
                odpAttrs.put("timestamp", timestamp);
                String event = m_mapper.writeValueAsString(odpAttrs);

                METRICS.info(event);
            }
        }
        catch (JsonProcessingException e)
        {
            // The exception is swallowed after this warning, so a metrics failure never propagates
            // into the gRPC call.
            LOGGER.warn("Unable to convert metrics event (" + eventType + ") to JSON");
        }
    }

    @VisibleForTesting
    <ReqT, RespT> String extractMethodName(MethodDescriptor<ReqT, RespT> method)
    {
        String fullMethodName = method.getFullMethodName();
        // Example: "pkg.Orders/GetOrder" splits on dots to a last segment "Orders/GetOrder", which
        // splits on "/" into "Orders" and "GetOrder" and is joined as "Orders.GetOrder"; a name
        // with no "/" leaves one part, and parts[1] then throws ArrayIndexOutOfBoundsException.
        String[] path = fullMethodName.split("\\.");
        String[] parts = path[path.length - 1].split("/");
        return new StringJoiner(".").add(parts[0]).add(parts[1]).toString();
    }

    @VisibleForTesting
    String getCallingServiceName()
    {
        // Prefer the configured service name; otherwise resolve it from the MDC or environment.
        if(null != m_serviceName)
        {
            return m_serviceName;
        }

        return ServiceNameHelper.getServiceNameFromMDCOrEnv();
    }

    private String getErrorSourceFromMetaData(Metadata trailers)
    {
        // Null trailers and a missing key both yield the empty string, so errorSource is never
        // null in the event.
        if(null != trailers && trailers.containsKey(StatusAttributeKey.ERROR_SOURCE))
        {
            return trailers.get(StatusAttributeKey.ERROR_SOURCE);
        }
        return "";
    }
}
