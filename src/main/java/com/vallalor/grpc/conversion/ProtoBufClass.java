package com.vallalor.grpc.conversion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java class or interface as the counterpart of a generated protobuf message for {@link ConversionUtils}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtoBufClass {
    /**
     * The generated protobuf message class.
     */
    Class<?> value();
}
