/*
 * Checks the metrics events that the server and client interceptors log for one failing call. It
 * also checks the invocation count of the instrumented server method. A ListAppender is attached
 * to both metrics loggers at INFO for the call and detached afterwards. Each logged message is
 * then parsed as JSON and looked up by logger name and event type.
 */
package com.vallalor.grpc.interceptors.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.instrumentation.InstrumentationUtil;
import com.elverel.instrumentation.InstrumentedMethod;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;
import com.vallalor.microservices.status.service.ErrorSource;
import com.vallalor.microservices.status.service.ResourceNotFoundException;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.grpc.StatusRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.mock.env.MockEnvironment;

class InstrumentationLoggingTest {

    @Test
    void serverAndClientLogTheirCallEvents() throws Exception {
        // One in-memory appender collects the events of both loggers. INFO is set so the events
        // are recorded whatever the logging configuration says.
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        Logger[] loggers = {(Logger) LoggerFactory.getLogger("odp.metrics.grpc.server"),
                            (Logger) LoggerFactory.getLogger("odp.metrics.grpc.client")};
        for (Logger logger : loggers) {
            logger.setLevel(Level.INFO);
            logger.addAppender(appender);
        }
        InstrumentedMethod method = InstrumentationUtil.getMethodMBean("microservice.OAuthService.GetOAuthUsername");
        // Taken before the call, so the final check compares against this baseline rather than
        // zero.
        long calls = method.getInvocationCountInOneMinute();
        MockEnvironment env = new MockEnvironment();
        try (GrpcTestServer server = new GrpcTestServer(env, null)) {
            server.m_handler = () -> {
                // The handler throws a client-sourced ResourceNotFoundException, which both sides
                // report as NOT_FOUND.
                throw new ResourceNotFoundException.Builder<>().withErrorSource(ErrorSource.Client).build();
            };
            assertThrows(StatusRuntimeException.class, () -> GrpcTestServer.call(
                server.channel(null, ClientInterceptorFactory.createDefaultClientInterceptors("caller", env))));
        } finally {
            // Detached even when the call fails, so later logging does not feed this list.
            for (Logger logger : loggers) {
                logger.detachAppender(appender);
            }
        }

        Map<String, Map<?, ?>> events = new HashMap<>();
        for (ILoggingEvent event : appender.list) {
            Map<?, ?> attributes = new ObjectMapper().readValue(event.getFormattedMessage(), Map.class);
            // Keys combine logger name and eventType. A later event of the same kind replaces an
            // earlier one.
            events.put(event.getLoggerName() + ":" + attributes.get("eventType"), attributes);
        }
        Map<?, ?> serverEvent = events.get("odp.metrics.grpc.server:grpcServerCalls");
        assertEquals("OAuthService.GetOAuthUsername", serverEvent.get("microserviceMethod"));
        assertEquals("NOT_FOUND", serverEvent.get("statusCode"));
        Map<?, ?> clientEvent = events.get("odp.metrics.grpc.client:grpcClientConnections");
        assertEquals("caller", clientEvent.get("callingService"));
        assertEquals("NOT_FOUND", clientEvent.get("statusCode"));
        // The ErrorSource.Client set on the server's exception appears as "client" in the client's
        // event.
        assertEquals("client", clientEvent.get("errorSource"));
        // The @Instrumented server call is counted in its method MBean.
        assertEquals(calls + 1, method.getInvocationCountInOneMinute());
    }
}
