package com.vallalor.grpc.channels;

import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;

import io.grpc.Channel;
import io.grpc.ClientInterceptor;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import jakarta.annotation.PreDestroy;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A cache for grpc channels. Channels are hard to manage correctly,
 * so we cache them for reuse instead of opening and closing channels
 * for every request.
 *
 * This class is thread-safe.
 */
@ThreadSafe
@Component
public class ChannelCache {
  private final Logger m_logger;

  private final IManagedChannelPairFactory m_managedChannelFactory;
  private final ConcurrentMap<String, ManagedChannelPair> m_channelPool;
  private final IServiceDiscovery m_serviceDiscovery;

  /**
   * Constructs a client interceptor cache with the provided client interceptors. New channels and builders will be
   * modified using the list of interceptors.
   * @param clientInterceptors The list of client interceptors to be applied.
   */
  @SuppressWarnings("unused")
  public ChannelCache(List<ClientInterceptor> clientInterceptors, IServiceDiscovery serviceDiscovery) {
    // The interceptor list is wrapped in a ManagedChannelPairFactory, so both constructors end up
    // with the same kind of state.
    this(new ManagedChannelPairFactory(clientInterceptors), serviceDiscovery);
  }

  @Inject
  public ChannelCache(IManagedChannelPairFactory managedChannelFactory, IServiceDiscovery serviceDiscovery) {
    m_logger = LoggerFactory.getLogger(this.getClass());
    m_managedChannelFactory = managedChannelFactory;
    m_channelPool = new ConcurrentHashMap<>();
    m_serviceDiscovery = serviceDiscovery;
  }

  /**
   * Retrieves or creates a channel in the retrieved channel pool.
   *
   * @param serviceName Service from which to get a client.
   * @param channelBuilder Channel builder appropriate for the desired service
   * @return A client from the pool for the desired service
   */
  public Channel getOrCreateChannel(String serviceName, ManagedChannelBuilder<?> channelBuilder) {


    // A cached pair always wins. Once a channel exists for the name, the builder is ignored, so
    // passing a different builder cannot change an existing channel.
    ManagedChannelPair managedChannelPair = m_channelPool.get(serviceName);
    if (null != managedChannelPair) {
      Channel existingChannel = managedChannelPair.getInterceptedChannel();
      m_logger.debug("ChannelCache with Builder found service {} with authority {}",
              serviceName, existingChannel.authority());
      return existingChannel;
    }

    return getOrCreateChannelWithBuilder(serviceName, channelBuilder);
  }

  /**
   * Retrieves or creates a channel for a particular service.
   *
   * @param serviceName Service from which to get a channel.
   * @param refresh true if we should pull from the service registry again, false if we can use the previously
   *                provided hostname:port
   * @return A channel to the desired service
   */
  public Channel getOrCreateChannel(String serviceName, boolean refresh) {

    ManagedChannelPair managedChannelPair = m_channelPool.get(serviceName);
    // With refresh, discovery is consulted every time. Without it, discovery is consulted only
    // when nothing is cached for the name.
    if (refresh || null == managedChannelPair) {
      IServiceLocation serviceLocation = m_serviceDiscovery.getSingleInstance(serviceName);

      // Returning null leaves the pool untouched, so a failed refresh keeps the cached channel in
      // place.
      if (null == serviceLocation) {
        m_logger.debug("service discovery client didn't find service '{}'", serviceName);
        return null;
      } else {
          m_logger.debug(
                  "service discovery client found service '{}' at {}:{}",
                  serviceName, serviceLocation.getHost(), serviceLocation.getPort()
          );
          return getOrCreateChannelForServiceLocation(refresh, serviceName, serviceLocation);
      }
    }

    Channel existingChannel = managedChannelPair.getInterceptedChannel();
    m_logger.debug("ChannelCache found service {} with authority {}",
            serviceName, existingChannel.authority());
    return existingChannel;
  }

