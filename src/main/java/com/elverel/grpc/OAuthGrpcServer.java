package com.elverel.grpc;

import com.elverel.oauth.core.SystemPropertyHelpers;
import com.elverel.oauth.grpc.OAuthV1GrpcAdapter;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Owns the gRPC server lifecycle. start() binds an ephemeral port and publishes it; shutdown() and
 * awaitTermination() do nothing harmful if start() never ran.
 */
@Component
public class OAuthGrpcServer {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthGrpcServer.class);

  protected Server m_server;

  @Autowired private OAuthV1GrpcAdapter m_oauthV1Adapter;

  public void start() throws IOException {
    LOGGER.debug("Setting up the OAuthLibraryGrpcService");

    // Intercept calls to the OAuth adapter, adding the authorization check.
    ServerServiceDefinition oauthIntercepted =
        ServerInterceptors.intercept(m_oauthV1Adapter, new OAuthGrpcServerInterceptor());

    // Build/start a grpc server. Port 0 means "give me a port" and one will be chosen, then
    // printed out, for external consumption.
    m_server = ServerBuilder.forPort(0).addService(oauthIntercepted).build();
    LOGGER.debug("Successfully set up the OAuthLibraryGrpcService. Attempting to start the server.");
    // The port is read only after start(), because with port 0 the real port is not known until
    // the server has bound.
    m_server.start();
    int port = m_server.getPort();

    // The message/port number is logged, written to stdout and the port is written to a port
    // file so that callers can find the port the service is running on.
    String msg = String.format("OAuthProviderService started, listening on %d.", port);
    String portFilePath =
        SystemPropertyHelpers.getSystemPropertyWithAlias(
            "tableau.port.file", "oauthserver.portfilePath");

    // An unset or empty property falls back to port.txt, which is resolved against the working
    // directory.
    if (portFilePath == null || portFilePath.isEmpty()) {
      portFilePath = "port.txt";
    }

    LOGGER.debug("Port file path: " + portFilePath);

    // The file is written before the stdout line, so a caller that sees the message can rely on
    // the file already holding the port.
    writePortToFile(portFilePath, port);
    System.out.println(msg);
    LOGGER.info(msg);
  }

  private void writePortToFile(String portFilePath, int port) throws FileNotFoundException {
    LOGGER.trace("Attempting to write the port to the port file: " + portFilePath);

    File portFile = new File(portFilePath);
    // PrintStream(File) creates or truncates the file. An open failure throws
    // FileNotFoundException out of start(), with the server already running.
    PrintStream output = new PrintStream(portFile);
    output.println(port);
    output.close();
  }

  public void shutdown() {
    if (m_server != null) {
      m_server.shutdown(); // non-blocking
    }

    LOGGER.info("Shutdown server.");
  }

  /**
   * Blocks until the server has terminated. If start() never ran, it logs and returns at once.
   */
  public void awaitTermination() throws InterruptedException {
    if (m_server != null) {
      m_server.awaitTermination(); // blocking
    } else {
      LOGGER.error("The server is null, nothing to try and await termination on");
    }
  }
}
