package com.vallalor.grpc.channels;

import com.vallalor.grpc.channels.monolithforked.PortConfiguration;
import com.vallalor.grpc.interceptors.authentication.AppendIdentifyingHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.authentication.HealthCheckRequestHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.authentication.ValidateClientRequestHeadersServerInterceptor;
import com.vallalor.grpc.interceptors.logging.RequestTraceServerInterceptor;
import com.vallalor.grpc.interceptors.logging.ServerNameInterceptor;
import com.vallalor.grpc.interceptors.metrics.InstrumentationServerInterceptor;
import com.vallalor.grpc.interceptors.status.StatusExceptionServerInterceptor;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.netty.shaded.io.netty.channel.EventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.nio.NioEventLoopGroup;
import io.grpc.netty.shaded.io.netty.channel.socket.nio.NioServerSocketChannel;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.netty.shaded.io.netty.util.concurrent.DefaultThreadFactory;
import io.grpc.protobuf.services.ProtoReflectionService;
import io.grpc.services.HealthStatusManager;

import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Create decorated gRPC servers capable of being run at Tableau.
 * <p>
 * <b>Summary</b>
 * <ul>
 * <li>Inject this class and use it to build a Server, or call startGrpcServer to boot up the
 * service.</li>
 * <li><code>
 *
 * // To build a gRPC server.
 * Server server = buildGrpcServer( "MyServiceName" , new MyService() );
 *
 * // To build a secure gRPC server.
 * Server server = buildGrpcServer( "MyServiceName" , sslContext, new MyService() );
 * </code></li>
 * <li><code>
 *
 * // Properties read by the Vizportal configuration. The *vizportal* prefix is enforced.
 * <p>
 * vizportal.&lt;serviceName&gt;.server.enabled=true
 * vizportal.&lt;serviceName&gt;.thread_count=4
 * vizportal.&lt;serviceName&gt;.max_inbound_message_size=8196
 * </code></li>
 * </ul>
 *
 * <b>Runtime - Boot up Behavior</b>
 * <ul>
 * <li>The following checks will ensure the properties are configured properly</li>
 * <li>isServiceEnabled - if the service is not enabled no server is built and null is
 * returned</li>
 * <li>getPort - if the port is -1 the server is not built and an IOException is thrown</li>
 * </ul>
 * <p>
 * <b>Runtime - During the services lifetime</b>
 * <ul>
 * <li>A "grpc.health.v1.Health" service and the reflection service are added next to the
 * service(s).</li>
 * </ul>
 */
@Component
public class GrpcServerFactory {

  /**
   * Server settings backed by the Spring Environment, read from keys of the form
   * "vizportal.<serviceName>.*", with the port taken from the PortConfiguration. Every missing key
   * falls back to a value that leaves the matching builder option untouched.
   */
  private static class VizportalConfiguredService implements IServerConfiguration {

    private final PortConfiguration m_portConfiguration;
    private final Environment m_environment;

    VizportalConfiguredService(Environment environment, PortConfiguration portConfiguration) {
      m_environment = environment;
      m_portConfiguration = portConfiguration;
    }

    @Override
    public boolean isServiceEnabled(final String serviceName) {
      final String serviceEnabledConfigurationProperty =
          "vizportal." + serviceName + ".server.enabled";
      // A missing key reads as false, so a service stays off until it is explicitly enabled.
      return m_environment.getProperty(serviceEnabledConfigurationProperty,
          Boolean.class, Boolean.FALSE).booleanValue();
    }

    @Override
    public int getThreadCount(final String serviceName) {
      final String threadCountConfigurationProperty =
          "vizportal." + serviceName + ".thread_count";
      // The default of 0 fails the "0 < threadCount" check in createNettyServerBuilder, so Netty
      // keeps its own default event loops.
      return m_environment.getProperty(threadCountConfigurationProperty,
          Integer.class, 0).intValue();
    }

    @Override
    public int getPort(final String serviceName) {
      return m_portConfiguration.getServicePort(serviceName);
    }

