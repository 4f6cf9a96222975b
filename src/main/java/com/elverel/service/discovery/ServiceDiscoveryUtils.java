package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.SetMultimap;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.ServiceSharedInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility functions for the Service Discovery API. E.g., for flattening out data structures for convenient use with classes like
 * BindProperties.
 */
public final class ServiceDiscoveryUtils
{
  /**
   * Namespace prefix for the flattened data structure.
   */
  public static final String FLAT_PREFIX = "discovery.";

  /**
   * Namespace prefix for service registration information.
   */
  private static final String REGINFO_PREFIX = FLAT_PREFIX + "registration.";

  /**
   * Prefix for "local" (=the current host as specified in the call to {@code flatten}) service information.
   */
  private static final String LOCAL_PREFIX = FLAT_PREFIX + "local.";

  /**
   * Prefix for the entire "cluster" in the flattened output.
   */
  private static final String CLUSTER_PREFIX = FLAT_PREFIX + "cluster.";

  /**
   * Prefix for "hosts" in the flattened output.
   */
  private static final String HOSTS_PREFIX = FLAT_PREFIX + "hosts.";

  /**
   * Flattens out service instance info into a simpler data structure for, e.g., usage with Command Server's BindProperties.
   *
   * <p>
   * Produces a nested hierarchy for cluster-wide service info accessible using {@code discovery.cluster.{...}}, overall hosts using {@code
   * discovery.hosts.{...}} and local service info prefixed {@code discovery.local.{...}}. Cluster-wide service info is ripe for use in
   * Command Server "forEach"-directives.
   * </p>
   *
   * @param instanceInfo
   *          Instances providing services
   * @param currentHost
   *          Name of this (hints for extracting "local" service info)
   * @param hostComparator
   * 					Comparator for the host, that can be used to break ties.
   * @return Map<String,Object> A more easily consumable data structure.
   */
  public static Map<String, Object> flatten(ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                            String currentHost,
                                            Comparator<String> hostComparator)
  {
    Preconditions.checkArgument(null != instanceInfo, "instanceInfo is null");
    // hostComparator may be null, in which case instance and host order follow the multimap's
    // iteration order.
    Preconditions.checkArgument(null != currentHost, "host is null");
    Map<String, Object> result = new HashMap<>();
    // Each section's keys start with its own prefix, so these putAll calls never overwrite one
    // another.
    result.putAll(flattenWithPrefix(instanceInfo, CLUSTER_PREFIX, hostComparator));
    result.putAll(flattenLocalInfo(instanceInfo, currentHost));
    result.putAll(flattenHostInfo(instanceInfo, hostComparator));
    return result;
  }

  /**
   * Wrapper function for including the current host (which will attempt to extract "local" service info from the
   * <code>instanceInfo</code> multimap for the current host), using a null comparator.
   *
   * @param instanceInfo
   *          Instances providing services
   * @param currentHost
   *          Name of this (hints for extracting "local" service info)
   * @return Map<String,Object> A more easily consumable data structure.
   */
  public static Map<String, Object> flatten(ListMultimap<String, ServiceInstanceInfo> instanceInfo, String currentHost)
  {
    return ServiceDiscoveryUtils.flatten(instanceInfo, currentHost, null);
  }

  /**
   * Flatten all service registrations info for a service registration instance, that is being advertised a discovery information.
   *
   * <p>
   * Produces a flat list of service registration instance info to be advertised into the discovery data stream (for other discovery clients
   * to use). Note that this method does not account or test for any duplicates in the registration info objects. All registration info
   * objects in the input need to be unique or some advertised service might fail to be registered or updated correctly.
   * </p>
   *
   * @param registrationInfo
   *          ServiceRegistrationInfo for an registration service instance that needs to be advertised as a service with the discovery data
   *          stream for other clients to be able to use.
   * @return Map<String,Object> A more easily consumable data structure for including into the Discovery service data stream.
   */
  public static Map<String, Object> flatten(ServiceRegistrationInfo registrationInfo)
  {
    Preconditions.checkArgument(null != registrationInfo, "registrationInfo is null");
    Map<String, Object> res = new HashMap<>();
    res.put(REGINFO_PREFIX + "service", registrationInfo.getService());
    res.put(REGINFO_PREFIX + "host", registrationInfo.getHost());
    // The port types are copied into a new list, so the map does not hold the registration's own
    // collection.
    res.put(REGINFO_PREFIX + "ports", new ArrayList<String>(registrationInfo.getPortTypes()));

    String portPrefix = REGINFO_PREFIX + "port.";
    for (String portType : registrationInfo.getPortTypes()) 
    {
      // Port values are stored as strings, so port 8080 becomes "8080", matching the cluster and
      // local output.
      res.put(portPrefix + portType, "" + registrationInfo.getPort(portType));
    }

    return res;
  }

