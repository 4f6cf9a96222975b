/*
 * Gives callers a credentials and OAuth API backed by gRPC proxies, translating between domain
 * objects and protobuf messages in both directions. Each public method builds a request protobuf
 * and sends it through one of two call styles. Create, update, delete and getCredentialModel make
 * a single call via ActorHelper.withActor. The others wrap the call in a RetryableRequest, using a
 * per-RPC retry policy built from app config. Failures caught by a method's try block go through
 * grpcToDomainException, which logs them and returns a CredentialsServiceException whose error
 * code depends on the exception type. The proxy fields and the config are set once in a
 * constructor and then only read.
 */
package com.vallalor.credentials;

import com.google.common.collect.Lists;
import com.vallalor.connect.oauthservice.OAuthServiceProto;
import com.vallalor.core.config.AppConfigMapAdapter;
import com.vallalor.core.config.IAppConfig;
import com.vallalor.credentials.grpc.ActorHelper;
import com.vallalor.credentials.grpc.CredentialsServiceGrpcClientFactory;
import com.vallalor.credentials.grpc.RetryableRequest;
import com.vallalor.credentials.interfaces.CredentialMessage;
import com.vallalor.credentials.interfaces.CredentialModel;
import com.vallalor.credentials.interfaces.ICredentialModel;
import com.vallalor.credentials.interfaces.ICredentialTarget;
import com.vallalor.credentials.interfaces.ISecrets;
import com.vallalor.credentials.interfaces.exceptions.CredentialsServiceException;
import com.vallalor.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;
import com.vallalor.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.vallalor.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.vallalor.credentials.interfaces.oauthservice.ValidateCustomOAuthConfigResponse;
import com.vallalor.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.vallalor.credentials.util.CredentialsServiceProtoConverter;
import com.vallalor.credentials.util.KeychainValueUtil;
import com.vallalor.credentials.util.OAuthServiceProtoConverter;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;
import com.vallalor.grpc.clientbuilder.ProxyClientFactory;
import com.vallalor.microservices.context.v1.IActor;
import com.vallalor.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.microservices.status.client.RemoteOperationPermissionDeniedException;
import com.vallalor.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.vallalor.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.microservices.status.service.OperationNotImplementedException;
import com.vallalor.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * This class defines a subset of methods implemented by credentials.service
 */
@Lazy
@Component
public class CredentialsServiceGrpcClient {

    private final Logger m_logger = LoggerFactory.getLogger(getClass());

    /**
     * Proxy for the credential CRUD and list RPCs. It is used by every credential method here,
     * single-call and retried alike.
     */
    private ICredentialsServiceGrpc m_credentialsServiceGrpc;
    /**
     * Proxy for the OAuth token, authorization URL and custom config RPCs.
     */
    private IOAuthServiceGrpc m_oauthServiceGrpc;
    /**
     * Separate proxy used only by validateOAuthConfigSecrets.
     */
    private IOAuthConfigSecretsValidationGrpc m_oauthConfigSecretsValidationGrpc;
    private IAppConfig m_appConfig;
    /**
     * Whitelist of filter keys that listCredentialsByFilters will put into a request. Any other
     * key the caller passes is logged and dropped.
     */
    private static final List<String> LIST_CRED_FILTERS =
            Arrays.asList("class", "username", "instanceUrl", "role", "oauthConfigId", "subclass", "port", "session");

    /**
     * All three proxies are created from one ProxyClientFactory instance made by the injected
     * factory.
     */
    @Autowired
    public CredentialsServiceGrpcClient(CredentialsServiceGrpcClientFactory grpcClientFactory,
                                        IAppConfig appConfig) {

        ProxyClientFactory proxyClientFactory = grpcClientFactory.createProxyClientFactory();
        m_credentialsServiceGrpc = proxyClientFactory.createClient(ICredentialsServiceGrpc.class);
        m_oauthServiceGrpc = proxyClientFactory.createClient(IOAuthServiceGrpc.class);
        m_oauthConfigSecretsValidationGrpc = proxyClientFactory.createClient(IOAuthConfigSecretsValidationGrpc.class);
        m_appConfig = appConfig;
    }

