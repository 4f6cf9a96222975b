package com.vallalor.grpc.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves host names through the system resolver.
 */
public class DNSHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(DNSHelper.class);

  /**
   * Returns the IP addresses of the host (an address gives itself).
   *
   * @return the addresses, empty if the host can't be resolved
   */
  public List<String> getHostAddresses(String host) {
    try {
      return Arrays.stream(InetAddress.getAllByName(host))
          .map(InetAddress::getHostAddress)
          .distinct()
          .collect(Collectors.toList());
    } catch (UnknownHostException e) {
      LOGGER.warn("Could not resolve host {}: {}", host, e.getMessage());
      return Collections.emptyList();
    }
  }
}
