package com.vallalor.grpc.interceptors;

import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.authentication.AuthenticationServerInterceptor;
import com.vallalor.grpc.interceptors.authentication.HealthCheckRequestHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.authentication.SecurityHelper;
import com.vallalor.grpc.interceptors.authentication.ValidateClientRequestHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.context.IContextProvider;
import com.vallalor.grpc.interceptors.context.ReadContextHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.logging.ActorV1ServerInterceptor;
import com.vallalor.grpc.interceptors.logging.EnvironmentTraceIdGenerator;
import com.vallalor.grpc.interceptors.logging.IRequestTraceIdGenerator;
import com.vallalor.grpc.interceptors.logging.RequestTraceServerInterceptor;
import com.vallalor.grpc.interceptors.metrics.InstrumentationServerInterceptor;

import io.grpc.ServerInterceptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.core.env.PropertyResolver;

/**
 * Central Factory for gRPC ServerInterceptors.
 */
public abstract class ServerInterceptorFactory
{
    /**
     * Create the default list of server interceptors.
     * @param propertyResolver The PropertyResolver used to build the SecurityHelper
     * @return List of all default server interceptors, ordered
     */
    public static List<ServerInterceptor> createDefaultServerInterceptors(final PropertyResolver propertyResolver) {
        // This overload uses the environment-based trace id generator and builds a SecurityHelper
        // from the resolver.
        return createDefaultServerInterceptors(
            new EnvironmentTraceIdGenerator(),
            new SecurityHelper(propertyResolver)
        );
    }

    /**
     * Create the default list of server interceptors.
     * @param requestTraceIdGenerator The generator for request trace ids
     * @param securityHelper The SecurityHelper providing the shared secrets
     * @return List of all default server interceptors, ordered
     */
    @SuppressWarnings("deprecation")
    public static List<ServerInterceptor> createDefaultServerInterceptors(
            final IRequestTraceIdGenerator requestTraceIdGenerator,
            final SecurityHelper securityHelper
    ) {
        List<IContextProvider> headerContexts = Arrays.asList(
            new ActorV1Context(),
            new ClientInfoV1Context()
        );

        // The position of RequestTrace, ActorV1 and Authentication in this list has no effect,
        // because ordering moves them to the end.
        List<ServerInterceptor> interceptors = Arrays.asList(
            new RequestTraceServerInterceptor(requestTraceIdGenerator),
            new ActorV1ServerInterceptor(),
            new InstrumentationServerInterceptor(),
            new AppendIdentifyingHeadersServerInterceptor(securityHelper),
            new ValidateClientRequestHeadersServerInterceptor(securityHelper),
            new ReadContextHeadersServerInterceptor(headerContexts),
            new AuthenticationServerInterceptor(),
            new HealthCheckRequestHeadersServerInterceptor(securityHelper)
        );
        // The resulting order is Instrumentation, AppendIdentifyingHeaders,
        // ValidateClientRequestHeaders, ReadContextHeaders, HealthCheckRequestHeaders,
        // RequestTrace, ActorV1, Authentication.
        return orderServerInterceptors(interceptors);
    }

    /**
     * Order the supplied ServerInterceptors: all other interceptors keep their relative order, followed by
     * RequestTraceServerInterceptor, ActorV1ServerInterceptor and AuthenticationServerInterceptor, in that order.
     * @param serverInterceptors List of ServerInterceptors to be ordered
     * @return a List of ServerInterceptors ordered by the rules above
     */
    public static List<ServerInterceptor> orderServerInterceptors(final List<ServerInterceptor> serverInterceptors) {

        // A new list is returned, so a fixed-size input such as one from Arrays.asList is never
        // modified.
        final List<ServerInterceptor> gRPCOrderedInterceptors = new ArrayList<>();
        ServerInterceptor requestTraceServerInterceptor = null;
        ServerInterceptor actorV1ServerInterceptor = null;
        ServerInterceptor authenticationServerInterceptor = null;
        for (final ServerInterceptor interceptor : serverInterceptors) {
            // The class is compared exactly, so a subclass is not moved and keeps its place among
            // the others.
            if (interceptor.getClass() == RequestTraceServerInterceptor.class) {
                // If a class appears more than once, only its last instance is kept and the
                // earlier ones are dropped.
                requestTraceServerInterceptor = interceptor;
            }
            else if (interceptor.getClass() == ActorV1ServerInterceptor.class) {
                actorV1ServerInterceptor = interceptor;
            }
            else if (interceptor.getClass() == AuthenticationServerInterceptor.class) {
                authenticationServerInterceptor = interceptor;
            }
            else {
                gRPCOrderedInterceptors.add(interceptor);
            }
        }
        // A type that is absent is skipped, so the result may be shorter than three moved entries.
        if (requestTraceServerInterceptor != null) {
            gRPCOrderedInterceptors.add(requestTraceServerInterceptor);
        }
        if (actorV1ServerInterceptor != null) {
            gRPCOrderedInterceptors.add(actorV1ServerInterceptor);
        }
        if (authenticationServerInterceptor != null) {
            gRPCOrderedInterceptors.add(authenticationServerInterceptor);
        }
        return gRPCOrderedInterceptors;
    }
}
