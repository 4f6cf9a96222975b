package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.RefreshTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.common.base.Strings;
import com.elverel.oauth.configs.CustomDomainOAuthConfig;
import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthRequestor;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.HttpsProxyHelper;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;
import com.elverel.oauth.utils.parsers.MockAuthCodeParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The standard OAuth 2.0 authorization code flow, as the provider's {@link IOAuthConfig} and its capabilities
 * describe it. Provider requestors extend it with what their provider does beyond it.
 */
@Component("baseOAuthRequestor")
public class BaseOAuthRequestor implements IOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseOAuthRequestor.class);

    // Attributes shared with OAuthService.
    public static final String ISSUE_TIME = "access-token-issue-time";
    public static final String EXPIRES_IN = "access-token-expires-in";
    // The PKCE code verifier of the authorization request whose code is exchanged.
    public static final String CODE_VERIFIER = "code_verifier";

    private static final String ACCESS_TOKEN = "ACCESSTOKEN";
    private static final String REFRESH_TOKEN = "REFRESHTOKEN";
    private static final String USERNAME = "username";
    private static final JsonFactory JSON_FACTORY = GsonFactory.getDefaultInstance();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String GRANT_TYPE = "grant_type";
    private static final String MOCKED = "mocked";
    // The whole time the userinfo request is retried on I/O errors and server errors.
    private static final int USERNAME_RETRY_MILLIS = 5000;

    /** The outcome of building a request uri; an unusable instance url throws instead. */
    protected enum AuthUrlValidationResult {
        VALID
    }

    /**
     * Builds the authorization code request url: client id, redirect uri and scopes, then the state, the PKCE
     * (S256) code challenge and prompt=select_account as the config's capabilities say.
     */
    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(final Map<String, String> providedAttrs,
                                                                                final IOAuthConfig oauthConfig,
                                                                                final String redirectUri)
            throws NoSuchAlgorithmException, IOException {
        checkRequiredAttrs(providedAttrs, oauthConfig.getRequiredAuthAttrs());
        AuthorizationCodeRequestUrl url = new AuthorizationCodeRequestUrl(
                buildRequestUri(oauthConfig.getAuthUri(), providedAttrs, oauthConfig),
                ClientConfigurationParser.getClientId(providedAttrs, oauthConfig))
                .setRedirectUri(redirectUri)
                .setScopes(ClientConfigurationParser.getScopes(providedAttrs, oauthConfig));
        if (hasCapability(oauthConfig, Capabilities.OAUTH_CAP_SUPPORTS_STATE)) {
            String state = providedAttrs.get("state");
            url.setState(Strings.isNullOrEmpty(state) ? randomToken() : state);
        }
        String codeVerifier = null;
        if (hasCapability(oauthConfig, Capabilities.OAUTH_CAP_REQUIRE_PKCE)) {
            codeVerifier = randomToken();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            url.set("code_challenge", Base64.getUrlEncoder().withoutPadding().encodeToString(digest));
            url.set("code_challenge_method", "S256");
        }
        if (hasCapability(oauthConfig, Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT)) {
            url.set("prompt", "select_account");
        }
        return new AuthorizationCodeRequestUrlWrapper(url, codeVerifier);
    }

    /**
     * Makes a relative request uri absolute on the instance url of a custom domain config.
     */
    protected AuthUrlValidationResult createOAuthRequestUri(final StringBuilder baseUri,
                                                            final Map<String, String> providedAttrs,
                                                            final IOAuthConfig oauthConfig) {
        if (oauthConfig instanceof CustomDomainOAuthConfig && baseUri.indexOf("/") == 0) {
            baseUri.insert(0, ((CustomDomainOAuthConfig) oauthConfig).getInstanceUrl(providedAttrs));
        }
        return AuthUrlValidationResult.VALID;
    }

    /**
     * Checks an instance url against the config's validation regex.
     *
     * @param throwIfInvalid whether an invalid url throws; otherwise it is only logged.
     * @return whether the url is valid.
     */
    protected boolean validateInstanceUrl(final IOAuthConfig oauthConfig, final String instanceUrl,
                                          final boolean throwIfInvalid) {
        String regex = oauthConfig.getInstanceUrlValidationRegex();
        if (regex == null || instanceUrl.matches(regex)) {
            return true;
        }
        String msg = "Instance url " + instanceUrl + " does not match " + regex + ".";
        if (throwIfInvalid) {
            throw new IllegalArgumentException(msg);
        }
        LOGGER.warn(msg);
        return false;
    }

    @Override
    public Map<String, String> getOAuthTokensFromAuthCode(final Map<String, String> providedAttrs,
                                                          final String authCode,
                                                          final String redirectUri) throws IOException {
        return extractRequestedOAuthTokensFromResponse(
                exchangeAuthorizationCodeForTokens(providedAttrs, authCode, redirectUri), providedAttrs);
    }

    protected TokenResponse exchangeAuthorizationCodeForTokens(final Map<String, String> providedConnectionAttrs,
                                                               final String authCode,
                                                               final String redirectUri) throws IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);
        String tokenUri = buildRequestUri(oauthConfig.getTokenUri(), providedConnectionAttrs, oauthConfig);
        return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
    }

    /**
     * Exchanges the code at the token uri, with the client credentials and the PKCE code verifier. A mock-idp
     * code yields the token response it carries.
     */
    protected TokenResponse exchangeAuthorizationCodeForTokens(final IOAuthConfig oauthConfig,
                                                               final String tokenUri,
                                                               final Map<String, String> providedConnectionAttrs,
                                                               final String authCode,
                                                               final String redirectUri) throws IOException {
        Optional<TokenResponse> mocked = MockAuthCodeParser.tryParseAuthCode(authCode);
        if (mocked.isPresent()) {
            return mocked.get();
        }
        LOGGER.info("Exchanging the authorization code for tokens at " + tokenUri);
        AuthorizationCodeTokenRequest request = new AuthorizationCodeTokenRequest(
                HttpsProxyHelper.getHttpTransport(), JSON_FACTORY, new GenericUrl(tokenUri), authCode)
                .setRedirectUri(redirectUri)
                .setClientAuthentication(getClientAuthentication(providedConnectionAttrs, oauthConfig));
        String codeVerifier = providedConnectionAttrs.get(CODE_VERIFIER);
        if (!Strings.isNullOrEmpty(codeVerifier)) {
            request.set(CODE_VERIFIER, codeVerifier);
        }
        TokenResponse response = request.execute();
        response.set(GRANT_TYPE, OAuthConstants.GrantType.AUTHORIZATION_CODE);
        return response;
    }

    /**
     * Maps the keys the config requests for the response's grant type to their response values. The issue time
     * (ms) is now and the expires-in (s) is the response's when the response has no values of their own; the
     * username comes from the userinfo endpoint when the response lacks it.
     */
    @Override
    public Map<String, String> extractRequestedOAuthTokensFromResponse(final TokenResponse oauthTokenResponse,
                                                                       final Map<String, String> providedAttrs)
            throws IOException {
        OAuthConstants.GrantType grantType = (OAuthConstants.GrantType) oauthTokenResponse.get(GRANT_TYPE);
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        Set<String> requestedKeys = oauthConfig.getRequestedOAuthKeys(grantType);

        Map<String, String> result = new HashMap<>();
        for (String key : requestedKeys) {
            String responseKey = oauthConfig.convertTableauKeyToResponseKey(key);
            Object value = responseKey == null ? null : oauthTokenResponse.get(responseKey);
            if (value != null) {
                result.put(key, value.toString());
            }
        }
        if (requestedKeys.contains(ISSUE_TIME)) {
            result.putIfAbsent(ISSUE_TIME, String.valueOf(System.currentTimeMillis()));
        }
        if (requestedKeys.contains(EXPIRES_IN) && oauthTokenResponse.getExpiresInSeconds() != null) {
            result.putIfAbsent(EXPIRES_IN, oauthTokenResponse.getExpiresInSeconds().toString());
        }
        if (requestedKeys.contains(USERNAME) && !result.containsKey(USERNAME)
                && oauthTokenResponse.get(MOCKED) == null) {
            Map<String, String> userAttrs = new HashMap<>(providedAttrs);
            userAttrs.putAll(result);
            String username = getOAuthUsername(userAttrs, oauthConfig);
            if (username != null) {
                result.put(USERNAME, username);
            }
        }
        return result;
    }

    /**
     * @return the username from the config's userinfo endpoint, or null when the config has none.
     */
    @Override
    public String getOAuthUsername(final Map<String, String> providedAttrs, final IOAuthConfig oauthConfig)
            throws IOException {
        return getOAuthUsernameWithRetry(providedAttrs, oauthConfig.getUserInfoUri(providedAttrs.get("instanceurl")),
                oauthConfig);
    }

    /**
     * Reads the username from a userinfo url with the access token, retrying on I/O errors and server errors.
     *
     * @return the username, or null without a url or a username key in the config.
     */
    protected String getOAuthUsernameWithRetry(final Map<String, String> providedAttrs,
                                               final String userInfoUrl,
                                               final IOAuthConfig oauthConfig) throws IOException {
        String usernameKey = oauthConfig.convertTableauKeyToResponseKey(USERNAME);
        if (userInfoUrl == null || usernameKey == null) {
            return null;
        }
        HttpRequest request = HttpsProxyHelper.getHttpTransport().createRequestFactory()
                .buildGetRequest(new GenericUrl(userInfoUrl))
                .setParser(new JsonObjectParser(JSON_FACTORY));
        request.getHeaders().setAuthorization("Bearer " + providedAttrs.get(ACCESS_TOKEN));
        ExponentialBackOff backOff = new ExponentialBackOff.Builder()
                .setMaxElapsedTimeMillis(USERNAME_RETRY_MILLIS).build();
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(backOff));
        request.setUnsuccessfulResponseHandler(new HttpBackOffUnsuccessfulResponseHandler(backOff));
        Object username = request.execute().parseAs(GenericJson.class).get(usernameKey);
        return username == null ? null : username.toString();
    }

    /**
     * Refreshes the access token at the token uri, once the config's required refresh attributes are there.
     */
    @Override
    public Map<String, String> refreshToken(final Map<String, String> providedAttributes) throws IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
        checkRequiredAttrs(providedAttributes, oauthConfig.getRequiredRefreshAttrs());
        String tokenUri = buildRequestUri(oauthConfig.getTokenUri(), providedAttributes, oauthConfig);
        LOGGER.info("Refreshing the access token at " + tokenUri);
        TokenResponse response = new RefreshTokenRequest(HttpsProxyHelper.getHttpTransport(), JSON_FACTORY,
                new GenericUrl(tokenUri), providedAttributes.get(REFRESH_TOKEN))
                .setClientAuthentication(getClientAuthentication(providedAttributes, oauthConfig))
                .execute();
        response.set(GRANT_TYPE, OAuthConstants.GrantType.REFRESH_TOKEN);
        return extractRequestedOAuthTokensFromResponse(response, providedAttributes);
    }

    private String buildRequestUri(final String uri, final Map<String, String> providedAttrs,
                                   final IOAuthConfig oauthConfig) {
        StringBuilder requestUri = new StringBuilder(uri);
        createOAuthRequestUri(requestUri, providedAttrs, oauthConfig);
        return requestUri.toString();
    }

    /**
     * The client credentials go in the request body when the config says so or there is no secret (a public
     * client), otherwise in a basic authorization header.
     */
    private static HttpExecuteInterceptor getClientAuthentication(final Map<String, String> providedAttrs,
                                                                  final IOAuthConfig oauthConfig) {
        String clientId = ClientConfigurationParser.getClientId(providedAttrs, oauthConfig);
        String clientSecret = ClientConfigurationParser.getClientSecret(providedAttrs, oauthConfig);
        if (Strings.isNullOrEmpty(clientSecret)
                || hasCapability(oauthConfig, Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM)) {
            return new ClientParametersAuthentication(clientId, Strings.emptyToNull(clientSecret));
        }
        return new BasicAuthentication(clientId, clientSecret);
    }

    private static void checkRequiredAttrs(final Map<String, String> providedAttrs, final String[] requiredAttrs) {
        String missing = Arrays.stream(requiredAttrs)
                .filter(attr -> providedAttrs.get(attr) == null)
                .collect(Collectors.joining(", "));
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("Required attribute(s) missing: " + missing + ".");
        }
    }

    private static boolean hasCapability(final IOAuthConfig oauthConfig, final String capability) {
        return Boolean.parseBoolean(oauthConfig.getCapability(capability));
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
