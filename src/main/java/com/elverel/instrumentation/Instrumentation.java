/*
 * Collects process-wide metrics and exposes them over JMX. One eagerly created instance owns a
 * MetricRegistry, and its constructor starts a JMX reporter on it. The static methods look up a
 * histogram, gauge, meter or counter by name, creating it on first use, and then record into it. A
 * name belongs to one metric type: reusing it for another type makes the registry throw
 * IllegalArgumentException.
 */
package com.elverel.instrumentation;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jmx.JmxReporter;

import java.util.concurrent.TimeUnit;

/**
 * Allows for the collection of application and OAuth-server specific performance data. This data
 * is reported through JMX.
 */
public final class Instrumentation {

  private static final Instrumentation SINGLETON = new Instrumentation();
  private final MetricRegistry m_metricRegistry;

  private Instrumentation() {
    m_metricRegistry = new MetricRegistry();

    // MBean names come from InstrumentationUtil, keyed on the metric type and name. The domain the
    // reporter passes in is ignored, and durations are reported in seconds.
    JmxReporter jmxReporter =
        JmxReporter.forRegistry(m_metricRegistry)
            .convertDurationsTo(TimeUnit.SECONDS)
            .createsObjectNamesWith(
                (type, domain, name) ->
                    InstrumentationUtil.getMBeanName(
                        InstrumentationUtil.subdomain(type), type, name))
            .build();

    jmxReporter.start();
  }

  public static void sample(String name, long value) {
    SINGLETON.m_metricRegistry.histogram(name).update(value);
  }

  public static void gauge(String name, double value) {
    // SimpleGauge::new runs only the first time a name is seen, and later calls set the value on
    // that same gauge.
    SINGLETON.m_metricRegistry.gauge(name, SimpleGauge::new).setValue(value);
  }

  public static void meter(String name) {
    SINGLETON.m_metricRegistry.meter(name).mark();
  }

  public static void meter(String name, long events) {
    SINGLETON.m_metricRegistry.meter(name).mark(events);
  }

  public static void counter(String name) {
    SINGLETON.m_metricRegistry.counter(name).inc();
  }

  public static void counter(String name, long adjustment) {
    SINGLETON.m_metricRegistry.counter(name).inc(adjustment);
  }
}
