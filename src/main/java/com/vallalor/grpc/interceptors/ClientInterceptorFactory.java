package com.vallalor.grpc.interceptors;

import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.authentication.SecurityHelper;
import com.vallalor.grpc.interceptors.authentication.ValidateServerResponseHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.context.WriteContextHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.logging.EnvironmentTraceIdGenerator;
import com.vallalor.grpc.interceptors.logging.RequestTraceClientInterceptor;
import com.vallalor.grpc.interceptors.metrics.InstrumentationClientInterceptor;

import io.grpc.ClientInterceptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.core.env.PropertyResolver;

/**
 * Central Factory for gRPC ClientInterceptors.
 */
public abstract class ClientInterceptorFactory
{
    /**
     * Create the default list of client interceptors: they write the caller's actor into the headers, add and
     * check the shared secrets, log metrics and trace the requests. The last one runs first on each call.
     * @param serviceName The name of the calling service, for the metrics
     * @param propertyResolver The PropertyResolver used to build the SecurityHelper
     * @return List of all default client interceptors, ordered
     */
    public static List<ClientInterceptor> createDefaultClientInterceptors(final String serviceName,
                                                                          final PropertyResolver propertyResolver) {
        final SecurityHelper securityHelper = new SecurityHelper(propertyResolver);
        return Arrays.asList(
            new WriteContextHeadersClientInterceptor(Collections.singletonList(new ActorV1Context())),
            new AppendIdentifyingHeadersClientInterceptor(securityHelper),
            new ValidateServerResponseHeadersClientInterceptor(securityHelper),
            new InstrumentationClientInterceptor(serviceName),
            new RequestTraceClientInterceptor(new EnvironmentTraceIdGenerator())
        );
    }
}
