/*
 * Checks that the caller's request trace and actor cross a gRPC call into the server's MDC and
 * contexts, and that a trace comes back in the response headers. The tests use a GrpcTestServer
 * whose handler reports what it sees. They also use an in-process server with only
 * RequestTraceServerInterceptor. MDC values are put on the test thread, and clearMdc removes them
 * after each test.
 */
package com.vallalor.grpc.interceptors.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.grpc.context.v1.ProtobufActor;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;
import com.vallalor.microservices.common.v1.ResponseTrace;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.MetadataUtils;
import io.grpc.stub.StreamObserver;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleResponse;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.env.MockEnvironment;

class RequestTraceAndActorTest {

    @AfterEach
    void clearMdc() {
        // Tests put values into the test thread's MDC, so clearing them keeps them out of the next
        // test.
        MDC.clear();
    }

    @Test
    void traceAndActorOfTheCallerReachTheServerAndTheTraceComesBack() throws Exception {
        MockEnvironment env = new MockEnvironment();
        try (GrpcTestServer server = new GrpcTestServer(env, null)) {
            // Joins six values seen on the server: the request id, the calling service, the
            // actor's username, and the MDC's userName, siteName and wgsessionid.
            server.m_handler = () -> String.join(",", MDC.get("requestId"), ClientInfoV1Context.get().getCallingServiceName(),
                ActorV1Context.get().getUsername(), MDC.get("userName"), MDC.get("siteName"), MDC.get("wgsessionid"));
            AtomicReference<Metadata> responseHeaders = new AtomicReference<>();
            // Copied into a mutable list so the capture interceptor can be inserted.
            List<ClientInterceptor> interceptors = new ArrayList<>(ClientInterceptorFactory.createDefaultClientInterceptors("caller", env));
            // Captures the response headers into responseHeaders. The trailers go to a reference
            // that is never read.
            interceptors.add(0, MetadataUtils.newCaptureMetadataInterceptor(responseHeaders, new AtomicReference<>()));
            ManagedChannel channel = server.channel(null, interceptors);

            MDC.put("requestId", "trace-1");
            MDC.put("serviceName", "caller");
            // The expected result shows the server MDC getting userName alice, siteName 7 from the
            // site id, and wgsessionid "s1", the part of "s1|x" before the bar.
            ProtobufActor actor = ProtobufActor.newBuilder().setUsername("alice").setSiteId(7).setSessionId("s1|x").build();
            // The call runs with the actor bound in ActorV1Context, from where the client
            // interceptors carry it to the server.
            String seen = ActorV1Context.with(actor).call(() -> GrpcTestServer.call(channel));

            assertEquals("trace-1,caller,alice,alice,7,s1", seen);
            // The header holds a serialized ResponseTrace. It must echo the sent trace id
            // "trace-1" and carry a non-empty response id.
            ResponseTrace trace = ResponseTrace.parseFrom(responseHeaders.get().get(RequestTraceClientInterceptor.RESPONSE_HEADER));
            assertEquals("trace-1", trace.getTraceId());
            assertFalse(trace.getResponseId().isEmpty());
        }
    }

    @Test
    void traceStaysInTheMdcAfterTheHandlerSendsItsResponse() throws Exception {
        AtomicReference<String> seen = new AtomicReference<>();
        SimpleServiceGrpc.SimpleServiceImplBase service = new SimpleServiceGrpc.SimpleServiceImplBase() {
            @Override
            public void unaryRpc(SimpleRequest request, StreamObserver<SimpleResponse> responses) {
                responses.onNext(SimpleResponse.getDefaultInstance());
                // The MDC is read after onNext, so the trace must still be in place after the
                // response has been sent.
                seen.set(MDC.get(RequestTraceServerInterceptor.MDC_GLOBAL_REQUEST_ID_KEY));
                responses.onCompleted();
            }
        };
        // Direct executors run the handler on the calling thread. Because the request carries no
        // trace, the id comes from the given supplier, id-1.
        Server server = InProcessServerBuilder.forName("trace").directExecutor()
            .addService(ServerInterceptors.intercept(service, new RequestTraceServerInterceptor(() -> "id-1"))).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("trace").directExecutor().build();
        try {
            SimpleServiceGrpc.newBlockingStub(channel).unaryRpc(SimpleRequest.getDefaultInstance());
            assertEquals("id-1", seen.get());
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
        }
    }

    @Test
    void serverStartsATraceForCallsWithoutOne() throws Exception {
        try (GrpcTestServer server = new GrpcTestServer(new MockEnvironment(), null)) {
            // No interceptors are on the client, so no trace or actor is sent.
            server.m_handler = () -> MDC.get("requestId") + "," + ActorV1Context.get() + "," + MDC.get("userName");
            String[] seen = GrpcTestServer.call(server.channel(null, List.of())).split(",");
            // The server filled requestId with a generated 36-character id.
            assertEquals(36, seen[0].length());
            // Without an actor, both the context and userName are null, which the string
            // concatenation prints as "null".
            assertEquals("null,null", seen[1] + "," + seen[2]);
        }
    }
}
