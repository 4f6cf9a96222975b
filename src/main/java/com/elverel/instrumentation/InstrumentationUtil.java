package com.elverel.instrumentation;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Names and registers the instrumentation MBeans. */
public final class InstrumentationUtil {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstrumentationUtil.class);
  /** Domain of the method MBeans; the metrics of {@link Instrumentation} are in its sub-domains. */
  private static final String DOMAIN = "com.elverel.instrumentation";
  private static final String METHOD_TYPE = "InstrumentedMethod";
  private static final Pattern UNQUOTED_VALUE = Pattern.compile("[^,=:\"*?\\n]+");
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^}]*}");
  private static final Map<String, InstrumentedMethod> s_methodMBeans = new ConcurrentHashMap<>();
  private static final Map<String, String> s_instrumentedNames = new ConcurrentHashMap<>();

  private InstrumentationUtil() {
  }

  /** The sub-domain of a Dropwizard metric type (counters, gauges, histograms, meters, timers). */
  public static String subdomain(String type) {
    return type;
  }

  /** The name {@code com.elverel.instrumentation[.subdomain]:type=TYPE,name=NAME}, quoting NAME if needed. */
  public static ObjectName getMBeanName(String subdomain, String type, String name) {
    String domain = subdomain == null ? DOMAIN : DOMAIN + "." + subdomain;
    String value = UNQUOTED_VALUE.matcher(name).matches() ? name : ObjectName.quote(name);
    try {
      return new ObjectName(domain + ":type=" + type + ",name=" + value);
    } catch (MalformedObjectNameException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** The MBean of the instrumented method of that name, registered on the platform MBean server on first use. */
  public static InstrumentedMethod getMethodMBean(String name) {
    return s_methodMBeans.computeIfAbsent(name, InstrumentationUtil::registerMethodMBean);
  }

  /**
   * Runs a call of the {@link Instrumented} method {@code method} of {@code type} and counts it, and its exception
   * if it throws, in the method MBean named by the annotation, whose {placeholders} take {@code values} in order.
   */
  public static <T> T instrumented(Class<?> type, String method, Supplier<T> call, Object... values) {
    InstrumentedMethod mbean = getMethodMBean(instrumentedName(type, method, values));
    mbean.invoked();
    try {
      return call.get();
    } catch (RuntimeException | Error e) {
      mbean.failed();
      throw e;
    }
  }

  private static String instrumentedName(Class<?> type, String method, Object[] values) {
    String template = s_instrumentedNames.computeIfAbsent(type.getName() + "#" + method, key ->
        Arrays.stream(type.getDeclaredMethods())
            .filter(m -> m.getName().equals(method) && m.isAnnotationPresent(Instrumented.class))
            .map(m -> m.getAnnotation(Instrumented.class).value())
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(key + " is not @Instrumented")));
    Matcher matcher = PLACEHOLDER.matcher(template);
    StringBuilder name = new StringBuilder();
    for (int i = 0; matcher.find(); i++) {
      matcher.appendReplacement(name, Matcher.quoteReplacement(String.valueOf(values[i])));
    }
    return matcher.appendTail(name).toString();
  }

  private static InstrumentedMethod registerMethodMBean(String name) {
    InstrumentedMethod mbean = new InstrumentedMethod(name);
    try {
      ManagementFactory.getPlatformMBeanServer().registerMBean(mbean, getMBeanName(null, METHOD_TYPE, name));
    } catch (JMException e) {
      LOGGER.warn("Cannot register the MBean of instrumented method {}: {}", name, e.getMessage());
    }
    return mbean;
  }
}
