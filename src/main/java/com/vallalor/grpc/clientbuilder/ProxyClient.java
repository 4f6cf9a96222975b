package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.channels.ManagedChannelFactory;
import com.vallalor.grpc.status.StatusClientFactory;

import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannelBuilder;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;
import io.grpc.stub.StreamObserver;

import jakarta.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

/**
 * Implementation of a Java interface that knows how to call the RPC method.
 *
 * @param <ClientInterface> The type representing the Java interface.
 */
public class ProxyClient<ClientInterface extends Class<ClientInterface>> implements InvocationHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyClient.class);

  public static final String DEAULT_DEADLINE_CONFIG = "grpc.timeout";
  public static final String CLOSE_CHANNEL_ON_FAILURE_CONFIG = "grpc.closeChannelOnFailure";
  public static final String IS_CLIENT_ENCRYPTION_REQUIRED_CONFIG = "security.client.encrypted_channel_required";

  public static final String DEFAULT_LOAD_BALANCING_POLICY = "round_robin";

  public static final String SCHEME_DIVIDER = ":///";
  public static final String DEFAULT_DNS_NAMERESOLVER_PREFIX = "dns";
  public static final String TABLEAU_NAMERESOLVER_PREFIX = "custom";

  private final Class<ClientInterface> m_interfaceClass;
  private final String m_calledServiceName;
  private final ChannelCache m_channelCache;

  // Use this class in order to begin a parameters chain.
  public static class Parameters<InterfaceType> {
    private final Class<InterfaceType> m_clientInterfaceClass;
    private String m_serviceName;
    private String m_portName;
    private String m_loadBalancingPolicy;
    private List<ClientInterceptor> m_clientInterceptors;
    private SslContext m_sslContext;
    private String m_hostName;
    private int m_portNumber;
    /**
     * Stays -1 unless the setter is called.
     */
    private int m_maxInboundMessageSize = -1;
    private boolean m_closeChannelOnDeadlineExceeded;
    /**
     * Stays -1 unless setKeepAlive is called. The unit is null in that case.
     */
    private long m_keepAliveTime = -1;
    private TimeUnit m_keepAliveTimeTimeUnit;
    /**
     * Stays -1 unless setKeepAliveTimeout is called. The unit is null in that case.
     */
    private long m_keepAliveTimeout = -1;
    private TimeUnit m_keepAliveTimeoutTimeUnit;

    public Parameters(Class<InterfaceType> clientInterfaceClass) {
      m_clientInterfaceClass = clientInterfaceClass;
    }

    public Parameters<InterfaceType> setKeepAlive(long keepAliveTime, TimeUnit keepAliveTimeTimeUnit) {
      m_keepAliveTime = keepAliveTime;
      m_keepAliveTimeTimeUnit = keepAliveTimeTimeUnit;
      return this;
    }

    public Parameters<InterfaceType> setKeepAliveTimeout(long keepAliveTimeout, TimeUnit keepAliveTimeoutTimeUnit) {
      m_keepAliveTimeout = keepAliveTimeout;
      m_keepAliveTimeoutTimeUnit = keepAliveTimeoutTimeUnit;
      return this;
    }

    public Parameters<InterfaceType> setServiceName(String serviceName) {
      m_serviceName = serviceName;
      return this;
    }

    public Parameters<InterfaceType> setPortName(String portName) {
      m_portName = portName;
      return this;
    }

    public Parameters<InterfaceType> setLoadBalancingPolicy(String loadBalancingPolicy) {
      m_loadBalancingPolicy = loadBalancingPolicy;
      return this;
    }

    public Parameters<InterfaceType> setSSLContext(SslContext sslContext) {
      m_sslContext = sslContext;
      return this;
    }

    public Parameters<InterfaceType> setClientInterceptors(List<ClientInterceptor> clientInterceptors) {
      m_clientInterceptors = clientInterceptors;
      return this;
    }

    public Parameters<InterfaceType> setHostAndPort(String host, int port) {
      if (Strings.isNullOrEmpty(host)) {
        throw new IllegalArgumentException("Host name is set as empty or null.");
      }

      // Valid ports are 1 through 65535 inclusive.
      if (0 >= port || 65535 < port) {
        throw new IllegalArgumentException("Port " + port + " is out of range.");
      }

      m_hostName = host;
      m_portNumber = port;
      return this;
    }

    public Parameters<InterfaceType> setMaxInboundMessageSize(int maxInboundMessageSize) {
      m_maxInboundMessageSize = maxInboundMessageSize;
      return this;
    }

    public Parameters<InterfaceType> setCloseChannelOnDeadlineExceeded(boolean closeChannelOnDeadlineExceeded) {
      m_closeChannelOnDeadlineExceeded = closeChannelOnDeadlineExceeded;
      return this;
    }

    public Class<InterfaceType> getClientInterfaceClass() {
      return m_clientInterfaceClass;
    }

    public SslContext getSSLContext() {
      return m_sslContext;
    }

    public String getLoadBalancingPolicy() {
      return m_loadBalancingPolicy;
    }

    public List<ClientInterceptor> getClientInterceptors() {
      return m_clientInterceptors;
    }

    public long getKeepAliveTime() {
      return m_keepAliveTime;
    }

    public TimeUnit getKeepAliveTimeTimeUnit() {
      return m_keepAliveTimeTimeUnit;
    }

    public long getKeepAliveTimeout() {
      return m_keepAliveTimeout;
    }

    public TimeUnit getKeepAliveTimeoutTimeUnit() {
      return m_keepAliveTimeoutTimeUnit;
    }

    public String getServiceName() {
      return m_serviceName;
    }

    public String getPortName() {
      return m_portName;
    }

    public String getHostName() { return m_hostName; }

    public int getPortNumber() { return m_portNumber; }

    public int getMaxInboundMessageSize() {
      return m_maxInboundMessageSize;
    }

    public boolean getCloseChannelOnDeadlineExceeded() {
      return m_closeChannelOnDeadlineExceeded;
    }
  }

  /**
   * These three maps are keyed by interface Method and filled only during construction. Afterwards
   * they are only read.
   */
  private final Map<Method, IRequestExecutor> m_grpcRequestExecutorMap = new HashMap<>();
  private final Map<Method, IRequestGenerator> m_requestGeneratorMap = new HashMap<>();
  private final Map<Method, IResponseParser> m_responseParserMap = new HashMap<>();
  private final StatusClientFactory m_statusFactory;


  private final Optional<PropertyResolver> m_propertyResolver;
  private final Optional<Properties> m_properties;
  private final Optional<Duration> m_configuredDefaultDeadline;
  private final boolean m_closeChannelOnFailure;
  private final boolean m_closeChannelOnDeadlineExceeded;
  private List<ClientInterceptor> m_clientInterceptors;
  /**
   * Construct a new proxy class.
   *
   * @param parameters   Basic parameters that controls creation of the gRPC client.
   * @param channelCache       gRPC channel cache
   * @param propertyResolver   Configuration values source where this configuration value
   *                           should be looked up first.
   * @param defaultInterceptors gRPC client interceptors defined in a default interceptor list.
   */
  public ProxyClient(Parameters<ClientInterface> parameters,
                     ChannelCache channelCache,
                     Optional<PropertyResolver> propertyResolver,
                     List<ClientInterceptor> defaultInterceptors) {

    m_interfaceClass = parameters.m_clientInterfaceClass;
    m_channelCache = channelCache;
    m_propertyResolver = propertyResolver;
    // This constructor never uses Properties, so with an empty resolver there is no default
    // deadline and channels close on failure.
    m_properties = Optional.empty();
    m_calledServiceName = ProxyClientHelpers.getServiceName(parameters);
    // Must run after m_propertyResolver and m_properties are assigned, because the config lookup
    // reads them.
    m_configuredDefaultDeadline = getDeadlineFromConfig(ProxyClient.DEAULT_DEADLINE_CONFIG);
    m_closeChannelOnFailure = getCloseChannelOnFailure();
    m_closeChannelOnDeadlineExceeded = parameters.m_closeChannelOnDeadlineExceeded;
    m_statusFactory = new StatusClientFactory(m_calledServiceName);

    ManagedChannelFactory managedChannelFactory = new ManagedChannelFactory(parameters, defaultInterceptors);
    ManagedChannelBuilder<?> channelBuilder = managedChannelFactory.createManagedChannelBuilder();

    ManagedChannelBuilderRequestExecutor.Builder<ClientInterface, ?> executorBuilder = new ManagedChannelBuilderRequestExecutor.Builder<>(m_interfaceClass)
            .setServiceName(m_calledServiceName)
            .setChannelCache(m_channelCache)
            .setCloseOnFailure(m_closeChannelOnFailure)
            .setCloseOnDeadlineExceeded(m_closeChannelOnDeadlineExceeded)
            .setChannelBuilder(channelBuilder);

    // Runs last because buildClient reads the service name and the default deadline assigned
    // above.
    buildClient(executorBuilder);
  }

  /**
   * Construct a new proxy class, and read the service name from a @GrpcRemotableService annotation.
   *
   * @param clazz          Java interface class to proxy.
   * @param channelCache       gRPC channel cache
   * @param propertyResolver   Configuration values source where this configuration value
   *                           should be looked up first.
   * @param properties         Configuration values source. If both propertyResolver and properties
   *                           are provided, propertyResolver will be used and properties will be ignored.
   */
  public ProxyClient(ClientInterface clazz,
                     ChannelCache channelCache,
                     Optional<PropertyResolver> propertyResolver,
                     Optional<Properties> properties) {
    this(clazz, channelCache, propertyResolver, properties,
            ProxyClientHelpers.getServiceNameFromGrpcServiceAnnotation(clazz));
  }

  /**
   * Construct a new proxy class, and specify the service name explicitly in the call.
   *
   * @param clazz          Java interface class to proxy.
   * @param channelCache       gRPC channel cache
   * @param propertyResolver   Configuration values source where this configuration value
   *                           should be looked up first.
   * @param properties         Configuration values source. If both propertyResolver and properties
   *                           are provided, propertyResolver will be used and properties will be ignored.
   * @param calledServiceName  Name of the called service, used for the request executors, the
   *                           deadline config names and error reporting.
   */
  public ProxyClient(ClientInterface clazz,
                     ChannelCache channelCache,
                     Optional<PropertyResolver> propertyResolver,
                     Optional<Properties> properties,
                     String calledServiceName) {
    m_interfaceClass = clazz;
    m_channelCache = channelCache;
    m_propertyResolver = propertyResolver;
    m_properties = properties;
    m_calledServiceName = calledServiceName;
    // Executors built through this constructor never close the channel on deadline exceeded.
    m_closeChannelOnDeadlineExceeded = false;
    m_configuredDefaultDeadline = getDeadlineFromConfig(ProxyClient.DEAULT_DEADLINE_CONFIG);
    m_closeChannelOnFailure = getCloseChannelOnFailure();
    m_statusFactory = new StatusClientFactory(m_calledServiceName);

    DefaultRequestExecutor.Builder<ClientInterface, ?> executorBuilder = new DefaultRequestExecutor.Builder<>(m_interfaceClass)
            .setServiceName(m_calledServiceName)
            .setChannelCache(m_channelCache)
            .setCloseOnFailure(m_closeChannelOnFailure);
    buildClient(executorBuilder);
  }

  /**
   * Called when a method is invoked upon the proxy instance.
   */
  @Override
  public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
    String calledOperationName = m.getName();

    // Gets methodAnnotation once here and only once:
    // If null methodAnnotation, method is exempt: invoke and return
    // If not exempt but no execution reference, throw
    // Ensures that exceptions thrown are actual errors on provided method annotations and not a method not found.
    GrpcRemotableMethod methodAnnotation = m.getAnnotation(GrpcRemotableMethod.class);
    // Only methods without GrpcRemotableMethod can be exempt, so an annotated method that shares a
    // name with an Object method still goes to the remote path below.
    if (null == methodAnnotation && isExemptMethod(m)) {
      // equals is answered by identity against the proxy, because running Object.equals on this
      // handler would compare the handler, not the proxy, with the argument. Other Object methods
      // such as hashCode and toString run against this handler, so toString gives the text built
      // below.
      return "equals".equals(calledOperationName) ? proxy == args[0] : m.invoke(this, args);
    }

    // We have a gRPC remote method, but no supporting request built
    if (!m_grpcRequestExecutorMap.containsKey(m)) {
      // The map holds only methods that buildClient found annotated, so any unannotated method
      // that is not exempt ends here.
      throw new IllegalStateException("ProxyClient was used to invoke method '" + calledOperationName +
              "' in class '" + m_interfaceClass.getName() + "', but that method was not annotated as remotable.");
    }

    // Send the request using reflection and return the results back to the caller
    Object request = m_requestGeneratorMap.get(m).generate(args);

    try {
      Object response = m_grpcRequestExecutorMap.get(m).sendRequest(request);

      // Future results are not parsed here. Parsing and error conversion are deferred until the
      // future completes, and the caller receives the wrapped future.
      if (response instanceof ListenableFuture) {
        return wrapFuture(m, (ListenableFuture<?>) response, calledOperationName);
      }

      return m_responseParserMap.get(m).parse(response);
    } catch (StatusRuntimeException statusRuntimeException) {
      // Synchronous gRPC status errors are converted by the status factory. Other exceptions
      // propagate unchanged.
      throw m_statusFactory.getTableauException(statusRuntimeException, calledOperationName);
    }
  }

  @Override
  public String toString() {
    return "ProxyClient for " + m_interfaceClass.getSimpleName() + " to " + m_calledServiceName;
  }

  /**
   * Methods that should be exempted from being evaluated as gRPC Remote Methods
   */
  private static final Set<String> EXEMPTED_METHOD_NAMES = Arrays.stream(Object.class.getDeclaredMethods())
          .map(Method::getName)
          .collect(Collectors.toSet());

  private boolean isExemptMethod(Method method) {
    return EXEMPTED_METHOD_NAMES.contains(method.getName());
  }

  @SuppressWarnings("unchecked")
  private void buildClient(IRequestExecutor.IBuilder<?> executorBuilder) {
    // Get the class that implements the client stub, and prepare the three method-builder overloads
    GrpcRemotableService serviceAnnotation = ProxyClientHelpers.getRequiredGrpcServiceAnnotation(m_interfaceClass);
    Class<?> grpcServiceClass = serviceAnnotation.grpcServiceClass();

    StubFactory blockingStubFactoryMethod = new StubFactory(m_interfaceClass, grpcServiceClass, "newBlockingStub");
    StubFactory futureStubFactoryMethod = new StubFactory(m_interfaceClass, grpcServiceClass, "newFutureStub");
    StubFactory asyncStubFactoryMethod = new StubFactory(m_interfaceClass, grpcServiceClass, "newStub");

    // Initialize the request executor, request generator and the response parser for each gRPC remotable method.
    for (Method m : m_interfaceClass.getMethods()) {
      // If this method does not have the GrpcRemotableMethod annotation, do nothing.
      GrpcRemotableMethod methodAnnotation = m.getAnnotation(GrpcRemotableMethod.class);
      if (null == methodAnnotation) {
        continue;
      }

      // Select which StubFactory will be used, depending on the return type of the annotated method.
      StubFactory stubFactory;
      // The Future check comes first, so a method that returns a Future uses the future stub even
      // if its first parameter is a StreamObserver.
      if (Future.class.isAssignableFrom(m.getReturnType())) {
        stubFactory = futureStubFactoryMethod;
      }
      else if (0 < m.getParameterTypes().length && StreamObserver.class.isAssignableFrom(m.getParameterTypes()[0])) {
        stubFactory = asyncStubFactoryMethod;
      }
      else {
        stubFactory = blockingStubFactoryMethod;
      }

      // Prepare the method name to be used: the annotated request name if given, otherwise the java method name.
      executorBuilder.setStubFactory(stubFactory);

      // The resulting name is both the remote method called and the suffix of the per-method
      // deadline config key.
      String requestName = methodAnnotation.requestName().isEmpty()? m.getName() : methodAnnotation.requestName();
      executorBuilder.setMethodName(requestName);

      Optional<Duration> deadline = getDeadlineDuration(requestName);
      if (deadline.isPresent()) {
        executorBuilder.setDeadlineDuration(deadline.get());
        LOGGER.debug("ProxyClient is building {} to call {}/{} with deadline in {} ms",
                m.getName(), m_calledServiceName, requestName, deadline.get().toMillis());
      }
      else {
        // Cleared explicitly for the same reason: without it, a method with no configured deadline
        // would inherit the deadline of the method built just before it.
        executorBuilder.setDeadlineDuration(null);
        LOGGER.debug("ProxyClient is building {} to call {}/{} with no deadline",
                m.getName(), m_calledServiceName, requestName);
      }

      IRequestExecutor requestExecutor = executorBuilder.build();

      Class<?> requestClass = requestExecutor.getRequestClass();
      IRequestGenerator requestGenerator;

      // Check with RequestGeneratorFromParamAnnotations as the first option,
      // then try converter assignment for the generator builder.
      if (RequestGeneratorFromParamAnnotations.isApplicable(m, methodAnnotation)) {
        requestGenerator = new RequestGeneratorFromParamAnnotations(m_interfaceClass, m, methodAnnotation, requestClass, requestName);
      } else if (RequestGeneratorFromConverterFunction.isApplicable(methodAnnotation)) {
        requestGenerator = new RequestGeneratorFromConverterFunction(m_interfaceClass, m, methodAnnotation, requestClass, requestName);
      } else if (RequestGeneratorFromMatchingConverterFunction.isApplicable(m_interfaceClass, m, requestClass)) {
        requestGenerator = new RequestGeneratorFromMatchingConverterFunction(m_interfaceClass, m, requestClass, requestName);
      } else {
        requestGenerator = new RequestGeneratorDefault(m_interfaceClass, m, methodAnnotation, requestName);
      }

      Class<?> grpcReturnType = requestExecutor.getRequestMethodReturnType();
      Class<?> requestClassReturnType = getRequestClassReturnType(m);
      IResponseParser responseParser;

      // Check with ResponseParserFromConstructor as the first option,
      // then try converter assignment for the parser builder.
      if (ResponseParserFromConstructor.isApplicable(methodAnnotation)) {
        responseParser = new ResponseParserFromConstructor(methodAnnotation);
      } else if (ResponseParserFromConverterFunction.isApplicable(methodAnnotation)) {
        responseParser = new ResponseParserFromConverterFunction(m_interfaceClass, requestClassReturnType, methodAnnotation, grpcReturnType, requestName);
      } else if (ResponseParserFromMatchingConverterFunction.isApplicable(m_interfaceClass, m)) {
        responseParser = new ResponseParserFromMatchingConverterFunction(m_interfaceClass, m, requestClassReturnType, grpcReturnType, requestName);
      } else {
        responseParser = new ResponseParserDefault();
      }

      m_grpcRequestExecutorMap.put(m, requestExecutor);
      m_requestGeneratorMap.put(m, requestGenerator);
      m_responseParserMap.put(m, responseParser);
    }
  }

  private Future<?> wrapFuture(final Method m, ListenableFuture<?> listenableFuture, final String calledOperationName) {
    // directExecutor runs the parse on the thread that completes the future, so the parse must not
    // block.
    ListenableFuture<?> transformedFuture = Futures.transform(listenableFuture, new Function<Object, Object>() {
      @Nullable
      @Override
      public Object apply(@Nullable Object response) {
        try {
          return m_responseParserMap.get(m).parse(response);
        } catch (Throwable throwable) {
          // parse may throw checked exceptions, which a Function cannot declare, so they are
          // wrapped. The caller sees them as the cause of an ExecutionException.
          throw new RuntimeException(throwable);
        }
      }
    }, MoreExecutors.directExecutor());

    // Only a StatusRuntimeException failure is caught here. A parse failure arrives wrapped in
    // RuntimeException and passes through unchanged.
    return Futures.catching(transformedFuture, StatusRuntimeException.class, new Function<StatusRuntimeException, Object>() {
      @Override
      public Object apply(@Nullable StatusRuntimeException status) {
        // Before the error is rethrown, the channel is closed through the executor. This relies on
        // every built executor being an AbstractRequestExecutor; any other type makes the cast
        // throw ClassCastException.
        if (null != status && m_grpcRequestExecutorMap.containsKey(m)) {
          IRequestExecutor requestExecutor = m_grpcRequestExecutorMap.get(m);
          ((AbstractRequestExecutor)requestExecutor).closeChannelFromCache(m_channelCache, status);
        }
        throw m_statusFactory.getTableauException(status, calledOperationName);
      }
    }, MoreExecutors.directExecutor());
  }

  /**
   * Gets the request deadline in seconds from config, using the request name to generate it.
   * First checks for an operation-specific deadline config,
   * then defaults to a global deadline config if not present.
   *
   * Returns empty optional if no positive deadline config is found.
   *
   * @param requestName The name of the method being called.
   * @return Optional duration in seconds set for this call.
   */
  private Optional<Duration> getDeadlineDuration(String requestName) {
    // Specific method deadline
    Optional<Duration> deadline = getDeadlineFromConfig(generateConfigName(requestName));

    // Otherwise use a general endpoint deadline
    if (!deadline.isPresent())
      deadline = m_configuredDefaultDeadline;

    return deadline;
  }

  private String generateConfigName(String requestName) {
    // For example, service "Orders" and request "GetOrder" give the key "Orders.GetOrder".
    String name = m_calledServiceName + "." + requestName;
    LOGGER.debug("ProxyClient generated deadline config name: {}", name);
    return name;
  }

  /**
   * Parses a string from config representing a number of seconds and returns the matching deadline Duration object.
   * Returns Optional.empty() if no deadline is set, meaning the call will be allowed to run forever.
   *
   * @param deadlineConfigName Name of the deadline property to pull from configs.
   * @return Optional deadline parsed from config string.
   */
  private Optional<Duration> getDeadlineFromConfig(String deadlineConfigName) {
    Optional<Duration> deadline = Optional.empty();
    Long value = null;

    if (m_propertyResolver.isPresent()) {
      // When both sources are present, the PropertyResolver wins and the Properties are never
      // read.
      value = m_propertyResolver.get().getProperty(deadlineConfigName, Long.class, 0L);
    } else if (m_properties.isPresent()) {
      // The text is parsed as a long. A non-numeric value throws NumberFormatException, which
      // fails construction of the proxy.
      value = Long.valueOf(m_properties.get().getProperty(deadlineConfigName, "0"));
    }

    // A missing key reads as 0, so zero, a negative value and an absent key all mean no deadline.
    // For example, "30" gives a 30-second deadline.
    if (null != value && 0 < value) {
      deadline = Optional.of(Duration.ofSeconds(value));
      LOGGER.debug("ProxyClient parsed deadline {}s from config: {}", value, deadlineConfigName);
    }

    return deadline;
  }

  /**
   * Gets the closeChannelOnFailure config. If not present, default to true.
   */
  private boolean getCloseChannelOnFailure() {

    if (m_propertyResolver.isPresent()) {
      boolean isCloseChannelOnFailure = m_propertyResolver.get().getProperty(ProxyClient.CLOSE_CHANNEL_ON_FAILURE_CONFIG, Boolean.class, true);
      // Always close on failure with HIPAA-compliance
      boolean isHIPAA = m_propertyResolver.get().getProperty(ProxyClient.IS_CLIENT_ENCRYPTION_REQUIRED_CONFIG, Boolean.class, false);
      // When encryption is required, closing on failure is forced on even if the close-on-failure
      // key is set to false.
      return isCloseChannelOnFailure || isHIPAA;
    } else if (m_properties.isPresent()) {
      boolean isCloseChannelOnFailure = Boolean.valueOf(m_properties.get().getProperty(ProxyClient.CLOSE_CHANNEL_ON_FAILURE_CONFIG, "true"));
      boolean isHIPAA = Boolean.valueOf(m_properties.get().getProperty(ProxyClient.IS_CLIENT_ENCRYPTION_REQUIRED_CONFIG, "false"));
      return isCloseChannelOnFailure || isHIPAA;
    }

    // If fail to get from config, default to true.
    return true;
  }

  /**
   * Get the actual generic type that the request method returns.
   * This is different from the return type of the method when
   * the method returns a Future.
   *
   * @param m  The java reflection object for the desired method
   * @return Class of data that the request returns.
   */
  private Class<?> getRequestClassReturnType(Method m) {
    Class<?> requestClassReturnType;
    if (Future.class.isAssignableFrom(m.getReturnType())) {
      // For example, ListenableFuture<FooResponse> resolves to FooResponse. A raw Future resolves
      // to its type variable, whose raw type is Object.
      requestClassReturnType = TypeToken.of(m.getGenericReturnType()).resolveType(Future.class.getTypeParameters()[0]).getRawType();
    } else {
      requestClassReturnType = m.getReturnType();
    }
    return requestClassReturnType;
  }
}
