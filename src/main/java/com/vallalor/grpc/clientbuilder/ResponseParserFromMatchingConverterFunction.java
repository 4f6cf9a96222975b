package com.vallalor.grpc.clientbuilder;

import com.google.protobuf.Message;

import java.lang.reflect.Method;

/**
 * Parses the response through the static method of the interface that takes the response and returns the result
 * type of the Java method.
 */
class ResponseParserFromMatchingConverterFunction implements IResponseParser {
  private final Method m_converter;

  /**
   * Applicable when the interface has a static method from a protobuf message to the result type of the method.
   */
  static boolean isApplicable(Class<?> clazz, Method m) {
    return ProxyClientHelpers.findConverters(clazz, ProxyClientHelpers.getResultType(m))
            .anyMatch(c -> 1 == c.getParameterCount() && Message.class.isAssignableFrom(c.getParameterTypes()[0]));
  }

  ResponseParserFromMatchingConverterFunction(Class<?> clazz, Method m, Class<?> resultType, Class<?> grpcReturnType,
                                              String requestName) {
    m_converter = ProxyClientHelpers.getSingleConverter(
            ProxyClientHelpers.findConverters(clazz, resultType, grpcReturnType),
            clazz, "the response of '" + requestName + "' to the result of '" + m.getName() + "'");
  }

  @Override
  public Object parse(Object response) throws Exception {
    return ProxyClientHelpers.invokeUnwrapped(() -> m_converter.invoke(null, response));
  }
}
