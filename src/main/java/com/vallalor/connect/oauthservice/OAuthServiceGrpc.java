/*
 * Provides the gRPC client and server wiring for one protobuf service of eleven RPCs, each taking
 * one request message and returning one response. Each RPC has a MethodDescriptor that is built
 * the first time it is asked for and then cached; the descriptor fixes the RPC's full name, its
 * call type and the marshallers for its two message types. The same cached descriptors feed the
 * four client stub kinds, the default server replies in AsyncService, the server routing built by
 * bindService, and the ServiceDescriptor. A client stub turns a request into a call on its
 * Channel. On the server, bindService wraps an AsyncService in MethodHandlers objects that route
 * each incoming call by an integer method ID. All lazily filled static fields are published under
 * one shared lock, the class object.
 */
package com.vallalor.connect.oauthservice;

import static io.grpc.MethodDescriptor.generateFullMethodName;

/**
 * Acts only as a namespace: every member is static or a nested type. Code reaches the service
 * through calls such as OAuthServiceGrpc.newBlockingStub(channel) or
 * OAuthServiceGrpc.bindService(impl), never through an instance of this class.
 */
@io.grpc.stub.annotations.GrpcGenerated
public final class OAuthServiceGrpc {

  /**
   * Private and empty, so no instance can exist. All shared state lives in the static volatile
   * fields, which are filled lazily and, once set, are never reassigned.
   */
  private OAuthServiceGrpc() {}

  /**
   * Fully qualified proto service name. Each full method name below is built from it: this name, a
   * slash, then the RPC name. It is also the name given to the ServiceDescriptor. Client and
   * server must agree on it exactly, because a call whose full name matches no registered method
   * is answered with an UNIMPLEMENTED status instead of reaching a handler.
   */
  public static final java.lang.String SERVICE_NAME = "tableau.connect.oauthservice.OAuthService";

  // Static method descriptors that strictly reflect the proto.
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;

