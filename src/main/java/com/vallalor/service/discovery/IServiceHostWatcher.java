package com.vallalor.service.discovery;

import java.util.Set;

/**
 * Watches the hosts that run service instances
 */
public interface IServiceHostWatcher
{
    /**
     * Called with the current hosts when first registered and whenever they change
     *
     * @param hosts the hosts running instances
     */
    void onHostsUpdate(Set<String> hosts);
}
