/*
 * Hands the current set of discovered services to each watcher that WatcherRegistry's refresh
 * picks as stale or forced.
 */
package com.elverel.service.discovery;

import com.vallalor.service.discovery.IServiceWatcher;
import com.vallalor.service.discovery.ServiceInfo;

import java.util.Set;

/**
 * Internal registry of service watchers.
 */
final class ServiceWatcherRegistry extends WatcherRegistry<IServiceWatcher, Set<ServiceInfo>> {

    @Override
    protected void update(IServiceWatcher watcher, Set<ServiceInfo> services) {
        watcher.onServicesUpdate(services);
    }
}
