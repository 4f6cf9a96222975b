/*
 * Runs one call over mutual TLS with the default client interceptors. It checks what the server's
 * client-info context reports: the calling service name and the kind of authentication.
 */
package com.vallalor.grpc.interceptors.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vallalor.grpc.channels.GrpcTestServer;
import com.vallalor.grpc.context.v1.ClientInfoV1Context;
import com.vallalor.grpc.interceptors.ClientInterceptorFactory;
import com.vallalor.microservices.context.IClientInfo;

import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.netty.handler.ssl.ClientAuth;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.handler.ssl.util.SelfSignedCertificate;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.mock.env.MockEnvironment;

class MutualTlsTest {

    @Test
    void clientCertificateIdentityReachesTheService() throws Exception {
        // certificates made for the run (self-signed, through BouncyCastle)
        SelfSignedCertificate serverCert = new SelfSignedCertificate("localhost", "EC", 256);
        SelfSignedCertificate clientCert = new SelfSignedCertificate("caller-service", "EC", 256);
        // The server requires a client certificate and trusts only the client's, so a client
        // without it cannot connect.
        SslContext serverSsl = GrpcSslContexts.forServer(serverCert.certificate(), serverCert.privateKey())
            .trustManager(clientCert.certificate()).clientAuth(ClientAuth.REQUIRE).build();
        // The client trusts the server certificate, made for localhost, which is the host
        // GrpcTestServer dials. It presents its own certificate, made for caller-service.
        SslContext clientSsl = GrpcSslContexts.forClient().trustManager(serverCert.certificate())
            .keyManager(clientCert.certificate(), clientCert.privateKey()).build();

        MockEnvironment env = new MockEnvironment();
        try (GrpcTestServer server = new GrpcTestServer(env, serverSsl)) {
            // Runs on the server and joins the two client-info values with a comma.
            server.m_handler = () -> {
                IClientInfo clientInfo = ClientInfoV1Context.get();
                return clientInfo.getCallingServiceName() + "," + clientInfo.getCallerAuthentication();
            };
            // the certificate's identity wins over the name in the request trace
            MDC.put("serviceName", "caller");
            assertEquals("caller-service,MutualTLS", GrpcTestServer.call(
                server.channel(clientSsl, ClientInterceptorFactory.createDefaultClientInterceptors("caller", env))));
        } finally {
            // Clears the MDC and deletes the certificate files even when the call fails.
            MDC.clear();
            serverCert.delete();
            clientCert.delete();
        }
    }
}