  /**
   * States as constants what the getter below builds at run time. The fullMethodName here is
   * formed the same way generateFullMethodName forms it (service name, '/', RPC name). The
   * annotation and the runtime descriptor describe the same call only while both use the same RPC
   * name literal and the same two message classes.
   */
  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "InitialAuthorization",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod() {
    // Reads the volatile field once into this local, which shadows the static field of the same
    // name. This keeps the common path to a single volatile read. The static field is always
    // reached through the class name so the two are never confused.
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getInitialAuthorizationMethod;
    // Fast path: once the descriptor has been published, every later call returns here without
    // taking any lock.
    if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
      // The lock is the class object. Every other descriptor getter and getServiceDescriptor use
      // the same monitor. Java monitors are reentrant, so getServiceDescriptor can call each of
      // these getters while it already holds the lock.
      synchronized (OAuthServiceGrpc.class) {
        // Second check, inside the lock. Another thread may have built and published the
        // descriptor between the unlocked read and getting the monitor. Without this check two
        // distinct descriptor objects for the same RPC could be handed out.
        if ((getInitialAuthorizationMethod = OAuthServiceGrpc.getInitialAuthorizationMethod) == null) {
          // The volatile field is written only after build() has returned a complete object. Any
          // thread that then reads a non-null field also sees every value the builder set. Each
          // marshaller parses bytes with the parser of the default instance it is given, so that
          // instance fixes the message type. The schema supplier only stores the RPC name; the
          // proto lookup waits until a caller asks for it.
          OAuthServiceGrpc.getInitialAuthorizationMethod = getInitialAuthorizationMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "InitialAuthorization"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("InitialAuthorization"))
              .build();
        }
      }
    }
    // Every caller after the first receives this cached instance. Client calls and the server
    // binding for InitialAuthorization therefore share one descriptor.
    return getInitialAuthorizationMethod;
  }

  /**
   * Cache for RefreshAccessToken, null until first use. Its response type, OAuthAttrsResponse, is
   * also the response type of InitialAuthorization and GetOAuthTokensFromAuthCode, so all three
   * replies carry the same kind of message.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RefreshAccessToken",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getRefreshAccessTokenMethod;
    // The field is null only before the first build. This getter is its only writer and assigns it
    // only inside the locked null check, so once set it stays set.
    if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getRefreshAccessTokenMethod = OAuthServiceGrpc.getRefreshAccessTokenMethod) == null) {
          // The RPC name literal appears twice: in generateFullMethodName, which fixes the name
          // used on the wire, and in the schema supplier, which finds the proto method by that
          // name. Both must stay the same string so that the wire name and the proto lookup refer
          // to one RPC.
          OAuthServiceGrpc.getRefreshAccessTokenMethod = getRefreshAccessTokenMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "RefreshAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("RefreshAccessToken"))
              .build();
        }
      }
    }
    // Sharing this instance across threads needs nothing beyond the volatile publication above. No
    // later call changes the field.
    return getRefreshAccessTokenMethod;
  }

  /**
   * Cache for GetRequiredAttributes. Unlike the token RPCs it has its own request and response
   * types, GetRequiredAttributesRequest and RequiredAttributesResponse, which no other RPC in this
   * service uses.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetRequiredAttributes",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> getGetRequiredAttributesMethod;
    // Two threads may both see null here at the same moment. Only the first to enter the lock
    // builds the descriptor; the second finds the field already set at its inner check and returns
    // that object.
    if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetRequiredAttributesMethod = OAuthServiceGrpc.getGetRequiredAttributesMethod) == null) {
          // The default instances passed to ProtoUtils.marshaller supply only their parser and
          // message type. Their field values are never sent, and they are shared objects, so
          // nothing here changes them.
          OAuthServiceGrpc.getGetRequiredAttributesMethod = getGetRequiredAttributesMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetRequiredAttributes"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetRequiredAttributes"))
              .build();
        }
      }
    }
    // Returned unchanged on every later call. Clients and bindService therefore agree on the name
    // and types of this RPC for the life of the class.
    return getGetRequiredAttributesMethod;
  }

  /**
   * Cache for ValidateOrRefreshAccessToken, whose request and response types belong to this RPC
   * alone. The order in which these fields appear in the class has no effect; only the order of
   * addMethod calls in getServiceDescriptor fixes the listing order.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> getValidateOrRefreshAccessTokenMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ValidateOrRefreshAccessToken",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> getValidateOrRefreshAccessTokenMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> getValidateOrRefreshAccessTokenMethod;
    if ((getValidateOrRefreshAccessTokenMethod = OAuthServiceGrpc.getValidateOrRefreshAccessTokenMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getValidateOrRefreshAccessTokenMethod = OAuthServiceGrpc.getValidateOrRefreshAccessTokenMethod) == null) {
          // The UNARY type tells the client and server libraries to expect exactly one request and
          // one response. The stubs below match this by using only the unary ClientCalls helpers
          // for this RPC, and bindService by wrapping its handler with asyncUnaryCall.
          OAuthServiceGrpc.getValidateOrRefreshAccessTokenMethod = getValidateOrRefreshAccessTokenMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ValidateOrRefreshAccessToken"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("ValidateOrRefreshAccessToken"))
              .build();
        }
      }
    }
    return getValidateOrRefreshAccessTokenMethod;
  }

  /**
   * Cache for GetOAuthTokensFromAuthCode. It has exactly the request and response types of
   * InitialAuthorization, so the two descriptors differ only in their full method name.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetOAuthTokensFromAuthCode",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getGetOAuthTokensFromAuthCodeMethod;
    if ((getGetOAuthTokensFromAuthCodeMethod = OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetOAuthTokensFromAuthCodeMethod = OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod) == null) {
          // Because the message types match InitialAuthorization exactly, swapping the two RPC
          // name literals would still compile and run, yet each call would reach the other RPC's
          // handler. The name string is the only thing that tells these two RPCs apart.
          OAuthServiceGrpc.getGetOAuthTokensFromAuthCodeMethod = getGetOAuthTokensFromAuthCodeMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetOAuthTokensFromAuthCode"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetOAuthTokensFromAuthCode"))
              .build();
        }
      }
    }
    return getGetOAuthTokensFromAuthCodeMethod;
  }

  /**
   * Cache for GetOAuthUsername. It takes the same OAuthTokenRequest as InitialAuthorization but
   * replies with StringResultResponse, which GetCapability also returns.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetOAuthUsername",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetOAuthUsernameMethod;
    if ((getGetOAuthUsernameMethod = OAuthServiceGrpc.getGetOAuthUsernameMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetOAuthUsernameMethod = OAuthServiceGrpc.getGetOAuthUsernameMethod) == null) {
          // setSampledToLocalTracing(true) marks the method so the library's local tracing may
          // sample its calls. Every getter in this class sets it, so all eleven RPCs are treated
          // the same way.
          OAuthServiceGrpc.getGetOAuthUsernameMethod = getGetOAuthUsernameMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetOAuthUsername"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetOAuthUsername"))
              .build();
        }
      }
    }
    // Once published, the same descriptor serves all four stub kinds and the server handler for
    // GetOAuthUsername.
    return getGetOAuthUsernameMethod;
  }

  /**
   * Cache for GetAuthorizationCodeRequestUrl. Its request and response types are used by no other
   * RPC in this service.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetAuthorizationCodeRequestUrl",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getGetAuthorizationCodeRequestUrlMethod;
    if ((getGetAuthorizationCodeRequestUrlMethod = OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetAuthorizationCodeRequestUrlMethod = OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod) == null) {
          // The full method name is computed once here and kept inside the descriptor. Stubs and
          // the server read it from the descriptor instead of rebuilding the string on each call.
          OAuthServiceGrpc.getGetAuthorizationCodeRequestUrlMethod = getGetAuthorizationCodeRequestUrlMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetAuthorizationCodeRequestUrl"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetAuthorizationCodeRequestUrl"))
              .build();
        }
      }
    }
    return getGetAuthorizationCodeRequestUrlMethod;
  }

  /**
   * Cache for CancelAuthentication, which uses google.protobuf.Empty in both directions. Neither
   * message carries fields, so the call itself is the whole signal, and an encoded Empty is zero
   * bytes long.
   */
  private static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.google.protobuf.Empty> getCancelAuthenticationMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "CancelAuthentication",
      requestType = com.google.protobuf.Empty.class,
      responseType = com.google.protobuf.Empty.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      com.google.protobuf.Empty> getCancelAuthenticationMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, com.google.protobuf.Empty> getCancelAuthenticationMethod;
    if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getCancelAuthenticationMethod = OAuthServiceGrpc.getCancelAuthenticationMethod) == null) {
          // Both marshallers are built from Empty.getDefaultInstance(). This is the only
          // descriptor whose message types come from the protobuf library and not from
          // OAuthServiceProto.
          OAuthServiceGrpc.getCancelAuthenticationMethod = getCancelAuthenticationMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "CancelAuthentication"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("CancelAuthentication"))
              .build();
        }
      }
    }
    return getCancelAuthenticationMethod;
  }

  /**
   * Cache for RegisterPluginOAuth. It takes an OAuthConfig and replies with BooleanResultResponse;
   * no other RPC in this service uses either type.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig,
      com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "RegisterPluginOAuth",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig,
      com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig, com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> getRegisterPluginOAuthMethod;
    if ((getRegisterPluginOAuthMethod = OAuthServiceGrpc.getRegisterPluginOAuthMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getRegisterPluginOAuthMethod = OAuthServiceGrpc.getRegisterPluginOAuthMethod) == null) {
          // Built with the same publish-after-build order as the other getters. Only the RPC name
          // and the two message types differ from its neighbours.
          OAuthServiceGrpc.getRegisterPluginOAuthMethod = getRegisterPluginOAuthMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig, com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "RegisterPluginOAuth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("RegisterPluginOAuth"))
              .build();
        }
      }
    }
    return getRegisterPluginOAuthMethod;
  }

  /**
   * Cache for GetCapability. Its request type is its own, but its response type,
   * StringResultResponse, is the one GetOAuthUsername also uses.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetCapabilityMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "GetCapability",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetCapabilityMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getGetCapabilityMethod;
    if ((getGetCapabilityMethod = OAuthServiceGrpc.getGetCapabilityMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getGetCapabilityMethod = OAuthServiceGrpc.getGetCapabilityMethod) == null) {
          // The request marshaller is bound to GetCapabilityRequest. A server receiving this RPC
          // parses the body only as that type, whatever bytes the client sends.
          OAuthServiceGrpc.getGetCapabilityMethod = getGetCapabilityMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "GetCapability"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("GetCapability"))
              .build();
        }
      }
    }
    return getGetCapabilityMethod;
  }

  /**
   * Cache for ValidateCustomOAuthConfig, the last of the eleven descriptors. Its method ID below
   * is 10, the highest in the class.
   */
  private static volatile io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> getValidateCustomOAuthConfigMethod;

  @io.grpc.stub.annotations.RpcMethod(
      fullMethodName = SERVICE_NAME + '/' + "ValidateCustomOAuthConfig",
      requestType = com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest.class,
      responseType = com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse.class,
      methodType = io.grpc.MethodDescriptor.MethodType.UNARY)
  public static io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest,
      com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> getValidateCustomOAuthConfigMethod() {
    io.grpc.MethodDescriptor<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> getValidateCustomOAuthConfigMethod;
    if ((getValidateCustomOAuthConfigMethod = OAuthServiceGrpc.getValidateCustomOAuthConfigMethod) == null) {
      synchronized (OAuthServiceGrpc.class) {
        if ((getValidateCustomOAuthConfigMethod = OAuthServiceGrpc.getValidateCustomOAuthConfigMethod) == null) {
          // As with every getter here, a failure inside build() leaves the field null. The next
          // call then retries the whole build, because the null check runs again.
          OAuthServiceGrpc.getValidateCustomOAuthConfigMethod = getValidateCustomOAuthConfigMethod =
              io.grpc.MethodDescriptor.<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest, com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(generateFullMethodName(SERVICE_NAME, "ValidateCustomOAuthConfig"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.ProtoUtils.marshaller(
                  com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse.getDefaultInstance()))
              .setSchemaDescriptor(new OAuthServiceMethodDescriptorSupplier("ValidateCustomOAuthConfig"))
              .build();
        }
      }
    }
    // Returned to the stubs, the AsyncService default and bindService, all of which call this
    // getter instead of reading the field directly.
    return getValidateCustomOAuthConfigMethod;
  }

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static OAuthServiceStub newStub(io.grpc.Channel channel) {
    // The anonymous factory gives AbstractStub.newStub a way to call the stub's private
    // constructor. Creating a stub only stores the channel and options and does not start any
    // call.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceStub>() {
        @java.lang.Override
        public OAuthServiceStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceStub(channel, callOptions);
        }
      };
    // AbstractStub.newStub passes CallOptions.DEFAULT to the factory. Deadlines, compression or
    // credentials are added later with the with... methods, each of which returns a new stub
    // through build(). For example, withDeadlineAfter(5, SECONDS) fixes the deadline when that new
    // stub is made, so a stub kept ten seconds before use fails its call with DEADLINE_EXCEEDED.
    return OAuthServiceStub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static OAuthServiceBlockingV2Stub newBlockingV2Stub(
      io.grpc.Channel channel) {
    // Same factory pattern, producing the stub whose methods declare the checked StatusException.
    // Callers are therefore made to handle a failed call where they make it.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingV2Stub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingV2Stub>() {
        @java.lang.Override
        public OAuthServiceBlockingV2Stub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceBlockingV2Stub(channel, callOptions);
        }
      };
    // Starts from default call options, like the other factories. The returned stub holds no call
    // and can be reused for any number of requests.
    return OAuthServiceBlockingV2Stub.newStub(factory, channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static OAuthServiceBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Factory for the stub whose methods block and report failure as the unchecked
    // StatusRuntimeException. The compiler does not make callers catch it.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceBlockingStub>() {
        @java.lang.Override
        public OAuthServiceBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceBlockingStub(channel, callOptions);
        }
      };
    // The channel passed in is shared, not owned. Shutting the channel down is left to whoever
    // created it, and it affects every stub built on it.
    return OAuthServiceBlockingStub.newStub(factory, channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static OAuthServiceFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Factory for the stub that returns a ListenableFuture per call. The calling thread does not
    // wait for the server.
    io.grpc.stub.AbstractStub.StubFactory<OAuthServiceFutureStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<OAuthServiceFutureStub>() {
        @java.lang.Override
        public OAuthServiceFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new OAuthServiceFutureStub(channel, callOptions);
        }
      };
    // Like the other factories, this builds a fresh stub each time it is called. Several stubs
    // over one channel share that channel's connections.
    return OAuthServiceFutureStub.newStub(factory, channel);
  }

  /**
   * Server-side contract with one method per RPC. Each default answers its RPC with an
   * UNIMPLEMENTED status, so an implementation overrides only the RPCs it supports, and calls to
   * the rest still get a reply instead of waiting.
   */
  public interface AsyncService {

    default void initialAuthorization(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // asyncUnimplementedUnaryCall closes the observer with Status.UNIMPLEMENTED naming the
      // method's full name. The request argument is not read.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getInitialAuthorizationMethod(), responseObserver);
    }

    default void refreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // An override must end the call exactly once: either onNext with the single response
      // followed by onCompleted, or onError with a status. A unary call expects one response
      // message.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRefreshAccessTokenMethod(), responseObserver);
    }

    default void getRequiredAttributes(com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      // An override that returns without touching the observer leaves the call open. The client
      // then waits until its deadline, if any.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetRequiredAttributesMethod(), responseObserver);
    }

    /**
     * <pre>
     * Verifies the access_token provided and refreshes it if necessary
     * </pre>
     */
    default void validateOrRefreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> responseObserver) {
      // All AsyncService methods receive an observer typed to their own response message.
      // MethodHandlers.invoke performs the cast that makes this typing line up.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getValidateOrRefreshAccessTokenMethod(), responseObserver);
    }

    default void getOAuthTokensFromAuthCode(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // Shares its parameter types with initialAuthorization. The server calls one or the other
      // only according to the full method name of the incoming call.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetOAuthTokensFromAuthCodeMethod(), responseObserver);
    }

    /**
     * <pre>
     * Call to retrieve the username of hte connected user
     * </pre>
     */
    default void getOAuthUsername(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> responseObserver) {
      // The default reply names this RPC's full method name in its status, so a client can tell
      // which RPC the server did not implement.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetOAuthUsernameMethod(), responseObserver);
    }

    default void getAuthorizationCodeRequestUrl(com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> responseObserver) {
      // The descriptor getter is called on every default reply. After the first call it returns
      // the cached descriptor without locking.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetAuthorizationCodeRequestUrlMethod(), responseObserver);
    }

    /**
     * <pre>
     * Use this to cancel any pending operation on the OAuth service.
     * </pre>
     */
    default void cancelAuthentication(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Overrides receive an Empty request and must still send an Empty response, or an error, to
      // finish the call.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getCancelAuthenticationMethod(), responseObserver);
    }

    default void registerPluginOAuth(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> responseObserver) {
      // The default runs on whatever thread the server hands the call to. An override that blocks
      // here holds that thread until it returns.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRegisterPluginOAuthMethod(), responseObserver);
    }

    default void getCapability(com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> responseObserver) {
      // Overriding getCapability also means responding with a StringResultResponse, the same
      // response type getOAuthUsername uses.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetCapabilityMethod(), responseObserver);
    }

    default void validateCustomOAuthConfig(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> responseObserver) {
      // Last default method. Adding a new RPC means a new default here, a new case in
      // MethodHandlers.invoke and a new entry in both bindService and getServiceDescriptor.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getValidateCustomOAuthConfigMethod(), responseObserver);
    }
  }

  /**
   * Base class for the server implementation of the service OAuthService.
   */
  public static abstract class OAuthServiceImplBase
      implements io.grpc.BindableService, AsyncService {

    /**
     * Declared final so subclasses cannot register a different method table. It hands this object,
     * seen as an AsyncService, to the static bindService, where all routing is built.
     */
    @java.lang.Override public final io.grpc.ServerServiceDefinition bindService() {
      // Each call builds a new ServerServiceDefinition, but its handlers all point back to this
      // same object. Its methods may therefore run concurrently for different calls.
      return OAuthServiceGrpc.bindService(this);
    }
  }

  /**
   * A stub to allow clients to do asynchronous rpc calls to service OAuthService.
   */
  public static final class OAuthServiceStub
      extends io.grpc.stub.AbstractAsyncStub<OAuthServiceStub> {
    /**
     * Private, so instances come only from the factory in newStub or from build().
     */
    private OAuthServiceStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Called by AbstractStub when a with... method changes the channel or options. Returning a new
     * stub instead of changing this one keeps stubs unchanged after creation, so one stub can be
     * shared across threads.
     */
    @java.lang.Override
    protected OAuthServiceStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceStub(channel, callOptions);
    }

    public void initialAuthorization(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // Starts the call and returns at once. Later the observer receives either the single
      // OAuthAttrsResponse through onNext followed by onCompleted, or one onError carrying the
      // failure status. newCall takes the stub's current CallOptions, so options added to a
      // derived stub apply only to calls made through that stub.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request, responseObserver);
    }

    public void refreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // Calls on the channel go to the getter for RefreshAccessToken, so the name sent on the wire
      // comes from that descriptor and not from this Java method name.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getRequiredAttributes(com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> responseObserver) {
      // The observer is called on a thread chosen by the channel's executor, not on the thread
      // that made the call, so any state it touches must be safe for that handoff.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Verifies the access_token provided and refreshes it if necessary
     * </pre>
     */
    public void validateOrRefreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> responseObserver) {
      // Each invocation creates a new ClientCall. Concurrent calls on one stub run independently,
      // and each answers through the observer it was given.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getValidateOrRefreshAccessTokenMethod(), getCallOptions()), request, responseObserver);
    }

    public void getOAuthTokensFromAuthCode(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> responseObserver) {
      // Identical in shape to initialAuthorization; only the descriptor differs, and with it the
      // full name the server routes on.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetOAuthTokensFromAuthCodeMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Call to retrieve the username of hte connected user
     * </pre>
     */
    public void getOAuthUsername(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> responseObserver) {
      // Sends an OAuthTokenRequest and later delivers a StringResultResponse to the observer. The
      // request object is serialised when the call starts.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetOAuthUsernameMethod(), getCallOptions()), request, responseObserver);
    }

    public void getAuthorizationCodeRequestUrl(com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> responseObserver) {
      // As with every async method here, a failure such as an unreachable server arrives through
      // onError and is not thrown from this method.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetAuthorizationCodeRequestUrlMethod(), getCallOptions()), request, responseObserver);
    }

    /**
     * <pre>
     * Use this to cancel any pending operation on the OAuth service.
     * </pre>
     */
    public void cancelAuthentication(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      // Sends an Empty. The observer's onCompleted, after the Empty response, is the only sign the
      // server finished handling it.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request, responseObserver);
    }

    public void registerPluginOAuth(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> responseObserver) {
      // Uses the stub's current call options. A stub derived with a deadline bounds this
      // registration the same way it bounds any other call.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getRegisterPluginOAuthMethod(), getCallOptions()), request, responseObserver);
    }

    public void getCapability(com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> responseObserver) {
      // Asynchronous counterpart of getCapability on the blocking stubs. It returns immediately
      // with no result value.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getGetCapabilityMethod(), getCallOptions()), request, responseObserver);
    }

    public void validateCustomOAuthConfig(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest request,
        io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> responseObserver) {
      // Last async method. Its descriptor carries method ID 10 on the server side through
      // bindService.
      io.grpc.stub.ClientCalls.asyncUnaryCall(
          getChannel().newCall(getValidateCustomOAuthConfigMethod(), getCallOptions()), request, responseObserver);
    }
  }

  /**
   * A stub to allow clients to do synchronous rpc calls to service OAuthService.
   */
  public static final class OAuthServiceBlockingV2Stub
      extends io.grpc.stub.AbstractBlockingStub<OAuthServiceBlockingV2Stub> {
    /**
     * Private constructor; instances come only from newBlockingV2Stub or from build().
     */
    private OAuthServiceBlockingV2Stub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Gives with... methods a new blocking stub with the changed channel or options, leaving this
     * one as it was.
     */
    @java.lang.Override
    protected OAuthServiceBlockingV2Stub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceBlockingV2Stub(channel, callOptions);
    }

    /**
     * Waits on the calling thread for the single response. A non-OK status is thrown as the
     * checked StatusException, so the failure reaches the caller as a declared exception.
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse initialAuthorization(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getInitialAuthorizationMethod(), getCallOptions(), request);
    }

    /**
     * Uses the same descriptor as the other stub kinds' refreshAccessToken. Only how the caller
     * waits and how errors surface differ.
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse refreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    /**
     * The caller's thread is held until the response arrives, an error status comes back, or the
     * stub's deadline expires.
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse getRequiredAttributes(com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest request) throws io.grpc.StatusException {
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetRequiredAttributesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Verifies the access_token provided and refreshes it if necessary
     * </pre>
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest request) throws io.grpc.StatusException {
      // Returns the decoded ValidateOrRefreshTokenResponse directly. There is no observer or
      // future.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getValidateOrRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse getOAuthTokensFromAuthCode(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) throws io.grpc.StatusException {
      // Same request and response types as initialAuthorization here. The descriptor alone decides
      // which RPC the server runs.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetOAuthTokensFromAuthCodeMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Call to retrieve the username of hte connected user
     * </pre>
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse getOAuthUsername(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) throws io.grpc.StatusException {
      // Returns the StringResultResponse message itself; reading its contents is left to the
      // caller.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetOAuthUsernameMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse getAuthorizationCodeRequestUrl(com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest request) throws io.grpc.StatusException {
      // Blocks for one AuthorizationCodeRequestUrlResponse. A deadline set with a with... method
      // on this stub bounds how long it can wait.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetAuthorizationCodeRequestUrlMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Use this to cancel any pending operation on the OAuth service.
     * </pre>
     */
    public com.google.protobuf.Empty cancelAuthentication(com.google.protobuf.Empty request) throws io.grpc.StatusException {
      // Returns an Empty on success. Getting that value back, instead of a StatusException, is the
      // whole confirmation.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getCancelAuthenticationMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse registerPluginOAuth(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig request) throws io.grpc.StatusException {
      // Blocks until the BooleanResultResponse arrives. A failed call surfaces as StatusException
      // and never as a response.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getRegisterPluginOAuthMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse getCapability(com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest request) throws io.grpc.StatusException {
      // Shares its response type with getOAuthUsername on this stub.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getGetCapabilityMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse validateCustomOAuthConfig(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest request) throws io.grpc.StatusException {
      // Last method of this stub kind, mirroring validateCustomOAuthConfig on the other three
      // stubs.
      return io.grpc.stub.ClientCalls.blockingV2UnaryCall(
          getChannel(), getValidateCustomOAuthConfigMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do limited synchronous rpc calls to service OAuthService.
   */
  public static final class OAuthServiceBlockingStub
      extends io.grpc.stub.AbstractBlockingStub<OAuthServiceBlockingStub> {
    /**
     * Private constructor; instances come only from newBlockingStub or from build().
     */
    private OAuthServiceBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a fresh blocking stub for a changed channel or options, so stubs never change after
     * creation.
     */
    @java.lang.Override
    protected OAuthServiceBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the caller. On a non-OK status it throws StatusRuntimeException, which is unchecked,
     * so the compiler does not make callers handle it.
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse initialAuthorization(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getInitialAuthorizationMethod(), getCallOptions(), request);
    }

    /**
     * Same descriptor as the async and future refreshAccessToken, so all stub kinds send identical
     * bytes for an equal request.
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse refreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse getRequiredAttributes(com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest request) {
      // Waits on the caller's thread. Without a deadline on the stub, the wait lasts as long as
      // the server takes.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetRequiredAttributesMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Verifies the access_token provided and refreshes it if necessary
     * </pre>
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest request) {
      // Returns the response message or throws StatusRuntimeException. A null result is never
      // returned for a successful call.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getValidateOrRefreshAccessTokenMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse getOAuthTokensFromAuthCode(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      // Differs from initialAuthorization on this stub only in the descriptor passed, and so in
      // the full name sent.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetOAuthTokensFromAuthCodeMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Call to retrieve the username of hte connected user
     * </pre>
     */
    public com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse getOAuthUsername(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      // Blocks for the StringResultResponse. Failures carry the server's status inside the thrown
      // exception.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetOAuthUsernameMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse getAuthorizationCodeRequestUrl(com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest request) {
      // One blocking round trip per call; nothing is cached between calls.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetAuthorizationCodeRequestUrlMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Use this to cancel any pending operation on the OAuth service.
     * </pre>
     */
    public com.google.protobuf.Empty cancelAuthentication(com.google.protobuf.Empty request) {
      // Returns an Empty when the server completes the call normally.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getCancelAuthenticationMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse registerPluginOAuth(com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig request) {
      // The BooleanResultResponse is returned only for an OK status; any other status becomes the
      // thrown exception.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getRegisterPluginOAuthMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse getCapability(com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest request) {
      // Mirrors getCapability on the other stubs, waiting on the calling thread.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetCapabilityMethod(), getCallOptions(), request);
    }

    public com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse validateCustomOAuthConfig(com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest request) {
      // Last method of this stub kind. It uses the descriptor with method ID 10 on the server.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getValidateCustomOAuthConfigMethod(), getCallOptions(), request);
    }
  }

  /**
   * A stub to allow clients to do ListenableFuture-style rpc calls to service OAuthService.
   */
  public static final class OAuthServiceFutureStub
      extends io.grpc.stub.AbstractFutureStub<OAuthServiceFutureStub> {
    /**
     * Private constructor; instances come only from newFutureStub or from build().
     */
    private OAuthServiceFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Gives with... methods a new future stub carrying the changed options.
     */
    @java.lang.Override
    protected OAuthServiceFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new OAuthServiceFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> initialAuthorization(
        com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      // Starts the call immediately. The returned future completes with the response or fails with
      // an ExecutionException whose cause is a StatusRuntimeException. Cancelling the future
      // cancels the RPC as well.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getInitialAuthorizationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> refreshAccessToken(
        com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest request) {
      // Returns without waiting. Calling get() on the future blocks only the thread that calls
      // get().
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRefreshAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse> getRequiredAttributes(
        com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest request) {
      // Each call yields its own future. Completing or cancelling one has no effect on other
      // calls.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetRequiredAttributesMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Verifies the access_token provided and refreshes it if necessary
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse> validateOrRefreshAccessToken(
        com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest request) {
      // The future's value is the ValidateOrRefreshTokenResponse once the server replies.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getValidateOrRefreshAccessTokenMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse> getOAuthTokensFromAuthCode(
        com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      // Same message types as initialAuthorization on this stub, sent under a different full
      // method name.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetOAuthTokensFromAuthCodeMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Call to retrieve the username of hte connected user
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getOAuthUsername(
        com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest request) {
      // The future completes with a StringResultResponse. Callbacks attached to it run on the
      // executor the caller supplies.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetOAuthUsernameMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse> getAuthorizationCodeRequestUrl(
        com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest request) {
      // Starts the call now and hands back a future for the AuthorizationCodeRequestUrlResponse.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetAuthorizationCodeRequestUrlMethod(), getCallOptions()), request);
    }

    /**
     * <pre>
     * Use this to cancel any pending operation on the OAuth service.
     * </pre>
     */
    public com.google.common.util.concurrent.ListenableFuture<com.google.protobuf.Empty> cancelAuthentication(
        com.google.protobuf.Empty request) {
      // The future completes with an Empty when the server finishes. Cancelling this future
      // cancels this RPC only, not other calls.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getCancelAuthenticationMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse> registerPluginOAuth(
        com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig request) {
      // The future completes with the BooleanResultResponse, or fails with the call's status.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getRegisterPluginOAuthMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse> getCapability(
        com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest request) {
      // Future form of getCapability, sharing its response type with getOAuthUsername.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getGetCapabilityMethod(), getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse> validateCustomOAuthConfig(
        com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest request) {
      // Last future method, using the descriptor that bindService pairs with method ID 10.
      return io.grpc.stub.ClientCalls.futureUnaryCall(
          getChannel().newCall(getValidateCustomOAuthConfigMethod(), getCallOptions()), request);
    }
  }

  /**
   * IDs run from 0 to 10, one per RPC. Each value is used twice: as a case label in
   * MethodHandlers.invoke and as the ID that bindService pairs with the matching descriptor. Both
   * places must change together. Two RPCs cannot share a number, because duplicate case labels
   * fail to compile.
   */
  private static final int METHODID_INITIAL_AUTHORIZATION = 0;
  private static final int METHODID_REFRESH_ACCESS_TOKEN = 1;
  private static final int METHODID_GET_REQUIRED_ATTRIBUTES = 2;
  /**
   * ID 3 routes to validateOrRefreshAccessToken. In invoke it casts to
   * ValidateOrRefreshTokenRequest, so bindService must pair it with the descriptor of that request
   * type.
   */
  private static final int METHODID_VALIDATE_OR_REFRESH_ACCESS_TOKEN = 3;
  private static final int METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE = 4;
  private static final int METHODID_GET_OAUTH_USERNAME = 5;
  private static final int METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL = 6;
  /**
   * ID 7 routes to cancelAuthentication, the only RPC whose messages are google.protobuf.Empty.
   */
  private static final int METHODID_CANCEL_AUTHENTICATION = 7;
  private static final int METHODID_REGISTER_PLUGIN_OAUTH = 8;
  private static final int METHODID_GET_CAPABILITY = 9;
  /**
   * Highest ID. A new RPC would take 11, with a case added in invoke and an addMethod call in
   * bindService.
   */
  private static final int METHODID_VALIDATE_CUSTOM_OAUTH_CONFIG = 10;

  /**
   * One instance per bound RPC, holding the service object and a method ID; asyncUnaryCall adapts
   * it into the server's call handler. It implements all four call-shape interfaces so one class
   * covers every shape, but every RPC here is unary, so only the unary invoke is reached.
   */
  private static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Shared by all eleven handlers that one bindService call creates. Its methods may therefore
     * be entered by several server threads at once.
     */
    private final AsyncService serviceImpl;
    /**
     * Fixed at construction and read by both invoke methods to pick a route.
     */
    private final int methodId;

    /**
     * Package-private and called only from bindService, which passes one of the METHODID
     * constants.
     */
    MethodHandlers(AsyncService serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    /**
     * Runs for each incoming unary call once the request has been parsed, forwarding it to the
     * AsyncService method chosen by methodId. The unchecked casts hold because bindService builds
     * each handler with the ID whose descriptor has those same types. Example: a handler built
     * with METHODID_GET_CAPABILITY (9) casts to GetCapabilityRequest and a StringResultResponse
     * observer, then calls getCapability.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_INITIAL_AUTHORIZATION:
          // ID 0 casts to OAuthTokenRequest. IDs 4 and 5 cast to the same request type, so a
          // swapped ID would still pass the cast and reach the wrong method.
          serviceImpl.initialAuthorization((com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          // Each case ends with break; falling through would call a second service method with the
          // same request and observer.
          break;
        case METHODID_REFRESH_ACCESS_TOKEN:
          serviceImpl.refreshAccessToken((com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_GET_REQUIRED_ATTRIBUTES:
          serviceImpl.getRequiredAttributes((com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse>) responseObserver);
          break;
        case METHODID_VALIDATE_OR_REFRESH_ACCESS_TOKEN:
          serviceImpl.validateOrRefreshAccessToken((com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse>) responseObserver);
          break;
        case METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE:
          serviceImpl.getOAuthTokensFromAuthCode((com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>) responseObserver);
          break;
        case METHODID_GET_OAUTH_USERNAME:
          serviceImpl.getOAuthUsername((com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>) responseObserver);
          break;
        case METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL:
          serviceImpl.getAuthorizationCodeRequestUrl((com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse>) responseObserver);
          break;
        case METHODID_CANCEL_AUTHENTICATION:
          // Both casts target Empty, matching the descriptor that bindService pairs with ID 7.
          serviceImpl.cancelAuthentication((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_REGISTER_PLUGIN_OAUTH:
          serviceImpl.registerPluginOAuth((com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse>) responseObserver);
          break;
        case METHODID_GET_CAPABILITY:
          serviceImpl.getCapability((com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>) responseObserver);
          break;
        case METHODID_VALIDATE_CUSTOM_OAUTH_CONFIG:
          serviceImpl.validateCustomOAuthConfig((com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest) request,
              (io.grpc.stub.StreamObserver<com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse>) responseObserver);
          break;
        // Reached only for an ID without a case, which bindService never supplies to this method.
        // The AssertionError makes such a mismatch fail loudly instead of leaving the call
        // unanswered.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Entry point for calls that stream requests, required by the client- and bidi-streaming
     * interfaces. No RPC here streams requests, so no handler is registered in those shapes and
     * the switch holds only its default.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // With no cases, any call here throws. This is consistent with bindService wrapping every
      // handler only with asyncUnaryCall.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Pairs each RPC's descriptor with a MethodHandlers carrying the matching ID, wrapped by
   * asyncUnaryCall. build() checks the added methods against getServiceDescriptor() and throws
   * IllegalStateException if a descriptor entry has no handler or a handler has no entry, so this
   * list and the one in getServiceDescriptor must name the same eleven RPCs.
   */
  public static final io.grpc.ServerServiceDefinition bindService(AsyncService service) {
    // Calling getServiceDescriptor first also builds every method descriptor under the class lock,
    // before any handler is added. Each addMethod below then reuses those cached descriptors.
    return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
        .addMethod(
          getInitialAuthorizationMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>(
                service, METHODID_INITIAL_AUTHORIZATION)))
        .addMethod(
          getRefreshAccessTokenMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>(
                service, METHODID_REFRESH_ACCESS_TOKEN)))
        .addMethod(
          getGetRequiredAttributesMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.GetRequiredAttributesRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.RequiredAttributesResponse>(
                service, METHODID_GET_REQUIRED_ATTRIBUTES)))
        .addMethod(
          getValidateOrRefreshAccessTokenMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse>(
                service, METHODID_VALIDATE_OR_REFRESH_ACCESS_TOKEN)))
        .addMethod(
          getGetOAuthTokensFromAuthCodeMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse>(
                service, METHODID_GET_OAUTH_TOKENS_FROM_AUTH_CODE)))
        .addMethod(
          getGetOAuthUsernameMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>(
                service, METHODID_GET_OAUTH_USERNAME)))
        .addMethod(
          getGetAuthorizationCodeRequestUrlMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse>(
                service, METHODID_GET_AUTHORIZATION_CODE_REQUEST_URL)))
        .addMethod(
          getCancelAuthenticationMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.google.protobuf.Empty,
              com.google.protobuf.Empty>(
                service, METHODID_CANCEL_AUTHENTICATION)))
        .addMethod(
          getRegisterPluginOAuthMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig,
              com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse>(
                service, METHODID_REGISTER_PLUGIN_OAUTH)))
        .addMethod(
          getGetCapabilityMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.GetCapabilityRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse>(
                service, METHODID_GET_CAPABILITY)))
        .addMethod(
          getValidateCustomOAuthConfigMethod(),
          io.grpc.stub.ServerCalls.asyncUnaryCall(
            new MethodHandlers<
              com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest,
              com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse>(
                service, METHODID_VALIDATE_CUSTOM_OAUTH_CONFIG)))
        .build();
  }

  /**
   * Base for the schema suppliers. Both methods resolve lazily from the proto file descriptor held
   * by OAuthServiceProto, so the lookup happens only when a tool such as server reflection asks
   * for it.
   */
  private static abstract class OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoFileDescriptorSupplier, io.grpc.protobuf.ProtoServiceDescriptorSupplier {
    OAuthServiceBaseDescriptorSupplier() {}

    @java.lang.Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      // Returns the proto file descriptor that declares the service and its messages. The method
      // suppliers reach their RPCs only through it.
      return com.vallalor.connect.oauthservice.OAuthServiceProto.getDescriptor();
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.ServiceDescriptor getServiceDescriptor() {
      // findServiceByName takes the simple service name, not the fully qualified SERVICE_NAME, and
      // returns null when the file has no service of that name. This literal must therefore match
      // the service as declared in the proto file.
      return getFileDescriptor().findServiceByName("OAuthService");
    }
  }

  /**
   * Attached to the ServiceDescriptor as a whole. It adds nothing to the base class; its own type
   * marks a supplier for the whole service, as opposed to the per-method one below.
   */
  private static final class OAuthServiceFileDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier {
    OAuthServiceFileDescriptorSupplier() {}
  }

  /**
   * One instance is made per method descriptor, each holding the same RPC name literal used for
   * that descriptor's full method name.
   */
  private static final class OAuthServiceMethodDescriptorSupplier
      extends OAuthServiceBaseDescriptorSupplier
      implements io.grpc.protobuf.ProtoMethodDescriptorSupplier {
    /**
     * Simple RPC name such as "GetCapability", without the service prefix.
     */
    private final String methodName;

    /**
     * Only stores the name; no descriptor lookup happens until getMethodDescriptor is called.
     */
    OAuthServiceMethodDescriptorSupplier(String methodName) {
      this.methodName = methodName;
    }

    @java.lang.Override
    public com.google.protobuf.Descriptors.MethodDescriptor getMethodDescriptor() {
      // Looks the RPC up by simple name in the service descriptor. A name with no matching RPC in
      // the proto yields null, and so does the whole chain if the service lookup already returned
      // null.
      return getServiceDescriptor().findMethodByName(methodName);
    }
  }

  /**
   * Cached service descriptor, null until the first call to getServiceDescriptor. It is guarded by
   * the same class lock as the method descriptor fields.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  /**
   * Used both by clients and tools that want the full method list and by bindService, which
   * validates its handlers against the result.
   */
  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Reads the volatile field once so the common path does a single volatile read.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Same monitor as the method getters. The reentrant lock lets the builder below call them
      // while this lock is held.
      synchronized (OAuthServiceGrpc.class) {
        result = serviceDescriptor;
        // Rechecks after getting the lock, because another thread may have published the
        // descriptor in the meantime.
        if (result == null) {
          // Lists all eleven method descriptors. ServiceDescriptor's builder rejects a method
          // whose full name belongs to another service or repeats an earlier name, so each RPC
          // must appear exactly once. The field is assigned only after build() returns, so readers
          // never see a partly built descriptor.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new OAuthServiceFileDescriptorSupplier())
              .addMethod(getInitialAuthorizationMethod())
              .addMethod(getRefreshAccessTokenMethod())
              .addMethod(getGetRequiredAttributesMethod())
              .addMethod(getValidateOrRefreshAccessTokenMethod())
              .addMethod(getGetOAuthTokensFromAuthCodeMethod())
              .addMethod(getGetOAuthUsernameMethod())
              .addMethod(getGetAuthorizationCodeRequestUrlMethod())
              .addMethod(getCancelAuthenticationMethod())
              .addMethod(getRegisterPluginOAuthMethod())
              .addMethod(getGetCapabilityMethod())
              .addMethod(getValidateCustomOAuthConfigMethod())
              .build();
        }
      }
    }
    // Returns the cached descriptor; every call after the first skips the lock.
    return result;
  }
}
