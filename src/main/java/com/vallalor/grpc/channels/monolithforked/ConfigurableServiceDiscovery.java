package com.vallalor.grpc.channels.monolithforked;

import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.grpc.discovery.ServiceLocation;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

/**
 * This service uses configuration to decide which port to set for a gRPC client.
 */
@Service
public class ConfigurableServiceDiscovery implements IServiceDiscovery {

    private final Logger m_logger = LoggerFactory. getLogger(ConfigurableServiceDiscovery. class);

    private final PropertyResolver m_props;

    private final PortConfiguration m_portConfiguration;

    @Inject
    public ConfigurableServiceDiscovery(PropertyResolver props, PortConfiguration portConfiguration) {
        this.m_props = props;
        this.m_portConfiguration = portConfiguration;
    }

    /**
     * Looks up the host and port of a service from configuration.
     *
     * The service must be enabled with the key vizportal.[serviceName].server.enabled. The host is read from
     * vizportal.[serviceName].host (default localhost) and the port is resolved by {@link PortConfiguration}.
     *
     * @return The service location, or null if the service is disabled or has no configured port.
     */
    @Override
    public IServiceLocation getSingleInstance(String serviceName) {

        // The flag defaults to false, so a missing key disables the service. It is checked before
        // the port lookup, so a disabled service logs at info and never reaches the error below.
        if (!m_props.getProperty("vizportal." + serviceName + ".server.enabled", Boolean.class, false)) {
            m_logger.info(serviceName + " gRPC server is not configured or was disabled and will not start");
            return null;
        }

        String hostKey = "vizportal." + serviceName + ".host";
        String host = m_props.getProperty(hostKey, String.class, "localhost");

        // Returns MISSING_PORT when none of the topology keys resolve.
        int port = m_portConfiguration.getServicePort(serviceName);

        // A port configured as -1 cannot be told apart from a missing one and is treated as
        // unconfigured.
        if (PortConfiguration.MISSING_PORT == port) {
            m_logger.error(serviceName + " gRPC server port was not configured properly and the service will not start.");
            return null;
        }

        return new ServiceLocation(host, port);
    }

    @Override
    public List<IServiceLocation> getAllInstances(String serviceName) {
        IServiceLocation singleInstance = getSingleInstance(serviceName);
        // Yields at most one instance and never null: a disabled or portless service gives an
        // empty list.
        return null == singleInstance ? Collections. emptyList() : Collections.singletonList(singleInstance);
    }
}
