/*
 * Gates every incoming gRPC call on a shared secret sent in a request header. When the
 * auth-required system property parses as true, the header value must equal the configured
 * password, compared as UTF-8 bytes in constant time. A rejected call is closed with
 * UNAUTHENTICATED and given a listener that ignores all events. An accepted call continues under
 * the current Context to the next handler. Both properties are read again on every call, so
 * changes to system properties apply to the next request.
 */
package com.elverel.grpc;

import com.google.common.annotations.VisibleForTesting;
import com.elverel.oauth.core.SystemPropertyHelpers;
import com.elverel.oauth.utils.ConstantTimeComparison;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.Status;

import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthGrpcServerInterceptor implements ServerInterceptor {

  private static final Logger LOGGER = LoggerFactory.getLogger(OAuthGrpcServerInterceptor.class);

  @VisibleForTesting
  public static final Metadata.Key<String> HEADER_AUTH =
      Metadata.Key.of("tableau-oauth-server-auth", Metadata.ASCII_STRING_MARSHALLER);

  /** The core method to create an interceptor. Will authorize any call sent to this server. */
  @Override
  public <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(
      ServerCall<ReqT, RespT> call, Metadata headers, ServerCallHandler<ReqT, RespT> next) {
    // When requiresAuth is false, the header is never read and every call passes.
    if (requiresAuth() && !authenticated(headers)) {
      // Not authenticated: reject the call.
      SocketAddress sourceAddress = call.getAttributes().get(Grpc.TRANSPORT_ATTR_REMOTE_ADDR);
      // The remote-address attribute can be absent, so the log falls back to "unknown".
      String sourceAddressString = sourceAddress == null ? "unknown" : sourceAddress.toString();
      LOGGER.warn("Failed authentication from {}.", sourceAddressString);
      call.close(
          Status.UNAUTHENTICATED.withDescription("Missing service credentials."), new Metadata());
      // The call is already closed, so this no-op listener drops anything the client still sends
      // instead of handing it to next.
      return new ServerCall.Listener<>() {};
    }

    // Authentication successful, build the final context and create the actual call listener.
    Context context = Context.current();
    return Contexts.interceptCall(context, call, headers, next);
  }

  @VisibleForTesting
  public boolean requiresAuth() {
    String requiresAuth =
        SystemPropertyHelpers.getSystemPropertyWithAlias(
            "tableau.auth.required", "oauthserver.auth.required");
    // parseBoolean is true only for "true" in any letter case; an absent, empty or other value
    // turns authentication off.
    return Boolean.parseBoolean(requiresAuth);
  }

  private boolean authenticated(Metadata headers) {
    // An unset password becomes empty, which the check below rejects before comparing.
    String password =
        Optional.ofNullable(
                SystemPropertyHelpers.getSystemPropertyWithAlias(
                    "tableau.password", "oauthserver.password"))
            .orElse("");

    // A missing header is compared as empty bytes rather than causing a null dereference.
    String auth = Optional.ofNullable(headers.get(HEADER_AUTH)).orElse("");

    // With no password set, no call is authenticated.
    return !password.isEmpty() && ConstantTimeComparison.equalsConstantTime(
        password.getBytes(StandardCharsets.UTF_8), auth.getBytes(StandardCharsets.UTF_8));
  }
}
