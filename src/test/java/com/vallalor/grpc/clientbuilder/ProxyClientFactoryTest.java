/*
 * Checks ProxyClientFactory, which turns an interface carrying GrpcRemotableService into a client
 * whose methods make SimpleService calls. Each test gets a fresh server from GrpcTestSupport and a
 * Spring context holding that server's properties. It also gets a ChannelCache over the context's
 * IServiceDiscovery and a proxy for ISimpleClient; tearDown closes the context and the server. The
 * tests cover argument and result conversion, Future results, Object methods, a configured
 * deadline, and server errors turned into client exceptions. They also cover dropping the cached
 * channel when the service is gone, and refusing interfaces that cannot be proxied. The assertions
 * expect the support server to answer "hello " plus the request text.
 */
package com.vallalor.grpc.clientbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.grpc.GrpcTestSupport;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;
import com.vallalor.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.Server;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleResponse;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.Environment;

class ProxyClientFactoryTest {
    /**
     * Shows three ways of binding a Java method to the unaryRpc call. greet names no converter, so
     * its String argument and result rely on the factory's own lookup. greetLater names toRequest
     * and gets its value through responseClass. unaryRpc uses the generated message types as they
     * are.
     */
    @GrpcRemotableService(serviceName = GrpcTestSupport.SERVICE, grpcServiceClass = SimpleServiceGrpc.class)
    interface ISimpleClient {
        /**
         * requestName picks the RPC, so the Java method name can differ from it.
         */
        @GrpcRemotableMethod(requestName = "unaryRpc")
        String greet(String name);

        /**
         * A Future return makes the call asynchronous. responseClass names the type built from the
         * SimpleResponse for the Future's value.
         */
        @GrpcRemotableMethod(requestName = "unaryRpc", requestConverter = "toRequest", responseClass = Greeting.class)
        Future<Greeting> greetLater(String name);

        /**
         * With no attributes, the method carries the RPC's own name and message types.
         */
        @GrpcRemotableMethod
        SimpleResponse unaryRpc(SimpleRequest request);

        static SimpleRequest toRequest(String name) {
            return SimpleRequest.newBuilder().setRequestMessage(name).build();
        }

        static String toText(SimpleResponse response) {
            return response.getResponseMessage();
        }
    }

    /**
     * Built with the raw SimpleResponse as responseClass for greetLater, so m_text holds the
     * response message.
     */
    static final class Greeting {
        final String m_text;

        public Greeting(SimpleResponse response) {
            m_text = response.getResponseMessage();
        }
    }

    interface INotRemotable {
    }

    /**
     * requestConverter names "absent", which no static method of the interface provides, so
     * createClient must refuse the interface.
     */
    @GrpcRemotableService(serviceName = GrpcTestSupport.SERVICE, grpcServiceClass = SimpleServiceGrpc.class)
    interface IBadConverter {
        @GrpcRemotableMethod(requestName = "unaryRpc", requestConverter = "absent")
        SimpleResponse greet(String name);
    }

    private Server m_server;
    private AnnotationConfigApplicationContext m_context;
    private ChannelCache m_cache;
    private ISimpleClient m_client;

    @BeforeEach
    void setUp() throws Exception {
        m_server = GrpcTestSupport.startServer();
        Map<String, Object> props = GrpcTestSupport.serviceProperties(m_server);
        // This value is the deadline that configuredDeadlineIsEnforced measures. The slow call
        // must fail after more than 900 ms and in under 4 s.
        props.put(GrpcTestSupport.SERVICE + ".unaryRpc", "1");
        m_context = GrpcTestSupport.context(props);
        Environment env = m_context.getEnvironment();
        // Kept in a field so unavailableServiceClosesTheChannel can check which service channels
        // the cache holds.
        m_cache = new ChannelCache(Collections.emptyList(), m_context.getBean(IServiceDiscovery.class));
        m_client = new ProxyClientFactory(m_cache, env, ClientInterceptorFactory.createDefaultClientInterceptors("caller", env))
                .createClient(ISimpleClient.class);
    }

    @AfterEach
    void tearDown() {
        // Closing the context before the server also ends the beans that hold channels to it.
        m_context.close();
        m_server.shutdownNow();
    }

    @Test
    void callReachesServiceAndReturnsParsedResponse() throws Exception {
        assertEquals("hello proxy", m_client.greet("proxy"));
        // Waits at most 5 seconds for the Future. The Greeting built from the response carries the
        // text.
        assertEquals("hello later", m_client.greetLater("later").get(5, TimeUnit.SECONDS).m_text);
        assertEquals("hello plain",
                m_client.unaryRpc(SimpleRequest.newBuilder().setRequestMessage("plain").build()).getResponseMessage());
    }

    @Test
    void factoryWithoutDefaultInterceptorsBuildsAWorkingClient() {
        // A null interceptor list is accepted, and the call still succeeds.
        ISimpleClient client = new ProxyClientFactory(m_cache, m_context.getEnvironment(), null).createClient(ISimpleClient.class);
        assertEquals("hello bare", client.greet("bare"));
    }

    @Test
    void objectMethodsAnswerForTheProxy() {
        // toString and equals are answered by the proxy itself rather than sent as RPCs. toString
        // names the interface and the target service.
        assertEquals("ProxyClient for ISimpleClient to " + GrpcTestSupport.SERVICE, m_client.toString());
        assertTrue(m_client.equals(m_client));
    }

    @Test
    void configuredDeadlineIsEnforced() {
        long start = System.nanoTime();
        // The test expects the server to stall on "slow" beyond the configured deadline, so the
        // client raises ServiceDeadlineExceededException.
        assertThrows(ServiceDeadlineExceededException.class, () -> m_client.greet("slow"));
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(900 < millis && millis < 4000, millis + " ms");
    }

    @Test
    void resourceNotFoundReachesCallerAsRemoteException() {
        // The resource id "r1" sent with the server's not-found error reaches the client
        // exception.
        RemoteResourceNotFoundException e = assertThrows(RemoteResourceNotFoundException.class, () -> m_client.greet("missing"));
        assertEquals("r1", e.getResourceId());
    }

    @Test
    void unavailableServiceClosesTheChannel() {
        // The first successful call creates the cached channel that the next assertion finds.
        assertEquals("hello up", m_client.greet("up"));
        assertTrue(m_cache.hasChannel(GrpcTestSupport.SERVICE));
        m_server.shutdownNow();
        // After the server stops, the call must raise ServiceUnavailableException and also evict
        // the service's channel from the cache.
        assertThrows(ServiceUnavailableException.class, () -> m_client.greet("down"));
        assertFalse(m_cache.hasChannel(GrpcTestSupport.SERVICE));
    }

    @Test
    void interfacesWithoutServiceAnnotationOrConverterAreRefused() {
        ProxyClientFactory factory = new ProxyClientFactory(m_cache, m_context.getEnvironment(), Collections.emptyList());
        assertThrows(IllegalStateException.class, () -> factory.createClient(INotRemotable.class));
        // IBadConverter fails on its missing converter, and INotRemotable fails for lacking
        // GrpcRemotableService.
        assertThrows(IllegalStateException.class, () -> factory.createClient(IBadConverter.class));
    }
}
