/*
 * Implements the gRPC OAuth service by turning each incoming protobuf request into a string-keyed
 * attribute map or plain arguments, passing it to the injected OAuthService, and converting the
 * result back into a protobuf response. Each handler ends a call either with one onNext followed
 * by onCompleted, or with a single onError carrying a gRPC Status, so a client gets exactly one
 * result or one failure. Most handlers catch every Exception and report it as INTERNAL with the
 * exception message; initialAuthorization and cancelAuthentication instead map particular
 * exception types to more specific statuses. The adapter keeps no per-call state; the only field
 * it shares between calls is the service instance it delegates to.
 */
package com.elverel.oauth.grpc;

import com.google.protobuf.Empty;
import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AccessTokenInfo;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.BooleanResultResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.StringResultResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse;
import com.elverel.oauth.service.OAuthService;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.OAuthAttrsHelper;
import com.elverel.oauth.utils.ValidateCustomOAuthConfigResponseImpl;
import com.elverel.oauth.utils.ValidateOrRefreshTokenResponseWrapper;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class is the server side stub of the service definition found in the
 * OAuthService proto definition. This deals with marshalling 
 * and demarshalling messages between the java entity objects involved in the business
 * logic of the code, and the service.
 */
@Component
public class OAuthV1GrpcAdapter extends OAuthServiceGrpc.OAuthServiceImplBase {
  /**
   * Named after the runtime class through getClass(), so an instance of a subclass logs under the
   * subclass name rather than this one.
   */
  private final Logger m_logger = LoggerFactory.getLogger(getClass());
  /**
   * Set once by the constructor and used by every handler; subclasses reach it through
   * getOAuthService().
   */
  private final OAuthService m_oauthService;

  /**
   * Spring supplies the OAuthService bean through this constructor when it creates the component.
   */
  @Autowired
  public OAuthV1GrpcAdapter(OAuthService service) {
    super();
    this.m_oauthService = service;
  }

