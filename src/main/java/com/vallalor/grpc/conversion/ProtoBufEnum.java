package com.vallalor.grpc.conversion;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java enum as the counterpart of a generated protobuf enum for {@link ConversionUtils}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ProtoBufEnum {
    /**
     * The generated protobuf enum class.
     */
    Class<?> value();
}
