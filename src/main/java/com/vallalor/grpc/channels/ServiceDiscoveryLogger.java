/*
 * Remembers the last endpoint set reported for each service name and classifies each new report as
 * a first or later lookup, with or without endpoints. That state goes as a JSON event to the
 * metrics logger. Then the class logger gets the endpoints that appeared or disappeared. The
 * resolver calls only log, which runs the other package-visible methods in turn.
 */
package com.vallalor.grpc.channels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;
import com.vallalor.grpc.discovery.IServiceLocation;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs [1] current network connections into odp.metrics.grpc.connection and [2] endpoints that were added or dropped
 * to the class logger.
 * This class is thread-safe.
 */
@ThreadSafe
public class ServiceDiscoveryLogger {

    /**
     * States to log for the different actions that can be taken with the name resolver within gRPC.
     */
    enum State {
        /**
         * START means no set was stored yet for the service and REFRESH means one was; the suffix
         * tells whether the new set is empty.
         */
        START_NO_ENDPOINTS_FOUND, START_ENDPOINTS_FOUND, REFRESH_NO_ENDPOINTS_FOUND, REFRESH_ENDPOINTS_FOUND, UNKNOWN
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryLogger.class);
    private static final String GRPC_CONNECTION_METRICS_ODP = "odp.metrics.grpc.connection";
    /**
     * This logger name is the metrics channel, kept apart from the class logger.
     */
    private static final Logger METRICS = LoggerFactory.getLogger(GRPC_CONNECTION_METRICS_ODP);
    /**
     * Value of the eventType field in each JSON event.
     */
    private static final String GRPC_CONNECTION_ODP_EVENT = "odpMetricsGrpcConnection";

    private final ObjectMapper m_mapper = new ObjectMapper();
    /**
     * Holds the caller's set object as given, keyed by service name.
     */
    private final ConcurrentMap<String, Set<IServiceLocation>> m_endpointsInUseByServiceName = new ConcurrentHashMap<>();

    void log(
        @Nonnull final String serviceName,
        @Nonnull final Set<IServiceLocation> newEndpoints
    ) {

        // put swaps in the new set atomically and returns the old one, or null on the first
        // report, so concurrent reports for one service each see a distinct predecessor.
        final Set<IServiceLocation> prevEndpoints =
            m_endpointsInUseByServiceName.put(serviceName, newEndpoints);

        final State state = getState(prevEndpoints, newEndpoints);


        // Log connection info into odp.metrics.grpc.connection
        logConnectionEvent(serviceName, state);


        // Log endpoints that were added or dropped
        switch (state) {
            case START_NO_ENDPOINTS_FOUND:
                logStartNoEndPointsFound(state, serviceName);
                break;

            case START_ENDPOINTS_FOUND:
                logStartEndPointsFound(state, newEndpoints, serviceName);
                break;

            case REFRESH_NO_ENDPOINTS_FOUND:
                logRefreshNoEndPointsFound(state, prevEndpoints, serviceName);
                break;

            case REFRESH_ENDPOINTS_FOUND:
                logRefreshEndPointsFound(state, prevEndpoints, newEndpoints, serviceName);
                break;

            case UNKNOWN:
                LOGGER.warn("[{}]This should never happen, possibly a logging bug.", state);
                break;
            default:
        }
    }

    /**
     * Builds the map only when the metrics logger has INFO enabled, so disabled metrics cost no
     * clock read or JSON work. Each event has eventType, an epoch-millisecond timestamp,
     * serviceName and a state name such as REFRESH_ENDPOINTS_FOUND.
     */
    void logConnectionEvent(
        final String serviceName,
        final State state
    ) {
        if (METRICS.isInfoEnabled()) {

            final long timestamp = java.time.Instant.now().toEpochMilli();
            final Map<String, Object> odpAttrs = new HashMap<>();
            odpAttrs.put("eventType", GRPC_CONNECTION_ODP_EVENT);
            odpAttrs.put("timestamp", timestamp);
            odpAttrs.put("serviceName", serviceName);
            odpAttrs.put("state", state.name());

            String event = null;
            try {
                event = m_mapper.writeValueAsString(odpAttrs);

            } catch (JsonProcessingException e) {
                LOGGER.warn("Unable to convert metrics event ( {} ) to JSON", GRPC_CONNECTION_ODP_EVENT);
            }
            METRICS.info(event);
        }
    }