  /**
   * Fetches and flattens out local service info for the current host from <code>instanceInfo</code>.
   *
   * @param instanceInfo
   *          Instances providing services
   * @param currentHost
   *          Name of this host
   * @return Map<String,Object> A more easily consumable data structure.
   */
  private static Map<String, Object> flattenLocalInfo(ListMultimap<String, ServiceInstanceInfo> instanceInfo, String currentHost)
  {
    ListMultimap<String, ServiceInstanceInfo> localInstanceInfo = ArrayListMultimap.create();
    instanceInfo.entries()
                .stream()
                .filter(entry -> entry.getValue().getHost().equals(currentHost))
                .forEach(entry -> localInstanceInfo.put(entry.getKey(), entry.getValue()));
    // Local entries are never sorted, so their instanceN numbering follows multimap order and can
    // differ from the cluster numbering of the same instance.
    return flattenWithPrefix(localInstanceInfo, LOCAL_PREFIX, null);
  }

  /**
   * @param instanceInfo
   *          Services information
   * @param prefix
   *          Prefix to add to output properties
   * @param hostComparator
   *          Comparator for hosts, to determine the ordering of instances; may be null
   * @return Map<String,Object> in flattened form
   */
  private static Map<String, Object> flattenWithPrefix(ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                                       String prefix,
                                                       Comparator<String> hostComparator)
  {
    Map<String, Object> result = new HashMap<>();

    // services at /${prefix}/services
    result.put(prefix + "services",
               new ArrayList<>(instanceInfo.keySet()));

    for (String service : instanceInfo.keySet())
    {
      // instances at /${prefix}/${service}/instances
      String servicePrefix = prefix + service + ".";
      // Copied before sorting, because sorting the multimap's list view would reorder the caller's
      // data.
      List<ServiceInstanceInfo> instances = new ArrayList<>(instanceInfo.get(service));

      if (null != hostComparator)
      {
        // List.sort is stable, so instances on hosts the comparator ranks equal keep their
        // multimap order.
        instances.sort((left, right) -> hostComparator.compare(left.getHost(), right.getHost()));
      }
      Map<String, ServiceInstanceInfo> mapping = new LinkedHashMap<>();
      AtomicInteger count = new AtomicInteger();
      // Instances are numbered from 0 per service, in the sorted order. Three instances give
      // instance0, instance1 and instance2, and the LinkedHashMap keeps that order for the
      // "instances" list.
      instances.forEach(item -> mapping.put("instance" + count.getAndIncrement(), item));

      result.put(servicePrefix + "instances",
                 new ArrayList<>(mapping.keySet()));

      for (Map.Entry<String, ServiceInstanceInfo> entry : mapping.entrySet())
      {
        ServiceInstanceInfo instance = entry.getValue();
        // /${prefix}/${service}/${mappedInstance}
        String instancePrefix = servicePrefix + entry.getKey() + ".";

        result.put(instancePrefix + "instanceId", instance.getId());
        result.put(instancePrefix + "host", instance.getHost());
        result.put(instancePrefix + "ports", new ArrayList<>(instance.getPortTypes()));

        String portPrefix = instancePrefix + "port.";
        for (String type : instance.getPortTypes())
        {
          result.put(portPrefix + type, "" + instance.getPort(type));
        }
      }
    }

    return result;
  }

