package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistryInfoFileTest {

  @TempDir
  Path m_dir;

  private static ServiceInstanceInfo instance(String id, String host, int status) {
    return new ServiceInstanceInfo("svc", id, host, Map.of("port", status + 1, "status", status));
  }

  @Test
  void writesAndReadsUnderItsLock() throws Exception {
    ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(m_dir);
    assertThrows(FileNotFoundException.class, file::read);

    List<ServiceInstanceInfo> instances = List.of(instance("0", "node-1.example", 1234),
        new ServiceInstanceInfo.Builder(instance("1", "node-2.example", 1234)).setNeedsStatusCheck(false).build());
    file.write(new ServiceRegistryFileContent(instances, Map.of("pod-1", "node-1.example")));
    ServiceRegistryFileContent read = file.read();
    assertEquals(instances, read.getServiceInstanceInfoList());
    assertEquals(Map.of("pod-1", "node-1.example"), read.getNodeIdToCanonicalHostNameMap());

    // a shorter rewrite leaves nothing of the longer content behind
    file.write(new ServiceRegistryFileContent(List.of(instance("2", "h", 1)), null));
    assertEquals(List.of(instance("2", "h", 1)), file.read().getServiceInstanceInfoList());
    assertEquals(Map.of(), file.read().getNodeIdToCanonicalHostNameMap());
  }

  @Test
  void passthroughRegistrySeesRewrittenFileAndResolvesLocalhost() throws Exception {
    ServiceRegistryInfoFile file = new ServiceRegistryInfoFile(m_dir);
    file.write(new ServiceRegistryFileContent(List.of(instance("0", "node-1.example", 1234)),
        Map.of("pod-1", "node-1.example")));
    PassthroughServiceRegistry registry = new PassthroughServiceRegistry(file, "pod-1");
    BlockingQueue<ListMultimap<ServiceInfo, ServiceInstanceInfo>> fetched = new LinkedBlockingQueue<>();
    registry.register(fetched::add);
    registry.start();
    try {
      List<ServiceInstanceInfo> rewritten = List.of(instance("0", "node-1.example", 1234), instance("1", "node-2.example", 99));
      ListMultimap<ServiceInfo, ServiceInstanceInfo> seen = null;
      // rewrite until the watcher, which starts asynchronously, reports it
      for (int i = 0; i < 20 && null == seen; i++) {
        file.write(new ServiceRegistryFileContent(rewritten, Map.of("pod-1", "node-1.example")));
        seen = fetched.poll(500, TimeUnit.MILLISECONDS);
      }
      assertEquals(rewritten, seen.get(new ServiceInfo("svc")));

      ServiceRegistrationResult result = registry.register(
          new ServiceRegistrationInfo("svc", "localhost", Map.of("port", 1235, "status", 1234)));
      assertEquals("node-1.example", result.getRegistrationInfo().getHost());
      assertEquals(new ServiceRegistrationId("svc", "0"), result.getRegistrationId());
      assertThrows(IllegalStateException.class, () -> registry.register(
          new ServiceRegistrationInfo("svc", "localhost", Map.of("status", 99))));
    } finally {
      registry.stop();
    }
  }
}
