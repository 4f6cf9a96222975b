package com.vallalor.grpc.clientbuilder;

import java.lang.reflect.Method;
import java.util.stream.Collectors;

/**
 * Generates the request through the static method of the interface that the method annotation names as its
 * requestConverter. The converter takes the arguments of the Java method.
 */
class RequestGeneratorFromConverterFunction implements IRequestGenerator {
  private final Method m_converter;

  static boolean isApplicable(GrpcRemotableMethod methodAnnotation) {
    return !methodAnnotation.requestConverter().isEmpty();
  }

  RequestGeneratorFromConverterFunction(Class<?> clazz, Method m, GrpcRemotableMethod methodAnnotation,
                                        Class<?> requestClass, String requestName) {
    String name = methodAnnotation.requestConverter();
    m_converter = ProxyClientHelpers.getSingleConverter(
            ProxyClientHelpers.findConverters(clazz, requestClass, m.getParameterTypes()).stream()
                    .filter(c -> name.equals(c.getName()))
                    .collect(Collectors.toList()),
            clazz, "the arguments of '" + m.getName() + "' to the request of '" + requestName + "' named '" + name + "'");
  }

  @Override
  public Object generate(Object... args) throws Exception {
    return ProxyClientHelpers.invokeUnwrapped(() -> m_converter.invoke(null, args));
  }
}