    /**
     * Sets only the credentials proxy, and uses an empty config map. With that map, every
     * getRetryPolicy lookup falls back to its default: 5 seconds total, 50 ms delay and 0 retries.
     */
    public CredentialsServiceGrpcClient(ICredentialsServiceGrpc proxyClient) {
        m_credentialsServiceGrpc = proxyClient;
        m_appConfig = new AppConfigMapAdapter(Collections.emptyMap());
    }

    // Defines policy for retrying grpc calls to credentials service.
    //
    // Total time, backoff and number of retries are read from app config; by default only one
    // attempt is made. Retries happen only for unavailable service, exceeded deadlines and
    // illegal state.

    private RetryPolicy getRetryPolicy(final String rpcName) {
        // Only the total-time key is per RPC, e.g.
        // credentials_service.totalSeconds.listCredentials. The backoff and retry count below are
        // shared by every RPC.
        int totalTimeoutSeconds = m_appConfig
                .getProperty("credentials_service.totalSeconds." + rpcName, Integer.class)
                .orElse(5);

        int delayMs = m_appConfig
                .getProperty("credentials_service.grpcBackoffMs", Integer.class)
                .orElse(50);

        // By default, we will not retry
        int maxRetries = m_appConfig
                .getProperty("credentials_service.maxRetries", Integer.class)
                .orElse(0);

        // The policy stops at whichever limit comes first. With maxRetries 3 there are at most 4
        // attempts 50 ms apart, all within 5 seconds. With the default of 0 there is exactly one
        // attempt.
        return new RetryPolicy()
                .withMaxRetries(maxRetries)
                .withDelay(delayMs, TimeUnit.MILLISECONDS)
                .withMaxDuration(totalTimeoutSeconds, TimeUnit.SECONDS)

                // note mapping of thrown exceptions to domain exceptions occurs *outside* of this policy
                .retryOn(Lists.newArrayList(ServiceUnavailableException.class,
                        ServiceDeadlineExceededException.class,
                        IllegalStateException.class));
    }

    /**
     * Returns the luid the service assigns to the new credential. The call is made once through
     * ActorHelper, with no retry policy.
     */
    public String createCredential(IActor actor,
                                   ICredentialTarget target,
                                   ISecrets secrets,
                                   CredentialsServiceProtobuf.Principal.PrincipalType principalType,
                                   String sessionId) {

        try {
            // Building the message sits inside the try, so a failure while converting the target
            // or serializing the secrets is also wrapped as a CredentialsServiceException.
            CredentialsServiceProtobuf.CredentialMessage credentialMessage = buildCredentialMessageProtobuf(actor, target, secrets.asStringMap(), principalType, sessionId);
            final CredentialsServiceProtobuf.CredentialId responseLuid = ActorHelper.withActor(actor)
                    .call(() -> m_credentialsServiceGrpc.createCredential(credentialMessage));
            return responseLuid.getLuid();
        } catch (Exception e) {
            throw grpcToDomainException("createCredential", e);
        }
    }

    /**
     * updateCredential
     *
     * @param actor          of user making request
     * @param credentialLuid of credential to update
     * @param secrets        new values for the secrets
     */
    public void updateCredential(IActor actor,
                                 String credentialLuid,
                                 ISecrets secrets) {
        // Sends only the luid and the newly serialized secret data, so the credential model on the
        // service side is not part of this request. Not retried.
        try {
            CredentialsServiceProtobuf.UpdateCredentialRequest request = buildUpdateCredentialRequestProtobuf(credentialLuid, secrets.asStringMap());
            ActorHelper.withActor(actor)
                    .call(() -> m_credentialsServiceGrpc.updateCredential(request));
        } catch (Exception e) {
            throw grpcToDomainException("updateCredential", e);
        }
    }

    /**
     * deleteCredential
     *
     * @param actor of user making request
     * @param luid  of credential to delete
     */
    public void deleteCredential(IActor actor, String luid) {
        // Single attempt. The empty response is discarded, so success is signalled only by the
        // absence of an exception.
        try {
            ActorHelper.withActor(actor)
                    .call(() -> m_credentialsServiceGrpc.deleteCredential(CredentialsServiceProtobuf.CredentialId.newBuilder()
                            .setLuid(luid)
                            .build()));

        } catch (Exception e) {
            throw grpcToDomainException("deleteCredential", e);
        }
    }

