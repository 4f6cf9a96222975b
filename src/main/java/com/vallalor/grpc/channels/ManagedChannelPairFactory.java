package com.vallalor.grpc.channels;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.grpc.discovery.IServiceDiscovery;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Create managed channels using the top level and lower level ones. This is now an internal class, use
 * IManagedChannelPairFactory.
 */
@Service
/* package private */ class ManagedChannelPairFactory implements IManagedChannelPairFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(ManagedChannelPairFactory.class);

  /**
   * Interceptors configured for ManagedChannels returned by this factory.
   */
  private final List<ClientInterceptor> m_clientInterceptors;

  /**
   * Constructs a new ManagedChannelPairFactory instance with the given ClientInterceptor(s).
   *
   * @param clientInterceptors A List of ClientInterceptor instances that will be added to
   * channels wrapped by this factory.
   */
  @Inject
  /* package private */ ManagedChannelPairFactory(
      final List<ClientInterceptor> clientInterceptors) {
    // The list is stored as given and shared by every channel this factory wraps.
    m_clientInterceptors = clientInterceptors;
  }

  /**
   * Returns a ManagedChannelPair for the channel built by the given builder. No interceptors are
   * added; the built channel is used as both the origin and the intercepted channel.
   *
   * @param builder A ManagedChannelBuilder instance that builds the channel.
   * @return A ManagedChannelPair wrapping the built channel.
   */
  @Override
  public ManagedChannelPair create(ManagedChannelBuilder<?> builder) {
    // m_clientInterceptors is not applied on this path; the raw built channel is used for both
    // roles.
    final ManagedChannel interceptedChannel = builder.build();
    return new ManagedChannelPair(interceptedChannel, interceptedChannel);
  }

  /**
   * No longer supported; always throws.
   *
   * @param host The host where the server application is running.
   * @param port The port where the server application should be found.
   * @throws RuntimeException always.
   */
  @Override
  @Deprecated
  public ManagedChannelPair create(final String host, final int port) {
    // This overload always throws, whatever the arguments.
    throw new RuntimeException(
            "This method is not supported anymore by the library, for question ask #tab-help-coresvcs-mci");
  }

  /**
   * Returns a ManagedChannelPair that wraps the given channel and a copy of it with
   * all the interceptors applied.
   *
   * @param managedChannel A managed channel for which to return a properly configured wrapped channel.
   * @return A ManagedChannelPair whose intercepted channel has the factory's interceptors applied to it.
   */
  @Override
  public ManagedChannelPair create(final ManagedChannel managedChannel) {
    // The last interceptor in m_clientInterceptors runs first on every call.
    final Channel interceptedChannel =
            ClientInterceptors.intercept(managedChannel, m_clientInterceptors);
    return new ManagedChannelPair(managedChannel, interceptedChannel);
  }
  /**
   * Returns a ManagedChannelPair for the given service, properly configured with
   * all the interceptors.
   *
   * @param serviceName The name and port of a service that will be resolved within the cluster, for example
   *                    "serviceName:port" or simply "serviceName".
   * @return A ManagedChannelPair whose intercepted channel has the factory's interceptors applied to it.
   */
  @Override
  public ManagedChannelPair create(final String serviceName) {
    // A null discovery leaves target resolution to the configurer's defaults.
    return createWithServiceNameAndDiscovery(serviceName, null);
  }

  /**
   * Returns a ManagedChannelPair for the given service, properly configured with
   * the interceptors and other options.
   *
   * @param serviceName A symbol representing to the server of where to look or connect.
   * @param serviceDiscovery Service discovery mechanism used to resolve the target.
   * @return A ManagedChannelPair whose intercepted channel has the factory's interceptors applied to it.
   */
  @Override
  public ManagedChannelPair createWithServiceNameAndDiscovery(final String serviceName,
          @Nullable final IServiceDiscovery serviceDiscovery) {
    // Generate a unique scheme that is used in the target URL to apply custom name resolver(s).
    final String scheme = SchemeNameGenerator.incAndGet("custom");
    // extractServiceName throws IllegalArgumentException on malformed input before any channel is
    // built, but only after a scheme has already been generated.
    final ManagedChannelBuilder<?> managedChannelBuilder =
            ManagedChannelBuilder.forTarget(scheme + ":///" + extractServiceName(serviceName));

    try {
      // The cast requires ManagedChannelBuilder.forTarget to have returned a Netty builder; any
      // other provider makes it throw ClassCastException.
      final EncryptedChannelConfigurer configurer =
              new EncryptedChannelConfigurer((NettyChannelBuilder) managedChannelBuilder,
          extractServiceName(serviceName), scheme);
      final ManagedChannelBuilder<?> sslManagedChannelBuilder = configurer
              .serviceDiscovery(serviceDiscovery)
              .portName(extractPortName(serviceName))
              .build();
      // round_robin is set after the configurer has built the builder, so it is the policy in
      // effect unless the resolver's service config names another one.
      final ManagedChannel managedChannel =
              sslManagedChannelBuilder.defaultLoadBalancingPolicy("round_robin").build();
      // Interceptors are added through create(ManagedChannel), so the pair keeps the
      // uninterceptored channel for lifecycle control.
      return create(managedChannel);
    } catch (IOException e) {
      LOGGER.error("Failed to load certificates & create SSLContext.", e);
      throw new RuntimeException(" Failed to load certificates & create SSLContext.", e);
    }
  }

  @Nonnull
  @VisibleForTesting
  String extractServiceName(@Nonnull final String serviceName) throws IllegalArgumentException {
    // For example, "svc" and "svc:grpc" both give "svc", and "" gives "". The inputs ":grpc",
    // "svc:" and "a:b:c" are rejected.
    final int dividerPos = serviceName.indexOf(':');
    if (0 > dividerPos) {
      return serviceName;
    }
    if (0 == serviceName.indexOf(':') || serviceName.indexOf(':') == serviceName.length() - 1) {
      throw new IllegalArgumentException("A string cannot start or end with ':', " + serviceName);
    }
    final long count = serviceName.chars().filter(ch -> ':' == ch).count();
    if (1 < count) {
      throw new IllegalArgumentException("A string cannot have multiple symbols ':', " + serviceName);
    }
    return serviceName.substring(0, dividerPos);
  }

  @Nullable
  @VisibleForTesting
  String extractPortName(@Nonnull final String serviceName) throws IllegalArgumentException {
    // For example, "svc:grpc" gives "grpc" and "svc" gives null. The same inputs are rejected here
    // as in extractServiceName, so the two methods agree on which inputs are valid.
    final int dividerPos = serviceName.indexOf(':');
    if (0 > dividerPos) {
      return null;
    }
    if (0 == serviceName.indexOf(':') || serviceName.indexOf(':') == serviceName.length() - 1) {
      throw new IllegalArgumentException("A string cannot start or end with ':', " + serviceName);
    }
    final long count = serviceName.chars().filter(ch -> ':' == ch).count();
    if (1 < count) {
      throw new IllegalArgumentException("A string cannot have multiple symbols ':', " + serviceName);
    }
    return serviceName.substring(dividerPos + 1);
  }
}
