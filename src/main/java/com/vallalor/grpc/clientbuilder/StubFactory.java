package com.vallalor.grpc.clientbuilder;

import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

import java.lang.reflect.Method;

/**
 * Creates the stubs of a gRPC service through one of its static factory methods (newBlockingStub, newFutureStub or
 * newStub).
 */
class StubFactory {
  private final Method m_factoryMethod;

  StubFactory(Class<?> interfaceClass, Class<?> grpcServiceClass, String factoryMethodName) {
    try {
      m_factoryMethod = grpcServiceClass.getMethod(factoryMethodName, Channel.class);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("ProxyClient was used with class '" + interfaceClass.getName() +
              "', but '" + grpcServiceClass.getName() + "' has no stub factory method '" + factoryMethodName + "'.", e);
    }
  }

  /** The class of the stubs created. */
  Class<?> getStubClass() {
    return m_factoryMethod.getReturnType();
  }

  /** Creates a stub on the channel. */
  AbstractStub<?> create(Channel channel) {
    try {
      return (AbstractStub<?>) m_factoryMethod.invoke(null, channel);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Failed to create a stub through " + m_factoryMethod, e);
    }
  }
}
