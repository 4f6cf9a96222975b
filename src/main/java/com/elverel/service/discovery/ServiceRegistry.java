package com.elverel.service.discovery;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Multiset;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract service registry that can register, un-register, and be queried for service
 * instances. Implementations are responsible for determining how service registration information
 * is registered and discovered with the service discovery system.
 * 
 * <p>
 * A ServiceRegistry can be used in either its "provider" or "consumer" role. Its provider role is
 * represented by the ability to register, un-register, and fetch service information. Its consumer
 * role is represented by the ability to register and un-register callbacks that receive notification
 * of service instance changes. An implementation can choose to implement just one or both roles.
 * </p>
 */
public abstract class ServiceRegistry {

    private static final String REGISTRY_UPDATE_METRIC_NAME = "serviceRegisters";

    /**
     * A set, so the same callback is added only once.
     */
    private final Set<ICallback> m_callbacks = new HashSet<>();
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private final Logger m_metrics = LoggerFactory.getLogger(
        "odp.metrics.servicediscovery.registry");
    private final ObjectMapper m_mapper = new ObjectMapper();

    /**
     * Default constructor to allow subclasses.
     */
    protected ServiceRegistry() { }

    /**
     * Callback for receiving updates from the registry.
     */
    public interface ICallback {

        /**
         * Called to notify the observer of changes to the data structure returned by fetch.
         *
         * @param serviceRegistryMap A mapping of service to a list of host and port pairs for each instance. Instances
         * for each service MUST NOT contain overlapping or duplicate entries.
         */
        void onFetch(ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap);
    }

    /**
     * Method that implements the actual registration. This will be called with input value
     * checking.
     * 
     * @param registrationInfo
     *            The registration info.
     * @return The unique registration Id which is associated with the given registration information.
     */
    protected abstract ServiceRegistrationResult doRegister(
            ServiceRegistrationInfo registrationInfo);

    /**
     * Method that implements the actual un-registration. This will be called with input value
     * checking.
     * 
     * @param registrationId
     *            The registration Id of the service.
     */
    protected abstract void doUnregister(ServiceRegistrationId registrationId);

    /**
     * Actually fetches the raw service information data structure. This will be called to utilize this service registry as
     * a provider of service registration information.
     * @return A mapping of service to a list of host and port pairs for each instance.
     */
    protected abstract ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch();

    /**
     * Returns a set of all the service names supported by this service registry.
     *
     * @return copy of set of all the service names supported by this service registry.
     */
    protected Set<String> getServiceNames() {
        // By default no names are reported. Subclasses that opt into mapping updates need to
        // override this.
        return new HashSet<>();
    }

    /**
     * Register an observer with the registry for updates.
     * @param callback The observer to register
     */
    public synchronized void register(ServiceRegistry.ICallback callback) {
        Preconditions.checkArgument(null != callback, "callback is null");
        if (m_callbacks.add(callback)) {
            getLogger().info("registered {}", callback);
        }
    }

    /**
     * Remove an observer from the registry.
     * @param callback The observer to remove.
     */
    public synchronized void unregister(ICallback callback) {
        Preconditions.checkArgument(null != callback, "callback is null");
        if (m_callbacks.remove(callback)) {
            getLogger().info("unregistered {}", callback);
        }
    }

    /**
     * Register the specified service. Note: Implementations must thread-safe.
     * 
     * @param registrationInfo
     *            Specifies all the information needed to register the service.
     * @return The Id that can be used later to un-register the service.
     */
    public synchronized ServiceRegistrationResult register(ServiceRegistrationInfo registrationInfo)
    {
        Preconditions.checkNotNull(registrationInfo, "Registration info cannot be null.");
        // Synchronized, so register, unregister and fetch on one registry run one at a time.
        return doRegister(registrationInfo);
    }

    /**
     * Un-register the specified a service. Note: Implementations must thread-safe.
     * 
     * @param registrationId
     *            The registration Id of the service to be un-registered
     */
    public synchronized void unregister(ServiceRegistrationId registrationId) {
        Preconditions.checkNotNull(registrationId, "Registration Id cannot be null.");
        doUnregister(registrationId);
    }