  /**
   * Flatten out host information for all services registered on each host. Will create an ordered list of hosts, and for each host,
   * a list of services running on that host.
   * Will create host nodes in the given order (as provided by hostComparator).
   * <br>
   * Example:
   * <code>
   * ...
   * discovery.hosts.nodes
   *   -> [node0, node1, node2]
   *
   * discovery.hosts.node0.host
   *   -> machine1
   * discovery.hosts.node0.services
   *   -> [Service A, Service B]
   * ...
   * </code>
   *
   * @param instanceInfo
   *          Instances providing services
   * @param hostComparator
   *          Comparator for hosts, to determine the ordering of host nodes.
   * @return Map<String,Object> A more easily consumable data structure of host info to services, ordered by hosts.
   */
  private static Map<String, Object> flattenHostInfo(ListMultimap<String, ServiceInstanceInfo> instanceInfo,
                                                     Comparator<String> hostComparator)
  {
    Map<String, Object> result = new HashMap<>();

    // Collect all hosts (in order of first appearance) and the set of services on each host.
    Set<String> hosts = new LinkedHashSet<>();
    // HashMultimap collapses a service with several instances on one host into a single entry, and
    // gives the per-host service list no defined order.
    SetMultimap<String, String> hostServiceSets = HashMultimap.create();
    for (ServiceInstanceInfo inst : instanceInfo.values())
    {
      hosts.add(inst.getHost());
      hostServiceSets.put(inst.getHost(), inst.getService());
    }

    // Sort the hosts according to the given comparator
    List<String> orderedHosts = new ArrayList<>(hosts);
    if (null != hostComparator)
    {
      // Node indexes follow this order. Without a comparator it is the order of first appearance.
      // With natural ordering, hosts b then a give node0=a and node1=b.
      orderedHosts.sort(hostComparator);
    }

    // The list of hosts defines a list of nodes (where nodes in the list have an index
    // that is appended to the node name).
    List<String> nodes = new ArrayList<>();
    // The list is stored before it is filled and is filled by reference, so this entry ends up
    // holding every node name.
    result.put(HOSTS_PREFIX + "nodes", nodes);

    // For each host, list all the services that run on that host
    int count = 0;
    for (String host : orderedHosts)
    {
      List<String> servicesOnCurrentHost = new ArrayList<>(hostServiceSets.get(host));
      nodes.add("node" + count);
      result.put(HOSTS_PREFIX + "node" + count + ".host", host);
      result.put(HOSTS_PREFIX + "node" + count + ".services", servicesOnCurrentHost);
      count++;
    }

    return result;
  }

  /**
   * Helper function comparing all fields of ServiceInstanceInfo to the fields of a ServiceRegistrationInfo
   * to see if they match
   */
  public static boolean equivalent(ServiceInstanceInfo lhs, ServiceRegistrationInfo rhs)
  {
    return ServiceSharedInfo.equivalent(lhs, rhs);
  }

  /**
   * Helper function comparing all fields of ServiceInstanceInfo to the fields of a ServiceRegistrationInfo
   * to see if they match
   */
  public static boolean equivalent(ServiceRegistrationInfo lhs, ServiceInstanceInfo rhs)
  {
    return ServiceSharedInfo.equivalent(lhs, rhs);
  }

  /**
   * Helper function comparing the fields of ServiceInstanceInfo to the fields of a ServiceRegistrationInfo
   * with respect to the following fields: service name, host, and the status port.
   * @param lhs - the service instance info object
   * @param rhs - the service registration info object
   * @return
   *        True   - if the values of the fields match
   *        False  - if the values of the fields do not match
   */
  public static boolean equivalentViaServiceHostAndStatusPort(ServiceInstanceInfo lhs, ServiceRegistrationInfo rhs)
  {
    return ServiceSharedInfo.equivalentViaServiceHostAndStatusPort(lhs, rhs);
  }
  
  /**
   * Prevent instantiation.
   */
  private ServiceDiscoveryUtils()
  {
  }
}
