package com.vallalor.grpc.utils;

import io.grpc.Deadline;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for gRPC deadlines.
 */
public final class Deadlines {

  private Deadlines() {}

  /**
   * Returns the deadline that expires the given duration from now.
   * @param duration time until the deadline, or null for none
   * @return the deadline, or null (no deadline) when no duration is given
   */
  @Nullable
  public static Deadline afterDuration(@Nullable Duration duration) {
    return null == duration ? null : Deadline.after(duration.toNanos(), TimeUnit.NANOSECONDS);
  }
}
