package com.elverel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elverel.service.discovery.ServiceRegistrationInfo;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceRegistrationInfoFileTest {

  @Test
  void writesAndReads(@TempDir Path dir) {
    ServiceRegistrationInfoFile file = new ServiceRegistrationInfoFile(dir);
    assertNull(file.read());

    ServiceRegistrationInfo info = new ServiceRegistrationInfo("svc", "h1", Map.of("port", 80, "grpc", 81));
    file.write(info);
    assertEquals(info, file.read());
  }
}
