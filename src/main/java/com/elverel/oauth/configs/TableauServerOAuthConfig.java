package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of a Tableau Server as authorization server. The endpoints live on the server url
 * (instance url).
 */
public class TableauServerOAuthConfig extends CustomDomainOAuthConfig {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "";

    private static final String[] REDIRECT_URIS = {
        "http://localhost:55555/Callback",
        "http://localhost:55556/Callback",
        "http://localhost:55557/Callback",
        "http://localhost:55558/Callback",
        "http://localhost:55559/Callback"
    };

    private static final String AUTH_URI = "/oauth2/authorize";
    private static final String TOKEN_URI = "/oauth2/token";

    private static final String INSTANCE_URL_VALIDATION_REGEX = "^https?:\\/\\/[\\w.-]+(:\\d+)?$";

    private static final String[] SCOPES = {"refresh_token"};

    private static final String[] REQUIRED_AUTH_ATTRS = {"class", "instanceurl"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "instanceurl", "REFRESHTOKEN"};

    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in",
            "username", "username");

    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in");

    private static final Map<String, String> CAPABILITIES = Map.of(
            Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true",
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
    public String[] getScopes() {
        return SCOPES;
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
    public String getInstanceUrlValidationRegex() {
        return INSTANCE_URL_VALIDATION_REGEX;
    }
}
