/*
 * Checks shared-secret authentication with one plaintext GrpcTestServer for the whole class. The
 * server holds a current and a previous pair of request and response secrets. Each client gets the
 * default interceptors built from its own pair. Calls with a wrong secret on either side end as
 * UNAUTHENTICATED, while health checks pass without any secret.
 */
package com.vallalor.grpc.interceptors.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;

import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class SharedSecretTest {
    /**
     * Prefix of the request and response secret keys, each with a current and a previous value.
     */
    private static final String PREFIX = "microservices.shared_secret.";
    private static GrpcTestServer s_server;

    @BeforeAll
    static void serve() throws Exception {
        // The current pair is req-2/resp-2 and the previous pair is req-1/resp-1. The null SSL
        // context gives plaintext channels.
        s_server = new GrpcTestServer(secrets("req-2", "resp-2")
            .withProperty(PREFIX + "request.previous", "req-1")
            .withProperty(PREFIX + "response.previous", "resp-1"), null);
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    /**
     * Only current secrets are set; the server adds its previous pair on top.
     */
    private static MockEnvironment secrets(String request, String response) {
        return new MockEnvironment().withProperty(PREFIX + "request.current", request)
            .withProperty(PREFIX + "response.current", response);
    }

    private static ManagedChannel client(String request, String response) {
        // Channels made here are shut down by s_server.close in stop.
        return s_server.channel(null, ClientInterceptorFactory.createDefaultClientInterceptors("caller",
            secrets(request, response)));
    }

    private static void assertUnauthenticated(ManagedChannel channel) {
        StatusRuntimeException e = assertThrows(StatusRuntimeException.class, () -> GrpcTestServer.call(channel));
        assertEquals(Status.Code.UNAUTHENTICATED, e.getStatus().getCode());
    }

    @Test
    void callsNeedTheSecretButHealthChecksDoNot() {
        // With no interceptors, no secret is sent. The OAuth call is refused, yet the health check
        // on the same channel is answered.
        ManagedChannel withoutSecret = s_server.channel(null, List.of());
        assertUnauthenticated(withoutSecret);
        assertEquals(ServingStatus.SERVING,
            HealthGrpc.newBlockingStub(withoutSecret).check(HealthCheckRequest.getDefaultInstance()).getStatus());

        assertEquals("ok", GrpcTestServer.call(client("req-2", "resp-2")));
    }

    @Test
    void previousSecretIsAnsweredWithThePreviousResponseSecret() {
        // A client on the previous request secret is accepted and receives the previous response
        // secret resp-1, which it expects.
        assertEquals("ok", GrpcTestServer.call(client("req-1", "resp-1")));
    }

    @Test
    void wrongSecretsAreRefusedOnEitherSide() {
        // The server refuses an unknown request secret.
        assertUnauthenticated(client("req-0", "resp-2"));
        // the client refuses a server that does not know its response secret
        assertUnauthenticated(client("req-2", "resp-x"));
    }
}
