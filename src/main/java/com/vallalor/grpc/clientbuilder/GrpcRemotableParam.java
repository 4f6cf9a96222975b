package com.vallalor.grpc.clientbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a parameter of a {@link GrpcRemotableMethod} to a field of the request message.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface GrpcRemotableParam {
  /**
   * The snake case name of the request message field, e.g. field_name.
   */
  String value();
}
