package com.elverel.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;

import org.junit.jupiter.api.Test;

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

  private static Object metric(String type, String name, String attribute) throws JMException {
    return SERVER.getAttribute(
        InstrumentationUtil.getMBeanName(InstrumentationUtil.subdomain(type), type, name), attribute);
  }
}
