package com.vallalor.grpc.channels;

import com.google.common.base.Preconditions;

import io.grpc.Channel;
import io.grpc.ManagedChannel;

import java.util.concurrent.TimeUnit;

/**
 * An envelope that brings ManagedChannel and the application running through it together
 * so that the ManagedChannel can also be managed.
 */
public class ManagedChannelPair {

  /**
   * The origin channel controls the lifecycle, while calls go through the intercepted channel.
   * Both fields may hold the same instance when no interceptors are applied.
   */
  private ManagedChannel m_originChannel;
  private Channel        m_interceptedChannel;

  /**
   * Associates a base channel with an intercepted channel which is bound to this instance. The caller can use the
   * ManagedChannel methods to control the lifetime of the channel but make calls, design interceptors, etc with 
   * getInterceptedChannel().
   * 
   * @param originChannel The non-null client channel used to managed for lifecycle management (not used in queries or to apply
   *                      interceptors).
   * @param interceptedChannel The non-null high level client that has the interceptors applied to it, which can be used in
   *                      queries.
   */
  /* package private */ ManagedChannelPair(ManagedChannel originChannel, Channel interceptedChannel) {
    // Null arguments fail here with a NullPointerException rather than at first use.
    this.m_originChannel = Preconditions.checkNotNull(originChannel);
    this.m_interceptedChannel = Preconditions.checkNotNull(interceptedChannel);
  }

  /**
   * Returns the channel that has interceptors applied to it.
   * @return The client channel that has the interceptors applied to it.
   */
  public Channel getInterceptedChannel() {
    return m_interceptedChannel;
  }

  /** Invoke .shutdown on the origin channel instance. */
  /* package private */ void shutdown() {
    // The intercepted channel delegates to the origin, so shutting the origin down also stops
    // calls made through the intercepted channel.
    m_originChannel.shutdown();
  }

  /** Invoke .isShutdown on the origin channel instance. */
  /* package private */ boolean isShutdown() {
    return m_originChannel.isShutdown();
  }

  /** Invoke .awaitTermination on the origin channel instance. */
  /* package private */ boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    // Returns false when the timeout elapses before the origin channel terminates.
    return m_originChannel.awaitTermination(timeout, unit);
  }
}
