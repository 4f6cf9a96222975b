/*
 * Exercises ChannelCacheGrpcMethodFactory against a local gRPC test server from GrpcTestSupport,
 * which a Spring context describes through properties. It covers unary, server-streaming and
 * bidirectional calls, a per-method deadline read from those properties, and the translation of a
 * NOT_FOUND status into RemoteResourceNotFoundException for every call shape. Each test gets a
 * fresh server, context and factory from setUp, and tearDown closes them. The last test checks
 * SpringRequestDeadlineConfiguration directly on a MockEnvironment, to pin down how per-method and
 * default deadlines combine.
 */
package com.vallalor.grpc.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.grpc.GrpcTestSupport;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.methods.spring.SpringRequestDeadlineConfiguration;
import com.vallalor.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.microservices.status.service.ServiceDeadlineExceededException;

import io.grpc.Server;
import io.grpc.stub.StreamObserver;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleResponse;
import io.grpc.testing.protobuf.SimpleServiceGrpc;
import io.grpc.testing.protobuf.SimpleServiceGrpc.SimpleServiceBlockingStub;
import io.grpc.testing.protobuf.SimpleServiceGrpc.SimpleServiceStub;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.env.MockEnvironment;

class ChannelCacheGrpcMethodFactoryTest {
    private static final String SERVICE = GrpcTestSupport.SERVICE;

    /** Collects the responses and the error of a call. */
    private static final class Collector implements StreamObserver<SimpleResponse> {
        /**
         * A copy-on-write list, because the async stubs call onNext on gRPC threads while the test
         * thread reads the list after await.
         */
        final List<String> m_messages = new CopyOnWriteArrayList<>();
        /**
         * Holds one count, released by onError or onCompleted, whichever ends the call, so await
         * returns for failed calls as well as successful ones.
         */
        final CountDownLatch m_done = new CountDownLatch(1);
        /**
         * volatile so that an error set on a gRPC thread is visible to the test thread that reads
         * it after await.
         */
        volatile Throwable m_error;

        @Override
        public void onNext(SimpleResponse value) {
            m_messages.add(value.getResponseMessage());
        }

        @Override
        public void onError(Throwable t) {
            m_error = t;
            m_done.countDown();
        }

        @Override
        public void onCompleted() {
            m_done.countDown();
        }

        /**
         * Fails the test if the call has not ended within 5 seconds rather than blocking forever,
         * and returns this so assertions can read m_messages or m_error in the same expression.
         */
        Collector await() throws InterruptedException {
            assertTrue(m_done.await(5, TimeUnit.SECONDS));
            return this;
        }
    }

    private Server m_server;
    private AnnotationConfigApplicationContext m_context;
    private ChannelCacheGrpcMethodFactory m_factory;

    @BeforeEach
    void setUp() throws Exception {
        m_server = GrpcTestSupport.startServer();
        Map<String, Object> props = GrpcTestSupport.serviceProperties(m_server);
        // The key is the service name plus the method name, giving UnaryRpc a 300ms deadline;
        // deadlineFromProperties depends on it.
        props.put(SERVICE + ".UnaryRpc", "300ms");
        m_context = GrpcTestSupport.context(props);
        ChannelCache cache = new ChannelCache(List.of(), m_context.getBean(IServiceDiscovery.class));
        m_factory = new ChannelCacheGrpcMethodFactory(cache, new SpringRequestDeadlineConfiguration(m_context.getEnvironment()), true);
    }

    @AfterEach
    void tearDown() {
        // The context is closed first, then the server; shutdownNow cancels any call still open,
        // such as the bidi stream that errorsAreTranslatedInEveryKindOfCall never completes.
        m_context.close();
        m_server.shutdownNow();
    }

    private static SimpleRequest request(String message) {
        return SimpleRequest.newBuilder().setRequestMessage(message).build();
    }

