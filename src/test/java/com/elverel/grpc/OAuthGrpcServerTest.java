package com.elverel.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.Empty;
import com.elverel.oauth.OAuthServiceMain;
import com.vallalor.connect.oauthservice.OAuthServiceGrpc;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.MetadataUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program (OAuthServiceMain) as its own process with a properties file, as its parent would.
 */
class OAuthGrpcServerTest {

    @Test
    void startsWithAPropertiesFileRequiresThePasswordAndEndsWithItsParent(@TempDir Path dir) throws Exception {
        Process parent = new ProcessBuilder("sleep", "120").start();
        Path portFile = dir.resolve("port.txt");
        Path output = dir.resolve("out.txt");
        Path properties = Files.writeString(dir.resolve("oauth.properties"), "oauthserver.portfilePath=" + portFile
                + "\noauthserver.auth.required=true\noauthserver.password=pw\noauthserver.parentPID=" + parent.pid());
        Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dtableau.properties.filename=" + properties,
                OAuthServiceMain.class.getName()).redirectErrorStream(true).redirectOutput(output.toFile()).start();
        ManagedChannel channel = null;
        try {
            for (int i = 0; i < 600 && !Files.readString(output).contains("OAuthProviderService started"); i++) {
                assertTrue(program.isAlive(), () -> "The program ended: " + readString(output));
                Thread.sleep(100);
            }
            int port = Integer.parseInt(Files.readString(portFile).trim());
            assertTrue(Files.readString(output).contains("OAuthProviderService started, listening on " + port + "."));

            channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
            OAuthServiceGrpc.OAuthServiceBlockingStub stub = OAuthServiceGrpc.newBlockingStub(channel);
            assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
                    () -> stub.cancelAuthentication(Empty.getDefaultInstance())).getStatus().getCode());
            Metadata password = new Metadata();
            password.put(OAuthGrpcServerInterceptor.HEADER_AUTH, "pw");
            // Past the password check, the service answers that no login is pending.
            assertEquals(Status.Code.FAILED_PRECONDITION, assertThrows(StatusRuntimeException.class,
                    () -> stub.withInterceptors(MetadataUtils.newAttachHeadersInterceptor(password))
                            .cancelAuthentication(Empty.getDefaultInstance())).getStatus().getCode());

            parent.destroy();
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        } finally {
            if (channel != null) {
                channel.shutdownNow();
            }
            program.destroyForcibly();
            parent.destroyForcibly();
        }
    }

    @Test
    void requiredAuthWithNoPasswordSetRejectsACallWithoutTheHeader() throws Exception {
        System.setProperty("oauthserver.auth.required", "true");
        Server server = InProcessServerBuilder.forName("no-password").addService(ServerInterceptors.intercept(
                new OAuthServiceGrpc.OAuthServiceImplBase() {}, new OAuthGrpcServerInterceptor())).build().start();
        ManagedChannel channel = InProcessChannelBuilder.forName("no-password").build();
        try {
            assertEquals(Status.Code.UNAUTHENTICATED, assertThrows(StatusRuntimeException.class,
                    () -> OAuthServiceGrpc.newBlockingStub(channel).cancelAuthentication(Empty.getDefaultInstance()))
                    .getStatus().getCode());
        } finally {
            channel.shutdownNow();
            server.shutdownNow();
            System.clearProperty("oauthserver.auth.required");
        }
    }

    private static String readString(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            return e.toString();
        }
    }
}
