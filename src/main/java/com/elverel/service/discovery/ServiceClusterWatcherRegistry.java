/*
 * Links the generic watcher registry to cluster watchers. Each refresh gives the full multimap of
 * services and their instances to every watcher that is stale or forced.
 */
package com.elverel.service.discovery;

import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.IServiceClusterWatcher;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

/**
 * Internal registry of service cluster watchers.
 */
final class ServiceClusterWatcherRegistry
        extends WatcherRegistry<IServiceClusterWatcher, ListMultimap<ServiceInfo, ServiceInstanceInfo>> {

    @Override
    protected void update(IServiceClusterWatcher watcher,
                          ListMultimap<ServiceInfo, ServiceInstanceInfo> cluster) {
        // If this throws, the watcher stays stale and the next refresh tries it again.
        watcher.onClusterUpdate(cluster);
    }
}
