package com.vallalor.service.discovery;

import java.util.Set;

/**
 * Watches the set of known services
 */
public interface IServiceWatcher
{
    /**
     * Called with the current services when first registered and whenever they change
     *
     * @param services the services known
     */
    void onServicesUpdate(Set<ServiceInfo> services);
}