    @Override
    public int getMaxInboundMessageSize(final String serviceName) {
      final String maxInboundMessageSizeConfigurationProperty =
          "vizportal." + serviceName + ".max_inbound_message_size";
      // The default of -1 fails the "0 <= maxInboundMessageSize" check, so gRPC's own limit stays
      // in force. A configured 0 passes that check and is applied as is.
      return m_environment.getProperty(maxInboundMessageSizeConfigurationProperty,
          Integer.class, -1).intValue();
    }

    @Override
    public PropertyResolver getPropertyResolver() {
      // The same Environment also supplies the grpc.server.* keepalive keys read by
      // addKeepaliveFromConfig.
      return m_environment;
    }
  }

  private final Logger m_logger = LoggerFactory.getLogger(GrpcServerFactory.class);

  /** The VizPortal configuration needed to dynamically boot up the server. */
  private final IServerConfiguration m_serverConfiguration;

  /** The interceptors to apply to the Grpc service */
  private final List<ServerInterceptor> m_allInterceptors;

  /**
   * Optional PropertyResolver for configuring gRPC keepalive settings.
   * Taken from the server configuration; null when there is none.
   */
  @Nullable
  private final PropertyResolver m_propertyResolver;

  /**
   * A VizPortal specific constructor to support existing monolith service's initialization
   *
   * @param environment        Vizportal Spring framework Environment.
   * @param portConfiguration  Vizportal Spring framework PortConfiguration.
   * @param allInterceptors    List of gRPC intereceptors to invoke for each method call.
   */
  @Inject
  public GrpcServerFactory(
      final Environment environment,
      final PortConfiguration portConfiguration,
      @Qualifier("serverInterceptors") final List<ServerInterceptor> allInterceptors) {
    this(new VizportalConfiguredService(environment, portConfiguration), allInterceptors);
  }

  /**
   * A public constructor that doesn't assume Vizportal's configuration, but is instead customized
   * by the given server configuration. Note that this public class can be initialized without
   * application startup.
   *
   * @param serverConfiguration The core configuration this factory uses to read and apply to a
   *                            server.
   * @param allInterceptors     List of gRPC intereceptors to invoke for each method call.
   */
  public GrpcServerFactory(
      final IServerConfiguration serverConfiguration,
      final List<ServerInterceptor> allInterceptors) {
    m_serverConfiguration = serverConfiguration;
    m_allInterceptors = allInterceptors;
    // A null configuration is tolerated here only for the resolver. Building a server still
    // dereferences m_serverConfiguration, so it must be non-null by then.
    m_propertyResolver = (null == serverConfiguration)
        ? null
        : serverConfiguration.getPropertyResolver();
  }

  /**
   * Logs the implementation title and version of this package.
   */
  @PostConstruct
  public void logImplementationVersion() {
    // These values come from the jar manifest. They log as "null" when the class is not loaded
    // from a jar that declares them.
    m_logger.info("Title: {} Version: {}", getClass().getPackage().getImplementationTitle(),
        getClass().getPackage().getImplementationVersion());
  }

  /**
   * Builds a gRPC Server that is then ready to be started. This will assemble the server and apply
   * all the grpc interceptors and configuration detailed above.
   *
   * @param serviceName   Name of the gRPC service, like "test-service"
   * @param grpcServices  Array of gRPC services that are to be implemented.
   * @return A Server instance ready to be started, or null if the service is not enabled.
   */
  public Server buildGrpcServer(
      final String serviceName,
      final BindableService... grpcServices) throws IOException {
    // With a null sslContext the server is plaintext, and the client-authentication interceptors
    // stay attached.
    return buildGrpcServer(serviceName, null, grpcServices);
  }