    /**
     * listCredentials
     *
     * @return ICredentialModel representing credential class
     */
    public List<ICredentialModel> listCredentials(IActor actor,
                                                  String targetClass) {
        // Filters by class alone, with exactly one value. It is a narrower form of
        // listCredentialsByFilters with {"class": [targetClass]}.
        try {
            CredentialsServiceProtobuf.ListCredentialsRequest listCredentialsRequest = CredentialsServiceProtobuf.ListCredentialsRequest.newBuilder()
                    .putFilters("class",
                            CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.newBuilder().addData(targetClass)
                                    .build())
                    .build();

            // Retried under the "listCredentials" policy. The lambda resends the same prebuilt
            // request object on each attempt.
            RetryableRequest<CredentialsServiceProtobuf.ListCredentialsResponse> request = new RetryableRequest<>(
                    actor,
                    getRetryPolicy("listCredentials"),
                    () -> m_credentialsServiceGrpc.listCredentials(listCredentialsRequest));
            CredentialsServiceProtobuf.ListCredentialsResponse response = request.call();

            // Each protobuf model is converted on its own. An empty response yields an empty list
            // rather than an exception.
            return response.getModelsList().stream()
                    .map(cm -> CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(cm))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw grpcToDomainException("listCredentials", e);
        }
    }

    /**
     * get ICredentialModels of all credentials corresponding to a session
     *
     * @return ICredentialModel representing credential metadata
     */
    public List<ICredentialModel> listCredentialsForSession(IActor user, String sessionId) {
        // Delegates with a single "session" filter, which is one of the whitelisted keys.
        return listCredentialsByFilters(user, Map.of("session", Collections.singletonList(sessionId)));
    }

    /**
     * get ICredentialModels using listed filters
     * @param filters map of field name to dynamic fields
     */
    public List<ICredentialModel> listCredentialsByFilters(IActor user, Map<String, List<String>> filters) {
        try {
            // Copies the keys before removeAll. Removing directly from filters.keySet() would
            // delete the caller's map entries.
            Set<String> filterKeys = new HashSet<>(filters.keySet());
            filterKeys.removeAll(LIST_CRED_FILTERS);
            // Unknown keys only produce a warning; the request still goes out with the supported
            // keys.
            if (!filterKeys.isEmpty()) {
                m_logger.warn("Unsupported filter type {} for listCredentialsByFilters.", filterKeys);
            }
            CredentialsServiceProtobuf.ListCredentialsRequest.Builder requestBuilder = CredentialsServiceProtobuf.ListCredentialsRequest.newBuilder();
            // Loops over the whitelist rather than the caller's map, which is what keeps unknown
            // keys out of the request. For example, {"class":["x"], "foo":["y"], "role":[]} warns
            // about foo and sends only class=[x].
            LIST_CRED_FILTERS.forEach(filter -> {
                List<String> values = filters.get(filter);
                // A null or empty value list adds no filter for that key, so that key does not
                // narrow the results at all.
                if (values != null && !values.isEmpty()) {
                    CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.Builder filterBuilder = CredentialsServiceProtobuf.ListCredentialsRequest.FilterValues.newBuilder();
                    values.forEach(v -> filterBuilder.addData(v));
                    requestBuilder.putFilters(filter, filterBuilder.build());
                }
            });
            CredentialsServiceProtobuf.ListCredentialsRequest listCredentialsRequest = requestBuilder.build();

            RetryableRequest<CredentialsServiceProtobuf.ListCredentialsResponse> request = new RetryableRequest<>(
                    user,
                    getRetryPolicy("listCredentials"),
                    () -> m_credentialsServiceGrpc.listCredentials(listCredentialsRequest));
            CredentialsServiceProtobuf.ListCredentialsResponse response = request.call();

            return response.getModelsList().stream()
                    .map(cm -> CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(cm))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            // Failures are logged under the name "listCredentials", the same as the single-class
            // variant.
            throw grpcToDomainException("listCredentials", e);
        }
    }


