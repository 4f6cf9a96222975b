package com.vallalor.grpc.clientbuilder;

import com.vallalor.grpc.conversion.ConversionUtils;

import java.lang.reflect.Method;

/**
 * Sends the single argument of the Java method as the request, converted by {@link ConversionUtils} when it is an
 * annotated Java object.
 */
class RequestGeneratorDefault implements IRequestGenerator {

  RequestGeneratorDefault(Class<?> clazz, Method m, GrpcRemotableMethod methodAnnotation, String requestName) {
    if (1 != m.getParameterCount()) {
      throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() + "' and method '" +
              m.getName() + "', which has " + m.getParameterCount() + " parameters, but no way to generate the request '" +
              requestName + "' from them was given.");
    }
  }

  @Override
  public Object generate(Object... args) {
    Object value = args[0];
    if (null != value && ConversionUtils.isConvertibleToProtoBuf(value)) {
      return ConversionUtils.convertJavaToProtoBuf(value);
    }
    return value;
  }
}
