/*
 * Wraps a gRPC server and hands every lifecycle and query call to it unchanged, except start.
 * Start launches the wrapped server and then marks both the whole server and each registered
 * service descriptor name as SERVING in the health manager. This way health checks report serving
 * only once the port is bound.
 */
package com.vallalor.grpc.channels;

import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.services.HealthStatusManager;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gRPC server whose health service reports SERVING, for the server and each of its services, once it has
 * started.
 */
public class TableauServer extends Server {
  private static final Logger LOGGER = LoggerFactory.getLogger(TableauServer.class);

  private final String m_serviceName;
  private final Server m_server;
  private final HealthStatusManager m_healthManager;

  public TableauServer(String serviceName, Server server, HealthStatusManager healthManager) {
    m_serviceName = serviceName;
    m_server = server;
    m_healthManager = healthManager;
  }

  @Override
  public TableauServer start() throws IOException {
    // Runs before any health status is set, so if start throws IOException nothing is ever
    // reported as SERVING.
    m_server.start();
    // Sets the aggregate status that health clients ask for when they name no particular service.
    m_healthManager.setStatus(HealthStatusManager.SERVICE_NAME_ALL_SERVICES, ServingStatus.SERVING);
    for (ServerServiceDefinition service : m_server.getServices()) {
      // Uses the fully qualified service name, which is the key health clients send when checking
      // one service.
      m_healthManager.setStatus(service.getServiceDescriptor().getName(), ServingStatus.SERVING);
    }
    // The port is read after start, when the wrapped server has bound its listen sockets.
    LOGGER.info("{} gRPC server is serving on port {}", m_serviceName, m_server.getPort());
    return this;
  }

  @Override
  public TableauServer shutdown() {
    m_server.shutdown();
    return this;
  }

  @Override
  public TableauServer shutdownNow() {
    m_server.shutdownNow();
    return this;
  }

  @Override
  public boolean isShutdown() {
    return m_server.isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return m_server.isTerminated();
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return m_server.awaitTermination(timeout, unit);
  }

  @Override
  public void awaitTermination() throws InterruptedException {
    m_server.awaitTermination();
  }

  @Override
  public int getPort() {
    return m_server.getPort();
  }

  @Override
  public List<? extends SocketAddress> getListenSockets() {
    return m_server.getListenSockets();
  }

  @Override
  public List<ServerServiceDefinition> getServices() {
    return m_server.getServices();
  }
}
