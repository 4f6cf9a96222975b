/*
 * Spring component that assembles a ProxyClientFactory for gRPC clients from beans in the
 * application context. The channel-pair factory and property resolver feed a service-discovery
 * setup and a ChannelCache, and a default list of client interceptors is built for the current
 * service name. Each call to createProxyClientFactory builds a fresh set of these objects, and
 * nothing is kept in the component.
 */
package com.vallalor.credentials.grpc;

import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.grpc.discovery.ServiceDiscoveryFactory;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;
import com.vallalor.grpc.interceptors.logging.ServiceNameHelper;

import io.grpc.ClientInterceptor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

@Component("CredentialsServiceGrpcClientFactory")
public class CredentialsServiceGrpcClientFactory {
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    /**
     * Beans are looked up from this context when a factory is built, not at construction, so they
     * need only exist by the first call.
     */
    private ApplicationContext m_applicationContext;

    @Autowired
    public CredentialsServiceGrpcClientFactory(final ApplicationContext applicationContext) {
        m_applicationContext = applicationContext;
    }

    public ProxyClientFactory createProxyClientFactory() {
        IManagedChannelPairFactory managedChannelPairFactory =
                m_applicationContext.getBean(IManagedChannelPairFactory.class);
        PropertyResolver propertyResolver = m_applicationContext.getBean(PropertyResolver.class);

        ServiceDiscoveryFactory serviceDiscoveryFactory = new ServiceDiscoveryFactory(
                propertyResolver,
                managedChannelPairFactory);

        // The name comes from the logging MDC or the environment, and is both logged and passed to
        // the interceptors.
        String serviceName = ServiceNameHelper.getServiceNameFromMDCOrEnv();
        m_logger.info("Create ProxyClientFactory in service {}", serviceName);

        List<ClientInterceptor> clientInterceptor =
                ClientInterceptorFactory.createDefaultClientInterceptors(serviceName, propertyResolver);

        return new ProxyClientFactory(
                new ChannelCache(managedChannelPairFactory, serviceDiscoveryFactory.getIServiceDiscovery()),
                propertyResolver,
                clientInterceptor);
    }
}
