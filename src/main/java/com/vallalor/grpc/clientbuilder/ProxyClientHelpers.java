package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Strings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ClassUtils;

/**
 * Helpers shared by the proxy clients, their channels, request generators and response parsers.
 */
public final class ProxyClientHelpers {

  private ProxyClientHelpers() {}

  /**
   * Returns the GrpcRemotableService annotation of the interface.
   * @throws IllegalStateException if it has none
   */
  public static GrpcRemotableService getRequiredGrpcServiceAnnotation(Class<?> clazz) {
    GrpcRemotableService annotation = clazz.getAnnotation(GrpcRemotableService.class);
    if (null == annotation) {
      throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() +
              "', which is not annotated with @GrpcRemotableService.");
    }
    return annotation;
  }

  /**
   * Returns the service name of the interface's GrpcRemotableService annotation.
   */
  public static String getServiceNameFromGrpcServiceAnnotation(Class<?> clazz) {
    return getRequiredGrpcServiceAnnotation(clazz).serviceName();
  }

  /**
   * Returns the service name of the parameters, or else of the client interface's annotation.
   */
  public static String getServiceName(ProxyClient.Parameters<?> parameters) {
    if (!Strings.isNullOrEmpty(parameters.getServiceName())) {
      return parameters.getServiceName();
    }
    return getServiceNameFromGrpcServiceAnnotation(parameters.getClientInterfaceClass());
  }

  /**
   * Returns the port name of the parameters, or null when there is none.
   */
  public static String getPortName(ProxyClient.Parameters<?> parameters) {
    return Strings.emptyToNull(parameters.getPortName());
  }

  /**
   * Returns the result type of the Java method: the value type of a returned Future, otherwise the return type.
   */
  static Class<?> getResultType(Method m) {
    if (Future.class.isAssignableFrom(m.getReturnType())) {
      return (Class<?>) ((ParameterizedType) m.getGenericReturnType()).getActualTypeArguments()[0];
    }
    return m.getReturnType();
  }

  /**
   * Returns the converters of the interface to the result type: its static methods whose result can be returned
   * as that type.
   */
  static Stream<Method> findConverters(Class<?> clazz, Class<?> resultType) {
    return Arrays.stream(clazz.getMethods())
            .filter(c -> Modifier.isStatic(c.getModifiers()))
            .filter(c -> ClassUtils.isAssignable(c.getReturnType(), resultType));
  }

  /**
   * Returns the converters of the interface to the result type that take arguments of the parameter types.
   */
  static List<Method> findConverters(Class<?> clazz, Class<?> resultType, Class<?>... parameterTypes) {
    return findConverters(clazz, resultType)
            .filter(c -> ClassUtils.isAssignable(parameterTypes, c.getParameterTypes()))
            .collect(Collectors.toList());
  }

  /**
   * Returns the only converter of the list.
   * @throws IllegalStateException if there is none or more than one
   */
  static Method getSingleConverter(List<Method> converters, Class<?> clazz, String description) {
    if (1 != converters.size()) {
      throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() + "', but " +
              converters.size() + " static methods were found to convert " + description + ": " + converters);
    }
    return converters.get(0);
  }

  /**
   * Makes the reflective call, throwing what the called method or constructor throws.
   */
  static Object invokeUnwrapped(Callable<Object> reflectiveCall) throws Exception {
    try {
      return reflectiveCall.call();
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (Exception) e.getCause();
    }
  }
}
