package com.vallalor.service.discovery;

import com.google.common.collect.ListMultimap;

/**
 * Filters service discovery information before it is published
 */
public interface IServiceFilter
{
    /**
     * Filters the cluster information
     *
     * @param cluster each service mapped to its instances
     * @return the information to keep
     */
    ListMultimap<ServiceInfo, ServiceInstanceInfo> filter(ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster);
}
