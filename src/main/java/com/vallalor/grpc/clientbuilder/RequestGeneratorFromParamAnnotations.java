package com.vallalor.grpc.clientbuilder;

import com.google.protobuf.Message;
import com.vallalor.grpc.conversion.ConversionUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Attempt to dynamically generate the request, by using annotated fields. This will be
 * applied if the methodAnnotation has requestMessageClass populated with a class other than void, or if
 * a method parameter is annotated with GrpcRemotableParam.
 */
class RequestGeneratorFromParamAnnotations implements IRequestGenerator {
  private final Message.Builder m_builder;
  private final List<Method> m_paramSetterMethods = new ArrayList<>();
  private final GrpcRemotableMethod m_methodAnnotation;

  /**
   * Can we apply this method? Are we expecting to use this with the given input method?
   *
   * @param m                The method we seek to apply this request generator to.
   * @param methodAnnotation The method-level annotation that should describe the conversion
   * @return True if annotations indicate that we should parse the request from parameter annotations.
   */
  static boolean isApplicable(Method m, GrpcRemotableMethod methodAnnotation) {
    // Remote params exist
    boolean hasRemoteParams = Stream.of(m.getParameters()).anyMatch(param -> null != param.getAnnotation(GrpcRemotableParam.class));

    // Request message class has been defined
    return hasRemoteParams || void.class != methodAnnotation.requestMessageClass();
  }

  RequestGeneratorFromParamAnnotations(Class clazz, Method m,
                                       GrpcRemotableMethod methodAnnotation,
                                       Class requestMessageClass, String requestName) {
    m_methodAnnotation = methodAnnotation;

    // Prepare the message builder
    if (void.class != methodAnnotation.requestMessageClass()) {
      // The annotated class may only narrow the executor's request class to a subtype. Otherwise
      // construction fails.
      if (!requestMessageClass.isAssignableFrom(methodAnnotation.requestMessageClass())) {
        throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() +
                "', but was used with an incompatible requestMessageClass for the request method '" + requestName + "'.  " +
                "Expected class: " + requestMessageClass.getName());
      }

      requestMessageClass = methodAnnotation.requestMessageClass();
    }

    try {
      // Calls the static newBuilder of the protobuf message class. This builder is kept as a
      // template and never built directly.
      m_builder = (Message.Builder) requestMessageClass.getMethod("newBuilder").invoke(null);
    } catch (Exception e) {
      throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() +
              "', but failed to instantiate the message builder for the request method '" + requestName + "'.", e);
    }

    // Create a list of setter methods from param annotations
    for (Parameter param : m.getParameters()) {
      // Every parameter must carry the annotation, even though isApplicable accepts a method with
      // only one annotated parameter or with just requestMessageClass set. The setter list is
      // indexed by parameter position.
      GrpcRemotableParam paramAnnotation = param.getAnnotation(GrpcRemotableParam.class);
      if (null == paramAnnotation) {
        throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() +
                "' and method '" + m.getName() + "' where parameter " + param.getName() + " was not annotated.");
      }

      try {
        String setterMethodName = ConversionUtils.getProtobufFieldSetterMethodName(paramAnnotation.value(), m_builder);
        Method paramSetterMethod = getSetterMethodByName(m_builder.getClass(), setterMethodName);
        m_paramSetterMethods.add(paramSetterMethod);
      } catch (Exception e) {
        throw new IllegalStateException("ProxyClient was used with class '" + clazz.getName() +
                "' and method '" + m.getName() + "', but the field '" +
                paramAnnotation.value() + "' could not be found on the message builder.", e);
      }
    }
  }

  private Method getSetterMethodByName(Class clazz, String name) {
    Method[] methods = clazz.getMethods();

    // Protobuf message fields can have both a value setter and a Builder setter. Builder overloads
    // are excluded so that exactly one match remains.
    List<Method> matchingMethods = Arrays.stream(methods)
            .filter(m -> name.equals(m.getName()) && 1 == m.getParameterCount() &&
                    !Message.Builder.class.isAssignableFrom(m.getParameters()[0].getType()))
            .collect(Collectors.toList());

    if (1 == matchingMethods.size()) {
      return matchingMethods.get(0);
    }

    throw new IllegalStateException("ProxyClient tried to find a single method '" + name + "' in class '" +
            clazz.getName() + "', but " + matchingMethods.size() + " matches were found.");
  }

  /**
   * @param args Arguments to fill the request parts.
   * @return The Proxy Message to be used in the request.
   */
  @Override
  public Message generate(Object... args) throws Exception {
    // Each call starts from a copy, so values set for one call never leak into the next.
    Message.Builder builder = m_builder.clone();

    if (null != args) {
      for (int i = 0; i < args.length; i++) {
        Object value = args[i];
        // A null argument leaves its field at the protobuf default.
        if (null == value) {
          continue;
        }

        if (ConversionUtils.isConvertibleToProtoBuf(value)) {
          value = ConversionUtils.convertJavaToProtoBuf(value);
        }

        // Index i lines up with the setter list built in constructor parameter order.
        m_paramSetterMethods.get(i).invoke(builder, value);
      }
    }

    return builder.build();
  }
}