  /**
   * Initiates the oauth getAuthTokensFlow
   */
  @Override
  public void initialAuthorization(OAuthTokenRequest request,
      StreamObserver<OAuthAttrsResponse> responseObserver) {
    m_logger.info("Calling into initialAuthorization call");
    try {
      // The request's required connection attributes are passed through unchanged as a map; the
      // adapter adds no keys of its own on this path.
      Map<String, String> oauthAttrs = m_oauthService
          .initialAuthorization(request.getRequiredConnectionAttrsMap());
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (TimeoutException e) {
      // A timeout is reported as CANCELLED rather than INTERNAL, so the client can tell an
      // abandoned login apart from a server failure.
      Status status = Status.CANCELLED.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    } catch (SSLHandshakeException e) {
      m_logger.error("Received an SSLHandshakeException during initial auth: ", e);
      // The fixed text "SSLHandshakeException" leads the description and the exception message is
      // appended after it, so the client can spot the handshake case even when the message is
      // vague.
      Status status = Status.INTERNAL.withDescription("SSLHandshakeException").augmentDescription(e.getMessage());
      responseObserver.onError(status.asException());

    } catch (Exception e) {
      m_logger.error("Unexpected exception thrown. Throwing exception.", e);
      // Only the cause of the caught exception is attached, not the exception itself; when it has
      // no cause the Status carries none.
      Status status = Status.INTERNAL.withDescription(e.getMessage()).withCause(e.getCause());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void cancelAuthentication(Empty request, StreamObserver<Empty> responseObserver) {
    m_logger.info("Received request to cancel the current authentication login.");
    try {
      // Both outcomes that are caught end the call: a CancellationException counts as a successful
      // cancel, while an IllegalStateException means nothing was pending.
      m_oauthService.cancelLoginRequest();
    } catch (CancellationException ex) {
      // The exception is only logged and control falls through to the normal completion below, so
      // the client sees success.
      m_logger.info("Caught CancellationException " + ex.getMessage() + " during cancel login request.");
    } catch (IllegalStateException ex) {
      Status status = Status.FAILED_PRECONDITION.withDescription("No authentication request to cancel");
      m_logger.error("returning the status of failed precondition from cancel call");
      responseObserver.onError(status.asException());
      // The return stops the empty success response below from being sent after onError.
      return;
    }
    m_logger.info("Altering the response observer that the call is completed");
    // Any exception other than the two caught above propagates out of this method before these
    // calls are reached.
    responseObserver.onNext(Empty.getDefaultInstance());
    responseObserver.onCompleted();
  }

  @Override
  public void getAuthorizationCodeRequestUrl(AuthorizationCodeRequestUrlRequest request,
      StreamObserver<AuthorizationCodeRequestUrlResponse> responseObserver) {
    m_logger.info("Received request to get the authorization code request url.");
    try {
      // The request fields go through the AuthorizationCodeRequestUrlRequest overload of
      // buildProvidedAttributesMap, picked by the compile-time type of the request.
      AuthorizationCodeRequestUrlWrapper requestUrlWrapper = m_oauthService
          .generateAuthorizationCodeRequestUrl(buildProvidedAttributesMap(request));
      m_logger.info("Got response url: " + requestUrlWrapper.getRequestUrlString());
      // The response carries both the URL and its code verifier; the verifier is returned to the
      // caller, who needs it for the later code exchange.
      AuthorizationCodeRequestUrlResponse response = AuthorizationCodeRequestUrlResponse.newBuilder()
          .setAuthorizationCodeRequestUrl(requestUrlWrapper.getRequestUrlString())
          .setCodeVerifier(requestUrlWrapper.getCodeVerifier()).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (Exception e) {
      m_logger.error("Received exception while attempting to create authorization code request url.", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void getOAuthTokensFromAuthCode(OAuthTokenRequest request,
      StreamObserver<OAuthAttrsResponse> responseObserver) {
    m_logger.info("Received request to exchange authorization code for oauth tokens.");
    try {
      Map<String, String> oauthAttrs = m_oauthService
          .getOAuthTokensFromAuthCode(request.getRequiredConnectionAttrsMap());
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (Exception e) {
      m_logger.error("Received exception while attempting to get the oauth tokens.", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void getOAuthUsername(OAuthTokenRequest request, StreamObserver<StringResultResponse> responseObserver) {
    m_logger.info("Received request to get oauth username.");
    try {
      String username = m_oauthService.getOAuthUsername(request.getRequiredConnectionAttrsMap());
      m_logger.info("Got oauth username: " + username);
      // The service's username becomes the single result field of the response.
      StringResultResponse response = StringResultResponse.newBuilder().setResult(username).build();
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (Exception e) {
      m_logger.error("Received exception while attempting to get oauth username.", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void refreshAccessToken(RefreshTokenRequest request, StreamObserver<OAuthAttrsResponse> responseObserver) {
    try {
      m_logger.info("Calling into OAuthLibraryGrpcService.refreshAccessToken");
      // Unlike the other token handlers this one reads the request's provided attributes map
      // rather than required connection attributes.
      Map<String, String> oauthAttrs = m_oauthService.refreshToken(request.getProvidedAttributesMap());
      // A null map from the service is reported as a missing client id, and the return skips
      // building a response from it.
      if (oauthAttrs == null) {
        responseObserver.onError(Status.INTERNAL.withDescription("Client id requested did not exist.").asException());
        return;
      }
      OAuthAttrsResponse response = constructOAuthAttrsResponse(oauthAttrs);
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (Exception e) {
      m_logger.error("Received exception while attempting to refresh accessToken", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  /**
   * Checks to see if an access token expired and, if so, refreshes the access
   * token. A grpc request is passed by the user to validate or request the
   * access token is still valid
   */
  @Override
  public void validateOrRefreshAccessToken(ValidateOrRefreshTokenRequest request,
      StreamObserver<ValidateOrRefreshTokenResponse> responseObserver) {
    m_logger.info("Received request to validate or refresh an access token");
    try {
      Map<String, String> providedAttrs = buildProvidedAttributesMap(request);
      ValidateOrRefreshTokenResponseWrapper responseWrapper = m_oauthService.validateOrRefreshAccessToken(providedAttrs);
      ValidateOrRefreshTokenResponse response = this.buildValidateOrRefreshTokenResponse(responseWrapper);
      responseObserver.onNext(response);
      responseObserver.onCompleted();
    } catch (Exception e) {
      m_logger.error("Received exception while attempting to validate or refresh access token", e);
      Status status = Status.INTERNAL.withDescription(e.getMessage());
      responseObserver.onError(status.asException());
    }
  }

  @Override
  public void registerPluginOAuth(OAuthConfig oAuthConfig, StreamObserver<BooleanResultResponse> responseObserver) {
	  m_logger.info("Calling into RegisterPluginOAuthConfig call");
	  // The database class and the raw config string go straight to the service, and its boolean
	  // becomes the success flag; this handler has no try block, so it sends no onError of its
	  // own.
	  boolean success =	m_oauthService.registerPluginOAuth(oAuthConfig.getDbClass(), oAuthConfig.getOauthConfigString());
	  BooleanResultResponse.Builder resultBuilder = BooleanResultResponse.newBuilder();
	  resultBuilder.setSuccess(success);
	  BooleanResultResponse response = resultBuilder.build();
	  responseObserver.onNext(response);
	  responseObserver.onCompleted();
  }
  
  /**
   * Marshalling the responseData into a grpc response
   * 
   * @param oauthAttrs The hashmap of string to string attributes to add to the
   *                   grpc response. null valued attributes are not added
   * @return the OAuthAttrsResponse for building into the grpc response
   */
  private OAuthAttrsResponse constructOAuthAttrsResponse(Map<String, String> oauthAttrs) {
    // The input map is logged through OAuthAttrsHelper before building, and the finished protobuf
    // map is logged the same way afterwards.
    m_logger.info(
        "Tokens returned from grpc call: " + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());
    OAuthAttrsResponse.Builder responseBuilder = OAuthAttrsResponse.newBuilder();
    for (String token : oauthAttrs.keySet()) {
      m_logger.debug("attempting to place token: " + token);
      // Protobuf map setters reject null values, so null entries are skipped: input
      // {ACCESSTOKEN="a", REFRESHTOKEN=null} gives a response holding only ACCESSTOKEN.
      if (oauthAttrs.get(token) != null) {
        responseBuilder.putOauthTokens(token, oauthAttrs.get(token));
      }
    }
    m_logger.info("attempting to build the response.");
    OAuthAttrsResponse response = responseBuilder.build();
    m_logger.info("response: "
        + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(response.getOauthTokensMap()).toString());
    return response;
  }

  /**
   * Create a response for a client request uses a marshalled validateOrRefreshTokenResponseWrapper 
   * and maps it to a gRPC response.
   *
   * @throws IOException due to an I/O error during refreshing an access token
   */
  protected ValidateOrRefreshTokenResponse buildValidateOrRefreshTokenResponse(
      ValidateOrRefreshTokenResponseWrapper validateOrRefreshTokenResponseWrapper) throws IOException {

    // An expired token with an empty refreshed map means the refresh produced nothing, so this
    // throws before any builder is touched; validateOrRefreshAccessToken turns the IOException
    // into an INTERNAL status.
    if (validateOrRefreshTokenResponseWrapper.getAccessTokenExpired() 
        && validateOrRefreshTokenResponseWrapper.getRefreshedAccessTokenMap().isEmpty()) {
      String errorMessage = "Error occurred while refreshing expired access token";
      throw new IOException(errorMessage);
    }
    ValidateOrRefreshTokenResponse.Builder responseBuilder = ValidateOrRefreshTokenResponse.newBuilder();
    AccessTokenInfo.Builder accessTokenInfoBuilder = AccessTokenInfo.newBuilder();
    // The expired flag is set here but the info builder is attached to the response only in the
    // expired branch below.
    accessTokenInfoBuilder.setAccessTokenExpired(validateOrRefreshTokenResponseWrapper.getAccessTokenExpired());
    ValidateOrRefreshTokenResponse response;
    // If access token has already expired build response containing newly refreshed access token
    if (validateOrRefreshTokenResponseWrapper.getAccessTokenExpired()) {
      Map<String, String> oauthAttrs = validateOrRefreshTokenResponseWrapper.getRefreshedAccessTokenMap();

      // All three of access token, issue time and expires-in are required in a refreshed map; if
      // any is null the refresh counts as failed even though the map is not empty.
      if (oauthAttrs.get("ACCESSTOKEN") == null 
          || oauthAttrs.get("access-token-issue-time") == null
          || oauthAttrs.get("access-token-expires-in") == null) {
        throw new IOException("Unsuccessful attempt to refresh the access token");
      }
      // Refresh token and id token are optional: they are copied only when present, otherwise the
      // protobuf fields stay at their defaults.
      if (oauthAttrs.get("REFRESHTOKEN") != null) {
        responseBuilder.setRefreshToken(oauthAttrs.get("REFRESHTOKEN"));
      }
      if (oauthAttrs.get("id-token") != null) {
        responseBuilder.setIdToken(oauthAttrs.get("id-token"));
      }
      accessTokenInfoBuilder.setAccessToken(oauthAttrs.get("ACCESSTOKEN"));
      accessTokenInfoBuilder.setAccessTokenIssueTime(oauthAttrs.get("access-token-issue-time"));
      accessTokenInfoBuilder.setAccessTokenExpiresIn(oauthAttrs.get("access-token-expires-in"));

      responseBuilder.setAccessTokenInfo(accessTokenInfoBuilder.build());
      m_logger.info("Building a response for refreshing an access token");
      response = responseBuilder.build();
      m_logger.info("Access token refreshed with response: "
      + OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(oauthAttrs).toString());

    } else {
      // build response for access token that is not expired.
      m_logger.info("Building a response for validating an access token");
      // On this path nothing is set on responseBuilder, so a still-valid token yields a response
      // with every field at its default and no AccessTokenInfo attached.
      response = responseBuilder.build();
      m_logger.info("Access token has not expired. It is valid");
    }
    return response;
  }

  /**
   * Translates the request grpc request into a hashmap that can  be
   * used by the OAuthService.
   */
  protected Map<String, String> buildProvidedAttributesMap(ValidateOrRefreshTokenRequest request) {
    // construct the map as a portion of the request
    return new HashMap<String, String>() {{
      // Proto3 string getters return an empty string for unset fields, so every key here is always
      // present, with "" rather than null for missing values.
      put("class", request.getDataSourceClass());
      put("oauth-client", request.getOauthEntity());
      put("instanceurl", request.getInstanceUrl());
      // Reading through getAccessTokenInfo() is safe even when the nested message is unset,
      // because protobuf returns its default instance.
      put("access-token-issue-time", request.getAccessTokenInfo().getAccessTokenIssueTime());
      put("access-token-expires-in", request.getAccessTokenInfo().getAccessTokenExpiresIn());
      put("REFRESHTOKEN", request.getRefreshToken());
      // The oauth config id and client credentials come from the nested OauthConfigInfo message,
      // while username and role come from the top level of the request.
      put("oauth-config-id", request.getOauthConfigInfo().getOauthConfigId());
      put("CLIENTID", request.getOauthConfigInfo().getClientId());
      put("CLIENTSECRET", request.getOauthConfigInfo().getClientSecret());
      put("username", request.getUsername());
      put("role", request.getRole());
    }};
  }

  /**
   * Builds the request map from incoming setup web oauth issue for the given
   * authorization url request attributes.
   */
  protected Map<String, String> buildProvidedAttributesMap(AuthorizationCodeRequestUrlRequest request) {
    // The double-brace initializer creates an anonymous HashMap subclass whose block runs once at
    // construction, filling the map from the request fields.
    return new HashMap<String, String>() {{
      put("class", request.getDbClass());
      put("oauth-config-id", request.getOauthConfigId());
      put("oauth-client", request.getOauthEntity());
      put("oauth-scopes", request.getOauthScopes());
      // Keys keep the exact spellings and cases, such as USERSCOPES next to oauth-scopes, that the
      // service looks up, so renaming one here breaks the lookup on the service side.
      put("USERSCOPES", request.getUserScopes());
      put("CLIENTID", request.getClientId());
      put("REDIRECT_URI", request.getRedirectUri());
      put("instanceurl", request.getInstanceUrl());
      put("state", request.getState());
      put("server", request.getServer());
      put("AUDIENCE", request.getAudience());
      put("connection", request.getConnection());
      put("role", request.getRole());
    }};
  }
  
  @Override
  public void validateCustomOAuthConfig(ValidateCustomOAuthConfigRequest request, 
		  StreamObserver<ValidateCustomOAuthConfigResponse> responseObserver ) {
	  
	try {
		// The custom config text and the database class are passed as two separate strings rather
		// than an attribute map.
		String content = request.getCustomOAuthConfig();
		String dbclass = request.getDbClass();
		ValidateCustomOAuthConfigResponseImpl responseImpl = m_oauthService.validateCustomOAuthConfig(content, dbclass);
		ValidateCustomOAuthConfigResponse response = buildValidateCustomOAuthConfigResponse(responseImpl);
		responseObserver.onNext(response);
		responseObserver.onCompleted();
	} catch (Exception e) {
		Status status = Status.INTERNAL.withDescription(e.getMessage());
		responseObserver.onError(status.asException());
	}
		  

  }
  
  private ValidateCustomOAuthConfigResponse buildValidateCustomOAuthConfigResponse(ValidateCustomOAuthConfigResponseImpl validateOAuthConfigResponse) {
	  // Only the config id and label from the service result are copied into the gRPC response.
	  return ValidateCustomOAuthConfigResponse.newBuilder()
			  .setCustomOAuthConfigId(validateOAuthConfigResponse.getCustomOAuthConfigId())
			  .setConfigLabel(validateOAuthConfigResponse.getConfigLabel())
			  .build();
  }

  protected OAuthService getOAuthService() {
    // Hands subclasses and same-package code the same service instance this adapter delegates to.
    return m_oauthService;
  }

}
