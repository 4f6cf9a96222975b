package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.IServiceInstanceWatcher;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal registry of service instance watchers.
 */
final class ServiceInstanceWatcherRegistry {

    private static final Logger S_LOGGER =
            LoggerFactory.getLogger(ServiceInstanceWatcherRegistry.class);
    /**
     * Maps each service name to its watchers. unregister drops a service's inner map once its last
     * watcher is removed.
     */
    private final Map<String, Map<IServiceInstanceWatcher, Holder>> m_watchers = new HashMap<>();

    ServiceInstanceWatcherRegistry() { }

    /**
     * Registers the watcher for the given service to receive updates when it changes.
     *
     * @param watcher The service instance watcher to receive updates.
     * @param service The name of the service to watch for updates.
     */
    public synchronized void register(IServiceInstanceWatcher watcher, String service) {
        Preconditions.checkArgument(null != watcher, "watcher is null");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(service), "service is blank or null");

        Map<IServiceInstanceWatcher, Holder> forService = m_watchers.computeIfAbsent(
                service, k -> new HashMap<>());
        // Registering the same watcher again keeps its existing Holder and its stale flag.
        if (forService.containsKey(watcher)) {
            return;
        }
        forService.put(watcher, new Holder(watcher));
        S_LOGGER.info("registered {} for {}", watcher, service);
    }

    /**
     * Removes the watcher for the given service from receiving updates when it changes.
     *
     * @param watcher The service instance watcher to remove.
     * @param service The name of the service to no longer watch for updates.
     */
    public synchronized void unregister(IServiceInstanceWatcher watcher, String service) {
        Preconditions.checkArgument(null != watcher, "watcher is null");
        Preconditions.checkArgument(
                StringUtils.isNotBlank(service), "service is blank or null");

        Map<IServiceInstanceWatcher, Holder> forService = m_watchers.get(service);
        if (null == forService) {
            return;
        }
        if (!forService.containsKey(watcher)) {
            return;
        }
        forService.remove(watcher);
        if (forService.isEmpty()) {
            m_watchers.remove(service);
        }
        S_LOGGER.info("unregistered {} for {}", watcher, service);
    }

    /**
     * Notifies any stale or force-updated service instance watchers with the current instance
     * data. It is assumed that the new instance data is all that is required to notify the
     * observers of their updates.
     *
     * @param data The service instance data.
     * @param forceUpdates The names of any services to force update.
     */
    public synchronized void refresh(
            ListMultimap<String, ServiceInstanceInfo> data, Set<String> forceUpdates) {
        Preconditions.checkArgument(null != data, "data is null");

        if (m_watchers.isEmpty()) {
            return;
        }

        S_LOGGER.trace("refresh; forceUpdates:{}", forceUpdates);

        for (Map.Entry<String, Map<IServiceInstanceWatcher, Holder>> entry : m_watchers.entrySet()) {
            final String service = entry.getKey();
            // A null forceUpdates set forces no service.
            final boolean forceUpdate = null != forceUpdates && forceUpdates.contains(service);
            // ListMultimap.get returns an empty list for a service with no instances, never null,
            // so its watchers receive an empty list.
            List<ServiceInstanceInfo> instances = data.get(service);
            Map<IServiceInstanceWatcher, Holder> forService = entry.getValue();
            for (Holder holder : forService.values()) {
                if (forceUpdate) {
                    holder.m_stale.set(true);
                }
                if (!holder.m_stale.get()) {
                    continue;
                }
                S_LOGGER.trace("refreshing {} for {}", holder.m_watcher, service);
                try {
                    holder.m_watcher.onInstancesUpdate(service, instances);
                    // Staleness clears only after a successful call, so a watcher that throws is
                    // retried on every refresh until it succeeds.
                    holder.m_stale.set(false);
                } catch (Exception e) {
                    S_LOGGER.warn("refresh of {} for {} failed", holder.m_watcher, service, e);
                }
            }
        }
    }

    /**
     * Private holder for the IServiceInstanceWatcher.
     */
    private static class Holder {
        /**
         * Starts stale so the first refresh delivers the current instances.
         */
        final AtomicBoolean m_stale = new AtomicBoolean(true);
        final IServiceInstanceWatcher m_watcher;
        Holder(IServiceInstanceWatcher watcher) {
            m_watcher = watcher;
        }
    }
}
