package com.vallalor.service.discovery;

import java.util.List;

/**
 * Filters the instances of a service
 */
public interface IServiceInstanceFilter
{
    /**
     * Filters instances
     *
     * @param instances the instances of a service
     * @return the instances to keep
     */
    List<ServiceInstanceInfo> filter(List<ServiceInstanceInfo> instances);
}
