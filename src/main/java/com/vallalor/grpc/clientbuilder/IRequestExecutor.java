package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.channels.ChannelCache;

import java.time.Duration;

/**
 * Sends the requests of one {@link GrpcRemotableMethod} through a stub method.
 */
interface IRequestExecutor {
  /** The request type of the stub method. */
  Class<?> getRequestClass();

  /** The response type of the stub method (for a future stub, the type of the future's value). */
  Class<?> getRequestMethodReturnType();

  /**
   * Calls the stub method.
   * @return its response
   */
  Object sendRequest(Object request) throws Throwable;

  /**
   * Builds request executors.
   * @param <ConcreteBuilder> the type of the builder, returned by its setters
   */
  interface IBuilder<ConcreteBuilder> {
    ConcreteBuilder setStubFactory(StubFactory stubFactory);

    ConcreteBuilder setChannelCache(ChannelCache channelCache);

    ConcreteBuilder setMethodName(String methodName);

    ConcreteBuilder setDeadlineDuration(Duration duration);

    ConcreteBuilder setCloseOnFailure(boolean shouldCloseOnFailure);

    ConcreteBuilder setCloseOnDeadlineExceeded(boolean closeOnDeadlineExceeded);

    ConcreteBuilder setServiceName(String serviceName);

    IRequestExecutor build();
  }
}
