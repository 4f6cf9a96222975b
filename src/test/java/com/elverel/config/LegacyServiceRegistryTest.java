package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.google.common.collect.ListMultimap;
import com.vallalor.core.config.AppConfigMapAdapter;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyServiceRegistryTest {

  // service -> [id@host{ports}]
  private static Map<String, List<String>> describe(ListMultimap<ServiceInfo, ServiceInstanceInfo> data) {
    return data.asMap().entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(),
        e -> e.getValue().stream().map(i -> i.getId() + "@" + i.getHost() + i.getPorts()).collect(Collectors.toList()),
        (a, b) -> a, TreeMap::new));
  }

  @Test
  void readsServicesFromWorkerProperties() {
    Map<String, Object> props = new TreeMap<>(Map.of(
        "worker.hosts", "h1, h2",
        "worker0.vizqlserver.procs", "2", "worker0.vizqlserver.port", "9100",
        "worker1.vizqlserver.procs", 1, "worker1.vizqlserver.port", 9200,
        "worker0.gateway.enabled", "true", "worker0.gateway.port", "80",
        "worker1.gateway.enabled", "false", "worker1.gateway.port", "8080"));
    props.putAll(Map.of(
        "worker0.haas.port", "7000", "worker0.haas.grpc.port", "7001", "worker1.haas.port", "7000",
        "features.HyperOnServer", "true", "worker1.hyper.port", "7483", "worker1.hyper.grpc.port", "7484",
        "cacheserver.hosts", "c1:6379, bad, c2:6380",
        "zookeeper.config.leaderPort", "2888", "zookeeper.config.leaderElectPort", "3888"));
    props.putAll(Map.of("worker0.zookeeper.procs", "2", "worker0.zookeeper.port", "2181",
        "worker1.zookeeper.procs", "x", "pgsql0.host", "h1", "pgsql0.port", "5432"));
    LegacyServiceRegistry registry = new LegacyServiceRegistry(new AppConfigMapAdapter(props));

    assertEquals(List.of("h1", "h2"), registry.determineHosts());
    assertEquals(new TreeMap<>(Map.of(
        "vizqlserver", List.of("0:0@h1{port=9100, status=9100}", "0:1@h1{port=9101, status=9101}",
            "1:0@h2{port=9200, status=9200}"),
        "gateway", List.of("0@h1{port=80, status=80}"),
        // the request router stands in for a disabled gateway in front of vizqlserver
        "requestrouter", List.of("1@h2{port=8080, status=8080}"),
        "haas", List.of("0@h1{grpc=7001, port=7000, status=7000}"),
        "hyper", List.of("1@h2{grpc=7484, port=7483, status=7483}"),
        "cacheserver", List.of("0@c1{port=6379, status=6379}", "2@c2{port=6380, status=6380}"),
        "zookeeper", List.of("0:0@h1{leader=2888, leaderElect=3888, port=2181, status=2181}",
            "0:1@h1{leader=2889, leaderElect=3889, port=2182, status=2182}"))),
        describe(registry.doFetch()));

    assertEquals(new ServiceRegistrationId("gateway", "0"), registry.register(new ServiceRegistrationInfo(
        "gateway", "h1", Map.of("port", 80, "status", 80))).getRegistrationId());
  }

  @Test
  void readsDataengineWithAndWithoutHa2() {
    Map<String, Object> props = new TreeMap<>(Map.of("worker.hosts", "h1,h2", "ha2.enabled", "true",
        "dataengine.port", "27042", "worker0.dataengine.procs", "2", "worker1.dataengine.procs", "1",
        "cluster.status.port", "12012", "cluster.storage.port", "12014",
        "vizqlserver.extract.connection.server", "x", "vizqlserver.extract.connection.port", "27000",
        "dataengine0.procs", "1"));
    assertEquals(Map.of(
        "dataengine", List.of("0:0@h1{port=27042, status=27042}", "0:1@h1{port=27043, status=27043}",
            "1:0@h2{port=27042, status=27042}"),
        "clustercontroller", List.of("0@h1{port=12012, status=12012, storage=12014}",
            "1@h2{port=12012, status=12012, storage=12014}")),
        describe(new LegacyServiceRegistry(new AppConfigMapAdapter(props)).doFetch()));

    // without HA2 a single dataengine falls back to vizqlserver's extract connection
    props.put("ha2.enabled", "false");
    assertEquals(Map.of("dataengine", List.of("0@x{port=27000, status=27000}")),
        describe(new LegacyServiceRegistry(new AppConfigMapAdapter(props)).doFetch()));
  }

  @Test
  void pgsqlMasterFollowsConnectionsProperties(@TempDir Path dir) throws Exception {
    Path connections = dir.resolve("connections.properties");
    Files.writeString(connections, "pgsql.host=h2\npgsql.port=5433\n");
    LegacyPgsqlRegistry registry = new LegacyPgsqlRegistry(new AppConfigMapAdapter(Map.of(
        "pgsql0.host", "h1", "pgsql0.port", "5432", "pgsql1.host", "h2", "pgsql1.port", "5433")),
        connections.toString());
    BlockingQueue<String> masters = new LinkedBlockingQueue<>();
    registry.register(data -> masters.add(data.values().stream().filter(i -> i.hasPort(StandardPort.PRIMARY))
        .map(ServiceInstanceInfo::getId).collect(Collectors.joining(","))));
    registry.start();
    try {
      assertEquals("routingWorkgroup2", masters.poll(10, TimeUnit.SECONDS));
      Files.writeString(connections, "pgsql.host=h1\npgsql.port=5432\n");
      String master;
      do {
        master = masters.poll(10, TimeUnit.SECONDS);
      } while (null != master && !"routingWorkgroup1".equals(master));
      assertEquals("routingWorkgroup1", master);

      // a bad port fails that reload; later changes are still read
      Files.writeString(connections, "pgsql.host=h2\npgsql.port=x\n");
      Thread.sleep(1000);
      Files.writeString(connections, "pgsql.host=h2\npgsql.port=5433\n");
      do {
        master = masters.poll(10, TimeUnit.SECONDS);
      } while (null != master && !"routingWorkgroup2".equals(master));
      assertEquals("routingWorkgroup2", master);
    } finally {
      registry.stop();
    }
  }
}