  /**
   * Provides the grpc Channel type itself, intended for use when creating a new grpc client.
   * Because this channel corresponds to a specific pooled channel, it should NEVER be closed
   * directly. If you wish to close it, call closeChannel(), after which
   * you may not use the client in any way.
   *
   * @param serviceName The desired service from which to request a channel.
   * @return The pooled, intercepted channel for the service
   * @see ChannelCache#closeChannel(String, Channel)
   */
  public Channel getNativeChannel(String serviceName) {
    // computeIfAbsent runs the factory at most once per absent name, atomically for that key. The
    // factory must therefore not modify this map.
    ManagedChannelPair managedChannelPair = m_channelPool.computeIfAbsent(
        serviceName, id -> m_managedChannelFactory.create(serviceName));

    return managedChannelPair.getInterceptedChannel();
  }

  public void closeChannel(String serviceName, Channel channel) {
    ManagedChannelPair previousChannel = m_channelPool.get(serviceName);
    // Only the channel currently pooled under the name is closed. A stale channel from before a
    // put or refresh matches nothing, and the call does nothing.
    if (Objects.nonNull(previousChannel) && channel.equals(previousChannel.getInterceptedChannel())) {
      // The two-argument remove drops the entry only if it still maps to this pair, so a pair put
      // concurrently is kept.
      m_channelPool.remove(serviceName, previousChannel);
      previousChannel.shutdown();
    }
  }

  public void put(String serviceName, ManagedChannel managedChannel) {
    ManagedChannelPair managedChannelPair = m_managedChannelFactory.create(managedChannel);
    // The new pair is pooled before the old one is shut down, so lookups never find the name empty
    // during a replacement.
    ManagedChannelPair previousChannel = m_channelPool.put(serviceName, managedChannelPair);

    if (Objects.nonNull(previousChannel)) {
      previousChannel.shutdown();
    }
  }

  public boolean hasChannel(String serviceName) {
    return m_channelPool.get(serviceName) != null;
  }

  private Channel getOrCreateChannelWithBuilder(String serviceName,
                                                 ManagedChannelBuilder<?> channelBuilder) {
    ManagedChannelPair managedChannelPair = m_channelPool.computeIfAbsent(
        serviceName, id -> createChannel(channelBuilder));

    Channel channel = managedChannelPair.getInterceptedChannel();
    m_logger.debug("ChannelCache with builder is returning channel for {} with authority {}",
            serviceName, channel.authority());
    return channel;
  }

  private Channel getOrCreateChannelForServiceLocation(boolean refresh, String serviceName,
                                                       IServiceLocation serviceLocation) {
    ManagedChannelPair managedChannelPair;
    if (refresh) {
      // Refresh always builds a fresh pair and replaces any cached one. The old pair is shut down
      // only after the swap.
      managedChannelPair = createChannel(serviceName);
      ManagedChannelPair previousChannel = m_channelPool.put(serviceName, managedChannelPair);

      if (Objects.nonNull(previousChannel)) {
        previousChannel.shutdown();
      }
    } else {
      // Without refresh, a pair another thread pooled in the meantime is reused instead of a
      // second one being built.
      managedChannelPair = m_channelPool.computeIfAbsent(serviceName, id -> createChannel(serviceName));
    }
    Channel channel = managedChannelPair.getInterceptedChannel();
    m_logger.debug("ChannelCache is returning channel for {} with authority {}",
            serviceName, channel.authority());

    return channel;
  }

  private ManagedChannelPair createChannel(ManagedChannelBuilder<?> builder) {
    return m_managedChannelFactory.create(builder);
  }

  private ManagedChannelPair createChannel(String serviceName) {
    return m_managedChannelFactory.createWithServiceNameAndDiscovery(serviceName, m_serviceDiscovery);
  }

  @PreDestroy
  void shutdown() {
    // Each pair is shut down, but the entries remain in the map.
    m_channelPool.forEach((id, channelPair) -> channelPair.shutdown());
  }
}
