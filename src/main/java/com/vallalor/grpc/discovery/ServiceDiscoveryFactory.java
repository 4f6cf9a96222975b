package com.vallalor.grpc.discovery;

import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.channels.monolithforked.ConfigurableServiceDiscovery;
import com.vallalor.grpc.channels.monolithforked.PortConfiguration;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import jakarta.inject.Inject;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Builds the discovery implementation chosen by properties read from the injected
 * PropertyResolver.
 */
@Component
public class ServiceDiscoveryFactory {
  private static final int MISSING_COLUMBO_PORT = -1;

  private static final String COLUMBO_FEATURE_FLAG_KEY = "features.Columbo";

  static final String SERVICE_DISCOVERY_FROM_CONFIGURATION_ENABLED = "ServiceDiscoveryFromConfiguration.enabled";
  static final String DNS_SERVICE_DISCOVERY = "DNSServiceDiscovery.enabled";

  private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryFactory.class);
  private PropertyResolver m_props;
  private IManagedChannelPairFactory m_managedChannelPairFactory;

  @Inject
  public ServiceDiscoveryFactory(final PropertyResolver props, final IManagedChannelPairFactory managedChannelPairFactory) {
    m_props = props;
    m_managedChannelPairFactory = managedChannelPairFactory;
  }

  /**
   * Gets the IServiceDiscovery implementation chosen by configuration: DNS-based discovery,
   * discovery from configuration, the columbo discovery service when it is enabled and has a
   * port configured, or otherwise static configuration.
   */
  @Bean
  @Primary
  public IServiceDiscovery getIServiceDiscovery() {
    // Example: a worker_id of 2 gives the key "worker2.tabadminagent.columbo.port".
    final String worker = getWorkerName();
    // A columbo port of -1 means no columbo port is configured.
    final String COLUMBO_PORT_KEY = worker + ".tabadminagent.columbo.port";
    LOGGER.debug("Looking up config for discovery port with key {}.", COLUMBO_PORT_KEY);
    final int columboPort = m_props.getProperty(COLUMBO_PORT_KEY, Integer.class, MISSING_COLUMBO_PORT);
    final boolean isColumboEnabled = m_props.getProperty(COLUMBO_FEATURE_FLAG_KEY, Boolean.class, true);
    final boolean isServiceDiscoveryFromConfigurationEnabled =
        m_props.getProperty(SERVICE_DISCOVERY_FROM_CONFIGURATION_ENABLED, Boolean.class, false);
    final boolean isDNSServiceDiscoveryEnabled =
        m_props.getProperty(DNS_SERVICE_DISCOVERY, Boolean.class, false);

    // The options are checked in order: DNS, configuration, columbo, then static. The first one
    // enabled wins, even if later flags are also set.
    if (isDNSServiceDiscoveryEnabled) {
      LOGGER.info("Using DNS-based Service Discovery because {}={}, class={}",
          DNS_SERVICE_DISCOVERY, isDNSServiceDiscoveryEnabled, DNSServiceDiscovery.class.getName());
      return new DNSServiceDiscovery();

    } else if (isServiceDiscoveryFromConfigurationEnabled) {
      LOGGER.info("Using Service Discovery from configuration because {}={}, class={}",
          SERVICE_DISCOVERY_FROM_CONFIGURATION_ENABLED, isServiceDiscoveryFromConfigurationEnabled, ServiceDiscoveryFromConfiguration.class.getName());
      return new ServiceDiscoveryFromConfiguration(ServiceDiscoveryFactory::randomInstance);

    } else if (isColumboEnabled && columboPort != MISSING_COLUMBO_PORT) {
      // Reached only when the columbo flag (default true) is on and a port is configured. The
      // discovery service is always looked up on localhost.
      final IServiceLocation discoveryLocation = new ServiceLocation("localhost", columboPort);
      LOGGER.info("Using columbo discovery service at {}.", discoveryLocation);
      // No four-second default applies on this path. With neither timeout property set, the client
      // waits indefinitely.
      return new GrpcDiscoveryServerClient(discoveryLocation,
          ServiceDiscoveryFactory::randomInstance, m_managedChannelPairFactory, getColumboTimeout());
    } else {
      LOGGER.info("Using static content model discovery because {}={} and {}={}, class={}",
          COLUMBO_FEATURE_FLAG_KEY, isColumboEnabled, COLUMBO_PORT_KEY, columboPort,
          ConfigurableServiceDiscovery.class.getName());
      return new ConfigurableServiceDiscovery(m_props, new PortConfiguration(m_props));
    }
  }

  /**
   * Gets the timeout for columbo from {@code DiscoveryService.ListServiceInstances}, falling
   * back to {@code grpc.timeout} when that is not set.
   *
   * @return an {@code Optional<Duration>} if columbo should timeout after a certain
   * amount of time or {@code Optional.empty()} if it should wait indefinitely for
   * columbo to respond.
   */
  private Optional<Duration> getColumboTimeout() {
    // Both properties are read as whole seconds, so a value of 5 becomes a five-second deadline.
    final Integer listServiceInstancesTimeout =
        m_props.getProperty("DiscoveryService.ListServiceInstances", Integer.class);
    final Integer timeout = (listServiceInstancesTimeout != null)
        ? listServiceInstancesTimeout
        : m_props.getProperty("grpc.timeout", Integer.class);

    // Zero or a negative value removes the deadline rather than making calls fail at once.
    if ((timeout != null) && (timeout > 0)) {
      return Optional.of(Duration.ofSeconds(timeout));
    }
    return Optional.empty();
  }

  // The default worker is for worker 0.
  private String getWorkerName() {
    final int workerId = m_props.getProperty("worker_id", Integer.class, 0);
    return String.format("worker%d", workerId);
  }

  /**
   * Default implementation of a load balancing strategy for when no LB strategy is provided
   *
   * @param instances to choose from
   * @return a service instance chosen "at random" from {@code instances} or {@code null} if {@code instances} is empty.
   */
  private static ServiceInstanceInfo randomInstance(final List<ServiceInstanceInfo> instances) {
    // An empty list gives null; a null list would throw NullPointerException.
    if (instances.isEmpty()) return null;

    // The upper bound is exclusive, so a list of 3 yields an index from 0 to 2. ThreadLocalRandom
    // gives each thread its own generator, so concurrent callers do not share one.
    return instances.get(ThreadLocalRandom.current().nextInt(0, instances.size()));
  }
}
