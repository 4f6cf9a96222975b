package com.elverel.service.discovery;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal optimized cache of service information. This is used to track the last known service
 * information extracted from registered service registries so that we only rebuild our published
 * data when it actually changes.
 */
final class ServiceInfoCache {

    private static final Logger S_LOGGER = LoggerFactory.getLogger(ServiceInfoCache.class);

    /**
     * Holds one callback per registry. An entry remains while its registry is the default or
     * serves at least one name, and removing it closes the callback.
     */
    private final Map<ServiceRegistry, ServiceRegistryCallback> m_serviceRegistryCallbacks =
            new HashMap<>();
    /**
     * Filled by onFetch while fetchDataFromRegistries is still iterating
     * m_serviceRegistryCallbacks, and drained only after that loop ends. Applying a mapping change
     * directly could add or remove callbacks during that iteration, and the HashMap would then
     * throw ConcurrentModificationException.
     */
    private final Queue<RegistryMappings> m_mappingsToUpdate = new LinkedList<>();
    /**
     * Maps each service name to the single registry that serves it.
     */
    private final Map<String, ServiceRegistry> m_specificRegistries = new HashMap<>();
    private final AtomicReference<ServiceRegistry> m_defaultRegistry = new AtomicReference<>();
    private final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_merged =
            new AtomicReference<>();
    /**
     * Starts true so the first fetch builds m_merged. Without this, mergeCachedData would return
     * null.
     */
    private final AtomicBoolean m_mergeIsPending = new AtomicBoolean(true);

    /**
     * Register a service registry with the cache.
     *
     * @param registry The service registry.
     * @param service The name of the service which is supported by the registry. If null, the
     *            registry is considered to be the default.
     */
    public synchronized void register(ServiceRegistry registry, String service) {
        if (null == service) {
            registerDefaultServiceRegistry(registry);
        } else {
            Set<String> services = new HashSet<>(Arrays.asList(service));
            UnsafeRegisterAll(registry, services);
        }
    }

    /**
     * Register a service registry with the cache for the given services.
     *
     * @param registry The service registry.
     * @param services The names of the services which are supported by the registry. If null, the
     *            registry is considered to be the default.
     */
    public synchronized void registerAll(ServiceRegistry registry, Set<String> services) {
        if (null == services) {
            registerDefaultServiceRegistry(registry);
        } else {
            UnsafeRegisterAll(registry, services);
        }
    }

    private void UnsafeRegisterAll(ServiceRegistry registry, Set<String> services) {
        Preconditions.checkArgument(null != registry, "registry cannot be null");
        Preconditions.checkArgument(null != services, "services cannot be null");
        for (String service : services) {
            Preconditions.checkArgument(
                    null == service || StringUtils.isNotBlank(service), "service is blank");
            // All names are validated before any is stored, so a rejected call leaves the maps
            // unchanged. Re-registering a name to the same registry is allowed, but moving it to
            // another registry is not.
            Preconditions.checkArgument(!m_specificRegistries.containsKey(service)
                    || m_specificRegistries.get(service) == registry, "service already registered");
        }

        boolean registrationChanged = false;
        ServiceRegistryCallback callback = getOrAddRegistryCallback(registry);
        for (String service : services) {
            // put returns the previous owner. An identical mapping is not a change, so repeating a
            // registration does not force a merge.
            if (m_specificRegistries.put(service, registry) != registry) {
                registrationChanged = true;
                callback.m_serviceNames.add(service);
                S_LOGGER.info("registered {} as registry for {}", registry, service);
            }
        }

        if (registrationChanged) {
            m_mergeIsPending.set(true);
        }
    }

    private void registerDefaultServiceRegistry(ServiceRegistry registry) {
        Preconditions.checkArgument(null != registry, "registry is null");
        Preconditions.checkArgument(null == m_defaultRegistry.get()
                || m_defaultRegistry.get() == registry, "default registry already registered");

        // The callback is created, and subscribed to the registry, even when this registry is
        // already the default.
        getOrAddRegistryCallback(registry);
        if (m_defaultRegistry.get() != registry) {
            m_defaultRegistry.set(registry);
            S_LOGGER.info("registered {} as default registry", registry);
            m_mergeIsPending.set(true);
        }
    }

