/*
 * Tests GrpcServerFactory both through GrpcTestServer and directly. A server started with a worker
 * thread count must answer calls. It must report SERVING for the OAuth service name on the health
 * service and list that name through server reflection. Without an enabled property no server is
 * built, and enabling a service without a port makes the build fail with IOException.
 */
package com.vallalor.grpc.channels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.grpc.channels.monolithforked.PortConfiguration;

import io.grpc.ManagedChannel;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.reflection.v1alpha.ServerReflectionGrpc;
import io.grpc.reflection.v1alpha.ServerReflectionRequest;
import io.grpc.reflection.v1alpha.ServerReflectionResponse;
import io.grpc.reflection.v1alpha.ServiceResponse;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class GrpcServerFactoryTest {

    @Test
    void startedServerIsHealthyAndListsItsServiceThroughReflection() throws Exception {
        // thread_count > 0 needs the boss group and channel type beside the worker group
        MockEnvironment env = new MockEnvironment().withProperty("vizportal.test-service.thread_count", "2");
        // Try-with-resources shuts the test server down even when an assertion fails.
        try (GrpcTestServer server = new GrpcTestServer(env, null)) {
            ManagedChannel channel = server.channel(null, List.of());

            assertEquals("ok", GrpcTestServer.call(channel));
            // The health service is queried for the OAuth service name, not for the server as a
            // whole.
            assertEquals(ServingStatus.SERVING, HealthGrpc.newBlockingStub(channel)
                .check(HealthCheckRequest.newBuilder().setService(OAuthServiceGrpc.SERVICE_NAME).build()).getStatus());

            // Reflection is a bidirectional stream; the first response completes the future, and a
            // stream error fails it.
            CompletableFuture<ServerReflectionResponse> listed = new CompletableFuture<>();
            StreamObserver<ServerReflectionRequest> requests = ServerReflectionGrpc.newStub(channel)
                .serverReflectionInfo(new StreamObserver<>() {
                    public void onNext(ServerReflectionResponse value) { listed.complete(value); }
                    public void onError(Throwable t) { listed.completeExceptionally(t); }
                    public void onCompleted() { }
                });
            // An empty list_services request asks for every service name; onCompleted then closes
            // the client side.
            requests.onNext(ServerReflectionRequest.newBuilder().setListServices("").build());
            requests.onCompleted();
            // Waits at most 10 s for the reflection answer.
            List<String> services = listed.get(10, TimeUnit.SECONDS).getListServicesResponse().getServiceList()
                .stream().map(ServiceResponse::getName).collect(Collectors.toList());
            assertTrue(services.contains(OAuthServiceGrpc.SERVICE_NAME), services::toString);
        }
    }

    @Test
    void disabledServiceBuildsNoServerAndMissingPortFails() throws IOException {
        MockEnvironment env = new MockEnvironment();
        // An empty environment has no enabled property, so the factory returns null instead of a
        // server.
        GrpcServerFactory factory = new GrpcServerFactory(env, new PortConfiguration(env), List.of());
        assertNull(factory.buildGrpcServer("off-service", new OAuthServiceGrpc.OAuthServiceImplBase() { }));

        env.setProperty("vizportal.off-service.server.enabled", "true");
        // Once enabled, building through the one-argument overload with no port property
        // configured throws IOException.
        assertThrows(IOException.class, () -> factory.buildGrpcServer("off-service"));
    }
}
