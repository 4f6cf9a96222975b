package com.elverel.instrumentation;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The MBean of an {@link Instrumented} method: its calls and the exceptions they threw since the collector last
 * flushed the counters (every minute).
 */
public class InstrumentedMethod implements InstrumentedMethodMXBean {

  private final String m_instrumentedName;
  private final AtomicLong m_invocationCount = new AtomicLong();
  private final AtomicLong m_exceptionCount = new AtomicLong();

  InstrumentedMethod(String instrumentedName) {
    m_instrumentedName = instrumentedName;
  }

  @Override
  public String getInstrumentedName() {
    return m_instrumentedName;
  }

  @Override
  public long getInvocationCountInOneMinute() {
    return m_invocationCount.get();
  }

  @Override
  public long getExceptionCountInOneMinute() {
    return m_exceptionCount.get();
  }

  void invoked() {
    m_invocationCount.incrementAndGet();
  }

  void failed() {
    m_exceptionCount.incrementAndGet();
  }

  /** Resets the counter named by its attribute name. */
  public void flushCounter(String counter) {
    switch (counter) {
      case "InvocationCountInOneMinute":
        m_invocationCount.set(0);
        break;
      case "ExceptionCountInOneMinute":
        m_exceptionCount.set(0);
        break;
      default:
        throw new IllegalArgumentException("Unknown counter " + counter);
    }
  }
}