  /**
   * Builds a gRPC Server that is then ready to be started. This will assemble the server and apply
   * all the grpc interceptors and configuration detailed above.
   *
   * @param serviceName   Name of the gRPC service, like "test-service"
   * @param sslContext    An encryption context to set on the server that defines how the server should
   * 	                    handshake with clients. If null, there will be no encryption.
   * @param grpcServices  Array of gRPC services that are to be implemented.
   * @return A Server instance ready to be started, or null if the service is not enabled.
   */
  public Server buildGrpcServer(
          final String serviceName,
          final SslContext sslContext,
          final BindableService... grpcServices) throws IOException {
    // Each server gets its own HealthStatusManager, so health state is never shared between
    // servers built by this factory.
    final HealthStatusManager healthManager = new HealthStatusManager();
    final NettyServerBuilder nettyServerBuilder = createNettyServerBuilder(
        healthManager, serviceName, sslContext, grpcServices);
    // A disabled service yields null rather than an exception, so callers must check for null
    // before starting the server.
    if (null == nettyServerBuilder) {
      return null;
    } else {
      return createTableauServer(serviceName, nettyServerBuilder, healthManager);
    }
  }

  /**
   * Builds a gRPC Server that is then ready to be started from the passed in Netty server builder.
   *
   * @param serviceName        Name of the gRPC service, like "test-service"
   * @param nettyServerBuilder A configured builder for the server.
   * @param healthManager      The health manager tracking this service's lifecycle.
   * @return A Server instance ready to be started.
   */
  private Server buildGrpcServer(
      final String serviceName,
      final NettyServerBuilder nettyServerBuilder,
      final HealthStatusManager healthManager) {
    return createTableauServer(serviceName, nettyServerBuilder, healthManager);
  }

  /**
   * Builds a gRPC NettyServerBuilder that is essentially an unstarted server that will still need
   * all the Tableau configurations applied.
   *
   * @param healthStatusManager Hook used for health check monitoring for GRPC health check protocol.
   * @param serviceName         Name of the gRPC service, like "test-service"
   * @param services            Array of gRPC services that are to be implemented.
   * @return The configured builder, or null if the service is not enabled.
   */
  private NettyServerBuilder createNettyServerBuilder(
          final HealthStatusManager healthStatusManager,
          final String serviceName,
          final BindableService... services) throws IOException {
    return createNettyServerBuilder(healthStatusManager, serviceName, null, services);
  }

