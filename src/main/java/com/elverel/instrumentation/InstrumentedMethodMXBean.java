package com.elverel.instrumentation;

/** JMX view of an {@link InstrumentedMethod}. */
public interface InstrumentedMethodMXBean {

  String getInstrumentedName();

  long getInvocationCountInOneMinute();

  long getExceptionCountInOneMinute();
}
