/*
 * Starts a real gRPC server for tests and hands out Netty channels to it. The constructor writes
 * the service's enabled flag and a port of 0 into the given MockEnvironment before
 * GrpcServerFactory reads them, and it starts the server before returning. Tests replace m_handler
 * to decide what each GetOAuthUsername call returns or throws. They open channels with their own
 * SSL context and client interceptors, and make the call through call. Every channel and the
 * server are released together by close.
 */
package com.vallalor.grpc.channels;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse;
import com.vallalor.grpc.channels.monolithforked.PortConfiguration;
import com.vallalor.grpc.interceptors.ServerInterceptorFactory;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.springframework.mock.env.MockEnvironment;

/**
 * Serves a small OAuthService, whose GetOAuthUsername answers with {@link #m_handler}, through GrpcServerFactory
 * with the default server interceptors on a free loopback port.
 */
public final class GrpcTestServer implements AutoCloseable {
    public static final String SERVICE = "test-service";

    /**
     * Volatile because tests assign it on their own thread while the service reads it on a server
     * thread. Whatever it returns becomes the response's result, and anything it throws escapes
     * getOAuthUsername into the server interceptors.
     */
    public volatile Supplier<String> m_handler = () -> "ok";
    private final Server m_server;
    /**
     * Holds every channel made by channel so that close can shut them all down.
     */
    private final List<ManagedChannel> m_channels = new ArrayList<>();

    public GrpcTestServer(MockEnvironment env, SslContext sslContext) throws IOException {
        env.setProperty("vizportal." + SERVICE + ".server.enabled", "true");
        // Port 0 lets the server bind any free port. channel reads the real port back from
        // m_server.getPort().
        env.setProperty("vizportal_0.microservice." + SERVICE + ".port", "0");
        GrpcServerFactory factory = new GrpcServerFactory(env, new PortConfiguration(env),
            ServerInterceptorFactory.createDefaultServerInterceptors(env));
        m_server = factory.buildGrpcServer(SERVICE, sslContext, new OAuthServiceGrpc.OAuthServiceImplBase() {
            @Override
            public void getOAuthUsername(OAuthTokenRequest request, StreamObserver<StringResultResponse> response) {
                // m_handler is read on every call, so a handler set after construction applies to
                // later calls.
                response.onNext(StringResultResponse.newBuilder().setResult(m_handler.get()).build());
                response.onCompleted();
            }
        }).start();
    }

    public ManagedChannel channel(SslContext sslContext, List<ClientInterceptor> interceptors) {
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress("localhost", m_server.getPort()).intercept(interceptors);
        // A null SslContext gives a plaintext channel. Otherwise the given context must trust the
        // server's certificate for the handshake to succeed.
        ManagedChannel channel = (null == sslContext ? builder.usePlaintext() : builder.sslContext(sslContext)).build();
        m_channels.add(channel);
        return channel;
    }

    public static String call(Channel channel) {
        // Sends an empty request with a 10-second deadline, so a hung server fails the test
        // instead of blocking it. A failed call surfaces as the blocking stub's
        // StatusRuntimeException.
        return OAuthServiceGrpc.newBlockingStub(channel).withDeadlineAfter(10, TimeUnit.SECONDS)
            .getOAuthUsername(OAuthTokenRequest.getDefaultInstance()).getResult();
    }

    @Override
    public void close() throws InterruptedException {
        // Channels are shut first, then the server. close waits at most 5 seconds for the server
        // and ignores whether termination finished.
        m_channels.forEach(ManagedChannel::shutdownNow);
        m_server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
    }
}
