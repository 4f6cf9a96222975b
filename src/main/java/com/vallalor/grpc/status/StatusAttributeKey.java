/*
 * Constant string trailer keys, written by StatusServerFactory, under which a status exception's
 * attributes travel to the caller. Each key is built once with the ASCII marshaller and shared as
 * a static field.
 */
package com.vallalor.grpc.status;

import io.grpc.Metadata;

/**
 * The trailer keys that carry the attributes of a status exception from a service to its caller.
 */
public final class StatusAttributeKey
{
   public static final Metadata.Key<String> SERVICE_NAME = key("tableau-status-service-name");
   public static final Metadata.Key<String> OPERATION_NAME = key("tableau-status-operation-name");
   public static final Metadata.Key<String> ERROR_SOURCE = key("tableau-status-error-source");
   public static final Metadata.Key<String> RESOURCE_ID = key("tableau-status-resource-id");
   public static final Metadata.Key<String> ATTRIBUTE_NAME = key("tableau-status-attribute-name");
   public static final Metadata.Key<String> VALIDATION_CODE = key("tableau-status-validation-code");
   public static final Metadata.Key<String> RANGE_MIN = key("tableau-status-range-min");
   public static final Metadata.Key<String> RANGE_MAX = key("tableau-status-range-max");

   private StatusAttributeKey()
   {
   }

   /**
    * The ASCII marshaller rejects a name ending in "-bin", so each attribute travels as plain
    * ASCII text.
    */
   private static Metadata.Key<String> key(String name)
   {
      return Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER);
   }
}
