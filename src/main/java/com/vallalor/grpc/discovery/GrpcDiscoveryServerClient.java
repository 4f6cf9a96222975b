package com.vallalor.grpc.discovery;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServiceInstancesRequest;
import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.ServiceInstance;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.channels.ManagedChannelPair;
import com.vallalor.grpc.status.StatusClientFactory;
import com.vallalor.service.discovery.ILoadBalancingStrategy;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import io.grpc.StatusRuntimeException;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up instances from the columbo discovery service over one channel. The channel is made in
 * the constructor and reused by every call.
 */
public class GrpcDiscoveryServerClient implements IServiceDiscovery, IDirectServiceProcessDiscovery {
  private static final Logger LOGGER = LoggerFactory.getLogger(GrpcDiscoveryServerClient.class);

  // The timeout before giving up on columbo.  Should be longer than the largest
  // amount of time we reasonably expect columbo to take to return.  IE 99%ile
  private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(4);

  private final ILoadBalancingStrategy m_loadBalancingStrategy;
  private final ManagedChannelPair m_managedChannel;
  private final Optional<Duration> m_timeout;
  private final StatusClientFactory m_statusFactory;

  // The format of the uri is services/<service-name>/service_instances/<instance>
  private static final Pattern INSTANCE_URI_PATTERN =
      Pattern.compile("services/([^/]*)/service_instances/([^/]*)");

  /**
   * @deprecated Use {@link #GrpcDiscoveryServerClient(IServiceLocation, ILoadBalancingStrategy,
   *     IManagedChannelPairFactory, Optional)}
   */
  @Deprecated
  public GrpcDiscoveryServerClient(
      final IServiceLocation discoveryLocation,
      final ILoadBalancingStrategy loadBalancingStrategy,
      final IManagedChannelPairFactory managedChannelPairFactory) {
    // Keeps the four-second DEFAULT_TIMEOUT. Passing Optional.empty() to the main constructor
    // instead sets no deadline at all.
    this(
        discoveryLocation,
        loadBalancingStrategy,
        managedChannelPairFactory,
        Optional.of(DEFAULT_TIMEOUT));
  }

  /**
   * @deprecated Use {@link #GrpcDiscoveryServerClient(IServiceLocation, ILoadBalancingStrategy,
   *     IManagedChannelPairFactory, Optional)}
   */
  @Deprecated
  public GrpcDiscoveryServerClient(
      final IServiceLocation discoveryLocation,
      final ILoadBalancingStrategy loadBalancingStrategy,
      final IManagedChannelPairFactory managedChannelPairFactory,
      final Duration discoveryServiceTimeout) {
    // Optional.of throws NullPointerException for a null timeout, so this overload cannot express
    // "no deadline".
    this(
        discoveryLocation,
        loadBalancingStrategy,
        managedChannelPairFactory,
        Optional.of(discoveryServiceTimeout));
  }

  /**
   * Constructs a new {@link GrpcDiscoveryServerClient}.
   *
   * @param discoveryLocation the location of the discovery server.
   * @param loadBalancingStrategy the load balancing strategy to use.
   * @param managedChannelPairFactory the channel factory associated with Columbo.
   * @param discoveryServiceTimeout the timeout for discovery service calls.
   */
  public GrpcDiscoveryServerClient(
      final IServiceLocation discoveryLocation,
      final ILoadBalancingStrategy loadBalancingStrategy,
      final IManagedChannelPairFactory managedChannelPairFactory,
      final Optional<Duration> discoveryServiceTimeout) {
    m_loadBalancingStrategy = loadBalancingStrategy;

    // The channel is opened once here; each request builds a fresh stub on top of it.
    m_managedChannel =
        managedChannelPairFactory.createChannelForColumbo(
            discoveryLocation.getHost(), discoveryLocation.getPort());

    m_timeout = discoveryServiceTimeout;

    m_statusFactory = new StatusClientFactory("GrpcDiscoveryServerClient");
  }

  /** Returns a single instance of the named service. */
  @Override
  public IServiceLocation getSingleInstance(String serviceName) {
    return getSingleInstanceHelper(serviceName, null);
  }

  /** Returns a single instance of the named service. */
  @Override
  public IServiceLocation getSingleInstance(String serviceName, String portType) {
    return getSingleInstanceHelper(serviceName, portType);
  }

  /** Returns all instances of the named service. */
  @Override
  public List<IServiceLocation> getAllInstances(String serviceName) {
    return getAllInstancesHelper(serviceName, null);
  }

  /** Returns all instances of the named service. */
  @Override
  public List<IServiceLocation> getAllInstances(String serviceName, String portType) {
    return getAllInstancesHelper(serviceName, portType);
  }

  /** Returns one instance of the named service on the provided host. */
  @Override
  public IServiceLocation getInstanceOnHost(String serviceName, String host, int procNum) {
    return getInstanceOnHostsHelper(serviceName, null, ImmutableSet.of(host), procNum);
  }

