/*
 * Spring Boot entry point for the OAuth gRPC service. A static initializer first merges an
 * optional properties file into the system properties, before main or any bean reads them. main
 * may start a parent-process monitor from a pid property, then runs Spring, which scans the oauth
 * and grpc packages and builds this class around the gRPC server. init starts the server and a
 * non-daemon thread that blocks until the server terminates, keeping the JVM alive. On context
 * close, shutdown stops the server, which lets that thread end.
 */
package com.elverel.oauth;

import com.elverel.grpc.OAuthGrpcServer;
import com.elverel.oauth.core.ParentProcessMonitor;
import com.elverel.oauth.core.SystemPropertyHelpers;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;

@SpringBootConfiguration
@ComponentScan(basePackages = {"com.elverel.oauth", "com.elverel.grpc"})
public class OAuthServiceMain {
  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthServiceMain.class);
  private static ParentProcessMonitor s_parentProcessMonitor;
  private final OAuthGrpcServer m_server;

  static {
    // Runs once when the class is initialized, which happens before main executes.
    try {
      // If a properties file is given, read it into the system properties set.
      String propertiesFilepath = System.getProperty("tableau.properties.filename");
      if (propertiesFilepath != null) {
        Properties prop = new Properties();
        try (InputStream input = new FileInputStream(propertiesFilepath)) {
          // The file is read as UTF-8 rather than the ISO-8859-1 that Properties assumes for byte
          // streams.
          prop.load(new InputStreamReader(input, StandardCharsets.UTF_8.name()));
        }
        Properties currentProps = System.getProperties();
        // Keys in the file overwrite any system properties with the same name, including ones
        // given on the command line.
        currentProps.putAll(prop);
        System.setProperties(currentProps);
      }
      // Run headed rather than headless.
      System.setProperty("java.awt.headless", "false");
    } catch (FileNotFoundException e) {
      // Thrown from a static initializer, this surfaces as ExceptionInInitializerError and the
      // class cannot be used.
      throw new IllegalStateException(
          "Expected to be run with a tableau.properties file but received a FileNotFoundException."
              + " Rethrowing.",
          e);
    } catch (IOException e) {
      throw new IllegalArgumentException(
          "Exception occurred upon loading the properties file.", e);
    }
  }

  private static final String PARENT_PID_PROP = "oauthserver.parentPID";
  private static final String TABLEAU_PARENT_PID_PROP = "tableau.ppid";

  @Autowired
  public OAuthServiceMain(OAuthGrpcServer server) {
    m_server = server;
  }

  public static void main(String[] args) throws InterruptedException {
    LOGGER.info("OAuthProvider Server starting.");
    // If we're monitoring a parent process, get that set up here.
    String parentPid =
        SystemPropertyHelpers.getSystemPropertyWithAlias(TABLEAU_PARENT_PID_PROP, PARENT_PID_PROP);
    if (Strings.isNotEmpty(parentPid)) {
      // A non-numeric pid makes parseInt throw NumberFormatException, so main fails before Spring
      // starts.
      s_parentProcessMonitor = new ParentProcessMonitor(Integer.parseInt(parentPid));
    }
    // Set up, but don't run a web app
    new SpringApplicationBuilder(OAuthServiceMain.class)
        .logStartupInfo(true)
        .web(WebApplicationType.NONE)
        .build();
    // Creating the context here makes Spring construct this class and then call init.
    SpringApplication.run(OAuthServiceMain.class, args);
  }

  /** Initialize the main gRPC server. Called by Spring after construction. */
  @PostConstruct
  public void init() throws IOException, InterruptedException {
    LOGGER.debug("Starting the GrpcServer");
    // start writes the chosen port to the port file before the waiting thread exists.
    m_server.start();
    Thread awaitThread =
        new Thread(
            () -> {
              try {
                // m_server.awaitTermination is a blocking call. It only returns once the server
                // has terminated, so this awaitThread exits at that point as well.
                m_server.awaitTermination();
              } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread ends with its interrupted status
                // intact.
                Thread.currentThread().interrupt();
              }
            });
    awaitThread.setName("grpc-server-container");
    // A non-daemon thread keeps the JVM running after main returns, until the server terminates.
    awaitThread.setDaemon(false);
    awaitThread.start();
  }

  @PreDestroy
  public void shutdown() throws InterruptedException {
    // The server's shutdown does not block; the waiting thread ends once termination completes.
    m_server.shutdown();
  }
}
