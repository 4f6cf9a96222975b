package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import io.grpc.Channel;
import io.grpc.ManagedChannelBuilder;

/**
 * Sends the requests over the channel cache's channel to the service, built by the given channel builder when the
 * cache has none.
 */
class ManagedChannelBuilderRequestExecutor<ClientInterface> extends AbstractRequestExecutor<ClientInterface> {
  private final ManagedChannelBuilder<?> m_channelBuilder;

  static class Builder<InterfaceType, ConcreteBuilder extends Builder<InterfaceType, ConcreteBuilder>>
          extends AbstractRequestExecutor.Builder<InterfaceType, ConcreteBuilder> {
    private ManagedChannelBuilder<?> m_channelBuilder;

    Builder(Class<InterfaceType> interfaceClass) {
      super(interfaceClass);
    }

    ConcreteBuilder setChannelBuilder(ManagedChannelBuilder<?> channelBuilder) {
      m_channelBuilder = channelBuilder;

      //cast will work, because ConcreteBuilder extends Builder
      @SuppressWarnings("unchecked")
      final ConcreteBuilder builder = (ConcreteBuilder) this;
      return builder;
    }

    @Override
    public IRequestExecutor build() {
      return new ManagedChannelBuilderRequestExecutor<>(this);
    }
  }

  private ManagedChannelBuilderRequestExecutor(Builder<ClientInterface, ?> builder) {
    super(builder);
    m_channelBuilder = builder.m_channelBuilder;
  }

  @Override
  protected Channel getChannel(ChannelCache channelCache) {
    return channelCache.getOrCreateChannel(getServiceName(), m_channelBuilder);
  }
}
