/*
 * Resolves a service name to network locations. The constructor builds a passthrough registry from
 * a configuration file, registers it with a discovery client and starts both. Each lookup asks the
 * client for the configured instances and expands every instance's host into one instance per
 * address that the DNS helper returns. It then either lets the load-balancing strategy pick one
 * instance or converts all of them. The registry, client and DNS helper are created once per
 * object and shared by every lookup.
 */
package com.vallalor.grpc.discovery;

import com.google.common.collect.Lists;
import com.vallalor.service.discovery.ILoadBalancingStrategy;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.elverel.config.PassthroughServiceRegistry;
import com.elverel.config.ServiceRegistryInfoFile;
import com.elverel.service.discovery.ServiceDiscoveryClient;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service discovery backed by a passthrough service registry read from configuration.
 */
public class ServiceDiscoveryFromConfiguration implements IServiceDiscovery
{
    private final Logger m_logger = LoggerFactory.getLogger(ServiceDiscoveryFromConfiguration.class);
    private final ILoadBalancingStrategy m_loadBalancingStrategy;
    private final ServiceDiscoveryClient m_serviceDiscoveryClient;
    private final ServiceRegistryInfoFile m_file;
    private final PassthroughServiceRegistry m_registry;
    private final DNSHelper m_dnsHelper;

    /**
     * All startup work runs here, so building the object fetches and starts the registry,
     * registers it, and then refreshes and starts the client. The registry is fetched and started
     * before it is registered with the client, and the client is refreshed once before it is
     * started. If POD_NAME is unset, System.getenv returns null, and that null goes to the
     * registry as is.
     */
    public ServiceDiscoveryFromConfiguration(ILoadBalancingStrategy loadBalancingStrategy) {
        m_loadBalancingStrategy = loadBalancingStrategy;
        m_serviceDiscoveryClient = new ServiceDiscoveryClient();
        m_dnsHelper = new DNSHelper();
        m_file = new ServiceRegistryInfoFile();
        m_registry = new PassthroughServiceRegistry(m_file, System.getenv("POD_NAME"));
        m_registry.fetch();
        m_registry.start();
        m_serviceDiscoveryClient.register(m_registry, null);
        m_serviceDiscoveryClient.refresh(false);
        m_serviceDiscoveryClient.start();
    }

    /**
     * Returns one instance per resolved address, with every other field copied from the configured
     * instance through the builder. A host that resolves to two addresses yields two entries, and
     * one that resolves to none yields no entry. So the result can be empty even when the
     * configuration lists instances.
     */
    private List<ServiceInstanceInfo> getServiceInstanceInfos(final String serviceName) {
        // Get all the service instance info (passthrough gets all of them from a file)
        List<ServiceInstanceInfo> instancesFromConfig = m_serviceDiscoveryClient.findInstances(serviceName);
        // Resolve the IP Addresses from hostnames (if we have any)
        List<ServiceInstanceInfo> dnsTranslatedInstances = Lists.newArrayList();
        for (ServiceInstanceInfo info : instancesFromConfig) {
            List<String> addresses = m_dnsHelper.getHostAddresses(info.getHost());
            for (String address : addresses) {
                ServiceInstanceInfo dnsTranslatedInfo = new ServiceInstanceInfo.Builder(info).host(address).build();
                dnsTranslatedInstances.add(dnsTranslatedInfo);
            }
        }
        return dnsTranslatedInstances;
    }

    @Override
    public IServiceLocation getSingleInstance(String serviceName) {
        try {
            List<ServiceInstanceInfo> instanceInfos = getServiceInstanceInfos(serviceName);

            // An empty list returns null without calling the strategy, so callers must treat null
            // as meaning no instance.
            if (instanceInfos.isEmpty()) {
                m_logger.debug("did not find any instances for service {}", serviceName);
                return null;
            }

            // use the load balancing strategy to get the instance we want
            ServiceInstanceInfo serviceInstanceInfo = m_loadBalancingStrategy.chooseInstance(instanceInfos);
            // The conversion can itself give null, which is logged and returned just as when no
            // instances exist.
            ServiceLocation location = ServiceLocation.toServiceLocation(serviceInstanceInfo, null);
            if (null != location) {
                m_logger.debug("Found {} instances for service {}, selected location {}:{}", instanceInfos.size(), serviceName, location.getHost(), location.getPort());
            }
            else {
                m_logger.debug("No location found for service {}", serviceName);
            }
            return location;

        } catch (final RuntimeException runtime) {
            // Any runtime failure from lookup, strategy or conversion is logged with the service
            // name and rethrown unchanged.
            m_logger.error("Error getting single instance for service: " + serviceName + " " + runtime);
            throw runtime;
        }
    }

    @Override
    public List<IServiceLocation> getAllInstances(String serviceName) {
        List<ServiceInstanceInfo> instanceInfos = getServiceInstanceInfos(serviceName);
        m_logger.debug("Found {} instances for service {}", instanceInfos.size(), serviceName);
        // Unlike getSingleInstance, instances whose conversion gives null are dropped, and an
        // empty list rather than null means none were found.
        return instanceInfos.stream()
                .map(instanceInfo -> ServiceLocation.toServiceLocation(instanceInfo, null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }
}
