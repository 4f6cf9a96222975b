package com.vallalor.grpc.channels;

import org.springframework.core.env.PropertyResolver;

/**
 * The configuration {@link GrpcServerFactory} builds a service's server from.
 */
public interface IServerConfiguration {
  /** @return whether the service is to be served at all */
  boolean isServiceEnabled(String serviceName);

  /** @return the number of worker threads, or 0 for the gRPC default */
  int getThreadCount(String serviceName);

  /** @return the port to listen on (0 for any free port), or -1 if none is configured */
  int getPort(String serviceName);

  /** @return the largest accepted request message in bytes, or a negative number for the gRPC default */
  int getMaxInboundMessageSize(String serviceName);

  /** @return the properties to read the optional keepalive settings from, or null */
  PropertyResolver getPropertyResolver();
}