  /**
   * Builds a gRPC NettyServerBuilder that is essentially an unstarted server that will still need
   * all the Tableau configurations applied.
   *
   * @param healthStatusManager Hook used for health check monitoring for GRPC health check protocol.
   * @param serviceName         Name of the gRPC service, like "test-service"
   * @param sslContext    An encryption context to set on the server that defines how the server should
   * 	                    handshake with clients. If null, there will be no encryption.
   * @param services            Array of gRPC services that are to be implemented.
   * @return The configured builder, or null if the service is not enabled.
   */
  private NettyServerBuilder createNettyServerBuilder(
          final HealthStatusManager healthStatusManager,
          final String serviceName,
          final SslContext sslContext,
          final BindableService... services) throws IOException {
    // The enabled check runs before the port check, so a disabled service with no port configured
    // returns null instead of throwing.
    if (!m_serverConfiguration.isServiceEnabled(serviceName)) {
      m_logger.info(serviceName + " gRPC server is not configured or was disabled and will not " +
          "start");
      return null;
    }

    final int port = m_serverConfiguration.getPort(serviceName);
    // Only -1 counts as unconfigured. Any other value, including 0, is passed straight to forPort.
    if (-1 == port) {
      throw new IOException(
          serviceName + " gRPC server port " +
              "was not configured properly and the service will not start.");
    }

    final int maxInboundMessageSize = m_serverConfiguration.getMaxInboundMessageSize(serviceName);
    final NettyServerBuilder serverBuilder =
            NettyServerBuilder.forPort(port).sslContext(sslContext);
    if (0 <= maxInboundMessageSize) {
      serverBuilder.maxInboundMessageSize(maxInboundMessageSize);
    }

    final int threadCount = m_serverConfiguration.getThreadCount(serviceName);
    // NettyServerBuilder accepts custom boss and worker groups only together with a channel type,
    // so all three are set at once. The boss group always has one thread, for example
    // thread_count=4 gives four worker threads and one boss thread.
    if (0 < threadCount) {
      serverBuilder.workerEventLoopGroup(createEventLoopGroup(serviceName, threadCount))
          .bossEventLoopGroup(createEventLoopGroup(serviceName, 1))
          .channelType(NioServerSocketChannel.class);
    }

    // Set a common baseline of interceptors but removes interceptors that shouldn't be on every service
    List<ServerInterceptor> serverInterceptors = m_allInterceptors;
    // m_allInterceptors is never modified; filtering always produces a new list. With TLS, the
    // header-based client validation and identifying-header interceptors are dropped for the
    // regular services only.
    if (null != sslContext) {
      // Don't attach any interceptor that handles client authentication if the channel is secured
      serverInterceptors = m_allInterceptors.stream()
              .filter(it -> !(it instanceof ValidateClientRequestHeadersServerInterceptor))
              .filter(it -> !(it instanceof AppendIdentifyingHeadersServerInterceptor))
              .collect(Collectors.toList());
    }

    // Don't attach the healthcheck interceptor to services other than the health service
    serverInterceptors = serverInterceptors.stream()
        .filter(it -> !(it instanceof HealthCheckRequestHeadersServerInterceptor))
        .collect(Collectors.toList());

    // Add services for servicing queries. Each gets the Status Exception interceptor to
    // pass more detailed error details back, the server name interceptor and the
    // interceptors selected above.
    for (final BindableService serviceImpl : services) {
      // Each service gets its own decorated definition, but all services share the same
      // interceptor instances.
      final ServerServiceDefinition decoratedService =
              decorate(serviceImpl, serviceName, serverInterceptors);
      serverBuilder.addService(decoratedService);
    }

    // A healthcheck specific service using the grpc healthcheck protocol. It only gets the
    // request trace, instrumentation, identifying header and health check interceptors.
    final List<ServerInterceptor> healthCheckInterceptors = m_allInterceptors.stream()
        .filter(it -> (it instanceof RequestTraceServerInterceptor) ||
                      (it instanceof InstrumentationServerInterceptor) ||
                      (it instanceof AppendIdentifyingHeadersServerInterceptor) ||
                      (it instanceof HealthCheckRequestHeadersServerInterceptor))
        .collect(Collectors.toList());
    // This list is filtered from m_allInterceptors, not from the TLS-filtered list, so the
    // identifying-header interceptor stays on the health service even with TLS. decorate also
    // wraps it in the status-exception and server-name interceptors.
    final ServerServiceDefinition decoratedHealthCheckService =
        decorate(healthStatusManager.getHealthService(), serviceName, healthCheckInterceptors);
    serverBuilder.addService(decoratedHealthCheckService);

    // Always add the reflection service for diagnostic purposes
    serverBuilder.addService(ProtoReflectionService.newInstance());

    // Add optional keepalive settings from configuration
    return addKeepaliveFromConfig(serverBuilder);
  }

