package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java interface whose methods {@link ProxyClient} calls on a gRPC service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GrpcRemotableService {
  /**
   * The name of the called service, used to find it and in the deadline config names.
   */
  String serviceName();

  /**
   * The generated gRPC class of the service (e.g. FooServiceGrpc), which creates the stubs.
   */
  Class<?> grpcServiceClass();
}
