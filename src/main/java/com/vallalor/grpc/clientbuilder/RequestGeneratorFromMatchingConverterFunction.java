package com.vallalor.grpc.clientbuilder;

import java.lang.reflect.Method;

/**
 * Generates the request through the static method of the interface that takes the arguments of the Java method and
 * returns the request class.
 */
class RequestGeneratorFromMatchingConverterFunction implements IRequestGenerator {
  private final Method m_converter;

  static boolean isApplicable(Class<?> clazz, Method m, Class<?> requestClass) {
    return !ProxyClientHelpers.findConverters(clazz, requestClass, m.getParameterTypes()).isEmpty();
  }

  RequestGeneratorFromMatchingConverterFunction(Class<?> clazz, Method m, Class<?> requestClass, String requestName) {
    m_converter = ProxyClientHelpers.getSingleConverter(
            ProxyClientHelpers.findConverters(clazz, requestClass, m.getParameterTypes()),
            clazz, "the arguments of '" + m.getName() + "' to the request of '" + requestName + "'");
  }

  @Override
  public Object generate(Object... args) throws Exception {
    return ProxyClientHelpers.invokeUnwrapped(() -> m_converter.invoke(null, args));
  }
}
