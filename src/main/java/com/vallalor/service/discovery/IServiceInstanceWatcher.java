package com.vallalor.service.discovery;

import java.util.List;

/**
 * Watches the instances of one service
 */
public interface IServiceInstanceWatcher
{
    /**
     * Called with the current instances when first registered and whenever they change
     *
     * @param service the service watched
     * @param instances its instances; empty if there are none
     */
    void onInstancesUpdate(String service, List<ServiceInstanceInfo> instances);
}
