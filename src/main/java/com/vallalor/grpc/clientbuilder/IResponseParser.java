package com.vallalor.grpc.clientbuilder;

/**
 * Turns the response of a stub method into the result of a {@link GrpcRemotableMethod}.
 */
interface IResponseParser {
  /**
   * @param response the response of the stub method
   * @return the result of the Java method
   */
  Object parse(Object response) throws Exception;
}
