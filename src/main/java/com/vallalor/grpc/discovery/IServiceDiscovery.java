package com.vallalor.grpc.discovery;

import java.util.List;

/**
 * Finds the instances of a service.
 */
public interface IServiceDiscovery {
  /**
   * Returns one instance of the named service, or null if there is none.
   */
  IServiceLocation getSingleInstance(String serviceName);

  /**
   * Returns all instances of the named service.
   */
  List<IServiceLocation> getAllInstances(String serviceName);

  /**
   * Returns one instance of the named service at its named port, or null if there is none. Discoveries that know a
   * single port for each service ignore the port name.
   */
  default IServiceLocation getSingleInstance(String serviceName, String portName) {
    return getSingleInstance(serviceName);
  }

  /**
   * Returns all instances of the named service at their named port. Discoveries that know a single port for each
   * service ignore the port name.
   */
  default List<IServiceLocation> getAllInstances(String serviceName, String portName) {
    return getAllInstances(serviceName);
  }
}