    /**
     * @return CredentialMessage representing secrets and ICredentialModel target representing credential class
     */
    public CredentialMessage getCredential(IActor actor, String credentialLuid) {
        // Returns both the deserialized secrets and the model, using the retried
        // getCredentialImpl.
        try {
            CredentialsServiceProtobuf.CredentialMessage response = getCredentialImpl(actor, credentialLuid);
            return CredentialsServiceProtoConverter.protobufCredentialMessageToCredentialMessage(response);
        } catch (Exception e) {
            throw grpcToDomainException("getCredential", e);
        }
    }

    /**
     * @return a json string of credential secrets.
     */
    public String getSecrets(IActor user, String credentialLuid) {
        try {
            // Shares the fetch with getCredential but returns the raw serialized data string, with
            // no conversion.
            CredentialsServiceProtobuf.CredentialMessage cred = getCredentialImpl(user, credentialLuid);
            return cred.getData();
        } catch (Exception e) {
            // Logged under "getCredential" because the underlying RPC is the same one.
            throw grpcToDomainException("getCredential", e);
        }
    }

    /**
     * Shared by getCredential and getSecrets. It does not catch anything, so its callers are
     * responsible for mapping exceptions.
     */
    private CredentialsServiceProtobuf.CredentialMessage getCredentialImpl(IActor user, String credentialLuid) {
        CredentialsServiceProtobuf.CredentialId credentialId = CredentialsServiceProtobuf.CredentialId.newBuilder().setLuid(credentialLuid).build();
        final RetryableRequest<CredentialsServiceProtobuf.CredentialMessage> request = new RetryableRequest<>(
                user,
                getRetryPolicy("getCredential"),
                () -> m_credentialsServiceGrpc.getCredential(credentialId));
        return request.call();
    }

    /**
     * @return CredentialModel representing credential class
     */
    public CredentialModel getCredentialModel(IActor actor, String credentialLuid) {
        try {
            // Single attempt via ActorHelper, unlike getCredential, which retries.
            CredentialsServiceProtobuf.CredentialModel model = ActorHelper.withActor(actor)
                    .call(() -> m_credentialsServiceGrpc.getCredentialModel(CredentialsServiceProtobuf.CredentialId.newBuilder()
                            .setLuid(credentialLuid)
                            .build()));
            return CredentialsServiceProtoConverter.protobufCredentialModelToCredentialModel(model);
        } catch (Exception e) {
            throw grpcToDomainException("getCredentialModel", e);
        }
    }

    /**
     * validateOrRefreshAccessToken
     *
     * @return ValidateOrRefreshTokenResponse containing the new tokens upon refreshing, or an error message if the validation or refreshing failed
     */
    public ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(IActor actor,
                                                                       String dataSourceClass,
                                                                       String oauthEntity,
                                                                       String instanceUrl,
                                                                       String refreshToken,
                                                                       AccessTokenInfo accessTokenInfo,
                                                                       OAuthConfigInfo oauthConfigInfo) {
        // Passes an empty username, since the protobuf field is then set to "" rather than left
        // null.
        return validateOrRefreshAccessToken(actor, dataSourceClass, oauthEntity, instanceUrl, refreshToken, accessTokenInfo, oauthConfigInfo, "");
    }

    /**
     * @param username: username (if available) of the data source whose tokens are being validated/refreshed.
     *                  This does not have to be the same as the authenticated user.
     * @return ValidateOrRefreshTokenResponse containing the new tokens upon refreshing, or an error message if the validation or refreshing failed
     */
    public ValidateOrRefreshTokenResponse validateOrRefreshAccessToken(IActor actor,
                                                                       String dataSourceClass,
                                                                       String oauthEntity,
                                                                       String instanceUrl,
                                                                       String refreshToken,
                                                                       AccessTokenInfo accessTokenInfo,
                                                                       OAuthConfigInfo oauthConfigInfo,
                                                                       String username) {
        // Building the request is inside the try. A null string argument makes a generated
        // protobuf setter throw, and that exception is then wrapped as an unmapped
        // CredentialsServiceException.
        try {
            OAuthServiceProto.ValidateOrRefreshTokenRequest validateOrRefreshTokenRequest = buildValidateOrRefreshTokenRequest(
                    dataSourceClass, oauthEntity, instanceUrl, refreshToken, accessTokenInfo, oauthConfigInfo, username);
            RetryableRequest<OAuthServiceProto.ValidateOrRefreshTokenResponse> request = new RetryableRequest<>(
                    actor,
                    getRetryPolicy("validateOrRefreshAccessToken"),
                    () -> m_oauthServiceGrpc.validateOrRefreshAccessToken(validateOrRefreshTokenRequest));
            OAuthServiceProto.ValidateOrRefreshTokenResponse response = request.call();
            return OAuthServiceProtoConverter.protobufVRTResponseToVRTResponse(response);
        } catch (Exception e) {
            throw grpcToDomainException("validateOrRefreshAccessToken", e);
        }
    }