    /**
     * Gets all the service instances registered for all the services from this registry.
     * If this method is called, it would fetch the information from the registry and inform the observers.
     * This would inform all the observers even when no changes to the service instances have been made.
     */
    public synchronized void fetch() {

        ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap;
        try {
            serviceRegistryMap = doFetch();
            // A null result is treated as empty, so callbacks still run and clear their data.
            if (null == serviceRegistryMap) {
                serviceRegistryMap = ArrayListMultimap.create();
            }
        } catch (Exception ex) {
            String errorMessage = String.format("registry: %s failed threw exception " +
                    "while fetching service registry information. Exception ex: %s",
                    getClass().getName(), ex.getMessage());
            getLogger().error(errorMessage);
            publishServiceRegistryUpdateMetric(false, ex.getMessage());
            // Rethrown after logging and publishing a failure metric. Callbacks are not notified,
            // so they keep their previous data.
            throw ex;
        }

        // Callbacks must not register or unregister on this registry from onFetch, because
        // m_callbacks is being iterated here and changing it would throw
        // ConcurrentModificationException.
        for (ICallback callback : m_callbacks) {
            getLogger().trace("invoking onFetch for {}", callback);

            try {
                // Each callback receives a read-only view of the same map while this registry's
                // lock is held. A callback that throws does not stop the remaining callbacks.
                callback.onFetch(Multimaps.unmodifiableListMultimap(serviceRegistryMap));
            } catch (Exception e) {
                getLogger().warn("onFetch for {} failed", callback, e);
            }
        }
    }

    public void publishServiceRegistryUpdateMetric(boolean fetchSucceeded, String errorMessage) {
        Map<String, Object> eventAttributes = new HashMap<>();
        long timestamp = Instant.now().toEpochMilli();
        eventAttributes.put("serviceRegistryName", this.getClass().toString());
        eventAttributes.put("updateStatus", fetchSucceeded ? "SUCCESS" : "FAILURE");
        // Null on success, which is serialized as a JSON null.
        eventAttributes.put("errorMessage", errorMessage);
        eventAttributes.put("alwaysFetch", shouldAlwaysFetch());
        logEvent(REGISTRY_UPDATE_METRIC_NAME, timestamp, eventAttributes);
    }

    private void logEvent(String eventType, long timestamp, Map<String, Object> eventAttributes) {
        try {
            // The event is serialized only when the metrics logger accepts INFO, so there is no
            // JSON cost otherwise.
            if (m_metrics.isInfoEnabled()) {
                Map<String, Object> odpAttrs = new HashMap<>(eventAttributes);
                odpAttrs.put("eventType", eventType);
                odpAttrs.put("timestamp", timestamp);
                String event = m_mapper.writeValueAsString(odpAttrs);
                m_metrics.info(event);
            }
        } catch (JsonProcessingException e) {
            m_logger.warn("Unable to convert metrics event "
                    + "(" + eventType + ") to JSON");        }
    }

    /**
     * Opt-in. When true and the data changes, ServiceInfoCache resets this registry's service-name
     * mappings from getServiceNames.
     */
    public boolean shouldCheckServiceMappingsUpdate() {
        return false;
    }

    /**
     * When true, ServiceInfoCache never marks this registry fresh, so it is fetched on every cache
     * fetch.
     */
    public boolean shouldAlwaysFetch() {
        return false;
    }

    /**
     * Gets the logger for this class.
     * @return Class's logger.
     */
    protected Logger getLogger() {
        return m_logger;
    }

    /**
     * Returns the distinct names of all keys. keys() yields a key once per value, and the set
     * removes the duplicates. A null map returns an empty set.
     */
    public static Set<String> getServiceNames(
            ListMultimap<ServiceInfo, ServiceInstanceInfo> serviceRegistryMap) {
        Set<String> servicesSet = new HashSet<>();
        if (null == serviceRegistryMap) {
            return servicesSet;
        }
        Multiset<ServiceInfo> svcInfos = serviceRegistryMap.keys();
        for (ServiceInfo svcInfo : svcInfos) {
            servicesSet.add(svcInfo.getName());
        }
        return servicesSet;
    }
}