  /**
   * Adds optional gRPC keepalive settings from configuration properties.
   * <p>
   * Configuration properties (all optional):
   * <ul>
   *   <li>grpc.server.keepAliveTimeMs - Time in ms between keepalive pings</li>
   *   <li>grpc.server.keepAliveTimeoutMs - Time in ms to wait for ping response</li>
   *   <li>grpc.server.permitKeepAliveTimeMs - Minimum interval client can send pings</li>
   *   <li>grpc.server.maxConnectionIdleMs - Close idle connections after this duration</li>
   *   <li>grpc.server.maxConnectionAgeMs - Max lifetime after which GOAWAY is sent</li>
   *   <li>grpc.server.maxConnectionAgeGraceMs - Grace period for in-flight RPCs</li>
   *   <li>grpc.server.permitKeepAliveWithoutCalls - Allow pings with no active RPCs</li>
   * </ul>
   * <p>
   * Note: Keepalive settings are only applied when the server configuration provides
   * a PropertyResolver.
   *
   * @param builder The NettyServerBuilder to configure
   * @return The configured builder (same instance for chaining)
   */
  private NettyServerBuilder addKeepaliveFromConfig(final NettyServerBuilder builder) {
    // keepAliveTime: Time in ms between keepalive pings sent to client
    // This controls how often the server sends pings to detect dead connections
    Long keepAliveTimeMs = getKeepalivePropertyIfPresent(
            "grpc.server.keepAliveTimeMs", Long.class);
    // Each keepalive setting is applied only when its key is present, and values are read as
    // milliseconds. Absent keys leave the gRPC defaults unchanged.
    if (null != keepAliveTimeMs) {
      builder.keepAliveTime(keepAliveTimeMs, TimeUnit.MILLISECONDS);
    }

    // keepAliveTimeout: Time in ms the server waits for ping acknowledgement
    // If no ack received, the connection is considered dead and closed
    Long keepAliveTimeoutMs = getKeepalivePropertyIfPresent(
        "grpc.server.keepAliveTimeoutMs", Long.class);
    if (null != keepAliveTimeoutMs) {
      builder.keepAliveTimeout(keepAliveTimeoutMs, TimeUnit.MILLISECONDS);
    }

    // permitKeepAliveTime: Minimum interval in ms the server allows client pings
    Long permitKeepAliveTimeMs = getKeepalivePropertyIfPresent(
        "grpc.server.permitKeepAliveTimeMs", Long.class);
    if (null != permitKeepAliveTimeMs) {
      builder.permitKeepAliveTime(permitKeepAliveTimeMs, TimeUnit.MILLISECONDS);
    }

    // maxConnectionIdle: Close connections idle for this duration on server side
    Long maxConnectionIdleMs = getKeepalivePropertyIfPresent(
        "grpc.server.maxConnectionIdleMs", Long.class);
    if (null != maxConnectionIdleMs) {
      builder.maxConnectionIdle(maxConnectionIdleMs, TimeUnit.MILLISECONDS);
    }

    // maxConnectionAge: Maximum duration the connection can be alive
    // After this time, GOAWAY is sent and existing RPCs have maxConnectionAgeGrace
    Long maxConnectionAgeMs = getKeepalivePropertyIfPresent(
        "grpc.server.maxConnectionAgeMs", Long.class);
    // Age limits are only sent as GOAWAY once the connection age exceeds this value; the grace
    // period below bounds how long in-flight calls may continue after that.
    if (null != maxConnectionAgeMs) {
      builder.maxConnectionAge(maxConnectionAgeMs, TimeUnit.MILLISECONDS);
    }

    // maxConnectionAgeGrace: Grace period for in-flight RPCs after GOAWAY sent
    Long maxConnectionAgeGraceMs = getKeepalivePropertyIfPresent(
        "grpc.server.maxConnectionAgeGraceMs", Long.class);
    if (null != maxConnectionAgeGraceMs) {
      builder.maxConnectionAgeGrace(maxConnectionAgeGraceMs, TimeUnit.MILLISECONDS);
    }

    // permitKeepAliveWithoutCalls: Allow pings when there are no active RPCs
    Boolean permitKeepAliveWithoutCalls = getKeepalivePropertyIfPresent(
        "grpc.server.permitKeepAliveWithoutCalls", Boolean.class);
    if (null != permitKeepAliveWithoutCalls) {
      builder.permitKeepAliveWithoutCalls(permitKeepAliveWithoutCalls);
    }

    // The same builder instance is returned, so the caller's chain keeps working whether or not
    // any key was set.
    return builder;
  }

  /**
   * Helper method to retrieve and log keepalive configuration values.
   * Uses the property resolver to fetch configuration values.
   *
   * @param key The configuration property key
   * @param targetType The expected type of the property value
   * @return The property value, or null if not configured
   */
  private <T> T getKeepalivePropertyIfPresent(final String key, final Class<T> targetType) {
    // Without a resolver no keepalive setting is ever applied.
    if (null == m_propertyResolver) {
      return null;
    }
    // containsProperty separates an absent key from a present one, so only keys that are actually
    // configured are converted, logged and applied.
    if (m_propertyResolver.containsProperty(key)) {
      final T value = m_propertyResolver.getProperty(key, targetType);
      m_logger.info("{}: {}", key, value);
      return value;
    }
    return null;
  }

