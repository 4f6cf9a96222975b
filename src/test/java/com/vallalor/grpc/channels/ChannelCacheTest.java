/*
 * Exercises ChannelCache against the loopback simple service, found through the
 * ConfigurableServiceDiscovery from GrpcTestSupport. The tests cover caching and reuse, closing
 * and recreating a channel, and a refresh that replaces the channel so that a late close of the
 * old one does nothing. A service with no enabled property gets no channel.
 * ServiceDiscoveryBasedNameResolver recovers on refresh after an aborted lookup. Each test builds
 * a fresh server, context and cache, and tearDown releases them cache first, server last.
 */
package com.vallalor.grpc.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.grpc.GrpcTestSupport;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.microservices.status.client.RemoteOperationAbortedException;

import io.grpc.Attributes;
import io.grpc.Channel;
import io.grpc.EquivalentAddressGroup;
import io.grpc.NameResolver;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.SynchronizationContext;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ChannelCacheTest {
    private Server m_server;
    private AnnotationConfigApplicationContext m_context;
    private ChannelCache m_cache;

    @BeforeEach
    void setUp() throws Exception {
        m_server = GrpcTestSupport.startServer();
        m_context = GrpcTestSupport.context(GrpcTestSupport.serviceProperties(m_server));
        // The cache asks the context's IServiceDiscovery bean where the service lives.
        m_cache = new ChannelCache(new ManagedChannelPairFactory(Collections.emptyList()),
                m_context.getBean(IServiceDiscovery.class));
    }

    @AfterEach
    void tearDown() {
        // Channels are shut down before the server, so no call is left pointing at a stopped
        // server.
        m_cache.shutdown();
        m_context.close();
        m_server.shutdownNow();
    }

    private static String call(Channel channel) {
        return SimpleServiceGrpc.newBlockingStub(channel)
                .unaryRpc(SimpleRequest.newBuilder().setRequestMessage("cache").build()).getResponseMessage();
    }

    @Test
    void callReachesDiscoveredServiceAndChannelCanBeClosedAndRecreated() {
        Channel channel = m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, false);
        assertEquals("hello cache", call(channel));
        // The channel's authority is the service name, not a host and port.
        assertEquals(GrpcTestSupport.SERVICE, channel.authority());
        // A second request without refresh returns the cached channel.
        assertEquals(channel, m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, false));

        // Closing with the current channel removes the cache entry, so the next request builds a
        // new channel.
        m_cache.closeChannel(GrpcTestSupport.SERVICE, channel);
        assertFalse(m_cache.hasChannel(GrpcTestSupport.SERVICE));

        Channel reopened = m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, false);
        assertNotSame(channel, reopened);
        assertEquals("hello cache", call(reopened));
        // A channel found through the discovery bean of ServiceDiscoveryProvider works as well.
        assertEquals("hello cache", call(m_cache.getNativeChannel(GrpcTestSupport.SERVICE + ":grpc")));
    }

    @Test
    void staleCloseKeepsCurrentChannelAndDisabledServiceHasNone() {
        Channel first = m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, false);
        // With true the cache replaces its channel, so first is now stale.
        Channel refreshed = m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, true);
        // Closing a channel that is no longer current must leave the refreshed entry in place.
        m_cache.closeChannel(GrpcTestSupport.SERVICE, first);
        assertTrue(m_cache.hasChannel(GrpcTestSupport.SERVICE));
        assertEquals("hello cache", call(refreshed));
        // "disabled" has no server.enabled property, so the cache returns null instead of
        // throwing.
        assertNull(m_cache.getOrCreateChannel("disabled", false));
    }

    @Test
    void resolverResolvesAgainAfterDiscoveryAborted() {
        IServiceDiscovery discovery = m_context.getBean(IServiceDiscovery.class);
        // The first getAllInstances call throws RemoteOperationAbortedException; every later call
        // goes to the real discovery.
        AtomicBoolean abort = new AtomicBoolean(true);
        IServiceDiscovery abortingOnce = new IServiceDiscovery() {
            @Override
            public IServiceLocation getSingleInstance(String serviceName) {
                return discovery.getSingleInstance(serviceName);
            }

            @Override
            public List<IServiceLocation> getAllInstances(String serviceName) {
                if (abort.getAndSet(false)) {
                    throw new RemoteOperationAbortedException.Builder().build();
                }
                return discovery.getAllInstances(serviceName);
            }
        };
        // Minimal resolver arguments: no proxy for any address, and a config parser that is never
        // needed here. Runnable::run runs any offloaded task on the calling thread.
        NameResolver.Args grpcArgs = NameResolver.Args.newBuilder().setDefaultPort(0).setProxyDetector(address -> null)
                .setSynchronizationContext(new SynchronizationContext((thread, e) -> { }))
                .setServiceConfigParser(new NameResolver.ServiceConfigParser() {
                    @Override
                    public NameResolver.ConfigOrError parseServiceConfig(Map<String, ?> rawServiceConfig) {
                        return null;
                    }
                })
                .setOffloadExecutor(Runnable::run).build();
        NameResolver resolver = new ServiceDiscoveryBasedNameResolver(URI.create("custom:///" + GrpcTestSupport.SERVICE),
                ServiceDiscoveryBasedNameResolver.Args.newBuilder().setScheme("custom")
                        .setHostType(ServiceDiscoveryHostType.ANY).setServiceDiscovery(abortingOnce).build(), grpcArgs);
        List<EquivalentAddressGroup> found = new ArrayList<>();
        // Collects every address group the resolver reports.
        NameResolver.Listener listener = new NameResolver.Listener() {
            @Override
            public void onAddresses(List<EquivalentAddressGroup> servers, Attributes attributes) {
                found.addAll(servers);
            }

            @Override
            public void onError(Status error) {
            }
        };

        // The first resolution hits the aborting lookup, and the exception comes out of start.
        assertThrows(RemoteOperationAbortedException.class, () -> resolver.start(listener));
        // Resolving again goes through the real discovery, and the first address must carry the
        // test server's port.
        resolver.refresh();
        assertEquals(m_server.getPort(), ((InetSocketAddress) found.get(0).getAddresses().get(0)).getPort());
    }
}
