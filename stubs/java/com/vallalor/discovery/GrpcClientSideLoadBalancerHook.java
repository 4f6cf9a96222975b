// Stand-in for the maker's DNS service discovery library (com.vallalor.discovery), which can't be had.
// The service name is a host name resolved through the system resolver (so "localhost" works); the number of the
// named port comes from the system property "discovery.dns.<service>.<port name>.port" (port name "grpc" if none).
package com.vallalor.discovery;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds all the addresses of a service, for client-side load balancing.
 */
public final class GrpcClientSideLoadBalancerHook {
    private static final Logger LOGGER = LoggerFactory.getLogger(GrpcClientSideLoadBalancerHook.class);
    static final String DEFAULT_PORT_NAME = "grpc";

    private GrpcClientSideLoadBalancerHook() {}

    /**
     * Returns a URI for each address of the service at its named port, empty if the service can't be resolved or
     * its port is not set.
     */
    public static List<URI> urisForServiceWithNamedPort(String serviceName, String portName) {
        String portKey = "discovery.dns." + serviceName + "." + (null == portName ? DEFAULT_PORT_NAME : portName) + ".port";
        String port = System.getProperty(portKey);
        if (null == port) {
            LOGGER.warn("No port for service {}: {} is not set", serviceName, portKey);
            return Collections.emptyList();
        }
        try {
            List<URI> uris = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(serviceName)) {
                uris.add(new URI("dns", null, address.getHostAddress(), Integer.parseInt(port.trim()), null, null, null));
            }
            return uris;
        } catch (UnknownHostException e) {
            LOGGER.warn("Service {} does not resolve: {}", serviceName, e.getMessage());
            return Collections.emptyList();
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Bad address for service " + serviceName, e);
        }
    }
}