  /**
   * Returns a new TableauServer that has basic health checks and ready to start.
   *
   * @param serviceName    Name of the service.
   * @param serverBuilder  An unused and completely configured NettyServerBuilder that has all its
   *                       service(s) added but not started yet.
   * @param healthManager  The health manager tracking this gRPC service's lifecycle.
   * @return A TableauServer initialized and ready to be booted.
   */
  private TableauServer createTableauServer(
          final String serviceName,
          final NettyServerBuilder serverBuilder,  final HealthStatusManager healthManager) {
    // build() does not bind the port; binding happens only when the returned server is started.
    final Server server = serverBuilder.build();
    // The port is read again from configuration, so the log shows the configured port, not a bound
    // one.
    final int port = m_serverConfiguration.getPort(serviceName);
    m_logger.info(serviceName + " gRPC server was configured successfully (will use port " + port
            + " when started)");
    // The health manager travels with the built server so the same instance that backs the health
    // service can be updated later.
    return new TableauServer(serviceName, server, healthManager);
  }

  /**
   * Builds a gRPC Server and starts it.
   * <p>
   * This will assemble the server and apply all the grpc interceptors and configuration detailed
   * in the JavaDoc for this class.
   * <p>
   * This method is deprecated in favor of service injection.
   *
   * @param serviceName   Name of the gRPC service, like "test-service"
   * @param grpcServices  Array of gRPC services that are to be implemented.
   */
  @Deprecated
  public void startGrpcServer(
      final String serviceName,
      final BindableService... grpcServices)
      throws IOException {
    // A disabled service returns null here, and the method then does nothing and does not throw.
    final Server grpcServer = buildGrpcServer(serviceName, grpcServices);
    if (null != grpcServer) {
      try {
        grpcServer.start();
        // After start(), getPort() reports the port that was actually bound.
        m_logger.info(serviceName + " gRPC server started on port " + grpcServer.getPort());
      } catch (final IOException ioe) {
        // The rethrown message uses the configured port, because the server never bound one.
        final int port = m_serverConfiguration.getPort(serviceName);
        throw new IOException(
            "Failed to start " + serviceName + " gRPC service on port " + port, ioe);
      }
    }
  }

  /**
   * Builds and returns the worker pool.
   *
   * @param serviceName    Name of service, used in the worker thread names.
   * @param threadCount    The number of worker threads to apply.
   */
  private EventLoopGroup createEventLoopGroup(final String serviceName, final int threadCount) {
    // Daemon threads keep these event loops from holding the JVM open on their own.
    final boolean useDaemonThreads = true;
    // The boss group uses this same name, for example "gRPC-test-service-worker" for
    // "test-service".
    final String name = "gRPC-" + serviceName + "-worker";
    final ThreadFactory threadFactory = new DefaultThreadFactory(name, useDaemonThreads);
    return new NioEventLoopGroup(threadCount, threadFactory);
  }

  /**
   * The function to decorate the raw grpc service to enhance the capability
   * add Interceptors
   * add Service name
   *
   * @param bindableService  The gRPC service to decorate
   * @param serviceName      The service name that is used by the status and server name interceptors.
   * @param serverInterceptors The interceptors to apply to the service.
   * @return                 the raw ServiceDefinition decorated with production capabilities
   */
  private ServerServiceDefinition decorate(
      final BindableService bindableService,
      final String serviceName,
      final List<ServerInterceptor> serverInterceptors) {
    // ServerInterceptors.intercept runs the last-applied interceptor first. The status interceptor
    // wraps the service most closely, so it sees exceptions before any other interceptor.
    final ServerInterceptor statusInterceptor = new StatusExceptionServerInterceptor(serviceName);
    final ServerServiceDefinition serviceDef1 =
            ServerInterceptors.intercept(bindableService, statusInterceptor);

    // Add the interceptors to the grpc service to extract metadata and handle other tasks
    // essentially a wrapper
    final ServerServiceDefinition serviceDef2 =
            ServerInterceptors.intercept(serviceDef1, serverInterceptors);

    // Add server name interceptor to insert servers identify in all responses.
    // This must come after additional interceptors so that it is first in line.
    final ServerInterceptor serverNameInterceptor = new ServerNameInterceptor(serviceName);
    // Applied last, so it runs first on every call, including calls rejected by the inner
    // interceptors.
    return ServerInterceptors.intercept(serviceDef2, serverNameInterceptor);
  }
}
