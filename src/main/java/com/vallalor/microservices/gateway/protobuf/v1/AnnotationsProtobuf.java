/*
 * Declares eight protocol buffer custom options that attach gateway definitions to descriptor
 * option messages: a REST definition and two OpenAPI method options on method options, a gRPC
 * definition on service options, and paired OpenAPI options on message options and on field
 * options. A static block builds the file descriptor from serialized bytes and the descriptors of
 * the files it depends on. It then binds each extension handle to its descriptor entry by
 * position. Callers pass a registry to registerAllExtensions before parsing descriptor options, so
 * that these options come back as typed messages, and then read them through the public extension
 * handles.
 */
package com.vallalor.microservices.gateway.protobuf.v1;

public final class AnnotationsProtobuf {
  /**
   * Every member is static, so the private constructor only blocks instances.
   */
  private AnnotationsProtobuf() {  }
  /**
   * Adds all eight handles to the registry. When options are parsed with a registry that lacks one
   * of them, that option stays as unknown field bytes and cannot be read as its typed message.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
    registry.add(rest);
    registry.add(grpc);
    registry.add(openApiMethod);
    registry.add(openApiMethodV2);
    registry.add(openApiMessage);
    registry.add(openApiMessageV2);
    registry.add(openApiField);
    registry.add(openApiFieldV2);
  }

  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // ExtensionRegistry is a subclass of ExtensionRegistryLite, so without this cast the call
    // would pick this same overload and recurse without end; the cast sends it to the Lite version
    // above.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * The eight field numbers declared here are all distinct. Two extensions of the same options
   * message sharing one number would collide when parsing, so any new option needs a number unused
   * by the others.
   */
  public static final int REST_FIELD_NUMBER = 72295733; 
  /**
   * <code>extend .google.protobuf.MethodOptions { ... }</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.MethodOptions,
      com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.Restdefinition> rest = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.Restdefinition.class,
        com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.Restdefinition.getDefaultInstance());
  /**
   * Only the gRPC definition extends service options; every other option here targets methods,
   * messages or fields.
   */
  public static final int GRPC_FIELD_NUMBER = 72295729;
  /**
   * <code>extend .google.protobuf.ServiceOptions { ... }</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.ServiceOptions,
      com.vallalor.microservices.gateway.protobuf.v1.GrpcDefinitionProtobuf.Grpcdefinition> grpc = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.GrpcDefinitionProtobuf.Grpcdefinition.class,
        com.vallalor.microservices.gateway.protobuf.v1.GrpcDefinitionProtobuf.Grpcdefinition.getDefaultInstance());
  /**
   * The openApiMethod and openApiMethodV2 extensions carry the same OpenApiMethod payload under
   * different field numbers. A value set through one handle is not returned by the other, so
   * readers of method options have to check both to find it.
   */
  public static final int OPENAPIMETHOD_FIELD_NUMBER = 72295730;
  /**
   * <pre>
   * OpenAPIDefinition extensions
   * </pre>
   *
   * <code>optional .tableau.microservices.gateway.common.v1.OpenApiMethod openApiMethod = 72295730;</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.MethodOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod> openApiMethod = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod.getDefaultInstance());
  /**
   * This handle has the same payload type as openApiMethod but its own number, 72295734 against
   * 72295730, so both may be present on a single method at once.
   */
  public static final int OPEN_API_METHOD_V2_FIELD_NUMBER = 72295734;
  /**
   * <code>extend .google.protobuf.MethodOptions { ... }</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.MethodOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod> openApiMethodV2 = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMethod.getDefaultInstance());
  /**
   * The openApiMessage and openApiMessageV2 extensions are paired the same way as the method
   * options, both carrying OpenApiMessage on message options under separate numbers.
   */
  public static final int OPENAPIMESSAGE_FIELD_NUMBER = 72295731;
  /**
   * <code>optional .tableau.microservices.gateway.common.v1.OpenApiMessage openApiMessage = 72295731;</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.MessageOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage> openApiMessage = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage.getDefaultInstance());
  /**
   * This handle is the second member of the message pair; it stays separate from openApiMessage
   * when parsing and reading.
   */
  public static final int OPEN_API_MESSAGE_V2_FIELD_NUMBER = 72295735;
  /**
   * <code>extend .google.protobuf.MessageOptions { ... }</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.MessageOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage> openApiMessageV2 = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiMessage.getDefaultInstance());
  /**
   * The openApiField and openApiFieldV2 extensions are the field level pair, both carrying
   * OpenApiField on field options.
   */
  public static final int OPENAPIFIELD_FIELD_NUMBER = 72295732;
  /**
   * <code>optional .tableau.microservices.gateway.common.v1.OpenApiField openApiField = 72295732;</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.FieldOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField> openApiField = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField.getDefaultInstance());
  /**
   * This handle is the second member of the field pair, and it is bound to the last entry of the
   * descriptor's extension list.
   */
  public static final int OPEN_API_FIELD_V2_FIELD_NUMBER = 72295736;
  /**
   * <code>extend .google.protobuf.FieldOptions { ... }</code>
   */
  public static final 
    com.google.protobuf.GeneratedMessage.GeneratedExtension<
      com.google.protobuf.DescriptorProtos.FieldOptions,
      com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField> openApiFieldV2 = com.google.protobuf.GeneratedMessage
          .newFileScopedGeneratedExtension(
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField.class,
        com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.OpenApiField.getDefaultInstance());

