/*
 * Puts the calling actor's username, site id and session-id prefix, read from the gRPC request
 * headers, into the SLF4J MDC around each step of a server call. After each step it puts back
 * whatever MDC the thread had before. interceptCall wraps startCall this way and returns a
 * listener that does the same for every callback. applyActorToLoggingContext takes a snapshot of
 * the MDC and writes the actor keys, resetMDC restores the snapshot, and sanitizeSesssion shortens
 * the session id.
 */
package com.vallalor.grpc.interceptors.logging;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.microservices.context.v1.IActor;

import io.grpc.ForwardingServerCallListener;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * This interceptor copies actor information into {@link MDC} (the Mapped Diagnostic Context) so it
 * can be logged automatically with every server log event if the logging configuration is modified
 * to render the context values.
 *
 * <p>Keys used in the MDC:
 *
 * <pre>
 *   - userName = actor username
 *   - siteName = actor site id
 *   - wgsessionid = actor session id (in sanitized form, discarding everything from the first
 *                   '|' on)
 * </pre>
 */
@Component
public class ActorV1ServerInterceptor implements ServerInterceptor {
    public static final String MDC_USER_NAME_KEY = "userName";
    public static final String MDC_SITE_NAME_KEY = "siteName";
    public static final String MDC_SESSION_ID_KEY = "wgsessionid";

    private static final Logger LOGGER =
        LoggerFactory.getLogger(RequestTraceServerInterceptor.class);

    @Override
    public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(ServerCall<ReqT, RespT> call,
                                                      final Metadata requestHeaders,
                                                      ServerCallHandler<ReqT, RespT> next) {
        // Read once per call and captured by the listener below, so every callback logs the same
        // actor; it may be null, in which case the three keys are only removed.
        final IActor actor = ActorV1Context.get(requestHeaders);

        // startCall runs with the actor in the MDC so logs from handler setup carry it, and the
        // finally restores the thread's prior MDC even if startCall throws.
        Map<String, String> originalContextMap = applyActorToLoggingContext(actor);
        ServerCall.Listener<ReqT> listener;
        try {
            listener = next.startCall(call, requestHeaders);
        } finally {
            this.resetMDC(originalContextMap);
        }

        // The MDC is thread-local and listener callbacks can run on threads other than the one
        // that ran interceptCall, so each callback reapplies the actor and restores the prior map
        // afterwards.
        return new ForwardingServerCallListener.SimpleForwardingServerCallListener<ReqT>(listener) {
            @Override
            public void onMessage(ReqT message) {
                Map<String, String> previousContextMap = applyActorToLoggingContext(actor);

                try {
                    super.onMessage(message);
                } finally {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onHalfClose() {
                Map<String, String> previousContextMap = applyActorToLoggingContext(actor);

                try {
                    super.onHalfClose();
                } finally {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onCancel() {
                Map<String, String> previousContextMap = applyActorToLoggingContext(actor);

                try {
                    super.onCancel();
                } finally {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onComplete() {
                Map<String, String> previousContextMap = applyActorToLoggingContext(actor);

                try {
                    super.onComplete();
                } finally {
                    resetMDC(previousContextMap);
                }
            }

            @Override
            public void onReady() {
                Map<String, String> previousContextMap = applyActorToLoggingContext(actor);

                try {
                    super.onReady();
                } finally {
                    resetMDC(previousContextMap);
                }
            }
        };
    }

    @VisibleForTesting
    Map<String, String> applyActorToLoggingContext(IActor actor) {
        // Snapshot the previous diagnostic context so it can be restored after the delegate call is
        // invoked.
        Map<String, String> previousContextMap = MDC.getCopyOfContextMap();

        // Clearing the keys first means a null actor cannot inherit values left on this pooled
        // thread by an earlier call.
        MDC.remove(MDC_USER_NAME_KEY);
        MDC.remove(MDC_SITE_NAME_KEY);
        MDC.remove(MDC_SESSION_ID_KEY);

        if (actor != null) {
            // Session ids are truncated before the first `|`, if present
            final String sanitizedSessionId = sanitizeSesssion(actor.getSessionId());

            MDC.put(MDC_USER_NAME_KEY, actor.getUsername());
            // The numeric site id is stored as its decimal string, for example 42 becomes "42".
            MDC.put(MDC_SITE_NAME_KEY, Integer.toString(actor.getSiteId()));
            MDC.put(MDC_SESSION_ID_KEY, sanitizedSessionId);
        }

        return previousContextMap;
    }

    private void resetMDC(Map<String, String> previousContextMap) {
        // A null snapshot means the thread had no MDC before, so the whole context is cleared,
        // which also drops any keys the delegate added.
        if (previousContextMap != null) {
            MDC.setContextMap(previousContextMap);
        } else {
            MDC.clear();
        }
    }
   
    private String sanitizeSesssion(String sessionToken) {
        // Null or empty tokens become an empty string, so the session key is still present in the
        // MDC.
        if (sessionToken == null || sessionToken.isEmpty()) {
            return "";
        }

        // split takes a regex, so the pipe is escaped; for example "abc|def" splits into "abc" and
        // "def", and "abc" is logged.
        final String[] tokenParts = sessionToken.split("\\|");
        return tokenParts[0];
    }
}
