/*
 * Links the watcher registry to host watchers. A refresh gives the set of hosts to each watcher
 * that is stale or forced.
 */
package com.elverel.service.discovery;

import com.vallalor.service.discovery.IServiceHostWatcher;

import java.util.Set;

/**
 * Internal registry of service host watchers.
 */
final class ServiceHostWatcherRegistry extends WatcherRegistry<IServiceHostWatcher, Set<String>> {

    @Override
    protected void update(IServiceHostWatcher watcher, Set<String> hosts) {
        watcher.onHostsUpdate(hosts);
    }
}
