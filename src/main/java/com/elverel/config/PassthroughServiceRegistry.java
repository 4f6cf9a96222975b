package com.elverel.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.vallalor.service.discovery.ServiceInfo;
import com.vallalor.service.discovery.ServiceInstanceInfo;
import com.vallalor.service.discovery.StandardPort;
import com.elverel.service.discovery.ServiceDiscoveryUtils;
import com.elverel.service.discovery.ServiceRegistrationId;
import com.elverel.service.discovery.ServiceRegistrationInfo;
import com.elverel.service.discovery.ServiceRegistrationResult;
import com.elverel.service.discovery.ServiceRegistry;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation delegates to a {@link ServiceRegistryInfoFile}, which is expected
 * to be updated by an external process with the current service registry information.
 * It does not cache information about the registered services in memory.
 */
public class PassthroughServiceRegistry extends ServiceRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(PassthroughServiceRegistry.class);
    private static final int POLLING_TIMEOUT_MS = 1000;

    private final ServiceRegistryInfoFile m_serviceRegistryInfoFile;
    /**
     * Replaced on every doFetch, including fetches run by the watcher thread, and emptied when the
     * file gives no content. doRegister reads it right after its own fetch.
     */
    private Map<String, String> m_nodeIdToCanonicalHostnameMap = Collections.emptyMap();
    private final AtomicBoolean m_running = new AtomicBoolean(false);
    private final Executor m_executor;
    private final String m_nodeId;

    public PassthroughServiceRegistry(final ServiceRegistryInfoFile serviceRegistryInfoFile, final String nodeId) {
        this(serviceRegistryInfoFile, nodeId,
                new PassthroughServiceRegistryExecutor("passthroughStoreRegistry-watcher"));
    }

    /**
     * @param serviceRegistryInfoFile - The file we read the service registry info from.
     * @param nodeId - the id of the node where this service runs
     * @param executor - A user-supplied executor for the watcher thread.
     */
    public PassthroughServiceRegistry(final ServiceRegistryInfoFile serviceRegistryInfoFile,
                                      final String nodeId,
                                      final Executor executor) {
        m_serviceRegistryInfoFile = serviceRegistryInfoFile;
        m_nodeId = nodeId;
        m_executor = executor;
    }

    /**
     * To be run after construction, in the PostConstruct phase.
     * Will start the registry file watcher thread.
     */
    @PostConstruct
    public void start() {
        // A second start() returns here, so only one watcher is launched per running period.
        if (!m_running.compareAndSet(false, true)) {
            return;
        }
        LOGGER.info("Starting... registry Information will be read from {}", m_serviceRegistryInfoFile.getPath());
        // The watcher shares m_running, so stop() ends its loop on its next check, within about
        // POLLING_TIMEOUT_MS.
        m_executor.execute(new RegistryWatcherRunnable(this, m_serviceRegistryInfoFile, m_running));
        LOGGER.info("Started");
    }

    /**
     * To be run before destruction; signals the watcher thread to stop.
     */
    @PreDestroy
    public void stop() {
        // Only clears the flag. The watcher finishes its current poll or sleep, up to 1000 ms,
        // before it exits.
        if (!m_running.compareAndSet(true, false)) {
            return;
        }
        LOGGER.info("Stopping...");
    }

    @Override
    protected ServiceRegistrationResult doRegister(ServiceRegistrationInfo registrationInfo) {
        // The fetch also refreshes the node-to-hostname map, so the localhost check below uses the
        // file's current content.
        final ListMultimap<ServiceInfo, ServiceInstanceInfo> infoListMultimap = doFetch();
        // Only the exact host "localhost" is rewritten. It is kept when this node has no canonical
        // name, the name is empty, or the name is itself "localhost".
        if ("localhost".equals(registrationInfo.getHost())) {
            String canonicalName = m_nodeIdToCanonicalHostnameMap.get(m_nodeId);
            if (StringUtils.isNotEmpty(canonicalName) && !StringUtils.equals("localhost", canonicalName)) {
                LOGGER.info("Registering service {} with host localhost; replacing with new canonical hostname {}",
                        registrationInfo, canonicalName);
                final ServiceRegistrationInfo.Builder bldr = new ServiceRegistrationInfo.Builder().copyOf(registrationInfo);
                bldr.host(canonicalName);
                registrationInfo = bldr.build();
            }
        }
        // copy the variable so that closure is satisfied
        ServiceRegistrationInfo finalRegistrationInfo = registrationInfo;
        // Candidates are taken from the service's list. The final pick is whichever entry
        // equivalentViaServiceHostAndStatusPort accepts first.
        final ServiceInfo serviceInfo = new ServiceInfo(registrationInfo.getService());
        final Optional<ServiceInstanceInfo> matchingInfo = infoListMultimap
                .get(serviceInfo)
                .stream()
                .filter(instanceInfo -> ServiceDiscoveryUtils.equivalentViaServiceHostAndStatusPort(instanceInfo, finalRegistrationInfo))
                .findAny();
        // Registration never writes the file. The instance must already be listed by the external
        // writer, or this throws.
        if(!matchingInfo.isPresent()) {
            throw new IllegalStateException(String.format("No matching service instance found for the registration info %s on host %s status port %d.",
                    registrationInfo.getService(),
                    registrationInfo.getHost(),
                    registrationInfo.getPort(StandardPort.STATUS)));
        }
        // The id comes from the file's entry. The result carries the possibly rewritten host.
        final ServiceRegistrationId registrationId
                = new ServiceRegistrationId(matchingInfo.get().getService(), matchingInfo.get().getId());
        return new ServiceRegistrationResult(finalRegistrationInfo, registrationId);
    }

    @Override
    protected void doUnregister(ServiceRegistrationId registrationId) {
        // No-op: the registry file is not modified on unregister.
    }

    @Override
    protected ListMultimap<ServiceInfo, ServiceInstanceInfo> doFetch() {
        final ListMultimap<ServiceInfo, ServiceInstanceInfo> multiMap = ArrayListMultimap.create();
        ServiceRegistryFileContent holder = null;
        // Throws FileNotFoundException when the file is absent and FileLockTimeoutException when
        // the lock can't be obtained. Every failure yields an empty result and leaves the hostname
        // map as it was.
        try {
            holder = m_serviceRegistryInfoFile.read();
        } catch (Exception e) {
            LOGGER.warn("Could not fetch ServiceRegistryFileContent from {}. This may be normal if the file hasn't been written yet: {}", m_serviceRegistryInfoFile.getPath(), e.getMessage());
            return multiMap;
        }
        if (null != holder) {
            m_nodeIdToCanonicalHostnameMap = holder.getNodeIdToCanonicalHostNameMap();
            if (null != holder.getServiceInstanceInfoList()) {
                // Entries are grouped by service. Entries with the same service stay in file
                // order, duplicates included.
                holder.getServiceInstanceInfoList().stream().forEach(serviceInstanceInfo -> multiMap.put(new ServiceInfo(serviceInstanceInfo.getService()), serviceInstanceInfo));
            }
        } else {
            m_nodeIdToCanonicalHostnameMap = Collections.emptyMap();
        }
        return multiMap;
    }

    /**
     * The purpose of this class is to run within a separate daemonized thread. It
     * will watch the directory of the given file, waiting for new writes to the
     * service directory (or poll it at an interval). When a write to the file is
     * detected, the registry re-fetches the contents of the file.
     */
    public static class RegistryWatcherRunnable implements Runnable {

        ServiceRegistryInfoFile m_servFile;
        AtomicBoolean m_running;
        ServiceRegistry m_serviceRegistry;

        public RegistryWatcherRunnable(final ServiceRegistry serviceRegistry,
                                       final ServiceRegistryInfoFile servFile,
                                       final AtomicBoolean running) {
            m_servFile = servFile;
            m_running = running;
            m_serviceRegistry = serviceRegistry;
        }

        @Override
        public void run() {
            // The mode is chosen once per run, from the system property at that moment.
            if(isEvent()) {
                watcher();
            }
            else {
                poller();
            }
        }

        private boolean isEvent() {
            // Compared case-sensitively with the enum constant name "EVENT". Any other value, such
            // as "poll", selects polling.
            String type = System.getProperty(PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE, MonitorType.EVENT.toString());
            LOGGER.info("Using {} with {}", PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE, type);
            return type.equals(MonitorType.EVENT.toString());
        }

        private void poller() {
            // Fetches every second whether or not the file changed. An interrupt is only logged,
            // and the loop goes on while the flag is set.
            while(m_running.get()) {
                m_serviceRegistry.fetch();
                try {
                    Thread.sleep(POLLING_TIMEOUT_MS);
                } catch (InterruptedException ex) {
                    LOGGER.warn("Stopped by exception", ex);
                }
            }
        }

        private void watcher() {
            try(final WatchService watchService = FileSystems.getDefault().newWatchService()) {
                m_servFile.getDirectory().register(watchService, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                while (m_running.get()) {
                    // At this point, we should do a poll. If something comes back, good.
                    // If the key is anything other than null, we'll call 'reset'.
                    final WatchKey key = watchService.poll(POLLING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    if (null != key) {
                        for (final WatchEvent<?> event : key.pollEvents()) {
                            // Each event is handled on its own, so one failing event doesn't end
                            // the watch loop.
                            try {
                                final WatchEvent.Kind<?> kind = event.kind();
                                // OVERFLOW carries no file name to match, so no fetch is triggered
                                // by it.
                                if (kind == StandardWatchEventKinds.OVERFLOW) {
                                    continue;
                                }
                                @SuppressWarnings("unchecked")
                                WatchEvent<Path> ev = (WatchEvent<Path>) event;
                                Path changedFile = ev.context();
                                Path resolved = m_servFile.getDirectory().resolve(changedFile);
                                LOGGER.debug("Got WatchEvent {} for {}", kind, changedFile);
                                // Ensures files with similar names in the directory do not trigger a fetch.
                                Path path = m_servFile.getPath();
                                // Resolves to true for equal paths without touching the disk. For
                                // other names it needs both files to exist and throws otherwise,
                                // which the catch below absorbs.
                                if (Files.isSameFile(resolved, path)) {
                                    LOGGER.info("Fetching data from file {}", changedFile);
                                    m_serviceRegistry.fetch();
                                }
                            } catch (Exception ex) {
                                LOGGER.warn("Exception processing watch event", ex);
                            }
                        }
                        // If we don't reset the key, subsequent events will be dropped.
                        key.reset();
                    }
                }
                LOGGER.info("Watcher thread stopping due to flag");
            } catch (InterruptedException | ClosedWatchServiceException ex) {
                // The thread terminates here, so the interrupt status is not kept.
                LOGGER.warn("Stopped by exception", ex);
            } catch(IOException ioe)
            {
                LOGGER.warn("Got error trying to watch file", ioe);
            }
        }
    }

    /**
     * Executor that runs each command on a new daemon thread, named with the given
     * name followed by the thread id, so the thread can be identified in log files.
     */
    public static class PassthroughServiceRegistryExecutor implements Executor {

        String m_threadName;

        public PassthroughServiceRegistryExecutor(String name) {
            m_threadName = name;
        }

        @Override
        public void execute(Runnable command) {
            // Every call starts a fresh thread. Daemon threads don't keep the JVM alive at
            // shutdown.
            Thread thread = new Thread(command);
            // For example, name "passthroughStoreRegistry-watcher" and thread id 27 give
            // "passthroughStoreRegistry-watcher-27".
            String threadNameWithId = String.format("%s-%d", m_threadName, thread.getId());
            thread.setName(threadNameWithId);
            thread.setDaemon(true);
            thread.start();
        }

    }

    /**
     * Read by each watcher when it starts, so a change takes effect only on the next start().
     */
    public static final String PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE = "passthrough_service_registry_monitor_type";
    /**
     * PASSTHROUGH_SERVICE_REGISTRY_MONITOR_TYPE, set to POLL or EVENT, to poll at an interval or to listen for events.
     */
    public static enum MonitorType
    {
        EVENT("event"),
        POLL("poll");

        private final String m_value;

        private MonitorType(final String value) {
            m_value = value;
        }
    }
}
