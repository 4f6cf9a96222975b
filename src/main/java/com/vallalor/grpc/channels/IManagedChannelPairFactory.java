package com.vallalor.grpc.channels;

import com.vallalor.grpc.discovery.IServiceDiscovery;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import jakarta.annotation.Nullable;

/**
 * Creates the channels to services, paired with their intercepted channel.
 */
public interface IManagedChannelPairFactory {
  /** Returns a pair for the channel the builder builds. */
  ManagedChannelPair create(ManagedChannelBuilder<?> builder);

  /** @deprecated No longer supported. */
  @Deprecated
  ManagedChannelPair create(String host, int port);

  /** Returns a pair of the channel and the channel with the factory's interceptors. */
  ManagedChannelPair create(ManagedChannel managedChannel);

  /** Returns a pair for a channel to the service ("serviceName" or "serviceName:portName"). */
  ManagedChannelPair create(String serviceName);

  /** Returns a pair for a channel to the service, resolved through the given service discovery. */
  ManagedChannelPair createWithServiceNameAndDiscovery(String serviceName, @Nullable IServiceDiscovery serviceDiscovery);

  /**
   * Returns a pair for a plaintext channel to the discovery server (Columbo) at the host and port, with the
   * factory's interceptors.
   */
  default ManagedChannelPair createChannelForColumbo(String host, int port) {
    return create(ManagedChannelBuilder.forAddress(host, port).usePlaintext().build());
  }
}
