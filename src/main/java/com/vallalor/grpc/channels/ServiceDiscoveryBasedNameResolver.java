/*
 * Turns a target URI into gRPC addresses by asking a service discovery client for the instances of
 * the service named by the URI path. Both start and refresh call resolve, which hands a Resolve
 * task to the gRPC offload executor only when no lookup is pending. That task runs
 * updateAddresses, then clears the resolving flag on the synchronization context. updateAddresses
 * picks locations by host type, converts them to address groups, and passes them or an error
 * Status to the listener. Args and its Builder carry the scheme, host type, optional discovery
 * client and optional port name.
 */
package com.vallalor.grpc.channels;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.vallalor.grpc.discovery.DNSServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.grpc.status.StatusServerFactory;
import com.vallalor.microservices.status.client.RemoteOperationAbortedException;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.Attributes;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Status;
import io.grpc.SynchronizationContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * gRPC name resolver that uses service discovery to resolve the service address from service name. If no
 * {@link IServiceDiscovery} is given in the args, {@link ServiceDiscoveryProvider#getServiceDiscovery()} is used.
 */
public class ServiceDiscoveryBasedNameResolver extends NameResolver {
    // Fields
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryBasedNameResolver.class);

    /**
     * Only the path of this URI is read, and only in the constructor.
     */
    private final URI m_targetURI;
    /**
     * This is the client from Args when one is set, else the one from ServiceDiscoveryProvider; it
     * also decides whether authority overrides are attached.
     */
    private final IServiceDiscovery m_serviceDiscovery;
    private final StatusServerFactory m_statusFactory;
    /**
     * This is the target path with every slash removed, e.g. "/orders" gives "orders" and "/a/b"
     * gives "ab"; it serves as the lookup key, the authority and the log label.
     */
    private final String m_serviceName;

    /**
     * Set once by start; null means not started, which refresh rejects and start requires.
     */
    private Listener m_listener;

    /**
     * Both stay null when no gRPC args were given; they are set together, so a non-null executor
     * means the sync context used in Resolve's finally block is also set.
     */
    private Executor m_executor;
    private SynchronizationContext m_syncContext;

    /**
     * True from when resolve schedules a Resolve until that task's finally block clears it, so
     * overlapping start and refresh calls fold into the lookup already in flight.
     */
    private final AtomicBoolean m_resolving;

    /**
     * Set once by shutdown; resolve checks it before scheduling, but a lookup already running
     * still completes and reports.
     */
    private final AtomicBoolean m_shutdown;
    /**
     * Each resolver builds its own logger, so the logger's START versus REFRESH states reflect
     * this resolver's first and later lookups.
     */
    private final ServiceDiscoveryLogger m_serviceDiscoveryLogger;
    private final Args m_serviceDiscoveryArgs;

    // Constructor
    public ServiceDiscoveryBasedNameResolver(
        @Nonnull URI targetURI,
        @Nonnull Args serviceDiscoveryArgs,
        @Nullable NameResolver.Args gRPCNameResolverArgs
    ) {
        if(targetURI == null) {
            throw new NullPointerException("targetURI cannot be null");
        }

        if(serviceDiscoveryArgs == null) {
            throw new NullPointerException("serviceDiscoveryArgs cannot be null");
        }

        m_serviceDiscoveryArgs = serviceDiscoveryArgs;

        m_targetURI = targetURI;
        m_serviceDiscovery = serviceDiscoveryArgs.hasServiceDiscovery() ? serviceDiscoveryArgs.getServiceDiscovery()
                : ServiceDiscoveryProvider.getServiceDiscovery();

        m_serviceName = m_targetURI.getPath().replaceAll("/", "");
        m_statusFactory = new StatusServerFactory(m_serviceName);

        m_resolving = new AtomicBoolean(false);
        m_shutdown = new AtomicBoolean(false);
        m_serviceDiscoveryLogger = new ServiceDiscoveryLogger();

        // Without gRPC args no executor is set and resolving does nothing
        if(gRPCNameResolverArgs != null) {
            // checkNotNull fails fast with the given message when gRPC supplies no offload
            // executor or sync context.
            m_executor = Preconditions.checkNotNull(gRPCNameResolverArgs.getOffloadExecutor(), "offloadExecutor");
            m_syncContext = Preconditions.checkNotNull(gRPCNameResolverArgs.getSynchronizationContext(), "syncContext");
        }
    }

    @VisibleForTesting
    IServiceDiscovery getServiceDiscovery() {
        return m_serviceDiscovery;
    }

    /**
     * The channel authority is the bare service name, not a host:port pair.
     */
    @Override
    public String getServiceAuthority() {
        return m_serviceName;
    }

    @Override
    public void shutdown() {
        // compareAndSet makes repeated calls no-ops; only the flag changes, which stops later
        // scheduling in resolve.
        if(!m_shutdown.compareAndSet(false, true)) {
            return;
        }
    }

    @Override
    public void refresh() {
        // Calling refresh before start throws IllegalStateException.
        Preconditions.checkState(m_listener != null, "not started");
        resolve();
    }

    @Override
    public void start(Listener listener) {
        // A second start throws IllegalStateException and a null listener throws
        // NullPointerException.
        Preconditions.checkState(m_listener == null, "already started");
        m_listener = Preconditions.checkNotNull(listener, "listener");
        resolve();
    }

    /**
     * When the flag is already true the call returns silently, and the pending task's result
     * serves both callers.
     */
    private void resolve() {
        if(m_resolving.compareAndSet(false, true)) {
            if(!m_shutdown.get() && m_executor != null) {
                // The listener is captured now, so the task reports to the listener that was
                // current when it was scheduled.
                m_executor.execute(new Resolve(m_listener));
            }
        }
    }

    @VisibleForTesting
    void updateAddresses(Listener listener) {
        LOGGER.info("Updating addresses for service {}, service discovery args {}", m_serviceName, m_serviceDiscoveryArgs);

        try {

            List<IServiceLocation> serviceLocations;

            // LOCAL and REMOTE fetch all instances and then split them by loopback; ANY skips that
            // host lookup step.
            switch (m_serviceDiscoveryArgs.getHostType()) {
                case ANY:
                    serviceLocations = getAllServiceLocations();
                    break;
                case LOCAL:
                    serviceLocations = getServiceLocations(true);
                    break;
                case REMOTE:
                    serviceLocations = getServiceLocations(false);
                    break;
                // Reached only for an enum value not listed above; the IllegalArgumentException
                // lands in the RuntimeException catch below and becomes INTERNAL.
                default:
                    LOGGER.error("Unsupported hostType = {}", m_serviceDiscoveryArgs.getHostType());
                    throw new IllegalArgumentException("Unsupported hostType = " + m_serviceDiscoveryArgs.getHostType());

            }

            Set<IServiceLocation> newEndpoints;

            // A null or empty lookup result is handled the same way: UNAVAILABLE goes to the
            // listener and an empty set goes to the logger.
            if (serviceLocations != null && !serviceLocations.isEmpty()) {
                @SuppressWarnings("UnstableApiUsage") List<EquivalentAddressGroup> addrs =
                    serviceLocations.stream().map((serviceLocation) -> toEquivalentAddressGroup(serviceLocation,
                            m_serviceDiscovery instanceof DNSServiceDiscovery ?
                                    Attributes.newBuilder()
                                            .set(EquivalentAddressGroup.ATTR_AUTHORITY_OVERRIDE,
                                                    serviceLocation.getHost() + ":" + serviceLocation.getPort()).build() :
                                    Attributes.EMPTY))
                        .collect(Collectors.toList());

                listener.onAddresses(addrs, Attributes.EMPTY);
                // The locations are copied into a set so the logger can diff them against the
                // previous set.
                newEndpoints = new HashSet<>(serviceLocations);
            } else {
                LOGGER.warn("No addresses available for service {}", m_serviceName);
                listener.onError(Status.UNAVAILABLE
                    .withDescription("No addresses available for service " + m_serviceName));
                newEndpoints = Collections.emptySet();
            }

            // Reached only after addresses or UNAVAILABLE were reported; exception paths leave the
            // logger's stored set untouched.
            m_serviceDiscoveryLogger.log(m_serviceName, newEndpoints);

        }
        catch (StatusException e) {
            LOGGER.error("Failed to get addresses for service " + m_serviceName, e);
            // The factory turns the exception and its operation name into a proto exception, and
            // that exception's Status is forwarded.
            Status status = m_statusFactory.getProtoException(e.getOperationName(), e).getStatus();
            listener.onError(status);
        }
        catch (UnknownHostException e) {
            LOGGER.error("Failed to get host info for service " + m_serviceName, e);
            // This exception comes from the loopback check in getServiceLocations.
            listener.onError((Status.UNKNOWN.withDescription("UnknownHostException for " + m_serviceName)));
        }
        catch (RemoteOperationAbortedException e) {
            LOGGER.error("RemoteOperationAbortedException for service " + m_serviceName, e);
            // Rethrown out of Resolve.run, whose finally block still clears the resolving flag.
            // This catch precedes the RuntimeException catch, so the exception is not turned into
            // INTERNAL.
            throw e;
        }
        catch (RuntimeException e) {
            LOGGER.error("RuntimeException for " + m_serviceName, e);
            listener.onError(Status.INTERNAL.withDescription("RuntimeException for service " + m_serviceName + ": " + e));
        }
    }

    private List<IServiceLocation> getServiceLocations(boolean localHost) throws UnknownHostException {

        List<IServiceLocation> local = new ArrayList<>();
        List<IServiceLocation> remote = new ArrayList<>();

        for(IServiceLocation sl : getAllServiceLocations()) {
            if(InetAddress.getByName(sl.getHost()).isLoopbackAddress()) {
                local.add(sl);
            }else {
                remote.add(sl);
            }
        }

        if(localHost) {
            return local;
        }else {
            return remote;
        }
    }

    private List<IServiceLocation> getAllServiceLocations() {
        List<IServiceLocation> serviceLocations;

        // When a port name is set it narrows the query; otherwise the client's single-argument
        // lookup is used.
        if(m_serviceDiscoveryArgs.hasPortName()) {
            serviceLocations = m_serviceDiscovery.getAllInstances(m_serviceName, m_serviceDiscoveryArgs.getPortName());
        }else {
            serviceLocations = m_serviceDiscovery.getAllInstances(m_serviceName);
        }

        return serviceLocations;
    }

    @SuppressWarnings("UnstableApiUsage")
    private static EquivalentAddressGroup toEquivalentAddressGroup(IServiceLocation service,
        Attributes attributes) {
        // This InetSocketAddress constructor tries to resolve the host name at once, and a failure
        // leaves the address unresolved rather than throwing.
        InetSocketAddress socketAddress = new InetSocketAddress(service.getHost(), service.getPort());
        return new EquivalentAddressGroup(socketAddress, attributes);
    }

    // Inner classes
    private final class Resolve implements Runnable {
        private final Listener m_savedListener;

        Resolve(Listener savedListener) {
            m_savedListener = Preconditions.checkNotNull(savedListener, "savedListener");
        }

        @Override
        public void run() {
            try {
                updateAddresses(m_savedListener);
            } finally {
                // Clearing the flag on the sync context orders it with start and refresh, which
                // gRPC runs there.
                m_syncContext.execute(new Runnable() {
                    @Override
                    public void run() {
                        ServiceDiscoveryBasedNameResolver.this.m_resolving.set(false);
                    }
                });
            }
        }
    }

    /**
     * Immutable settings that the provider shares with every resolver it creates; only
     * Builder.build creates them, and it ensures scheme and host type are non-null.
     */
    public static final class Args {

        @Nonnull private final String m_scheme;
        @Nonnull private final ServiceDiscoveryHostType m_hostType;
        /**
         * Null makes the resolver fall back to ServiceDiscoveryProvider.
         */
        @Nullable private final IServiceDiscovery m_serviceDiscovery;
        /**
         * Null means instances are queried without a port name; the builder rejects an empty
         * string.
         */
        @Nullable private final String m_portName;

        private Args(
            @Nonnull String scheme,
            @Nonnull ServiceDiscoveryHostType hostType,
            @Nullable IServiceDiscovery serviceDiscovery,
            @Nullable String portName
        ) {
            m_scheme = scheme;
            m_serviceDiscovery = serviceDiscovery;
            m_hostType = hostType;
            m_portName = portName;
        }

        /**
         * Returns a {@link IServiceDiscovery} instance
         */
        @Nullable
        public IServiceDiscovery getServiceDiscovery() {
            return m_serviceDiscovery;
        }

        public boolean hasServiceDiscovery() {
            return m_serviceDiscovery != null;
        }

        /**
         * Returns a {@link ServiceDiscoveryHostType} instance
         */
        @Nonnull
        public ServiceDiscoveryHostType getHostType() {
            return m_hostType;
        }

        @Nonnull
        public String getScheme() {
            return m_scheme;
        }

        @Nullable
        public String getPortName() { return m_portName; }

        public boolean hasPortName() { return m_portName != null; }

        public static Builder newBuilder() { return new Builder(); }

        @Override
        public String toString() {
            return "Args{" +
                    "m_scheme=" + m_scheme +
                    ", m_hostType=" + m_hostType +
                    ", m_serviceDiscovery=" + m_serviceDiscovery +
                    ", m_portName=" + m_portName +
                    '}';
        }

        /**
         * All fields start null; setters may be called in any order and more than once, and the
         * last value wins.
         */
        public static final class Builder {
            private IServiceDiscovery m_serviceDiscovery;
            private ServiceDiscoveryHostType m_hostType;
            private String m_portName; 
            private String m_scheme;
             
            Builder() {
            }
             
            public Builder setServiceDiscovery(@Nullable IServiceDiscovery serviceDiscovery) {
                this.m_serviceDiscovery = serviceDiscovery;
                return this;
            }
             
            public Builder setPortName(@Nullable String portName) {
                // Null clears the port name, while an empty name fails immediately.
                if(portName != null && portName.isEmpty()) {
                    throw new IllegalStateException("Port name cannot be empty");
                }
                this.m_portName = portName;
                return this;
            }
             
            public Builder setHostType(@Nonnull ServiceDiscoveryHostType hostType) {
                if(hostType == null) {
                    throw new NullPointerException("HostType cannot be null");
                }
                this.m_hostType = hostType;
                return this;
            }
             
            public Builder setScheme(@Nonnull String scheme) {
                if(scheme == null) {
                    throw new NullPointerException("scheme cannot be null");
                }
                this.m_scheme = scheme;
                return this;
            }
             
            /**
             * Throws IllegalStateException when host type or scheme were never set; service
             * discovery and port name may stay null.
             */
            public Args build() {
                if(this.m_hostType == null) {
                    throw new IllegalStateException("Host type cannot be null.");
                }

                if(this.m_scheme == null) {
                    throw new IllegalStateException("Scheme type cannot be null.");
                }

                return new Args(m_scheme, m_hostType, m_serviceDiscovery, m_portName);
            }
         }
     }
}
