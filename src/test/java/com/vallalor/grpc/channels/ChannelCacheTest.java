package com.vallalor.grpc.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.grpc.GrpcTestSupport;
import com.vallalor.grpc.discovery.IServiceDiscovery;

import io.grpc.Channel;
import io.grpc.Server;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.util.Collections;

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
        m_cache = new ChannelCache(new ManagedChannelPairFactory(Collections.emptyList()),
                m_context.getBean(IServiceDiscovery.class));
    }

    @AfterEach
    void tearDown() {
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
        assertEquals(GrpcTestSupport.SERVICE, channel.authority());
        assertEquals(channel, m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, false));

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
        Channel refreshed = m_cache.getOrCreateChannel(GrpcTestSupport.SERVICE, true);
        m_cache.closeChannel(GrpcTestSupport.SERVICE, first);
        assertTrue(m_cache.hasChannel(GrpcTestSupport.SERVICE));
        assertEquals("hello cache", call(refreshed));
        assertNull(m_cache.getOrCreateChannel("disabled", false));
    }
}