  /** Returns one instance of the named service on the provided host. */
  @Override
  public IServiceLocation getInstanceOnHost(
      String serviceName, String portType, String host, int procNum) {
    return getInstanceOnHostsHelper(serviceName, portType, ImmutableSet.of(host), procNum);
  }

  /**
   * Returns one instance of the named service on any one Host given a Set of Hosts.
   *
   * @param serviceName
   * @param hosts A Set of hosts to find an instance of.
   * @return an {@link IServiceLocation} of an instance on a host of the provide set.
   */
  @Override
  public IServiceLocation getInstanceOnHosts(String serviceName, Set<String> hosts, int procNum) {
    return getInstanceOnHostsHelper(serviceName, null, hosts, procNum);
  }

  /**
   * Returns one instance of the named service on any one Host given a Set of Hosts.
   *
   * @param serviceName
   * @param portType any one instance of the discoverable ports
   * @param hosts A Set of hosts to find an instance of.
   * @return an {@link IServiceLocation} of an instance on a host of the provide set.
   */
  @Override
  public IServiceLocation getInstanceOnHosts(
      String serviceName, String portType, Set<String> hosts, int procNum) {
    return getInstanceOnHostsHelper(serviceName, portType, hosts, procNum);
  }

  /**
   * Only StatusRuntimeException is turned into the status factory's exception, logged and
   * rethrown; other runtime exceptions pass through unlogged. An empty instance list is still
   * handed to the load balancing strategy.
   */
  private IServiceLocation getSingleInstanceHelper(String serviceName, String portType) {
    try {
      final List<ServiceInstanceInfo> instanceInfos = getServiceInstanceInfos(serviceName, portType);

      final ServiceInstanceInfo serviceInstanceInfo =
          m_loadBalancingStrategy.chooseInstance(instanceInfos);

      return ServiceLocation.toServiceLocation(serviceInstanceInfo, portType);

    } catch (StatusRuntimeException status) {
      final RuntimeException runtimeException =
          m_statusFactory.getTableauException(status, "getSingleInstance");
      LOGGER.error(
          "Error getting single instance for service: " + serviceName + " " + runtimeException);
      throw runtimeException;
    }
  }

  private List<IServiceLocation> getAllInstancesHelper(String serviceName, String portType) {
    try {
      final List<ServiceInstanceInfo> instanceInfos = getServiceInstanceInfos(serviceName, portType);

      // Instances for which toServiceLocation gives null are dropped. The result can therefore be
      // shorter than the instance list, and it is empty when nothing matched.
      return instanceInfos.stream()
          .map(instanceInfo -> ServiceLocation.toServiceLocation(instanceInfo, portType))
          .filter(Objects::nonNull)
          .collect(Collectors.toList());

    } catch (StatusRuntimeException status) {
      throw m_statusFactory.getTableauException(status, "getAllInstances");
    }
  }

  /**
   * Requests the {@link ServiceInstanceInfo} for all instance of {@code serviceName} from Columbo
   * and returns a filtered List.
   *
   * <p>If portType is null or empty the list returned is filtered to instances containing
   * the most common port type.
   *
   * <p>otherwise the returned list is filtered to only contain ServiceInstanceInfo entries whos port mapping
   * contains the passed portType
   *
   * @param serviceName
   * @param portType
   * @return a filtered list of ServiceInstanceInfo elements.
   */
  private List<ServiceInstanceInfo> getServiceInstanceInfos(String serviceName, String portType) {
    final List<ServiceInstance> instances = getServiceInstanceListFromService(serviceName);
    // Returns early on an empty response, before any mapping or port filtering.
    if (instances.isEmpty()) return Collections.emptyList();

    List<ServiceInstanceInfo> instanceInfos = serviceInstancesToServiceInstanceInfos(instances);

    // An empty portType is treated like null and falls back to the most common port type.
    if (Strings.isNullOrEmpty(portType)) {
      instanceInfos = filterByCommonPortType(instanceInfos);
    } else {
      // Instances lacking the requested port are dropped silently.
      instanceInfos = instanceInfos.stream().filter(instanceInfo -> instanceInfo.hasPort(portType)).collect(Collectors.toList());
    }
    return instanceInfos;
  }

  /**
   * Returns an {@code IServiceLocation} to a instance of the serviceName service running on one of the hosts.
   * @param serviceName: name of the service to be discovered
   * @param portType: The ServiceInstanceInfo return from Columbo will be stripped to just be {@code portType}.
   * @param hosts: the set of hosts to restrict the search
   * @param procNum: the fork number to be matched
   * @return a {@code IServiceLocation} to an instance of the serviceName service running on one of the hosts. Null if there is no match.
   */
  private IServiceLocation getInstanceOnHostsHelper(String serviceName, String portType, Set<String> hosts, int procNum) {
    try {
      final List<ServiceInstanceInfo> instanceInfos = getServiceInstanceInfos(serviceName, portType);
      // The load balancing strategy is not used here. The first instance in response order wins if
      // its host is in the set and its proc id equals procNum. Hosts match by exact string
      // equality through Set.contains.
      Optional<ServiceLocation> first =
          instanceInfos.stream().filter(Objects::nonNull)
              .filter(iInfo -> hosts.contains(iInfo.getHost()) && getProcIdFromId(iInfo.getId()) == procNum)
              .map(iInfo -> ServiceLocation.toServiceLocation(iInfo, portType))
              .findFirst();

      return first.orElse(null);
    } catch (StatusRuntimeException status) {
      throw m_statusFactory.getTableauException(status, "getInstanceOnHost");
    }
  }

