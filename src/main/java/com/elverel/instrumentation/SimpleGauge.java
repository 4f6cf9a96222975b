package com.elverel.instrumentation;

import com.codahale.metrics.Gauge;

/** A gauge that reports the last value set on it. */
public class SimpleGauge implements Gauge<Double> {

  private volatile double m_value;

  public void setValue(double value) {
    m_value = value;
  }

  @Override
  public Double getValue() {
    return m_value;
  }
}
