package com.vallalor.service.discovery;

import java.util.List;

/**
 * Chooses the instance to use among the instances of a service
 */
public interface ILoadBalancingStrategy
{
    /**
     * Chooses one instance
     *
     * @param instances the instances to choose from
     * @return the chosen instance, <code>null</code> if there is none to choose
     */
    ServiceInstanceInfo chooseInstance(List<ServiceInstanceInfo> instances);
}
