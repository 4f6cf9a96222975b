package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;
import java.util.Optional;

/**
 * What the Microsoft identity platform configs share: the tenant (instance url) endpoints, client and
 * mappings. Subclasses give the scopes of their resource.
 */
public abstract class MicrosoftOAuthConfig extends CustomDomainOAuthConfig {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "";

    private static final String[] REDIRECT_URIS = {
        "http://localhost:55555/Callback",
        "http://localhost:55556/Callback",
        "http://localhost:55557/Callback",
        "http://localhost:55558/Callback",
        "http://localhost:55559/Callback"
    };

    // Default instance URL for commercial tenants.
    private static final String DEFAULT_INSTANCEURL = "https://login.microsoftonline.com/common";

    private static final String INSTANCE_URL_VALIDATION_REGEX =
            "^https:\\/\\/login\\.microsoftonline\\.(com|us)\\/([\\w.-]+)$";

    private static final String AUTH_URI = "/oauth2/v2.0/authorize";
    private static final String TOKEN_URI = "/oauth2/v2.0/token";

    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in");

    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = ACCESS_TOKEN_RESPONSE_MAPPINGS;

    private static final Map<String, String> CAPABILITIES = Map.of(
            Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true",
            Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT, "true",
            Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM, "true",
            Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true",
            Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true",
            Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true",
            Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");

    @Override
    public Map<String, String> getAccessTokenResponseMappings() {
        return ACCESS_TOKEN_RESPONSE_MAPPINGS;
    }

    @Override
    public Map<String, String> getRefreshTokenResponseMappings() {
        return REFRESH_TOKEN_RESPONSE_MAPPINGS;
    }

    @Override
    public String getClientID(String oauthEntity) {
        return CLIENT_ID;
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        return CLIENT_SECRET;
    }

    @Override
    public String[] getRedirectUris(String oauthEntity) {
        return REDIRECT_URIS;
    }

    @Override
    public String getAuthUri() {
        return AUTH_URI;
    }

    @Override
    public String getTokenUri() {
        return TOKEN_URI;
    }

    @Override
    public String[] getRequiredAuthAttrs() {
        return REQUIRED_AUTH_ATTRS;
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return REQUIRED_REFRESH_ATTRS;
    }

    @Override
    public Map<String, String> getCapabilities() {
        return CAPABILITIES;
    }

    @Override
    public Optional<String> getDefaultInstanceUrl() {
        return Optional.of(DEFAULT_INSTANCEURL);
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return INSTANCE_URL_VALIDATION_REGEX;
    }
}
