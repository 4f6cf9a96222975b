package com.vallalor.grpc.clientbuilder;

/**
 * Generates the request of a stub method from the arguments of a {@link GrpcRemotableMethod}.
 */
interface IRequestGenerator {
  /**
   * @param args the arguments the Java method was called with
   * @return the request to send
   */
  Object generate(Object... args) throws Exception;
}
