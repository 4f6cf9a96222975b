// Stand-in for the remote Credentials gRPC server (credentials_service), which can't be had here.
// On loopback it serves CredentialsService from memory (InMemoryCredentialsService) and OAuthService by
// forwarding each call to this project's OAuth program (OAuthServiceMain), found through the port file it writes.
package com.vallalor.credentials.standin;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;

import io.grpc.CallOptions;
import io.grpc.ManagedChannel;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.ServerCalls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: {@code CredentialsServiceStandIn --port=N --oauth-port-file=PATH [--oauth-host=HOST]}.
 * Port 0 takes a free port.
 */
public class CredentialsServiceStandIn implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsServiceStandIn.class);

    private final String m_oauthHost;
    private final Path m_oauthPortFile;
    private final Server m_server;
    private ManagedChannel m_oauthChannel;
    private int m_oauthPort;

    public CredentialsServiceStandIn(int port, String oauthHost, Path oauthPortFile) {
        m_oauthHost = oauthHost;
        m_oauthPortFile = oauthPortFile;
        ServerServiceDefinition.Builder oauth = ServerServiceDefinition.builder(OAuthServiceGrpc.getServiceDescriptor());
        OAuthServiceGrpc.getServiceDescriptor().getMethods().forEach(method -> forward(oauth, method));
        m_server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new InMemoryCredentialsService())
                .addService(oauth.build())
                .build();
    }

    public CredentialsServiceStandIn start() throws IOException {
        m_server.start();
        LOGGER.info("Credentials service stand-in listening on {}", getPort());
        return this;
    }

    public int getPort() {
        return m_server.getPort();
    }

    @Override
    public synchronized void close() {
        m_server.shutdownNow();
        if (m_oauthChannel != null) {
            m_oauthChannel.shutdownNow();
        }
    }

    // Every OAuthService method is unary: pass the request on and the answer or status back.
    private <Q, R> void forward(ServerServiceDefinition.Builder service, MethodDescriptor<Q, R> method) {
        service.addMethod(method, ServerCalls.asyncUnaryCall((request, observer) -> {
            try {
                ClientCalls.asyncUnaryCall(oauthChannel().newCall(method, CallOptions.DEFAULT), request, observer);
            } catch (IOException | RuntimeException e) {
                observer.onError(Status.UNAVAILABLE.withDescription("OAuth program not reachable through "
                        + m_oauthPortFile + ": " + e).asRuntimeException());
            }
        }));
    }

    // The port file is read on each call, so that a restarted OAuth program is found on its new port.
    private synchronized ManagedChannel oauthChannel() throws IOException {
        int port = Integer.parseInt(Files.readString(m_oauthPortFile).trim());
        if (m_oauthChannel == null || port != m_oauthPort) {
            if (m_oauthChannel != null) {
                m_oauthChannel.shutdown();
            }
            LOGGER.info("Forwarding OAuth calls to {}:{}", m_oauthHost, port);
            m_oauthChannel = NettyChannelBuilder.forAddress(m_oauthHost, port).usePlaintext().build();
            m_oauthPort = port;
        }
        return m_oauthChannel;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings =
                new HashMap<>(Map.of("port", "0", "oauth-host", "127.0.0.1", "oauth-port-file", "port.txt"));
        for (String arg : args) {
            String[] pair = arg.replaceFirst("^--", "").split("=", 2);
            settings.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        CredentialsServiceStandIn standIn = new CredentialsServiceStandIn(Integer.parseInt(settings.get("port")),
                settings.get("oauth-host"), Path.of(settings.get("oauth-port-file"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::close));
        standIn.m_server.awaitTermination();
    }
}
