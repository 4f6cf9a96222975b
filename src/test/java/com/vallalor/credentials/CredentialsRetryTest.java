/*
 * Checks that the credentials client retries an UNAVAILABLE answer only after a maxRetries
 * property appears, and that each attempt sends the caller's actor. A Netty server on a free
 * loopback port runs FlakyCredentialsService behind the actor header interceptor, and
 * CredentialsExample starts a client context pointed at that port. The test thread and the
 * server's call threads share the service's failure counter and actor list. The first call runs
 * with no retry setting and must fail after one attempt. Then maxRetries is added and one more
 * failure is queued, which the retry must absorb.
 */
package com.vallalor.credentials;

import com.vallalor.credentials.example.CredentialsExample;
import com.vallalor.credentials.interfaces.exceptions.CredentialsServiceException;
import com.vallalor.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;
import com.vallalor.credentials.standin.InMemoryCredentialsService;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsResponse;
import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.interceptors.context.ReadContextHeadersServerInterceptor;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;

import static com.vallalor.credentials.example.CredentialsExample.ACTOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CredentialsRetryTest {

    /** Answers UNAVAILABLE to as many list calls as it is told, then serves them; notes each call's actor. */
    static class FlakyCredentialsService extends InMemoryCredentialsService {
        /**
         * Number of list calls still to fail. getAndDecrement tests the old value: after set(1),
         * the first call sees 1 and fails, the next sees 0 and is served, and later calls go
         * negative and keep being served. It is atomic because the test sets it while server
         * threads read it.
         */
        final AtomicInteger m_failures = new AtomicInteger();
        /**
         * Written on server call threads and read on the test thread, hence a copy-on-write list.
         */
        final List<String> m_actors = new CopyOnWriteArrayList<>();

        @Override
        public void listCredentials(ListCredentialsRequest request, StreamObserver<ListCredentialsResponse> observer) {
            // Recorded before the failure decision, so failed attempts are counted as well as
            // served ones.
            m_actors.add(ActorV1Context.get().getUserLuid());
            if (m_failures.getAndDecrement() > 0) {
                observer.onError(Status.UNAVAILABLE.withDescription("not yet").asRuntimeException());
            } else {
                super.listCredentials(request, observer);
            }
        }
    }

    @Test
    void unavailableIsRetriedWithTheActorOnlyWhenMaxRetriesIsSet() throws Exception {
        FlakyCredentialsService service = new FlakyCredentialsService();
        // Port 0 lets the OS choose a free port, read back through server.getPort().
        Server server = NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerInterceptors.intercept(service,
                        new ReadContextHeadersServerInterceptor(List.of(new ActorV1Context()))))
                .build().start();
        // The channel's own reconnect-and-retry is off, so that only the client's retry policy retries.
        try (ConfigurableApplicationContext context = CredentialsExample.start(server.getPort(),
                Map.of("grpc.closeChannelOnFailure", false))) {
            CredentialsServiceGrpcClient client = context.getBean(CredentialsServiceGrpcClient.class);

            // Without a maxRetries property, this single queued failure must reach the caller.
            service.m_failures.set(1);
            CredentialsServiceException e = assertThrows(CredentialsServiceException.class,
                    () -> client.listCredentials(ACTOR, "postgres"));
            // UNAVAILABLE surfaces as the service's internal error code, with
            // ServiceUnavailableException as the cause.
            assertEquals(CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR, e.getErrorCode());
            assertInstanceOf(ServiceUnavailableException.class, e.getCause());
            // Exactly one recorded actor proves the client made no second attempt.
            assertEquals(1, service.m_actors.size());

            // Added first, so it takes precedence over the other sources, and added after the
            // client bean exists, so the test expects the client to pick up the setting without a
            // restart.
            context.getEnvironment().getPropertySources().addFirst(
                    new MapPropertySource("retries", Map.of("credentials_service.maxRetries", 2)));
            service.m_failures.set(1);
            // One failure and then a success: the retry hides the error, and the empty list is
            // what the service returns for this class.
            assertEquals(List.of(), client.listCredentials(ACTOR, "postgres"));
            // Every attempt carried the caller's actor.
            assertEquals(List.of("user-7", "user-7", "user-7"), service.m_actors);
        } finally {
            // Runs after try-with-resources has closed the client context, so the client is gone
            // before the server stops.
            server.shutdownNow();
        }
    }
}
