/*
 * Turns the legacy per-worker properties into service instances, collected in a multimap the
 * caller supplies and keyed by service. The caller reads the host list once with readHosts and
 * passes it to readProcService, readEnabledService or readMicroservice for each component. A
 * worker's index in that list forms its worker<N> prefix and supplies the host of its instances.
 * Every property goes through read, so a malformed value is logged and treated like an absent one.
 * A worker that lacks what a component needs is skipped, and the other workers still contribute.
 */
package com.elverel.config;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.net.HostAndPort;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.springframework.core.convert.ConversionException;

/**
 * Reads service instances from the legacy worker properties layout: {@code worker.hosts} lists the
 * hosts, and worker N's components are described by {@code worker<N>.<configName>.*} properties.
 */
class LegacyServiceHelper {

    /**
     * Source of every property value; the constructor rejects null.
     */
    private final IAppConfig m_app;
    /**
     * Receives the warn and debug messages for each skipped worker, entry or malformed value.
     */
    private final Logger m_logger;

    LegacyServiceHelper(IAppConfig app, Logger logger) {
        Preconditions.checkArgument(null != app, "app is null");
        m_app = app;
        m_logger = logger;
    }

    /**
     * @return the worker hosts from the comma-separated {@code worker.hosts}, in worker order
     */
    List<String> readHosts() {
        // A missing or malformed worker.hosts gives an empty list, so each worker loop then runs
        // zero times and adds nothing.
        return read("worker.hosts", String[].class).map(Arrays::asList).orElse(Collections.emptyList());
    }

    ServiceInfo createServiceInfo(ComponentConfiguration componentConfiguration) {
        // The component's config name becomes the service name unchanged, for example
        // hyper.dataengine.
        return new ServiceInfo(componentConfiguration.getConfigName());
    }

