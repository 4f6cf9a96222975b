package com.vallalor.grpc.discovery;

import java.util.Set;

/**
 * Finds the instance of a service run by a given process (host and process number).
 */
public interface IDirectServiceProcessDiscovery {
  /** Returns the instance of the named service on the host with the process number, or null. */
  IServiceLocation getInstanceOnHost(String serviceName, String host, int procNum);

  /** Returns the instance of the named service on the host with the process number at the port type, or null. */
  IServiceLocation getInstanceOnHost(String serviceName, String portType, String host, int procNum);

  /** Returns an instance of the named service on one of the hosts with the process number, or null. */
  IServiceLocation getInstanceOnHosts(String serviceName, Set<String> hosts, int procNum);

  /** Returns an instance of the named service on one of the hosts with the process number at the port type, or null. */
  IServiceLocation getInstanceOnHosts(String serviceName, String portType, Set<String> hosts, int procNum);
}
