/*
 * Limits info logging for each instance: a message is logged only when the clock has reached the
 * next allowed time.
 */
package com.elverel.instrumentation;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs at info level at most once per interval, dropping the messages in between. */
public class SamplingLogger {

  private final Logger m_logger;
  private final long m_intervalMs;
  private final AtomicLong m_nextLogTime = new AtomicLong(Long.MIN_VALUE);

  public SamplingLogger(Class<?> clazz, long intervalMs) {
    m_logger = LoggerFactory.getLogger(clazz);
    m_intervalMs = intervalMs;
  }

  public void log(String message) {
    long now = System.currentTimeMillis();
    long next = m_nextLogTime.get();
    // Only one concurrent caller wins the compare-and-set in each interval; the MIN_VALUE start
    // lets the first call log.
    if (now >= next && m_nextLogTime.compareAndSet(next, now + m_intervalMs)) {
      m_logger.info(message);
    }
  }
}
