package com.vallalor.grpc.channels;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates unique name resolver schemes, so that each channel gets a name resolver of its own.
 */
public final class SchemeNameGenerator {
  private static final AtomicLong s_counter = new AtomicLong();

  private SchemeNameGenerator() {}

  /**
   * Returns a scheme never returned before: the prefix followed by a new number, e.g. "custom7".
   */
  public static String incAndGet(String prefix) {
    return prefix + s_counter.incrementAndGet();
  }
}
