/*
 * Builds a map from each service to its instances by reading a static application configuration
 * through a helper, rather than from any live registry. doFetch walks the ComponentConfiguration
 * values, skips some, sends the components that need special handling to dedicated readers, hands
 * the rest to helper readers chosen by config type, and then adds the cluster controller. Every
 * reader shares one host list, and a host's position in it is the worker number used in per-worker
 * property names such as "worker1.<component>.port". Registration writes nothing: it re-reads the
 * configuration and returns the id of a matching instance, and unregistering does nothing.
 */
package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Provides access to services as per the legacy configuration approach to discover
 * services.
 */
public class LegacyServiceRegistry extends ServiceRegistry {

    /**
     * Built once in the constructor; all property reads and the generic per-component readers go
     * through it, so each doFetch call reads the configuration again instead of caching results.
     */
    private final LegacyServiceHelper m_helper;

    public LegacyServiceRegistry(IAppConfig app) {
        // A null config is rejected with IllegalArgumentException before the helper is built.
        Preconditions.checkArgument(null != app, "app is null");
        // The helper is given the registry's own logger, so its messages are logged alongside this
        // class's messages.
        m_helper = new LegacyServiceHelper(app, getLogger());
    }

    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
        // Registration is checked against the configuration instead of being recorded: a fresh map
        // is built, the instances listed under the registration's service name are scanned, and
        // findAny returns one equivalent instance, which may be any of them if several are
        // equivalent.
        Optional<ServiceInstanceInfo> matchingInfo = doFetch()
                .get(new ServiceInfo(registrationInfo.getService())).stream()
                .filter(instanceInfo ->
                        ServiceDiscoveryUtils.equivalent(instanceInfo, registrationInfo))
                .findAny();
        // A service that the configuration does not describe cannot be registered; the caller gets
        // IllegalStateException instead of a result.
        if (!matchingInfo.isPresent()) {
            throw new IllegalStateException("No service instance found for the registration info.");
        }
        // The id comes from the matched configured instance, not from the registration info, so in
        // HA2 mode a dataengine registration may receive an id such as "1:0".
        ServiceRegistrationId registrationId = new ServiceRegistrationId(
                matchingInfo.get().getService(),
                matchingInfo.get().getId());
        return new ServiceRegistrationResult(registrationInfo, registrationId);
    }

    @Override
    protected void doUnregister(ServiceRegistrationId registrationId) {
        // no-op for a static config file
    }

    /**
     * A new multimap is built on each call; services appear in the declaration order of
     * ComponentConfiguration, and within a service instances keep the order in which they were
     * added.
     */
    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo>  doFetch() {
        ListMultimap<ServiceInfo, ServiceInstanceInfo> result = ArrayListMultimap.create();
        // Hosts are read once and passed to every reader, so all per-worker prefixes in one fetch
        // agree on which host is worker N.
        List<String> hosts = m_helper.readHosts();
        for (ComponentConfiguration componentConfiguration : ComponentConfiguration.values()) {
            // HYPER is read only when "features.HyperOnServer" is true; each of the other
            // components listed here is never read, because the branch is empty.
            if ((ComponentConfiguration.HYPER == componentConfiguration &&
                    !m_helper.getBooleanProperty("features.HyperOnServer"))
                 ||
                 (ComponentConfiguration.FILESTORE == componentConfiguration) ||
                 (ComponentConfiguration.PGSQL == componentConfiguration) ||
                 (ComponentConfiguration.PGSQL0 == componentConfiguration) ||
                 (ComponentConfiguration.PGSQL1 == componentConfiguration) ||
                 (ComponentConfiguration.DATAENGINE0_HA1 == componentConfiguration) ||
                 (ComponentConfiguration.DATAENGINE1_HA1 == componentConfiguration) ||
                 (ComponentConfiguration.DATAENGINE_HA1 == componentConfiguration)) {

                // skip if the feature Hyper on server is not enabled
                // skip hyper.dataengine and filestore components
                // skip "dataengine0" built for wsm HA_v1
                // skip "pgsql" built for wsm HA_v1

            } else if (ComponentConfiguration.DATAENGINE == componentConfiguration) {
                // These components need fallbacks, flags or extra ports that the generic
                // config-type readers do not handle, so they bypass the switch below.
                readDataengineService(ComponentConfiguration.DATAENGINE, hosts, result);
            } else if (ComponentConfiguration.CACHESERVER == componentConfiguration) {
                readCacheService(ComponentConfiguration.CACHESERVER, hosts, result);
            } else if (ComponentConfiguration.REQUESTROUTER == componentConfiguration) {
                readRequestRouterService(ComponentConfiguration.REQUESTROUTER, hosts, result);
            } else  if (ComponentConfiguration.VIZHUB == componentConfiguration) {
                readVizhubService(ComponentConfiguration.VIZHUB, hosts, result);
            } else if (ComponentConfiguration.ZOOKEEPER == componentConfiguration) {
                readZookeeperService(ComponentConfiguration.ZOOKEEPER, hosts, result);
            } else if (ComponentConfiguration.HAAS == componentConfiguration) {
                // Unlike the other dedicated readers, this one is not passed the enum value; it
                // builds its ServiceInfo from a literal name.
                readHaasService(hosts, result);
            } else {
                // Every remaining component is read by the helper according to its declared config
                // type; an unrecognised type is only logged, so one unknown component does not
                // stop the rest of the fetch.
                switch (componentConfiguration.getConfigType()) {
                    case PROCS:
                        m_helper.readProcService(componentConfiguration, hosts, result);
                        break;
                    case ENABLED:
                        m_helper.readEnabledService(componentConfiguration, hosts, result);
                        break;
                    case MICROSERVICE:
                        m_helper.readMicroservice(componentConfiguration, hosts, result);
                        break;
                    default:
                        getLogger().warn("don't know how to handle {}", componentConfiguration);
                        break;
                }
            }
        }
        // The cluster controller has no ComponentConfiguration entry, so it is added after the
        // loop, and only in HA2 mode.
        readClusterControllerService(hosts, result);

        getLogger().debug("service information: {}", result);
        return result;
    }

    /**
     * Exposes the same host list that doFetch uses, read again on each call, so callers can relate
     * worker numbers to host names.
     */
    public List<String> determineHosts() {
        return m_helper.readHosts();
    }

    /**
     * Reads the dataengine service.
     * @param componentConfiguration The vizpipe component for dataengine
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readDataengineService(ComponentConfiguration componentConfiguration,
                                       List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        // In HA2 mode the dataengine is described per worker, so the single-host properties below
        // are ignored entirely.
        if (m_helper.getBooleanProperty("ha2.enabled")) {
            readDataengineHA2Service(componentConfiguration, hosts, accumulator);
            return;
        }

        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);
        boolean usingVizqlserverValues = false;

        // Host lookup order is "dataengine0.host", then "dataengine.host", then the vizqlserver
        // extract server; null and empty strings both count as missing.
        String host = m_helper.getStringProperty("dataengine0.host");
        if (Strings.isNullOrEmpty(host)) {
            host = m_helper.getStringProperty("dataengine.host");
        }
        if (Strings.isNullOrEmpty(host)) {
            // fall back to the extract connection configured for vizqlserver
            host = m_helper.getStringProperty("vizqlserver.extract.connection.server");
            // The flag ties the port lookup to the same source as the host, so a vizqlserver host
            // is never paired with a dataengine0 port.
            usingVizqlserverValues = true;
        }
        if (Strings.isNullOrEmpty(host)) {
            getLogger().debug("unable to read '{}' due to missing information; need to specify " +
                    "either 'dataengine.host', 'dataengine0.host', or " +
                    "'vizqlserver.extract.connection.server'", serviceInfo.getName());
            return;
        }
        Integer basePort;
        if (usingVizqlserverValues) {
            basePort = m_helper.getIntegerProperty("vizqlserver.extract.connection.port");
        } else {
            basePort = m_helper.getIntegerProperty("dataengine0.port");
        }
        // Missing values are only logged here; the method returns at the combined check below, so
        // a missing port and a missing proc count are both reported before giving up.
        if (null == basePort) {
            if (usingVizqlserverValues) {
                getLogger().warn("unable to read '{}' due to missing 'vizqlserver.extract." +
                        "connection.port' information", serviceInfo.getName());
            } else {
                getLogger().warn("unable to read '{}' due to missing 'dataengine0.port' information",
                        serviceInfo.getName());
            }
        }
        Integer numProcs = m_helper.getIntegerProperty("dataengine0.procs");
        if (null == numProcs) {
            getLogger().warn("unable to read '{}' due to missing 'dataengine0.procs' information",
                    serviceInfo.getName());
        }
        if (null == basePort || null == numProcs) {
            return;
        }
        // Each proc becomes one instance on the single host, with consecutive ports used as both
        // primary and status: a base port of 8000 with 3 procs gives ids "0", "1" and "2" on ports
        // 8000, 8001 and 8002.
        for (int procId = 0; procId < numProcs; ++procId) {
            String id = Integer.toString(procId);
            int port = basePort + procId;
            ServiceInstanceInfo instanceInfo =
                    new ServiceInstanceInfo.Builder().id(id).service(serviceInfo.getName())
                            .host(host)
                            .port(StandardPort.PRIMARY, port).port(StandardPort.STATUS, port)
                            .build();
            accumulator.put(serviceInfo, instanceInfo);
        }
    }
    /**
     * In HA2 mode one base port, "dataengine.port", is shared by all workers, while each host's
     * proc count comes from "worker<N>.<configName>.procs"; a host with no proc count contributes
     * nothing.
     */
    private void readDataengineHA2Service(ComponentConfiguration componentConfiguration,
            List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        Integer basePort = m_helper.getIntegerProperty("dataengine.port");
        int workerId = 0;
        for (String host : hosts) {
            // The worker number advances before the checks, so a skipped host still uses up its
            // number and later hosts keep the index that matches their position.
            int curWorkerId = workerId++;
            String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();
            Integer numProcs = m_helper.getIntegerProperty(prefix + ".procs");
            if (null == numProcs) {
                getLogger().debug("unable to read '{}' due to missing 'procs' information",
                        prefix);
                continue;
            } else if (null == basePort) {
                getLogger().warn("unable to read '{}' due to missing 'dataengine.port' information",
                        prefix);
                continue;
            }
            // Ids combine worker and proc, and ports restart at the base on every host: with base
            // 9000, the host at index 1 with 2 procs gives "1:0" on 9000 and "1:1" on 9001.
            for (int procId = 0; procId < numProcs; ++procId) {
                String id = curWorkerId + ":" + procId;
                int port = basePort + procId;
                ServiceInstanceInfo instanceInfo =
                        new ServiceInstanceInfo.Builder().id(id)
                                .service(serviceInfo.getName()).host(host)
                                .port(StandardPort.PRIMARY, port).port(StandardPort.STATUS, port)
                                .build();
                accumulator.put(serviceInfo, instanceInfo);
            }
        }
    }

    /**
     * Reads the cacheserver service.
     * @param componentConfiguration The vizpipe component for cacheserver
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readCacheService(ComponentConfiguration componentConfiguration, List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        // an explicit host list takes precedence over the per-worker configuration
        String customHosts = m_helper.getStringProperty("cacheserver.hosts");
        // A null or empty "cacheserver.hosts" falls back to the per-worker proc layout over the
        // shared host list; otherwise the helper parses that value as a connection string.
        if (Strings.isNullOrEmpty(customHosts)) {
            m_helper.readProcService(componentConfiguration, hosts, accumulator);
        } else {
            m_helper.readConnectionStringService(componentConfiguration, customHosts, accumulator);
        }
    }

    /**
     * Reads the coordination service (zookeeper).
     * @param componentConfiguration The vizpipe component for coordination service
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readZookeeperService(ComponentConfiguration componentConfiguration,
            List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);

        // Both leader ports are required before any instances are read; if either is missing, both
        // are logged as needed and no zookeeper instances are added.
        Integer leaderPort = m_helper.getIntegerProperty("zookeeper.config.leaderPort");
        Integer leaderElectPort =
                m_helper.getIntegerProperty("zookeeper.config.leaderElectPort");
        if (null == leaderPort) {
            getLogger().debug("unable to read 'zookeeper' " +
                    "due to missing 'zookeeper.config.leaderPort' information");
        }
        if (null == leaderElectPort) {
            getLogger().debug("unable to read 'zookeeper' " +
                    "due to missing 'zookeeper.config.leaderElectPort' information");
        }
        if (null == leaderPort || null == leaderElectPort) {
            return;
        }
        // Host selection follows the same precedence as the cache server: an explicit
        // "coordinationservice.hosts" value wins over the per-worker configuration.
        String customHosts = m_helper.getStringProperty("coordinationservice.hosts");
        if (Strings.isNullOrEmpty(customHosts)) {
            m_helper.readProcService(componentConfiguration, hosts, accumulator);
        } else {
            m_helper.readConnectionStringService(componentConfiguration, customHosts, accumulator);
        }

        // The instances just added by the helper are post-processed so that each one also carries
        // leader and leader-election ports.
        List<ServiceInstanceInfo> foundInstances = accumulator.get(serviceInfo);
        if (null == foundInstances || foundInstances.isEmpty()) {
            return;
        }

        // Instances are grouped by host, and the LinkedHashSet keeps the order in which hosts were
        // first seen, so the rebuilt list keeps that host order.
        ListMultimap<String, ServiceInstanceInfo> byHost = ArrayListMultimap.create();
        Set<String> hostOrdering = new LinkedHashSet<>();
        foundInstances.forEach(instance -> {
            byHost.put(instance.getHost(), instance);
            hostOrdering.add(instance.getHost());
        });

        // Guava's get returns a live view, so the instances are copied into byHost before
        // removeAll clears them; removing first stops the rebuilt instances from being added next
        // to the originals.
        accumulator.removeAll(serviceInfo);
        for (String host : hostOrdering) {
            List<ServiceInstanceInfo> hostInstances = byHost.get(host);
            // The offset restarts at zero on each host because only instances that share a host
            // need distinct ports: two instances on one host with leader ports 5000 and 6000 get
            // 5000/6000 and 5001/6001.
            int procNum = 0;
            for (ServiceInstanceInfo hostInstance : hostInstances) {
                // Copying from the existing instance keeps its id, host and ports and adds only
                // the two named ports.
                ServiceInstanceInfo.Builder builder = new ServiceInstanceInfo.Builder(hostInstance);
                builder.port("leader", leaderPort + procNum);
                builder.port("leaderElect", leaderElectPort + procNum);
                ServiceInstanceInfo newInstance = builder.build();
                accumulator.put(serviceInfo, newInstance);
                procNum++;
            }
        }
    }

    /**
     * Reads the clustercontroller service for an HA2 deployment
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readClusterControllerService(List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        // The cluster controller exists only in HA2 mode; otherwise nothing is added.
        if (!m_helper.getBooleanProperty("ha2.enabled")) {
            return;
        }

        Integer statusPort = m_helper.getIntegerProperty("cluster.status.port");
        Integer storagePort = m_helper.getIntegerProperty("cluster.storage.port");
        if (null == statusPort) {
            getLogger().debug("unable to read 'clustercontroller' " +
                    "due to missing 'cluster.status.port' information");
        }
        if (null == storagePort) {
            getLogger().debug("unable to read 'clustercontroller' " +
                    "due to missing 'cluster.storage.port' information");
        }
        // Both ports must be present; they are global properties, not per-worker ones, so one
        // missing value removes the service from every host.
        if (null == statusPort || null == storagePort) {
            return;
        }
        ServiceInfo serviceInfo = new ServiceInfo("clustercontroller");
        int workerId=0;
        for (String host : hosts) {
            // Every host gets an instance with identical ports, and its id is the host's index in
            // the list.
            String id = Integer.toString(workerId);
            ServiceInstanceInfo instanceInfo =
                    new ServiceInstanceInfo.Builder().id(id).service(serviceInfo.getName())
                            .host(host)
                            .port(StandardPort.PRIMARY, statusPort)
                            .port(StandardPort.STATUS, statusPort)
                            .port("storage", storagePort)
                            .build();
            accumulator.put(serviceInfo, instanceInfo);
            workerId++;
        }
    }

    /**
     * Read the haas service.
     */
    private void readHaasService(List<String> hosts,
                                 ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        getLogger().info("readHaasService");

        // The service name is a literal here rather than coming from a ComponentConfiguration
        // entry.
        ServiceInfo serviceInfo = new ServiceInfo("haas");

        int workerId=0;
        for (String host : hosts) {
            // The worker number is taken before any checks, so hosts without haas still use up
            // their index.
            int curWorkerId = workerId++;
            String id = Integer.toString(curWorkerId);
            // ports are read from the per-worker properties of this host
            Integer primaryPort = m_helper.getIntegerProperty("worker" + curWorkerId + ".haas.port");
            Integer grpcPort = m_helper.getIntegerProperty("worker" + curWorkerId + ".haas.grpc.port");

            // A missing primary port means haas is simply not on that host and is logged at debug
            // level; a primary port without a gRPC port is logged as an error, and that host is
            // also skipped.
            if (null == primaryPort) {
                getLogger().debug("no 'haas' on host '{}' " +
                        "because of missing 'haas.port' information", host);
                continue;
            }
            if (null == grpcPort) {
                getLogger().error("haas.port is present " +
                        "but haas.grpc.port is missing on host '{}'", host);
                continue;
            }
            ServiceInstanceInfo instanceInfo =
                    new ServiceInstanceInfo.Builder().id(id).service(serviceInfo.getName())
                            .host(host)
                            .port(StandardPort.PRIMARY, primaryPort)
                            .port(StandardPort.STATUS, primaryPort)
                            .port(StandardPort.GRPC, grpcPort)
                            .build();
            accumulator.put(serviceInfo, instanceInfo);
            getLogger().info("readHaasService: added instance");
        }
    }

    /**
     * Reads the vizhub service.
     * @param componentConfiguration The vizpipe component for vizhub
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readVizhubService(ComponentConfiguration componentConfiguration, List<String> hosts,
            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        // Vizhub instances are read only when "public.enabled" is true.
        if (!m_helper.getBooleanProperty("public.enabled")) {
            return;
        }
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);
        int workerId = 0;
        for (String host : hosts) {
            int curWorkerId = workerId++;
            String prefix = "worker" + curWorkerId + "." + componentConfiguration.getConfigName();
            // Each host's port comes from its own worker prefix; a host without one is skipped
            // with a warning, and its number is still used up.
            Integer port = m_helper.getIntegerProperty(prefix + ".port");
            if (null == port) {
                getLogger().warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }
            ServiceInstanceInfo instanceInfo =
                    new ServiceInstanceInfo.Builder().id(Integer.toString(curWorkerId))
                            .service(serviceInfo.getName())
                            .host(host)
                            .port(StandardPort.PRIMARY, port).port(StandardPort.STATUS, port)
                            .build();
            accumulator.put(serviceInfo, instanceInfo);
        }
    }

    /**
     * Reads the requestrouter service.
     * @param componentConfiguration The vizpipe component for request router
     * @param hosts List of host names to search within
     * @param accumulator The map that will receive the service information
     */
    private void readRequestRouterService(ComponentConfiguration componentConfiguration,
        List<String> hosts, ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = m_helper.createServiceInfo(componentConfiguration);
        int workerId = 0;
        for (String host : hosts) {
            int curWorkerId = workerId++;

            // The gateway properties of the same worker decide whether a request router instance
            // is needed on this host.
            String gatewayPrefix = "worker" + curWorkerId +
                    "." + ComponentConfiguration.GATEWAY.getConfigName();
            boolean gatewayEnabled = m_helper.getBooleanProperty(gatewayPrefix + ".enabled");

            Integer vizportalProcs = m_helper.getIntegerProperty(
                    "worker" + curWorkerId +
                    "." + ComponentConfiguration.VIZPORTAL.getConfigName() + ".procs");
            // A null or zero proc count means vizportal is not running on this worker; vizqlserver
            // below is checked the same way.
            boolean vizportalEnabled = (null != vizportalProcs && 0 < vizportalProcs);

            Integer vizqlserverProcs = m_helper.getIntegerProperty(
                    "worker" + curWorkerId +
                    "." + ComponentConfiguration.VIZQLSERVER.getConfigName() + ".procs");
            boolean vizqlserverEnabled = (null != vizqlserverProcs && 0 < vizqlserverProcs);

            // Only use requestrouter if gateway is not enabled and vizportal / vizql is running
            // on the same host
            if (!gatewayEnabled && (vizportalEnabled || vizqlserverEnabled)) {
                // The request router port is read from the gateway's port property for the same
                // worker: if "worker1" has the gateway disabled and 2 vizportal procs, instance
                // "1" uses the worker 1 gateway port as both primary and status.
                Integer port = m_helper.getIntegerProperty(gatewayPrefix + ".port");
                if (null == port) {
                    getLogger().warn("unable to read {} via '{}' " +
                            "due to missing 'port' information", serviceInfo.getName(),
                            gatewayPrefix);
                    continue;
                }

                ServiceInstanceInfo instanceInfo =
                        new ServiceInstanceInfo.Builder().id(Integer.toString(curWorkerId))
                                .service(serviceInfo.getName())
                                .host(host)
                                .port(StandardPort.PRIMARY, port).port(StandardPort.STATUS, port)
                                .build();
                accumulator.put(serviceInfo, instanceInfo);
            }
        }
    }
}
