/*
 * Resolves service locations by handing single-instance lookups to ServiceDiscoveryClient and
 * all-instance lookups to GrpcClientSideLoadBalancerHook, then turning each returned URI into a
 * ServiceLocation from its host and port. The class holds no state, and each overload without a
 * port name passes null as the port name.
 */
package com.vallalor.grpc.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.discovery.GrpcClientSideLoadBalancerHook;
import com.vallalor.discovery.ServiceDiscoveryClient;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;
import java.util.List;
import java.util.stream.Collectors;

public class DNSServiceDiscovery implements IServiceDiscovery {

  @Override
  @Nullable
  public IServiceLocation getSingleInstance(@Nonnull final String serviceName, String portName) {
    // A null URI goes back to the caller as a null location, so uri.getHost() is never called on
    // null.
    URI uri = uriForServiceWithNamedPort(serviceName, portName);
    if (null == uri) {
      return null;
    } else {
      return new ServiceLocation(uri.getHost(), uri.getPort());
    }
  }

  @Override
  @Nullable
  public IServiceLocation getSingleInstance(@Nonnull String serviceName) {
    // Passing null makes this the same lookup as the two-argument overload called with a null port
    // name.
    URI uri = uriForServiceWithNamedPort(serviceName, null);
    if (null == uri) {
      return null;
    } else {
      return new ServiceLocation(uri.getHost(), uri.getPort());
    }
  }

  @Override
  @Nonnull
  public List<IServiceLocation> getAllInstances(@Nonnull final String serviceName) {
    return urisForServiceWithNamedPort(serviceName, null);
  }

  @Override
  @Nonnull
  public List<IServiceLocation> getAllInstances(
      @Nonnull final String service, @Nullable final String portName) {
    return urisForServiceWithNamedPort(service, portName);
  }

  @Nullable
  @VisibleForTesting
  static URI uriForServiceWithNamedPort(
      @Nonnull final String serviceName, @Nullable final String portName) {
    return ServiceDiscoveryClient.uriForServiceWithNamedPort(serviceName, portName);
  }

  @Nonnull
  @VisibleForTesting
  static List<IServiceLocation> urisForServiceWithNamedPort(
      @Nonnull final String serviceName, @Nullable final String portName) {
    // Each URI maps to one location, so an empty URI list gives an empty list. A URI with no
    // explicit port yields port -1 through java.net.URI.getPort().
    return GrpcClientSideLoadBalancerHook.urisForServiceWithNamedPort(serviceName, portName)
        .stream()
        .map(u -> new ServiceLocation(u.getHost(), u.getPort()))
        .collect(Collectors.toList());
  }
}