    private ServiceRegistryCallback getOrAddRegistryCallback(ServiceRegistry registry) {
        ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);
        if (null == callback) {
            callback = new ServiceRegistryCallback(registry);
            m_serviceRegistryCallbacks.put(registry, callback);
        }
        return callback;
    }

    /**
     * Updates the registered service names with the provided registry. If the registry is not
     * currently registered, it will be added. If the registry is not the default registry, and it
     * has no registered services names the registry will be unregistered.
     *
     * @param registry The service registry.
     * @param services The names of the services which are supported by the registry.
     */
    void unsafeUpdateRegistryServiceNamesMappings(ServiceRegistry registry, Set<String> services) {
        // Mappings stay fixed for the default registry and for registries that do not opt in
        // through shouldCheckServiceMappingsUpdate.
        if (registry == m_defaultRegistry.get() || !registry.shouldCheckServiceMappingsUpdate()) {
            return;
        }
        ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);

        // An unknown registry that reports no services is ignored rather than registered with
        // none.
        if (null == callback && services.isEmpty()) {
            S_LOGGER.trace("Ignoring update of unregistered registry {}, without services",
                    registry);
            return;
        } else if (null == callback) {
            // Goes through the full argument checks. A reported name already held by another
            // registry throws IllegalArgumentException, which propagates out of fetch.
            UnsafeRegisterAll(registry, services);
            return;
        }

        // Unregister any service names that were previously registered.
        List<String> servicesRemoved = new ArrayList<>();
        for (String service : callback.m_serviceNames) {
            if (!services.contains(service)) {
                m_specificRegistries.remove(service);
                servicesRemoved.add(service);
            }
        }
        // Synced after the loop, because removing from the set while iterating it would throw
        // ConcurrentModificationException.
        callback.m_serviceNames.retainAll(services);

        if (0 < servicesRemoved.size()) {
            S_LOGGER.info("unregistered {} as registry for {}", registry,
                    String.join(", ", servicesRemoved));
        }

        // Register any service names not already registered.
        List<String> servicesAdded = new ArrayList<>();
        // Example: this registry holds {a, b}, reports {b, c}, and c is owned elsewhere. Then a is
        // removed, c is skipped, and the registry ends with {b}.
        for (String service : services) {
            // a service registered to another registry stays with it
            if (!callback.m_serviceNames.contains(service)
                    && null == m_specificRegistries.putIfAbsent(service, registry)) {
                servicesAdded.add(service);
            }
        }
        callback.m_serviceNames.addAll(servicesAdded);

        if (0 < servicesAdded.size()) {
            S_LOGGER.info("registered {} as registry for {}", registry,
                    String.join(", ", servicesAdded));
        }

        // Unregister callback if there are no services registered with this registry.
        if (m_defaultRegistry.get() != registry && callback.m_serviceNames.isEmpty()) {
            m_serviceRegistryCallbacks.remove(registry);
            callback.close();
        }
    }

    /**
     * Unregister the service registry.
     *
     * @param registry The service registry.
     * @param service The name of the service which is supported by the registry. If null, the
     *            registry is removed as the default.
     */
    public synchronized void unregister(ServiceRegistry registry, String service) {
        Preconditions.checkArgument(null != registry, "registry is null");
        Preconditions.checkArgument(
                null == service || StringUtils.isNotBlank(service), "service is blank");

        ServiceRegistryCallback callback = m_serviceRegistryCallbacks.get(registry);

        if (null == service) {
            // A null service that does not match the current default is ignored, with no merge
            // triggered.
            if (m_defaultRegistry.get() != registry) {
                return;
            }
            m_defaultRegistry.set(null);
            S_LOGGER.info("unregistered {} as default registry", registry);
        } else {
            if (m_specificRegistries.get(service) != registry) {
                return;
            }
            m_specificRegistries.remove(service);
            callback.m_serviceNames.remove(service);
            S_LOGGER.info("unregistered {} as registry for {}", registry, service);
        }

        // Unregister callback if there are no services registered with this registry.
        if (m_defaultRegistry.get() != registry && callback.m_serviceNames.isEmpty()) {
            m_serviceRegistryCallbacks.remove(registry);
            callback.close();
        }
        m_mergeIsPending.set(true);
    }

    /**
     * Fetch the latest data from registered registries. Registries whose data is not stale are
     * skipped unless an update is forced. If any data from any registry has changed it rebuilds
     * the underlying data structures with the merged set of data.
     */
    public synchronized ListMultimap<ServiceInfo, ServiceInstanceInfo> fetch(boolean forceUpdate) {
        S_LOGGER.trace("fetch; forceUpdate:{}", forceUpdate);

        // The order matters. Fetching first lets onFetch queue mapping changes, applying them next
        // updates the service names, and merging last lets one call reflect both the new data and
        // the new mappings.
        fetchDataFromRegistries(forceUpdate);
        updateRegistryMappings();
        return mergeCachedData();
    }

    private void fetchDataFromRegistries(boolean forceUpdate) {
        for (ServiceRegistryCallback svcRegistryCallback : m_serviceRegistryCallbacks.values()) {
            if (!forceUpdate && svcRegistryCallback.shouldSkipFetch()) {
                continue;
            }

            // Also marks fresh registries stale on a forced fetch. If fetch throws, onFetch never
            // runs, so the registry stays stale and is retried on the next call.
            svcRegistryCallback.m_stale.set(true);
            S_LOGGER.debug("data from {} is stale, refreshing from registry",
                    svcRegistryCallback.m_registry);
            try {
                svcRegistryCallback.m_registry.fetch();
            } catch (Exception e) {
                // One failing registry does not stop the others, and its previously cached data
                // remains in the merge.
                S_LOGGER.warn("fetch from {} failed", svcRegistryCallback.m_registry, e);
            }
        }
    }

    private void updateRegistryMappings() {
        while (!m_mappingsToUpdate.isEmpty()) {
            RegistryMappings registryMappings = m_mappingsToUpdate.poll();
            unsafeUpdateRegistryServiceNamesMappings(registryMappings.getRegistry(),
                    registryMappings.getServices());
        }
    }

    private ListMultimap<ServiceInfo, ServiceInstanceInfo> mergeCachedData() {
        if (m_mergeIsPending.get()) {
            S_LOGGER.debug("merging cached data...");

            ListMultimap<ServiceInfo, ServiceInstanceInfo> merged = ArrayListMultimap.create();

            // Always include all information from the default registry.
            if (null != m_defaultRegistry.get()) {
                ServiceRegistryCallback defaultSvcRegCallback = m_serviceRegistryCallbacks
                    .get(m_defaultRegistry.get());
                merged.putAll(defaultSvcRegCallback.m_cache.get());
            }

            // Merge information from the remaining registries based on each service with a specific
            // registry.
            for (Map.Entry<ServiceRegistry, ServiceRegistryCallback> entry : m_serviceRegistryCallbacks
                .entrySet()) {
                ServiceRegistryCallback callback = entry.getValue();
                if (callback.isDefaultRegistry()) {
                    continue;
                }

                // A specific registration overrides any instance information for the same service.
                for (String serviceName : callback.m_serviceNames) {
                    // A service is removed from the merged data even when this registry reports
                    // nothing for it, so default instances never leak through. For example, if the
                    // default has a:[x] and a specific registry owns a but returns no data, merged
                    // ends with no entry for a. Each name belongs to one registry only, so the
                    // loop order does not matter.
                    merged.removeAll(new ServiceInfo(serviceName));
                }

                ListMultimap<ServiceInfo, ServiceInstanceInfo> registryData = callback.m_cache
                    .get();
                for (ServiceInfo service : registryData.keySet()) {
                    // Data for names not mapped to this registry is dropped.
                    if (!callback.m_serviceNames.contains(service.getName())) {
                        continue;
                    }
                    merged.putAll(service, registryData.get(service));
                }
            }

            // Callers receive an immutable copy, so later merges never change a map already
            // returned.
            m_merged.set(ImmutableListMultimap.copyOf(merged));
            m_mergeIsPending.compareAndSet(true, false);
        }
        return m_merged.get();
    }

    private class RegistryMappings {
        ServiceRegistry m_registry;
        Set<String> m_services;

        RegistryMappings(ServiceRegistry registry, Set<String> services) {
            m_registry = registry;
            m_services = services;
        }

        ServiceRegistry getRegistry() {
            return m_registry;
        }

        Set<String> getServices() {
            return m_services;
        }
    }

    /**
     * Private implementation of the service registry callback.
     */
    private class ServiceRegistryCallback implements ServiceRegistry.ICallback {
        final AtomicReference<ListMultimap<ServiceInfo, ServiceInstanceInfo>> m_cache =
                new AtomicReference<>();
        final Set<String> m_serviceNames = new HashSet<>();
        /**
         * Stays true until the first onFetch, so a new registry is fetched on the next call.
         */
        final AtomicBoolean m_stale = new AtomicBoolean(true);
        final ServiceRegistry m_registry;

        ServiceRegistryCallback(ServiceRegistry registry) {
            m_cache.set(ArrayListMultimap.create());
            m_registry = registry;
            m_registry.register(this);
        }

        /**
         * If the data is not stale, or the registry is neither used by any service nor the
         * default registry, we can skip fetching.
         *
         * @return true if the data is not stale, or the registry is neither used by any service
         *         nor the default.
         */
        private boolean shouldSkipFetch() {
            // Non-default registries with no names are never fetched unless forced, even when
            // stale.
            return !m_stale.get() || (!isRegistryUsedByAnyService() && !isDefaultRegistry());
        }

        /**
         * @return true if the data for this registry is used by one or more services.
         */
        private boolean isRegistryUsedByAnyService() {
            return 0 < m_serviceNames.size();
        }

        /**
         * @return true if this registry is the default.
         */
        private boolean isDefaultRegistry() {
            return m_registry == m_defaultRegistry.get();
        }

        /**
         * @see ServiceRegistry.ICallback
         */
        @Override
        public void onFetch(ListMultimap<ServiceInfo, ServiceInstanceInfo> newData) {
            S_LOGGER.trace("onFetch from {}", m_registry);

            // Only registries serving named services publish the update metric.
            if (isRegistryUsedByAnyService()) {
                if (newData.isEmpty()) {
                    m_registry.publishServiceRegistryUpdateMetric(false,
                            "onFetch got no information.");
                } else {
                    m_registry.publishServiceRegistryUpdateMetric(true, null);
                }
            }

            ListMultimap<ServiceInfo, ServiceInstanceInfo> current = m_cache.get();
            // Drop entries with null keys.
            ListMultimap<ServiceInfo, ServiceInstanceInfo> updated =
                    Multimaps.filterKeys(newData, input -> null != input);

            // ListMultimap equality compares each value list in order, so reordered instances
            // count as a change and trigger a merge.
            if (!Objects.equals(current, updated)) {
                S_LOGGER.debug("data from {} has changed", m_registry);
                m_cache.set(ImmutableListMultimap.copyOf(updated));

                Set<String> newServiceNames = m_registry.getServiceNames();
                // Queued only when the name sets differ, since the two containsAll checks together
                // test set equality. Mappings are applied later in updateRegistryMappings.
                if (m_registry != m_defaultRegistry.get() && m_registry
                    .shouldCheckServiceMappingsUpdate() && (!m_serviceNames
                        .containsAll(newServiceNames) || !newServiceNames
                            .containsAll(m_serviceNames))) {
                    m_mappingsToUpdate.add(new RegistryMappings(m_registry, newServiceNames));
                }

                m_mergeIsPending.set(true);
            }

            // Set registry to not-stale again if the registry does not always require fetching.
            if (!m_registry.shouldAlwaysFetch()) {
                // Registries that always fetch stay stale, so every fetch call refreshes them.
                m_stale.compareAndSet(true, false);
            }
        }

        void close() {
            m_registry.unregister(this);
        }
    }
}
