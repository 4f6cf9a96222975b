package com.vallalor.grpc.channels;

/**
 * Which of the discovered service instances a name resolver hands to the channel.
 */
public enum ServiceDiscoveryHostType {
  /** All instances. */
  ANY,
  /** Only the instances on a loopback address. */
  LOCAL,
  /** Only the instances not on a loopback address. */
  REMOTE
}