  // retrives all ServiceInstances of a give service
  private List<ServiceInstance> getServiceInstanceListFromService(String serviceName) {
    // Service uri is of the form services/<service_name>
    final ListServiceInstancesRequest listServiceInstancesRequest =
        ListServiceInstancesRequest.newBuilder().setServiceUri("services/" + serviceName).build();

    // The deadline is fixed when withDeadlineAfter is called, so the stub is rebuilt for each
    // request. A reused stub would keep an already expired deadline.
    DiscoveryServiceGrpc.DiscoveryServiceBlockingStub blockingStub =
        DiscoveryServiceGrpc.newBlockingStub(m_managedChannel.getInterceptedChannel());

    if (m_timeout.isPresent()) {
      LOGGER.debug("Service discovery client timeout: {}ms", m_timeout.get().toMillis());
      // withDeadlineAfter returns a new stub, so the result must be reassigned or the timeout is
      // lost.
      blockingStub = blockingStub.withDeadlineAfter(m_timeout.get().toMillis(), TimeUnit.MILLISECONDS);
    } else {
      // With no timeout, the blocking call waits until the server answers or the channel fails.
      LOGGER.debug("Service discovery client timeout: never");
    }

    final List<ServiceInstance> response =
        blockingStub.listServiceInstances(listServiceInstancesRequest).getServiceInstancesList();

    return null == response ? Collections.emptyList() : response;
  }

  private List<ServiceInstanceInfo> serviceInstancesToServiceInstanceInfos(
      List<ServiceInstance> instances) {
    // URIs that do not match INSTANCE_URI_PATTERN become null in toInstanceInfo and are removed
    // here.
    return instances.stream().map(this::toInstanceInfo).filter(Objects::nonNull).collect(Collectors.toList());
  }

  /**
   * Filters the incoming list of ServiceInstanceInfo to be all those that contain the most common
   * port type: grpc if any instance has a grpc port, otherwise primary.
   *
   * @param instanceInfos list of instance info.
   * @return list of {@code instanceInfos} filtered down to the common type.
   * @deprecated This method should not be needed, instead the list
   *     should be filtered based on whatever port the caller needs.
   */
  @Deprecated
  private static List<ServiceInstanceInfo> filterByCommonPortType(
      List<ServiceInstanceInfo> instanceInfos) {

    // Example: A has grpc, B has only primary, and C has grpc and primary. Grpc is chosen, so A
    // and C are kept and B is dropped even though it has a primary port.
    boolean hasGrpcPortType =
        instanceInfos.stream().anyMatch(instance -> instance.hasPort(StandardPort.GRPC));
    StandardPort portType = hasGrpcPortType ? StandardPort.GRPC : StandardPort.PRIMARY;

    return instanceInfos.stream()
        .filter(instance -> instance.hasPort(portType))
        .collect(Collectors.toList());
  }

  private ServiceInstanceInfo toInstanceInfo(final ServiceInstance instance) {
    // matches() requires the whole URI to fit the pattern, so extra leading or trailing path
    // segments fail. Either captured group may be empty, as in "services//service_instances/".
    final Matcher matcher = INSTANCE_URI_PATTERN.matcher(instance.getUri());
    if (!matcher.matches()) {
      LOGGER.warn("Invalid service instance uri {}", instance.getUri());
      return null;
    }
    final String serviceName = matcher.group(1);
    final String id = matcher.group(2);

    return new ServiceInstanceInfo(
        serviceName, id, instance.getHost(), toPortMap(instance.getPortMappingList()));
  }

  private Map<String, Integer> toPortMap(final List<PortTypePair> ports) {
    // Collectors.toMap throws IllegalStateException if one instance lists the same port type
    // twice.
    return ports.stream().collect(Collectors.toMap(PortTypePair::getType, PortTypePair::getPort));
  }

  // parses the procId from the id filed of the ServiceInstance.
  // expects a colon-separated id of two or three fields; the second field is taken as the procId.
  private int getProcIdFromId(String id) {
    // Example: "a:3" and "a:3:b" give 3, while "a" and "a:3:b:c" give -1, which then matches only
    // a procNum of -1. A second field that is not an integer makes parseInt throw
    // NumberFormatException, which the StatusRuntimeException handlers do not catch.
    final String[] split = id.split(":");
    if ((2 != split.length && 3 != split.length)
        || null == split[1]) {
      return -1;
    } else {
      return Integer.parseInt(split[1]);
    }
  }

  @VisibleForTesting
  Optional<Duration> getTimeout() {
    return m_timeout;
  }
}