    void logStartNoEndPointsFound(
        @Nonnull final State state,
        @Nonnull final String serviceName
    ) {
        LOGGER.info("[service discovery][{}] No endpoints are found for service: {}", state, serviceName);
    }

    void logStartEndPointsFound(
        @Nonnull final State state,
        @Nonnull final Set<IServiceLocation> newEndpoints,
        @Nonnull final String serviceName
    ) {
        LOGGER.info("[service discovery][{}] These endpoints are added for service {}: {}",
            state, serviceName, newEndpoints);
    }

    void logRefreshNoEndPointsFound(
        @Nonnull final State state,
        @Nullable final Set<IServiceLocation> prevEndpoints,
        @Nonnull final String serviceName
    ) {
        // log passes this state only when a set was stored, so this guard matters only for other
        // callers.
        if (null == prevEndpoints) {
            LOGGER.warn("[{}]This should never happen, possibly a logging bug.", state);
            return;
        }

        // An emptied service is reported as its whole previous set being removed.
        LOGGER.info("[service discovery][{}] These endpoints are removed for service {}: {}",
            state, serviceName, prevEndpoints);
    }

    void logRefreshEndPointsFound(
        @Nonnull final State state,
        @Nullable final Set<IServiceLocation> prevEndpoints,
        @Nonnull final Set<IServiceLocation> newEndpoints,
        final String serviceName
    ) {
        if (null == prevEndpoints) {
            LOGGER.warn("[{}]This should never happen, possibly a logging bug.", state);
            return;
        }

        // Example: prev {A, B} and new {B, C} give added {C} and dropped {A}; identical sets log
        // nothing.
        final Set<IServiceLocation> addedEndpoints = getAddedEndpoints(prevEndpoints, newEndpoints);
        final Set<IServiceLocation> droppedEndpoints = getDroppedEndpoints(prevEndpoints, newEndpoints);


        if (!droppedEndpoints.isEmpty()) {
            LOGGER.info("[service discovery][{}] These endpoints are removed for service {}: {}",
                state, serviceName, droppedEndpoints);
        }

        if (!addedEndpoints.isEmpty()) {
            LOGGER.info("[service discovery][{}] These endpoints are added for service {}: {}",
                state, serviceName, addedEndpoints);
        }
    }

    /**
     * Guava's Sets.difference returns an unmodifiable live view based on element equality, not a
     * copy.
     */
    Set<IServiceLocation> getAddedEndpoints(
        @Nonnull final Set<IServiceLocation> prevEndpoints,
        @Nonnull final Set<IServiceLocation> newEndpoints
    ) {
        return Sets.difference(newEndpoints, prevEndpoints);
    }

    Set<IServiceLocation> getDroppedEndpoints(
        @Nonnull final Set<IServiceLocation> prevEndpoints,
        @Nonnull final Set<IServiceLocation> newEndpoints
    ) {
        return Sets.difference(prevEndpoints, newEndpoints);
    }

    /**
     * Example: a first report with an empty set gives START_NO_ENDPOINTS_FOUND, and a later report
     * with {A} gives REFRESH_ENDPOINTS_FOUND.
     */
    State getState(
        @Nullable final Set<IServiceLocation> prevEndpoints,
        @Nonnull final Set<IServiceLocation> newEndpoints
    ) {
        State state;
        if (null != prevEndpoints && newEndpoints.isEmpty()) {
            state = State.REFRESH_NO_ENDPOINTS_FOUND;
        } else if (null != prevEndpoints && !newEndpoints.isEmpty()) {
            state = State.REFRESH_ENDPOINTS_FOUND;
        } else if (null == prevEndpoints && newEndpoints.isEmpty()) {
            state = State.START_NO_ENDPOINTS_FOUND;
        } else if (null == prevEndpoints && !newEndpoints.isEmpty()) {
            state = State.START_ENDPOINTS_FOUND;
        } else {
            state = State.UNKNOWN;
        }

        return state;
    }

}
