// Stand-in for the maker's DNS service discovery library (com.vallalor.discovery), which can't be had.
// See GrpcClientSideLoadBalancerHook for how services and their named ports are found.
package com.vallalor.discovery;

import java.net.URI;
import java.util.List;

/**
 * Finds one address of a service.
 */
public final class ServiceDiscoveryClient {

    private ServiceDiscoveryClient() {}

    /**
     * Returns the URI of the first address of the service at its named port, or null if there is none.
     */
    public static URI uriForServiceWithNamedPort(String serviceName, String portName) {
        List<URI> uris = GrpcClientSideLoadBalancerHook.urisForServiceWithNamedPort(serviceName, portName);
        return uris.isEmpty() ? null : uris.get(0);
    }
}