    @Test
    void unaryServerStreamingAndBidiCalls() throws Exception {
        GrpcMethodFunction<SimpleRequest, SimpleResponse> unary =
                m_factory.createMethod(SERVICE, SimpleServiceGrpc::newBlockingStub, SimpleServiceBlockingStub::unaryRpc);
        // The test server answers a request message m with "hello m"; getJavaMethodName gives the
        // name of the stub method that was passed in.
        assertEquals("hello one", unary.call(request("one")).getResponseMessage());
        assertEquals("unaryRpc", unary.getJavaMethodName());

        // A typed local, so the method reference selects the createMethod overload for async
        // server-streaming stubs rather than the blocking form used above.
        IStubGrpcMethodStreamResponse<SimpleServiceStub, SimpleRequest, SimpleResponse> streaming = SimpleServiceStub::serverStreamingRpc;
        Collector streamed = new Collector();
        m_factory.createMethod(SERVICE, SimpleServiceGrpc::newStub, streaming).call(request("s"), streamed);
        // Three responses for one request, with suffixes 1 to 3, all received before completion
        // opens the latch.
        assertEquals(List.of("hello s1", "hello s2", "hello s3"), streamed.await().m_messages);

        IStubGrpcMethodBidi<SimpleServiceStub, SimpleRequest, SimpleResponse> bidi = SimpleServiceStub::bidiStreamingRpc;
        Collector chatted = new Collector();
        // call returns the observer that sends requests, while the answers arrive on chatted;
        // onCompleted closes the client side, and only then does the stream end and release the
        // latch.
        StreamObserver<SimpleRequest> requests = m_factory.createStickyMethod(SERVICE, SimpleServiceGrpc::newStub, bidi).call(chatted);
        requests.onNext(request("a"));
        requests.onNext(request("b"));
        requests.onCompleted();
        assertEquals(List.of("hello a", "hello b"), chatted.await().m_messages);
    }

    @Test
    void deadlineFromProperties() {
        GrpcMethodFunction<SimpleRequest, SimpleResponse> unary =
                m_factory.createMethod(SERVICE, SimpleServiceGrpc::newBlockingStub, SimpleServiceBlockingStub::unaryRpc);
        // Time is measured around the call to show that the 300ms property, and no other deadline,
        // ended it.
        long start = System.nanoTime();
        assertThrows(ServiceDeadlineExceededException.class, () -> unary.call(request("slow")));
        long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // The lower bound of 250 leaves timer slack below 300ms, and the upper bound of 3000 rules
        // out the call having run to some much longer deadline.
        assertTrue(250 < millis && millis < 3000, millis + " ms");
    }

    @Test
    void errorsAreTranslatedInEveryKindOfCall() throws Exception {
        GrpcMethodFunction<SimpleRequest, Iterator<SimpleResponse>> iterating = m_factory.createMethod(SERVICE,
                SimpleServiceGrpc::newBlockingStub, SimpleServiceBlockingStub::serverStreamingRpc);
        // The blocking streaming call returns its iterator without throwing; the translated
        // NOT_FOUND only appears once iteration starts, at hasNext.
        Iterator<SimpleResponse> responses = iterating.call(request("missing"));
        RemoteResourceNotFoundException notFound = assertThrows(RemoteResourceNotFoundException.class, responses::hasNext);
        // The resource id travels from the server's status to the translated exception.
        assertEquals("r1", notFound.getResourceId());

        IStubGrpcMethodStreamResponse<SimpleServiceStub, SimpleRequest, SimpleResponse> streaming = SimpleServiceStub::serverStreamingRpc;
        Collector streamed = new Collector();
        m_factory.createMethod(SERVICE, SimpleServiceGrpc::newStub, streaming).call(request("missing"), streamed);
        assertInstanceOf(RemoteResourceNotFoundException.class, streamed.await().m_error);

        IStubGrpcMethodBidi<SimpleServiceStub, SimpleRequest, SimpleResponse> bidi = SimpleServiceStub::bidiStreamingRpc;
        Collector chatted = new Collector();
        // Only one request is sent and the stream is never completed, so the translated error
        // alone must end the call.
        m_factory.createMethod(SERVICE, SimpleServiceGrpc::newStub, bidi).call(chatted).onNext(request("missing"));
        assertInstanceOf(RemoteResourceNotFoundException.class, chatted.await().m_error);
    }

    @Test
    void methodDeadlineOverridesDefaultAndNonPositiveMeansNone() {
        // grpc.timeout is the default, in whole seconds; method keys take ISO-8601 text here
        // ("PT0.5S" is 500 ms).
        MockEnvironment env = new MockEnvironment().withProperty("grpc.timeout", "5")
                .withProperty("svc.Fast", "PT0.5S").withProperty("svc.Unlimited", "0");
        SpringRequestDeadlineConfiguration config = new SpringRequestDeadlineConfiguration(env);
        assertEquals(Duration.ofMillis(500), config.getDeadlineDurationForMethod("svc", "Fast"));
        // A method value of 0 sets no override of its own, so the lookup falls back to the 5
        // second default.
        assertEquals(Duration.ofSeconds(5), config.getDeadlineDurationForMethod("svc", "Unlimited"));
        assertEquals(Duration.ofSeconds(5), config.getDeadlineDurationForMethod("svc", "Other"));
        // With neither a method key nor grpc.timeout set, the result is null, meaning no deadline.
        assertEquals(null, new SpringRequestDeadlineConfiguration(new MockEnvironment()).getDeadlineDurationForMethod("svc", "Other"));
    }
}
