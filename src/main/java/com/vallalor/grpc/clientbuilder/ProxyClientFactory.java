package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import io.grpc.ClientInterceptor;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;

import org.springframework.core.env.PropertyResolver;

/**
 * Creates proxy clients: implementations of {@link GrpcRemotableService} interfaces that call their service.
 */
public class ProxyClientFactory {
  private final ChannelCache m_channelCache;
  private final PropertyResolver m_propertyResolver;
  private final List<ClientInterceptor> m_clientInterceptors;

  /**
   * @param channelCache the cache of the channels to the services
   * @param propertyResolver the configuration (deadlines, channel settings)
   * @param clientInterceptors the interceptors of the channels
   */
  public ProxyClientFactory(ChannelCache channelCache, PropertyResolver propertyResolver,
                            List<ClientInterceptor> clientInterceptors) {
    m_channelCache = channelCache;
    m_propertyResolver = propertyResolver;
    m_clientInterceptors = clientInterceptors;
  }

  /**
   * Creates a client of the service that the interface's {@link GrpcRemotableService} annotation names.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public <T> T createClient(Class<T> clientInterface) {
    ProxyClient proxyClient = new ProxyClient(new ProxyClient.Parameters<>(clientInterface), m_channelCache,
            Optional.ofNullable(m_propertyResolver), m_clientInterceptors);
    return (T) Proxy.newProxyInstance(clientInterface.getClassLoader(), new Class<?>[] {clientInterface}, proxyClient);
  }
}
