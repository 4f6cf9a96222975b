package com.vallalor.service.discovery;

import java.util.List;
import java.util.Set;

/**
 * Finds services and their instances, and notifies watchers of changes
 */
public interface IServiceDiscoveryClient
{
    void register(IServiceWatcher watcher);

    void unregister(IServiceWatcher watcher);

    void register(IServiceInstanceWatcher watcher, String service);

    void unregister(IServiceInstanceWatcher watcher, String service);

    void register(IServiceClusterWatcher watcher);

    void unregister(IServiceClusterWatcher watcher);

    void register(IServiceHostWatcher watcher);

    void unregister(IServiceHostWatcher watcher);

    /**
     * Finds the known services
     *
     * @return the services
     */
    Set<ServiceInfo> findServices();

    /**
     * Finds the instances of a service
     *
     * @param service the service name; must not be blank
     * @return its instances; empty if there are none
     */
    List<ServiceInstanceInfo> findInstances(String service);
}
