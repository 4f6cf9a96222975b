package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class InstrumentationTest {

  private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

  @Test
  void metricsAreReadableAsMBeans() throws JMException {
    Instrumentation.counter("test.counter", 3);
    Instrumentation.counter("test.counter");
    Instrumentation.meter("test.meter", 5);
    Instrumentation.meter("test.meter");
    Instrumentation.gauge("test.gauge", 2.5);
    Instrumentation.gauge("test.gauge", 7.5);
    Instrumentation.sample("test.sample", 10);
    Instrumentation.sample("test.sample", 30);

    assertEquals(4L, metric("counters", "test.counter", "Count"));
    assertEquals(6L, metric("meters", "test.meter", "Count"));
    assertEquals(7.5, metric("gauges", "test.gauge", "Value"));
    assertEquals(2L, metric("histograms", "test.sample", "Count"));
    assertEquals(30L, metric("histograms", "test.sample", "Max"));
  }

  @Test
  void namesWithObjectNameSyntaxAreQuoted() throws JMException {
    Instrumentation.counter("pool:size=*,\"x\"?");

    assertEquals(1L, metric("counters", "pool:size=*,\"x\"?", "Count"));
  }

  @Instrumented("test.{name}.call")
  private String call(String name) {
    if (name.isEmpty()) {
      throw new IllegalArgumentException("no name");
    }
    return name;
  }

  @Test
  void callsAndExceptionsOfAnInstrumentedMethodAreCountedInItsMBean() throws JMException {
    assertEquals("a", InstrumentationUtil.instrumented(getClass(), "call", () -> call("a"), "a"));
    assertThrows(IllegalArgumentException.class,
        () -> InstrumentationUtil.instrumented(getClass(), "call", () -> call(""), "a"));

    ObjectName name = InstrumentationUtil.getMBeanName(null, "InstrumentedMethod", "test.a.call");
    assertEquals("test.a.call", SERVER.getAttribute(name, "InstrumentedName"));
    assertEquals(2L, SERVER.getAttribute(name, "InvocationCountInOneMinute"));
    assertEquals(1L, SERVER.getAttribute(name, "ExceptionCountInOneMinute"));
    assertThrows(IllegalArgumentException.class,
        () -> InstrumentationUtil.instrumented(getClass(), "metricsAreReadableAsMBeans", () -> 1));
  }

  @Test
  void samplingLoggerLogsAtMostOncePerInterval() {
    Logger logger = (Logger) LoggerFactory.getLogger(InstrumentationTest.class);
    ListAppender<ILoggingEvent> appender = new ListAppender<>();
    appender.start();
    logger.addAppender(appender);
    logger.setLevel(Level.INFO);
    SamplingLogger samplingLogger = new SamplingLogger(InstrumentationTest.class, 60000L);

    samplingLogger.log("first");
    samplingLogger.log("second");

    logger.detachAppender(appender);
    assertEquals(1, appender.list.size());
    assertEquals("first", appender.list.get(0).getFormattedMessage());
  }

  private static Object metric(String type, String name, String attribute) throws JMException {
    return SERVER.getAttribute(
        InstrumentationUtil.getMBeanName(InstrumentationUtil.subdomain(type), type, name), attribute);
  }
}
