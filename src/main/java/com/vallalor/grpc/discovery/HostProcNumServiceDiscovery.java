package com.vallalor.grpc.discovery;

import com.google.common.collect.ImmutableSet;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.microservices.status.service.StatusException;
import com.vallalor.service.discovery.ILoadBalancingStrategy;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every lookup is pinned to the service, host set and proc id given at construction. The
 * serviceName argument of the lookup methods is ignored.
 */
public class HostProcNumServiceDiscovery implements IServiceDiscovery {
  private static final Logger LOGGER = LoggerFactory.getLogger(HostProcNumServiceDiscovery.class);
  private final GrpcDiscoveryServerClient m_grpcDiscoveryServerClient;
  private final String m_service;
  private final Set<String> m_hosts;
  private final int m_procId;

  /**
   * @deprecated Use {@link #HostProcNumServiceDiscovery(String, Set, int, IManagedChannelPairFactory, String, int, Optional)}
   */
  @Deprecated
  public HostProcNumServiceDiscovery(
      final String service,
      final String host,
      final int procId,
      final IManagedChannelPairFactory managedChannelPairFactory,
      final String serviceDiscoveryServiceHost,
      final int serviceDiscoveryServicePort) {
    // ImmutableSet.of rejects a null host with NullPointerException.
    this(service, ImmutableSet.of(host), procId, managedChannelPairFactory,
        serviceDiscoveryServiceHost, serviceDiscoveryServicePort);
  }

  /**
   * @deprecated Use {@link #HostProcNumServiceDiscovery(String, Set, int, IManagedChannelPairFactory, String, int, Optional)}
   */
  @Deprecated
  public HostProcNumServiceDiscovery(
      final String service,
      final Set<String> hosts,
      final int procId,
      final IManagedChannelPairFactory managedChannelPairFactory,
      final String serviceDiscoveryServiceHost,
      final int serviceDiscoveryServicePort) {
    // Passing Optional.empty() means discovery calls made through this instance have no deadline.
    this(service, hosts, procId, managedChannelPairFactory, serviceDiscoveryServiceHost,
        serviceDiscoveryServicePort, Optional.empty());
  }

  /**
   * Constructs a new {@link HostProcNumServiceDiscovery}.
   *
   * @param service name of the service to query discovery about.
   * @param hosts the set of hosts that the instance asked for by service must be on.
   * @param procId the Fork ID/number that the instsance asked for by service must have.
   * @param managedChannelPairFactory the channel factory associated with columbo.
   * @param serviceDiscoveryServiceHost host of the discovery service.
   * @param serviceDiscoveryServicePort port of the discovery service.
   * @param serviceDiscoveryTimeout timeout for discovery service calls.
   */
  public HostProcNumServiceDiscovery(
      final String service,
      final Set<String> hosts,
      final int procId,
      final IManagedChannelPairFactory managedChannelPairFactory,
      final String serviceDiscoveryServiceHost,
      final int serviceDiscoveryServicePort,
      final Optional<Duration> serviceDiscoveryTimeout) {
    m_service = service;
    m_hosts = hosts;
    m_procId = procId;
    final ServiceLocation serviceLocation = new ServiceLocation(serviceDiscoveryServiceHost, serviceDiscoveryServicePort);
    // getInstanceOnHosts does not consult the load balancing strategy, so the strategy given here
    // does not change which instance is returned.
    m_grpcDiscoveryServerClient = new GrpcDiscoveryServerClient(serviceLocation,
        NoLoadBalancingStrategy.getInstance(), managedChannelPairFactory, serviceDiscoveryTimeout);
  }

  @Override
  public IServiceLocation getSingleInstance(String serviceName) {
    return findServiceInstanceOnHosts();
  }

  @Override
  public List<IServiceLocation> getAllInstances(String serviceName) {
    // When no instance matches, this is a one-element list holding null, not an empty list.
    return Collections.singletonList(findServiceInstanceOnHosts());
  }

  private IServiceLocation findServiceInstanceOnHosts() {
    try {
      // No port type is passed, so instances are first narrowed to the most common port type: grpc
      // if any instance has it, otherwise primary.
      return m_grpcDiscoveryServerClient.getInstanceOnHosts(m_service, m_hosts, m_procId);

    } catch (StatusException ex) {
      LOGGER.warn("Error finding {} Instance on Hosts '{}'. Error: {}", m_service, String.join(",", m_hosts), ex.getMessage());
      throw ex;
    }
  }

  /**
   * Always picks the first instance, and returns null for a null or empty list.
   */
  static final class NoLoadBalancingStrategy implements ILoadBalancingStrategy {
    private NoLoadBalancingStrategy() {}

    static private ILoadBalancingStrategy s_instance;

    /**
     * Created lazily on the first call and reused after that.
     */
    static ILoadBalancingStrategy getInstance() {
      if(null == s_instance) {
        s_instance = new NoLoadBalancingStrategy();
      }
      return s_instance;
    }

    @Override
    public ServiceInstanceInfo chooseInstance(final List<ServiceInstanceInfo> list) {
      return null != list && ! list.isEmpty() ? list.get(0) : null;
    }
  }
}