    /**
     * Every field is set unconditionally. The access token and config info go through
     * OAuthServiceProtoConverter before being attached.
     */
    private OAuthServiceProto.ValidateOrRefreshTokenRequest buildValidateOrRefreshTokenRequest(
            String dataSourceClass,
            String oauthEntity,
            String instanceUrl,
            String refreshToken,
            AccessTokenInfo accessTokenInfo,
            OAuthConfigInfo oauthConfigInfo,
            String username) {
        OAuthServiceProto.ValidateOrRefreshTokenRequest.Builder builder = OAuthServiceProto.ValidateOrRefreshTokenRequest.newBuilder();
        return builder
                .setDataSourceClass(dataSourceClass)
                .setOauthEntity(oauthEntity)
                .setInstanceUrl(instanceUrl)
                .setRefreshToken(refreshToken)
                .setAccessTokenInfo(OAuthServiceProtoConverter.accessTokenInfoToProtobuf(accessTokenInfo))
                .setOauthConfigInfo(OAuthServiceProtoConverter.oauthConfigInfoToProtobufOAuthConfigInfo(oauthConfigInfo))
                .setUsername(username)
                .build();
    }

    /**
     * Get an Authorization Code Request URL from the credentials service oauth service
     *
     * @return Authorization Code Request URL in a hashmap
     */
    public Map<String, String> getAuthorizationCodeRequestUrl(IActor user,
                                                              Map<String, String> attrs) {
        // Attribute keys are looked up exactly as written, with mixed case such as "AUDIENCE",
        // "instanceurl" and "oauth-config-id". A key spelled differently by the caller is treated
        // as absent.
        final OAuthServiceProto.AuthorizationCodeRequestUrlRequest.Builder builder =
                OAuthServiceProto.AuthorizationCodeRequestUrlRequest.newBuilder();

        // Only "class" and "oauth-client" have no default. If either is missing, null reaches a
        // protobuf setter. Because this request is built before the try block, that exception is
        // not passed through grpcToDomainException.
        final OAuthServiceProto.AuthorizationCodeRequestUrlRequest getAuthUrlRequest = builder
                .setDbClass(attrs.get("class"))
                .setState(attrs.getOrDefault("state", ""))
                .setAudience(attrs.getOrDefault("AUDIENCE", ""))
                .setServer(attrs.getOrDefault("server", ""))
                .setConnection(attrs.getOrDefault("connection", ""))
                .setOauthConfigId(attrs.getOrDefault("oauth-config-id", ""))
                .setOauthEntity(attrs.get("oauth-client"))
                .setOauthScopes(attrs.getOrDefault("oauth-scopes", ""))
                .setUserScopes(attrs.getOrDefault("USERSCOPES", ""))
                .setClientId(attrs.getOrDefault("CLIENTID", ""))
                .setRedirectUri(attrs.getOrDefault("REDIRECT_URI", ""))
                .setInstanceUrl(attrs.getOrDefault("instanceurl", ""))
                .setRole(attrs.getOrDefault("role", ""))
                .build();


        try {
            RetryableRequest<OAuthServiceProto.AuthorizationCodeRequestUrlResponse> request = new RetryableRequest<>(
                    user,
                    getRetryPolicy("getAuthorizationCodeRequestUrl"),
                    () -> m_oauthServiceGrpc.getAuthorizationCodeRequestUrl(getAuthUrlRequest));
            OAuthServiceProto.AuthorizationCodeRequestUrlResponse response = request.call();

            // Repackages the two response fields into a map keyed "auth_code_request_url" and
            // "code_verifier".
            Map<String, String> res = new HashMap<>();
            res.put("auth_code_request_url", response.getAuthorizationCodeRequestUrl());
            res.put("code_verifier", response.getCodeVerifier());

            return res;
        } catch (Exception e) {
            throw grpcToDomainException("getAuthorizationCodeRequestUrl", e);
        }
    }

