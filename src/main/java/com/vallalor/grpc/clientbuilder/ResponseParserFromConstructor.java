/*
 * Response parser that turns a gRPC response into an instance of the annotation's responseClass by
 * calling a public constructor of that class that takes one argument accepting the response.
 */
package com.vallalor.grpc.clientbuilder;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Constructs the result as the method annotation's responseClass, through its constructor that takes the response.
 */
class ResponseParserFromConstructor implements IResponseParser {
  private final Class<?> m_responseClass;

  /**
   * A responseClass of void means none was given, so this parser applies only when another class
   * is named.
   */
  static boolean isApplicable(GrpcRemotableMethod methodAnnotation) {
    return void.class != methodAnnotation.responseClass();
  }

  ResponseParserFromConstructor(GrpcRemotableMethod methodAnnotation) {
    m_responseClass = methodAnnotation.responseClass();
  }

  @Override
  public Object parse(Object response) throws Exception {
    // The constructor is looked up again on every call and matched against the response's runtime
    // type; the first one-argument public constructor that accepts it is used.
    Constructor<?> constructor = Arrays.stream(m_responseClass.getConstructors())
            .filter(c -> 1 == c.getParameterCount() && c.getParameterTypes()[0].isInstance(response))
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("ProxyClient found no constructor of '" +
                    m_responseClass.getName() + "' that takes a '" + response.getClass().getName() + "'."));
    // invokeUnwrapped rethrows the constructor's own exception rather than the reflective wrapper.
    return ProxyClientHelpers.invokeUnwrapped(() -> constructor.newInstance(response));
  }
}