    /**
     * Reads {@code procs} instances per worker, with ids {@code <worker>:<proc>} and ports from
     * the worker's base {@code port} up.
     */
    void readProcService(ComponentConfiguration componentConfiguration, List<String> hosts,
                         ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);
        // workerId indexes hosts, so worker N's properties are read only when worker.hosts has at
        // least N+1 entries.
        for (int workerId = 0; workerId < hosts.size(); workerId++) {
            String prefix = prefix(workerId, componentConfiguration);
            Integer numProcs = getIntegerProperty(prefix + ".procs");
            Integer basePort = getIntegerProperty(prefix + ".port");
            // Both values are required; if either is missing or malformed, this worker is skipped
            // at debug level.
            if (null == numProcs || null == basePort) {
                m_logger.debug("unable to read '{}' due to missing 'procs' or 'port' information", prefix);
                continue;
            }
            // Example: procs 3 and port 8000 on worker 1 give ids 1:0, 1:1 and 1:2 on ports 8000,
            // 8001 and 8002. A procs of zero or less adds nothing.
            for (int procId = 0; procId < numProcs; ++procId) {
                accumulator.put(serviceInfo, builder(serviceInfo, workerId + ":" + procId,
                        hosts.get(workerId), basePort + procId).build());
            }
        }
    }

    /**
     * Reads one instance per worker whose {@code enabled} is true, on its {@code port}.
     */
    void readEnabledService(ComponentConfiguration componentConfiguration, List<String> hosts,
                            ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);
        for (int workerId = 0; workerId < hosts.size(); workerId++) {
            String prefix = prefix(workerId, componentConfiguration);
            // A missing or malformed enabled value reads as false, so the worker is skipped
            // without a log message.
            if (!getBooleanProperty(prefix + ".enabled")) {
                continue;
            }
            Integer port = getIntegerProperty(prefix + ".port");
            // An enabled worker without a port is logged at warn level, unlike the debug level
            // used for other missing values.
            if (null == port) {
                m_logger.warn("unable to read '{}' due to missing 'port' information", prefix);
                continue;
            }
            // The id is just the worker index, since a worker has at most one instance here.
            accumulator.put(serviceInfo,
                    builder(serviceInfo, Integer.toString(workerId), hosts.get(workerId), port).build());
        }
    }

    /**
     * Reads one instance per worker that has a {@code port}, with its {@code grpc.port} if set.
     */
    void readMicroservice(ComponentConfiguration componentConfiguration, List<String> hosts,
                          ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);
        for (int workerId = 0; workerId < hosts.size(); workerId++) {
            String prefix = prefix(workerId, componentConfiguration);
            Integer port = getIntegerProperty(prefix + ".port");
            // No enabled flag is read for a microservice; having a port is enough to count the
            // worker as hosting it.
            if (null == port) {
                m_logger.debug("no '{}' due to missing 'port' information", prefix);
                continue;
            }
            ServiceInstanceInfo.Builder builder =
                    builder(serviceInfo, Integer.toString(workerId), hosts.get(workerId), port);
            // The gRPC port is optional and is added as a further port beside the primary and
            // status ports.
            Integer grpcPort = getIntegerProperty(prefix + ".grpc.port");
            if (null != grpcPort) {
                builder.port(StandardPort.GRPC, grpcPort);
            }
            accumulator.put(serviceInfo, builder.build());
        }
    }

    /**
     * Reads one instance per {@code host:port} entry of a comma-separated connection string,
     * with the entry's index as id.
     */
    void readConnectionStringService(ComponentConfiguration componentConfiguration,
                                     String connectionString,
                                     ListMultimap<ServiceInfo, ServiceInstanceInfo> accumulator) {
        ServiceInfo serviceInfo = createServiceInfo(componentConfiguration);
        // Example: the string "a:1, b:2,c" gives three entries. After trimming, c has no port and
        // is skipped, so the instances get ids 0 and 1. Ids follow entry positions, so a skipped
        // entry leaves a gap.
        String[] entries = connectionString.split(",");
        for (int index = 0; index < entries.length; index++) {
            HostAndPort hostAndPort;
            try {
                // fromString throws on unparseable text such as a non-numeric port; that case is
                // folded into the same skip as a missing port.
                hostAndPort = HostAndPort.fromString(entries[index].trim());
            } catch (IllegalArgumentException e) {
                hostAndPort = null;
            }
            // An empty entry, for example from a trailing comma, has no port and is rejected here.
            if (null == hostAndPort || !hostAndPort.hasPort() || hostAndPort.getHost().isEmpty()) {
                m_logger.warn("ignoring '{}' in the {} connection string: not host:port",
                        entries[index], serviceInfo.getName());
                continue;
            }
            accumulator.put(serviceInfo, builder(serviceInfo, Integer.toString(index),
                    hostAndPort.getHost(), hostAndPort.getPort()).build());
        }
    }

    String getStringProperty(String key) {
        return read(key, String.class).orElse(null);
    }

    Integer getIntegerProperty(String key) {
        return read(key, Integer.class).orElse(null);
    }

    /**
     * @return the property's value, false if it is missing
     */
    boolean getBooleanProperty(String key) {
        // A malformed boolean also reads as false, because read returns empty for it.
        return read(key, Boolean.class).orElse(false);
    }

    // A malformed value counts as missing, so that it loses only the instances that need it
    private <T> Optional<T> read(String key, Class<T> type) {
        try {
            // Only ConversionException is caught; any other exception from the app reaches the
            // caller.
            return m_app.getProperty(key, type);
        } catch (ConversionException e) {
            m_logger.warn("ignoring malformed '{}': {}", key, e.getMessage());
            return Optional.empty();
        }
    }

    private static String prefix(int workerId, ComponentConfiguration componentConfiguration) {
        // Example: worker 2 of vizqlserver gives the prefix worker2.vizqlserver.
        return "worker" + workerId + "." + componentConfiguration.getConfigName();
    }

    private static ServiceInstanceInfo.Builder builder(ServiceInfo serviceInfo, String id, String host, int port) {
        // The primary port doubles as the status port. readMicroservice adds a gRPC port to the
        // returned builder before build.
        return new ServiceInstanceInfo.Builder().id(id).service(serviceInfo.getName()).host(host)
                .port(StandardPort.PRIMARY, port).port(StandardPort.STATUS, port);
    }
}
