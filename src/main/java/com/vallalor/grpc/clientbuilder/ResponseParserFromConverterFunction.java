package com.vallalor.grpc.clientbuilder;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

/**
 * Parses the response through the static method of the interface that the method annotation names as its
 * responseConverter. The converter takes the response and returns the result.
 */
class ResponseParserFromConverterFunction implements IResponseParser {
  private final Method m_converter;

  static boolean isApplicable(GrpcRemotableMethod methodAnnotation) {
    return !methodAnnotation.responseConverter().isEmpty();
  }

  ResponseParserFromConverterFunction(Class<?> clazz, Class<?> resultType, GrpcRemotableMethod methodAnnotation,
                                      Class<?> grpcReturnType, String requestName) {
    String name = methodAnnotation.responseConverter();
    m_converter = ProxyClientHelpers.getSingleConverter(
            ProxyClientHelpers.findConverters(clazz, resultType, grpcReturnType).stream()
                    .filter(c -> name.equals(c.getName()))
                    .collect(Collectors.toList()),
            clazz, "the response of '" + requestName + "' named '" + name + "'");
  }

  @Override
  public Object parse(Object response) throws Exception {
    return ProxyClientHelpers.invokeUnwrapped(() -> m_converter.invoke(null, response));
  }
}
