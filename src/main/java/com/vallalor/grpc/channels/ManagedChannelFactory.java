package com.vallalor.grpc.channels;

import com.google.common.base.Strings;
import com.vallalor.grpc.clientbuilder.ProxyClient;
import com.vallalor.grpc.clientbuilder.ProxyClientHelpers;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersClientInterceptor;
import com.vallalor.grpc.interceptors.authentication.ValidateServerResponseHeadersClientInterceptor;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannelBuilder;
import io.grpc.internal.GrpcUtil;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate managed channel.
 */
public class ManagedChannelFactory {

  private final List<ClientInterceptor> m_clientInterceptors;

  private static final Logger LOGGER = LoggerFactory.getLogger(ManagedChannelFactory.class);

  private final ProxyClient.Parameters<?> m_parameters;

  public ManagedChannelFactory(ProxyClient.Parameters<?> parameters, List<ClientInterceptor> clientInterceptors) {
    this.m_parameters = parameters;
    this.m_clientInterceptors = clientInterceptors;
  }

  /**
   * Create ManagedChannelBuilder.
   */
  public ManagedChannelBuilder<?> createManagedChannelBuilder() {
    // Prefer to use the load balancing policy that user specified. Otherwise, fall back to
    // `round_robin`
    final String loadBalancingPolicy = getLoadBalancingPolicy();

    // if clients has SSL Context build client interceptors excluding Header intercpetors
    List<ClientInterceptor> clientInterceptors = getClientInterceptors(m_clientInterceptors);

    // Use the dns resolver when a host name and port were given, otherwise a custom scheme
    // for the service name.
    final String authority = getNameResolverCompliantURI();

    // defaultLoadBalancingPolicy applies only when the resolver supplies no service config that
    // names a policy.
    NettyChannelBuilder channelBuilder =
        NettyChannelBuilder.forTarget(authority)
            .defaultLoadBalancingPolicy(loadBalancingPolicy)
            .intercept(clientInterceptors);

    // Get the service name from Parameters object
    String serviceName = m_parameters.getServiceName();
    // Otherwise derive it from the parameters.
    if (Objects.isNull(serviceName)) {
      // A serviceName set in the parameters takes precedence over the derived one.
      serviceName = ProxyClientHelpers.getServiceName(m_parameters);
    }
    final String portName = ProxyClientHelpers.getPortName(m_parameters);

    // -1 means unset. Both the value and its unit are required, and if either one is missing the
    // gRPC default stays in place.
    if (-1 != m_parameters.getKeepAliveTime() && null != m_parameters.getKeepAliveTimeTimeUnit()) {
      channelBuilder.keepAliveTime(m_parameters.getKeepAliveTime(),
              m_parameters.getKeepAliveTimeTimeUnit());
      LOGGER.info("Setting Client keepAliveTime = "
              + m_parameters.getKeepAliveTime() + " "
              + m_parameters.getKeepAliveTimeTimeUnit());
    }

    // The same -1 sentinel applies here, compared as a long.
    if (-1L != m_parameters.getKeepAliveTimeout()
            && null != m_parameters.getKeepAliveTimeoutTimeUnit()) {
      channelBuilder.keepAliveTimeout(m_parameters.getKeepAliveTimeout(),
              m_parameters.getKeepAliveTimeoutTimeUnit());
      LOGGER.info("Setting Client keepAliveTimeout = "
              + m_parameters.getKeepAliveTimeout() + " "
              + m_parameters.getKeepAliveTimeoutTimeUnit());
    }

    // Only positive sizes are applied; 0 and negative values keep the gRPC default.
    if (0 < m_parameters.getMaxInboundMessageSize()) {
      channelBuilder.maxInboundMessageSize(m_parameters.getMaxInboundMessageSize());
      LOGGER.info("Setting Client MaxInboundMessageSize = {}",
              m_parameters.getMaxInboundMessageSize());
    }

    try {
      // The scheme is built in getNameResolverCompliantURI() to always be followed by ":///".
      final String scheme = authority.substring(0, authority.indexOf(":///"));
      final EncryptedChannelConfigurer configurer =
              new EncryptedChannelConfigurer(channelBuilder,
          serviceName, scheme);
      return configurer
              .sslContext(m_parameters.getSSLContext())
              .portName(portName)
              .build();
    } catch (final IOException e) {
      // The checked IOException is rethrown unchecked, so this method declares no IOException to
      // its callers.
      LOGGER.error("Failed to load certificates & create SSLContext.", e);
      throw new RuntimeException(" Failed to load certificates & create SSLContext.", e);
    }
  }

  /**
   * Returns a grpc internal name resolver compliant URI.
   */
  private String getNameResolverCompliantURI() {
    final String authority;
    // A host is used only with a port from 1 to 65535. A port of 0 or out of range falls back to
    // the custom scheme, even when a host is set.
    if (!Strings.isNullOrEmpty(m_parameters.getHostName()) &&
            0L < m_parameters.getPortNumber()
            && 0xFFFF >= m_parameters.getPortNumber()) {
      authority = "dns:///" + GrpcUtil
          .authorityFromHostAndPort(m_parameters.getHostName(), m_parameters.getPortNumber());
    } else {
      // Every call generates a fresh scheme, so each channel built this way gets its own scheme.
      final String scheme = SchemeNameGenerator.incAndGet("custom");
      authority = scheme + ":///" + ProxyClientHelpers.getServiceName(m_parameters);
    }
    return authority;
  }

  /**
   * Returns the load balancing policy that should be used for creating the managed channel.
   */
  private String getLoadBalancingPolicy() {
    // Both null and empty fall back to "round_robin".
    if ((null != m_parameters.getLoadBalancingPolicy()) &&
            (!m_parameters.getLoadBalancingPolicy().isEmpty())) {
      return m_parameters.getLoadBalancingPolicy();
    }
    return "round_robin"; // Default is "round_robin".
  }

  /**
   * Returns the list of interceptors that should be used by the client.
   *
   * @param preLoadedClientInterceptors The interceptors installed for the connection.
   */
  private List<ClientInterceptor> getClientInterceptors(
          final List<ClientInterceptor> preLoadedClientInterceptors) {
    // If SSLContext is defined (all the service communications will be encrypted),
    // remove the header validating and identifying client interceptors.
    List<ClientInterceptor> preLoadedFiltered =
            null == preLoadedClientInterceptors ? new ArrayList<>() : preLoadedClientInterceptors;
    // The TLS filter runs only on the preloaded list. Interceptors the caller supplies in the
    // parameters are never filtered.
    if (null != m_parameters.getSSLContext() && null!= preLoadedClientInterceptors) {
      // Remove only undesired Client Interceptors
      preLoadedFiltered = preLoadedClientInterceptors.stream()
              .filter(it -> !(it instanceof ValidateServerResponseHeadersClientInterceptor))
              .filter(it -> !(it instanceof AppendIdentifyingHeadersClientInterceptor))
              .collect(Collectors.toList());
    }
    final List<ClientInterceptor> clientInterceptorsList = m_parameters.getClientInterceptors();
    // If user hasn't specified any interceptor, use the default preloaded interceptor.
    if (null == clientInterceptorsList) {
      return preLoadedFiltered;
    }
    // Caller interceptors come first and preloaded ones after. Channel-builder interceptors run in
    // reverse order, so for [U, P] the preloaded P runs before U.
    final List<ClientInterceptor> finalClientInterceptors = new ArrayList<>(clientInterceptorsList);
    finalClientInterceptors.addAll(preLoadedFiltered);
    return finalClientInterceptors;
  }
}
