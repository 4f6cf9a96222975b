package com.vallalor.grpc.discovery;

import com.google.common.base.Strings;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import jakarta.annotation.Nullable;

import java.util.Objects;

/**
 * A host and port where a service instance can be reached.
 */
public class ServiceLocation implements IServiceLocation {
  private final String m_host;
  private final int m_port;

  public ServiceLocation(String host, int port) {
    m_host = host;
    m_port = port;
  }

  /**
   * Returns the location of the instance at the given port type or, without one, at its grpc port, else its
   * primary port.
   *
   * @return the location, or null if there is no instance or it has no such port
   */
  @Nullable
  public static ServiceLocation toServiceLocation(@Nullable ServiceInstanceInfo instanceInfo, @Nullable String portType) {
    if (null == instanceInfo) {
      return null;
    }
    Integer port;
    if (Strings.isNullOrEmpty(portType)) {
      port = instanceInfo.hasPort(StandardPort.GRPC) ? instanceInfo.getPort(StandardPort.GRPC)
          : instanceInfo.getPort(StandardPort.PRIMARY);
    } else {
      port = instanceInfo.getPort(portType);
    }
    return null == port ? null : new ServiceLocation(instanceInfo.getHost(), port);
  }

  @Override
  public String getHost() {
    return m_host;
  }

  @Override
  public int getPort() {
    return m_port;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof ServiceLocation)) {
      return false;
    }
    ServiceLocation other = (ServiceLocation) o;
    return m_port == other.m_port && Objects.equals(m_host, other.m_host);
  }

  @Override
  public int hashCode() {
    return Objects.hash(m_host, m_port);
  }

  @Override
  public String toString() {
    return m_host + ":" + m_port;
  }
}
