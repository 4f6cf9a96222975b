package com.vallalor.grpc.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.microservices.status.client.*;
import com.vallalor.microservices.status.service.*;

import io.grpc.Channel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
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
        assertSame(ErrorSource.Client, remote.getErrorSource());
    }

    @Test
    void unavailableReachesTheClientAsRemoteOrAsTheServiceThatWasUnavailable() {
        assertInstanceOf(RemoteUnavailableException.class,
            callThrowing(new ServiceUnavailableException.Builder<>().withErrorSource(ErrorSource.Client).build()));

        // unclassified, it names the unavailable service: here one that the called service depends on
        ServiceUnavailableException e = assertInstanceOf(ServiceUnavailableException.class,
            callThrowing(new ServiceUnavailableException.Builder<>().withServiceName("downstream").build()));
        assertEquals("downstream", e.getServiceName());
        assertEquals(OAuthServiceGrpc.getGetOAuthUsernameMethod().getFullMethodName(), e.getOperationName());
    }

    static Stream<Arguments> kinds() {
        return Stream.of(
            arguments(new OperationAbortedException.Builder<>(), RemoteOperationAbortedException.class, null),
            arguments(new OperationArgumentInvalidException.Builder<>(), RemoteOperationArgumentInvalidException.class, null),
            arguments(new OperationArgumentOutOfRangeException.Builder<>(), RemoteOperationArgumentOutOfRangeException.class, null),
            arguments(new OperationCancelledException.Builder<>(), RemoteOperationCancelledException.class, null),
            arguments(new OperationNotImplementedException.Builder<>(), RemoteOperationNotImplementedException.class, null),
            arguments(new OperationPermissionDeniedException.Builder<>(), RemoteOperationPermissionDeniedException.class, null),
            arguments(new OperationPreconditionFailedException.Builder<>(), RemoteOperationPreconditionFailedException.class, null),
            arguments(new OperationUnauthenticatedException.Builder<>(), RemoteOperationUnauthenticatedException.class, null),
            arguments(new ResourceAlreadyExistsException.Builder<>(), RemoteResourceAlreadyExistsException.class, null),
            arguments(new ResourceExhaustedException.Builder<>(), RemoteResourceExhaustedException.class, null),
            arguments(new ResourceNotFoundException.Builder<>(), RemoteResourceNotFoundException.class, null),
            arguments(new ServiceDataLossException.Builder<>(), RemoteDataLossException.class, ServiceDataLossException.class),
            arguments(new ServiceDeadlineExceededException.Builder<>(), RemoteDeadlineExceededException.class,
                      ServiceDeadlineExceededException.class),
            arguments(new ServiceInternalErrorException.Builder<>(), RemoteInternalErrorException.class,
                      ServiceInternalErrorException.class),
            arguments(new ServiceUnavailableException.Builder<>(), RemoteUnavailableException.class,
                      ServiceUnavailableException.class),
            arguments(new ServiceUnknownErrorException.Builder<>(), RemoteUnknownErrorException.class,
                      ServiceUnknownErrorException.class));
    }

    /** Unclassified, the client's errors come back as Remote…, the service's as themselves; blamed on the client, all as Remote…. */
    @ParameterizedTest
    @MethodSource("kinds")
    void everyKindComesBackAsItsCounterpart(StatusException.Builder<?> builder, Class<?> remote, Class<?> unclassified) {
        assertSame(null == unclassified ? remote : unclassified, roundTrip(builder.build()).getClass());
        assertSame(remote, roundTrip(builder.withErrorSource(ErrorSource.Client).build()).getClass());
    }

    private static RuntimeException roundTrip(StatusException exception) {
        StatusRuntimeException sent = new StatusServerFactory("svc").getProtoException("op", exception);
        return new StatusClientFactory("svc").getTableauException(sent, "op");
    }

    @Test
    void otherFailuresKeepTheStatusTheyCarry() {
        assertEquals(Status.Code.UNKNOWN,
            new StatusServerFactory("svc").getProtoException("op", new IllegalStateException()).getStatus().getCode());
        StatusRuntimeException e = new StatusServerFactory("svc").getProtoException("op",
            new RuntimeException(Status.DEADLINE_EXCEEDED.asRuntimeException()));
        assertEquals(Status.Code.DEADLINE_EXCEEDED, e.getStatus().getCode());
        assertEquals("svc", e.getTrailers().get(StatusAttributeKey.SERVICE_NAME));
    }
}
