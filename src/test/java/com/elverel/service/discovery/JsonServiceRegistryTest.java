/*
 * Builds JsonServiceRegistry instances from a JSON array string and from a key in an
 * AppConfigMapAdapter, using the JSON helpers of ServiceDiscoveryClientTest. The first test checks
 * the fields parsed for one instance, the service names read from config, and the empty result
 * when the key is absent. It also checks that setJsonServiceRegistry replaces the data, and that
 * null clears it. The second test checks that truncated JSON, or an instance without its required
 * fields, makes the constructor throw.
 */
package com.elverel.service.discovery;

import static com.elverel.service.discovery.ServiceDiscoveryClientTest.instance;
import static com.elverel.service.discovery.ServiceDiscoveryClientTest.registry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.core.config.AppConfigMapAdapter;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JsonServiceRegistryTest {

  @Test
  void readsInstancesFromJsonAndFromAppConfig() {
    // The "port" entry is read as StandardPort.PRIMARY and "status" as StandardPort.STATUS, which
    // is what the port assertions below check.
    String json = "[{\"id\":\"7\",\"service\":\"svc\",\"host\":\"h\",\"ports\":{\"port\":1234,\"status\":1235}}]";
    List<ServiceInstanceInfo> instances = new JsonServiceRegistry(json).doFetch().get(new ServiceInfo("svc"));

    assertEquals(1, instances.size());
    ServiceInstanceInfo info = instances.get(0);
    assertEquals("7", info.getId());
    assertEquals("h", info.getHost());
    assertEquals(1234, info.getPort(StandardPort.PRIMARY));
    assertEquals(1235, info.getPort(StandardPort.STATUS));
    assertFalse(info.needsStatusCheck());

    // The "reg" key holds the registry as JSON text, with services x and y, both on h1.
    JsonServiceRegistry fromConfig = new JsonServiceRegistry(new AppConfigMapAdapter(Map.of("reg",
        registry(instance("x", "0", "h1", 1), instance("y", "0", "h1", 2)))), "reg");
    assertEquals(Set.of("x", "y"), fromConfig.getServiceNames());

    // An absent key gives an empty fetch result instead of an error.
    JsonServiceRegistry missingKey = new JsonServiceRegistry(new AppConfigMapAdapter(Map.of()), "reg");
    assertEquals(0, missingKey.doFetch().size());
    missingKey.setJsonServiceRegistry(registry(instance("z", "0", "h1", 1)));
    assertEquals(Set.of("z"), missingKey.getServiceNames());
    // Passing null empties the registry, so no service names remain.
    missingKey.setJsonServiceRegistry(null);
    assertEquals(Set.of(), missingKey.getServiceNames());
  }

  @Test
  void rejectsMalformedRegistries() {
    assertThrows(RuntimeException.class, () -> new JsonServiceRegistry("[{\"service\":"));
    // every instance needs an id, a host and ports
    assertThrows(RuntimeException.class, () -> new JsonServiceRegistry("[{\"service\":\"s\",\"id\":\"0\",\"host\":\"h\"}]"));
    // The same instance without an id is rejected.
    assertThrows(RuntimeException.class,
        () -> new JsonServiceRegistry("[{\"service\":\"s\",\"host\":\"h\",\"ports\":{\"port\":1}}]"));
  }
}
