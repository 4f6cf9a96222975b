/*
 * Tests ServiceDiscoveryClient merging one default registry, registered with a null service, with
 * registries registered for one named service. It also covers the notices that watchers get on
 * refresh, and the cluster filter. The instance and registry helpers build the JSON text that
 * JsonServiceRegistry parses, and JsonServiceRegistryTest uses them too. Each test registers
 * registries and watchers, calls refresh, and then reads the merged view through the find methods.
 * A registry's own data is changed only through setJsonServiceRegistry followed by fetch.
 */
package com.elverel.service.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.IServiceClusterWatcher;
import com.vallalor.service.discovery.IServiceHostWatcher;
import com.vallalor.service.discovery.IServiceWatcher;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ServiceDiscoveryClientTest {

  /**
   * Each instance gets only the "port" entry, so findInstances filters can match on
   * getPort("port").
   */
  static String instance(String service, String id, String host, int port) {
    return String.format("{\"service\":\"%s\",\"id\":\"%s\",\"host\":\"%s\",\"ports\":{\"port\":%d}}",
        service, id, host, port);
  }

  static String registry(String... instances) {
    return "[" + String.join(",", instances) + "]";
  }

  private static List<String> hosts(List<ServiceInstanceInfo> instances) {
    return instances.stream().map(ServiceInstanceInfo::getHost).collect(Collectors.toList());
  }

  /**
   * Service a runs on h1 (port 10) and h2 (port 11), and service b on h1 (port 20).
   */
  private final JsonServiceRegistry m_default = new JsonServiceRegistry(registry(
      instance("a", "0", "h1", 10), instance("a", "1", "h2", 11), instance("b", "0", "h1", 20)));
  // registered for "b" only, but claims "c" as well once it shows it holds "c"
  private final JsonServiceRegistry m_specific = new JsonServiceRegistry(registry(
      instance("b", "9", "h3", 30), instance("c", "0", "h1", 40)));
  /**
   * JUnit creates a new test instance for each method, so every test starts with a new client and
   * new registries.
   */
  private final ServiceDiscoveryClient m_client = new ServiceDiscoveryClient();

  @Test
  void findsMergedRegistriesAndNotifiesInstanceWatchers() {
    m_client.register(m_default, null);
    m_client.register(m_specific, "b");
    // Once m_specific holds "b", registering a second registry for "b" throws
    // IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> m_client.register(m_default, "b"));
    List<List<ServiceInstanceInfo>> seen = new ArrayList<>();
    // A two-argument lambda registered for "b" receives that service's instance list.
    m_client.register((service, instances) -> seen.add(instances), "b");
    m_client.refresh(false);

    assertEquals(Set.of(new ServiceInfo("a"), new ServiceInfo("b"), new ServiceInfo("c")), m_client.findServices());
    // For "b", only m_specific's instance on h3 is returned; the default registry's b on h1 is
    // not.
    assertEquals(List.of("h3"), hosts(m_client.findInstances("b")));
    assertEquals(List.of("h2"), hosts(m_client.findInstances("a",
        list -> list.stream().filter(i -> 11 == i.getPort("port")).collect(Collectors.toList()))));
    // The count of 4 traces as a twice, b once (h3 only) and c once.
    assertEquals(4, m_client.findCluster().size());
    assertEquals(Set.of("h1", "h2", "h3"), m_client.findHosts());
    // The watcher was called once, with the same list that findInstances returns.
    assertEquals(List.of(List.of(m_client.findInstances("b").get(0))), seen);

    m_specific.setJsonServiceRegistry(registry(instance("b", "9", "h4", 30)));
    m_specific.fetch();
    m_client.refresh(false);
    // The second refresh finds no change, so the watcher count stays at 2.
    m_client.refresh(false);
    assertEquals(2, seen.size());
    assertEquals(List.of("h4"), hosts(seen.get(1)));
    // "c" left the specific registry, so nobody serves it
    assertEquals(List.of(), m_client.findInstances("c"));

    // without the specific registry, the default's instances of "b" come back
    m_client.unregister(m_specific, "b");
    m_client.refresh(false);
    // The third notice shows b falling back to the default registry's h1.
    assertEquals(List.of("h1"), hosts(seen.get(2)));
  }

  @Test
  void serviceStaysWithItsRegistryWhenAnotherRegistryHoldsIt() {
    // Registered for "c", while m_specific also holds a "c" instance on h1.
    JsonServiceRegistry owner = new JsonServiceRegistry(registry(instance("c", "5", "h5", 50)));
    m_client.register(m_specific, "b");
    m_client.register(owner, "c");
    m_client.refresh(false);
    // While owner is registered, c comes only from owner's h5.
    assertEquals(List.of("h5"), hosts(m_client.findInstances("c")));

    m_client.unregister(owner, "c");
    m_client.refresh(false);
    // After owner is gone, c has no instances even though m_specific still lists one.
    assertEquals(List.of(), m_client.findInstances("c"));
  }

  @Test
  void watchersSeeChangesOnlyAndFilterFailuresKeepData() {
    m_client.register(m_default, null);
    List<Object> seen = new ArrayList<>();
    m_client.register((IServiceWatcher) seen::add);
    m_client.register((IServiceClusterWatcher) cluster -> seen.add(cluster.keySet().size()));
    m_client.register((IServiceHostWatcher) seen::add);
    m_client.refresh(false);
    m_client.refresh(false);
    // Each watcher was called once on the first refresh and not at all on the second, so there are
    // three entries: the service set, the cluster key count of 2, and the host set.
    assertEquals(List.of(Set.of(new ServiceInfo("a"), new ServiceInfo("b")), 2, Set.of("h1", "h2")), seen);

    // a filter that drops "b" changes services and cluster, not hosts
    m_client.setFilter(cluster -> {
      // ArrayListMultimap.create copies the cluster, so removeAll leaves the map passed in
      // unchanged.
      ListMultimap<ServiceInfo, ServiceInstanceInfo> kept = ArrayListMultimap.create(cluster);
      kept.removeAll(new ServiceInfo("b"));
      return kept;
    });
    m_client.refresh(false);
    // Only two entries are added, because h1 still hosts a, so the host set is unchanged.
    assertEquals(List.of(Set.of(new ServiceInfo("a")), 1), seen.subList(3, seen.size()));

    m_client.setFilter(cluster -> {
      throw new IllegalStateException("broken filter");
    });
    // With the throwing filter, the earlier filtered result stays: a is still there and b is still
    // absent.
    m_client.refresh(true);
    assertEquals(List.of("h1", "h2"), hosts(m_client.findInstances("a")));
    assertEquals(List.of(), m_client.findInstances("b"));

    m_client.unsetFilter();
    m_client.refresh(true);
    // The two refreshes after the filter result add three entries, from 5 to 8.
    assertEquals(8, seen.size());
    assertEquals(List.of("h1"), hosts(m_client.findInstances("b")));
  }
}