    /**
     * Get OAuth tokens from an authorization code
     *
     * @return map containing the OAuth token(s)
     */
    public Map<String, String> getOAuthTokensFromAuthCode(IActor user,
                                                          Map<String, String> attrs) {
        final OAuthServiceProto.OAuthTokenRequest.Builder builder =
                OAuthServiceProto.OAuthTokenRequest.newBuilder();

        // Copies every caller attribute unchanged into the request. Unlike the authorization URL
        // method, no key is picked out or defaulted here.
        final OAuthServiceProto.OAuthTokenRequest getOAuthTokenRequest = builder.putAllRequiredConnectionAttrs(attrs).build();

        try {
            RetryableRequest<OAuthServiceProto.OAuthAttrsResponse> request = new RetryableRequest<>(
                    user,
                    getRetryPolicy("getOAuthTokensFromAuthCode"),
                    () -> m_oauthServiceGrpc.getOAuthTokensFromAuthCode(getOAuthTokenRequest));
            OAuthServiceProto.OAuthAttrsResponse response = request.call();

            // Returns the service's token map directly, with its keys as the service sent them.
            return response.getOauthTokensMap();
        } catch (Exception e) {
            throw grpcToDomainException("getOAuthTokensFromAuthCode", e);
        }
    }

    /**
     * Asks the OAuth service to validate oauth configuration info values
     *
     * @param dbClass     database class
     * @param oauthConfig oauth config
     * @return ValidateCustomOAuthConfigResponse containing a result: success / failure
     */
    public ValidateCustomOAuthConfigResponse validateCustomOAuthConfig(IActor user,
                                                                       String oauthConfig,
                                                                       String dbClass) {
        // Built outside the try block, so a null oauthConfig or dbClass fails here without being
        // mapped to a domain exception.
        final OAuthServiceProto.ValidateCustomOAuthConfigRequest validateCustomOAuthConfigRequest =
                OAuthServiceProto.ValidateCustomOAuthConfigRequest.newBuilder()
                        .setCustomOAuthConfig(oauthConfig)
                        .setDbClass(dbClass)
                        .build();

        try {
            RetryableRequest<OAuthServiceProto.ValidateCustomOAuthConfigResponse> request = new RetryableRequest<>(
                    user,
                    getRetryPolicy("validateCustomOAuthConfig"),
                    () -> m_oauthServiceGrpc.validateCustomOAuthConfig(validateCustomOAuthConfigRequest));
            OAuthServiceProto.ValidateCustomOAuthConfigResponse response = request.call();
            // Converts the protobuf result into the domain ValidateCustomOAuthConfigResponse.
            return OAuthServiceProtoConverter.protobufVCOCResponseToVCOCResponse(response);
        } catch (Exception e) {
            throw grpcToDomainException("validateCustomOAuthConfig", e);
        }
    }

    /**
     * Used for creation only. It passes a null luid, so the model carries no luid and the service
     * assigns one.
     */
    private CredentialsServiceProtobuf.CredentialMessage buildCredentialMessageProtobuf(IActor actor, ICredentialTarget target, Map<String, String> secrets, CredentialsServiceProtobuf.Principal.PrincipalType principalType, String sessionId) {
        return buildCredentialMessageProtobuf(actor, target, secrets, null, principalType, sessionId);
    }