  /**
   * Returns the descriptor that the static block assigns. That block runs during class
   * initialization, before any outside call can reach this method.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds the serialized descriptor, split across concatenated string pieces with escaped bytes.
    // The library joins the pieces and parses them as one descriptor, so the contents must not be
    // edited by hand.
    java.lang.String[] descriptorData = {
      "\n9tableau/microservices/gateway/common/v1/" +
      "Annotations.proto\022\'tableau.microservices." +
      "gateway.common.v1\032<tableau/microservices/" +
      "gateway/common/v1/Restdefinition.proto\032<t" +
      "ableau/microservices/gateway/common/v1/Gr" +
      "pcdefinition.proto\032?tableau/microservices" +
      "/gateway/common/v1/OpenApiDefinition.prot" +
      "o\032 google/protobuf/descriptor.proto:h\n\004re" +
      "st\022\036.google.protobuf.MethodOptions\030\265\312\274\"" +
      " \001(\01327.tableau.microservices.gateway.c" +
      "ommon.v1.Restdefinition:i\n\004grpc\022\037.google" +
      ".protobuf.ServiceOptions\030\261\312\274\" \001(\01327.tab" +
      "leau.microservices.gateway.common.v1.Grpc" +
      "definition:t\n\ropenApiMethod\022\036.google.prot" +
      "obuf.MethodOptions\030\262\312\274\" \001(\01326.tableau.m" +
      "icroservices.gateway.common.v1.OpenApiMet" +
      "hodB\002\030\001:u\n\022open_api_method_v2\022\036.google.p" +
      "rotobuf.MethodOptions\030\266\312\274\" \001(\01326.tableau" +
      ".microservices.gateway.common.v1.OpenApiM" +
      "ethod:w\n\016openApiMessage\022\037.google.protobuf" +
      ".MessageOptions\030\263\312\274\" \001(\01327.tableau.micro" +
      "services.gateway.common.v1.OpenApiMessage" +
      "B\002\030\001:x\n\023open_api_message_v2\022\037.google.prot" +
      "obuf.MessageOptions\030\267\312\274\" \001(\01327.tableau.m" +
      "icroservices.gateway.common.v1.OpenApiMes" +
      "sage:q\n\014openApiField\022\035.google.protobuf.Fi" +
      "eldOptions\030\264\312\274\" \001(\01325.tableau.microservi" +
      "ces.gateway.common.v1.OpenApiFieldB\002\030\001:r" +
      "\n\021open_api_field_v2\022\035.google.protobuf.Fie" +
      "ldOptions\030\270\312\274\" \001(\01325.tableau.microservice" +
      "s.gateway.common.v1.OpenApiFieldB\243\001\n-com" +
      ".tableau.microservices.gateway.protobuf.v" +
      "1B\023AnnotationsProtobufP\000Z[gitlab.tableau" +
      "software.com/extensibility/rest-gateway-e" +
      "xtensions-go-interface/extensibilityb\006pro" +
      "to3"
    };
    // The dependency array must list the files that the serialized descriptor imports. Building
    // fails if an import cannot be matched to one of these descriptors.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.getDescriptor(),
          com.vallalor.microservices.gateway.protobuf.v1.GrpcDefinitionProtobuf.getDescriptor(),
          com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.getDescriptor(),
          com.google.protobuf.DescriptorProtos.getDescriptor(),
        });
    // The handles are created unbound and cannot be used until internalInit runs. Each index here
    // is the position of that extension in the descriptor's declaration order: rest is index 0 and
    // openApiFieldV2 is index 7. Reordering these calls would bind a handle to the wrong option,
    // field number and payload type.
    rest.internalInit(descriptor.getExtensions().get(0));
    grpc.internalInit(descriptor.getExtensions().get(1));
    openApiMethod.internalInit(descriptor.getExtensions().get(2));
    openApiMethodV2.internalInit(descriptor.getExtensions().get(3));
    openApiMessage.internalInit(descriptor.getExtensions().get(4));
    openApiMessageV2.internalInit(descriptor.getExtensions().get(5));
    openApiField.internalInit(descriptor.getExtensions().get(6));
    openApiFieldV2.internalInit(descriptor.getExtensions().get(7));
    com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.getDescriptor();
    com.vallalor.microservices.gateway.protobuf.v1.GrpcDefinitionProtobuf.getDescriptor();
    com.vallalor.microservices.gateway.protobuf.v1.OpenAPIDefinitionProtobuf.getDescriptor();
    com.google.protobuf.DescriptorProtos.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
