package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LegacyServiceDiscoveryUtilsTest {

  @Test
  void preparesFlattenedDiscoveryForRuby() {
    // Two workers each run one vizqlserver on port 9100. pgsql has one instance per host, and
    // pgsql.host names h2 as the master.
    Map<String, Object> data = new HashMap<>(Map.of(
        "worker.hosts", List.of("h1", "h2"),
        "worker0.vizqlserver.procs", 1, "worker0.vizqlserver.port", 9100,
        "worker1.vizqlserver.procs", 1, "worker1.vizqlserver.port", 9100,
        "pgsql0.host", "h1", "pgsql0.port", 5432, "pgsql1.host", "h2", "pgsql1.port", 5432,
        "pgsql.host", "h2"));
    // Added separately because Map.of takes at most ten key-value pairs.
    data.put("pgsql.port", 5432);

    // h2 is the local host, so the discovery.local entries hold only the instances on h2.
    Map<String, Object> flat = LegacyServiceDiscoveryUtils.prepareForRuby(data, "h2");

    assertEquals(Set.of("pgsql", "vizqlserver"), set(flat.get("discovery.cluster.services")));
    assertEquals(List.of("instance0", "instance1"), flat.get("discovery.cluster.vizqlserver.instances"));
    assertEquals("1:0", flat.get("discovery.cluster.vizqlserver.instance1.instanceId"));
    assertEquals("h2", flat.get("discovery.cluster.vizqlserver.instance1.host"));
    assertEquals("9100", flat.get("discovery.cluster.vizqlserver.instance1.port.status"));
    // pgsql1 on h2 is the master, so only it has a primary port
    assertEquals(List.of("status"), flat.get("discovery.cluster.pgsql.instance0.ports"));
    assertEquals("5432", flat.get("discovery.cluster.pgsql.instance1.port.port"));

    assertEquals(List.of("instance0"), flat.get("discovery.local.vizqlserver.instances"));
    assertEquals("h2", flat.get("discovery.local.vizqlserver.instance0.host"));
    assertEquals("routingWorkgroup2", flat.get("discovery.local.pgsql.instance0.instanceId"));

    assertEquals(List.of("node0", "node1"), flat.get("discovery.hosts.nodes"));
    assertEquals("h2", flat.get("discovery.hosts.node1.host"));
    assertEquals(Set.of("pgsql", "vizqlserver"), set(flat.get("discovery.hosts.node1.services")));
  }

  /**
   * Compares as sets where the test does not rely on list order.
   */
  private static Set<?> set(Object list) {
    return new HashSet<>((List<?>) list);
  }
}
