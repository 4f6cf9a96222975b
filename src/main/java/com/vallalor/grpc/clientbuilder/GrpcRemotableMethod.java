package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link GrpcRemotableService} interface that calls a method of the service stub.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GrpcRemotableMethod {
  /**
   * The name of the stub method to call; the Java method name when empty.
   */
  String requestName() default "";

  /**
   * The request message class to build from the {@link GrpcRemotableParam} parameters; void when not given.
   */
  Class<?> requestMessageClass() default void.class;

  /**
   * The name of a static method of the interface that takes the method's parameters and returns the request.
   */
  String requestConverter() default "";

  /**
   * The name of a static method of the interface that takes the response and returns the method's result.
   */
  String responseConverter() default "";

  /**
   * A class that the result is constructed as, with a constructor that takes the response; void when not given.
   */
  Class<?> responseClass() default void.class;
}
