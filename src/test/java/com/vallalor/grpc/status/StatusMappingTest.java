/*
 * Sends each service-side StatusException through a real gRPC call to a shared GrpcTestServer. It
 * then checks what StatusClientFactory makes of the resulting StatusRuntimeException on the
 * client: which remote exception type comes back, and which attributes survive the trip. One
 * server and one channel serve the whole class, so each test swaps the server's handler before it
 * calls.
 */
package com.vallalor.grpc.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.microservices.status.client.RemoteUnavailableException;
import com.vallalor.microservices.status.service.ErrorSource;
import com.vallalor.microservices.status.service.OperationArgumentInvalidException;
import com.vallalor.microservices.status.service.ResourceNotFoundException;
import com.vallalor.microservices.status.service.ServiceUnavailableException;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.Channel;
import io.grpc.StatusRuntimeException;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;

class StatusMappingTest {
    private static final String OPERATION = "GetOAuthUsername";
    private static GrpcTestServer s_server;
    private static Channel s_channel;

    @BeforeAll
    static void serve() throws Exception {
        s_server = new GrpcTestServer(new MockEnvironment(), null);
        s_channel = s_server.channel(null, List.of());
    }

    @AfterAll
    static void stop() throws Exception {
        s_server.close();
    }

    /**
     * Sets the handler that the server runs on the next call so that it throws the given
     * exception, expects the call to fail with a status, and maps that status back through
     * StatusClientFactory for the test service. Because the handler is a shared mutable field,
     * these tests rely on JUnit running them one at a time, which is its default.
     */
    private static RuntimeException callThrowing(StatusException exception) {
        s_server.m_handler = () -> { throw exception; };
        StatusRuntimeException status = assertThrows(StatusRuntimeException.class, () -> GrpcTestServer.call(s_channel));
        return new StatusClientFactory(GrpcTestServer.SERVICE).getTableauException(status, OPERATION);
    }

    @Test
    void resourceNotFoundReachesTheClientWithItsResourceId() {
        RuntimeException e = callThrowing(new ResourceNotFoundException.Builder<>().withMessage("no such credential")
            .withResourceId("cred-1").build());
        RemoteResourceNotFoundException remote = assertInstanceOf(RemoteResourceNotFoundException.class, e);
        // The resource id and the message both cross the wire inside the status.
        assertEquals("cred-1", remote.getResourceId());
        assertEquals("no such credential", remote.getMessage());
    }

    @Test
    void argumentInvalidReachesTheClientWithItsAttributes() {
        RemoteOperationArgumentInvalidException remote = assertInstanceOf(RemoteOperationArgumentInvalidException.class,
            callThrowing(new OperationArgumentInvalidException.Builder<>().withErrorSource(ErrorSource.Client)
                .withAttributeName("luid").withValidationCode("EMPTY").withResourceId("cred-2").build()));
        assertEquals("luid", remote.getAttributeName());
        assertEquals("EMPTY", remote.getValidationCode());
        assertEquals("cred-2", remote.getResourceId());
        // All four attributes survive the trip, and the error source comes back as the same enum
        // constant.
        assertSame(ErrorSource.Client, remote.getErrorSource());
    }

    @Test
    void unavailableReachesTheClientAsRemoteOrAsTheServiceThatWasUnavailable() {
        // When marked with ErrorSource.Client, the exception comes back as
        // RemoteUnavailableException.
        assertInstanceOf(RemoteUnavailableException.class,
            callThrowing(new ServiceUnavailableException.Builder<>().withErrorSource(ErrorSource.Client).build()));

        // unclassified, it names the unavailable service: here one that the called service depends on
        ServiceUnavailableException e = assertInstanceOf(ServiceUnavailableException.class,
            callThrowing(new ServiceUnavailableException.Builder<>().withServiceName("downstream").build()));
        assertEquals("downstream", e.getServiceName());
        // The operation name is the full gRPC method name of the call that was made, not the
        // OPERATION string passed to getTableauException.
        assertEquals(OAuthServiceGrpc.getGetOAuthUsernameMethod().getFullMethodName(), e.getOperationName());
    }
}