    /**
     * Converts a set of parameters into protobuf CredentialMessage. This is useful to building CredentialMessage for requests.
     */
    private CredentialsServiceProtobuf.CredentialMessage buildCredentialMessageProtobuf(IActor actor, ICredentialTarget target, Map<String, String> secrets, String credentialLuid, CredentialsServiceProtobuf.Principal.PrincipalType principalType, String sessionId) {

        // The site is the default owner. For example, principalType USER makes the owner the
        // actor's user luid, and any other type keeps the site luid.
        String ownerLuid = actor.getSiteLuid(); // TODO pass in site
        if (principalType == CredentialsServiceProtobuf.Principal.PrincipalType.USER) {
            ownerLuid = actor.getUserLuid();
        }

        CredentialsServiceProtobuf.CredentialModel.Builder credentialModelBuilder = CredentialsServiceProtobuf.CredentialModel.newBuilder()
                .setCredentialTarget(CredentialsServiceProtoConverter.credentialTargetToProtobufCredentialTarget(target))
                .setOwner(CredentialsServiceProtobuf.Principal.newBuilder()
                        .setPrincipalType(principalType)
                        .setLuid(ownerLuid));

        // Null checks are needed because generated protobuf setters reject null. Leaving the field
        // unset sends its default value instead.
        if (credentialLuid != null) {
            credentialModelBuilder.setLuid(credentialLuid);
        }

        if (sessionId != null) {
            credentialModelBuilder.setSessionId(sessionId);
        }

        // Secrets are flattened into one string by KeychainValueUtil and placed in the message's
        // data field, next to the model.
        return CredentialsServiceProtobuf.CredentialMessage.newBuilder()
                .setData(KeychainValueUtil.toString(secrets))
                .setModel(credentialModelBuilder.build())
                .build();
    }

    // Maps a gRPC call exception to domain exception
    //
    // The caller should not be aware that GRPC is the transport mechanism that is used.
    // Therefore our gRPC client maps remote exceptions to a CredentialsServiceException error.

    private CredentialsServiceException grpcToDomainException(String operationName, Exception exception) {
        // Every failure is logged at error level with its stack trace before mapping, including
        // ones that end up mapped to a specific code.
        m_logger.error("GRPC call " + operationName + " failed with exception: ", exception);

        // Check if exception is one of our known Remote Exceptions
        if (exception instanceof RemoteResourceNotFoundException) {
            // Checks run in order and the first instanceof match decides the error code.
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIAL_NOT_FOUND, exception);
        }
        if (exception instanceof RemoteResourceAlreadyExistsException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIAL_ALREADY_EXISTS, exception);
        }
        if (exception instanceof RemoteOperationPermissionDeniedException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.PERMISSION_DENIED, exception);
        }
        if (exception instanceof RemoteOperationArgumentInvalidException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.INVALID_ARGUMENT, exception);
        }

        // OperationNotImplementedException indicates a programming error, eg: issue with client stub
        if (exception instanceof ServiceInternalErrorException ||
                exception instanceof OperationNotImplementedException) {
            return new CredentialsServiceException(CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR, exception);
        }

        // A type matching none of the checks above gets no error code; it is only wrapped as the
        // cause.
        m_logger.warn("Remote exception type {} not mapped.", exception.getClass());
        return new CredentialsServiceException(exception);
    }

    /**
     * Holds only the luid and the serialized secrets, in the same data format used when a
     * credential is created.
     */
    private CredentialsServiceProtobuf.UpdateCredentialRequest buildUpdateCredentialRequestProtobuf(String luid,
                                                                         Map<String, String> secrets) {
        return CredentialsServiceProtobuf.UpdateCredentialRequest.newBuilder()
                .setLuid(luid)
                .setData(KeychainValueUtil.toString(secrets)).build();
    }

    /**
     * Sends an empty request through the separate validation proxy, with retries. The protobuf
     * response is returned as is, without conversion.
     */
    public CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse validateOAuthConfigSecrets(IActor actor) {
        try {
            // The request has no fields set, so the service is not given any specific config to
            // check.
            CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest request = CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest.newBuilder().build();
            RetryableRequest<CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse> retryableRequest = new RetryableRequest<>(
                    actor,
                    getRetryPolicy("validateOAuthConfigSecrets"),
                    () -> m_oauthConfigSecretsValidationGrpc.validateOAuthConfigSecrets(request)
            );
            return retryableRequest.call();
        } catch (Exception e) {
            throw grpcToDomainException("validateOAuthConfigSecrets", e);
        }
    }
}
