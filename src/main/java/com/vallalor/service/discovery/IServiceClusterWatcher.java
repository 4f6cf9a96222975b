package com.vallalor.service.discovery;

import com.google.common.collect.ListMultimap;

/**
 * Watches all services and their instances
 */
public interface IServiceClusterWatcher
{
    /**
     * Called with the current cluster when first registered and whenever it changes
     *
     * @param cluster each service mapped to its instances
     */
    void onClusterUpdate(ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster);
}
