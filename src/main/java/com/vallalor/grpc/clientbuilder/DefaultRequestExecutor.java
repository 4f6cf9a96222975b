/*
 * Request executor that differs from its base class only in how it finds a channel: it asks the
 * channel cache for the native channel of the executor's service name.
 */
package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import io.grpc.Channel;

/**
 * Sends the requests over the channel cache's channel to the service, resolved through service discovery.
 */
class DefaultRequestExecutor<ClientInterface> extends AbstractRequestExecutor<ClientInterface> {

  /**
   * Self-typed builder, so the inherited setters return the concrete builder type; build passes
   * the builder itself to the private constructor.
   */
  static class Builder<InterfaceType, ConcreteBuilder extends Builder<InterfaceType, ConcreteBuilder>>
          extends AbstractRequestExecutor.Builder<InterfaceType, ConcreteBuilder> {

    Builder(Class<InterfaceType> interfaceClass) {
      super(interfaceClass);
    }

    @Override
    public IRequestExecutor build() {
      return new DefaultRequestExecutor<>(this);
    }
  }

  private DefaultRequestExecutor(Builder<ClientInterface, ?> builder) {
    super(builder);
  }

  @Override
  protected Channel getChannel(ChannelCache channelCache) {
    // Passes only the service name, unlike the channel-builder variant, which also passes its own
    // builder.
    return channelCache.getNativeChannel(getServiceName());
  }
}
