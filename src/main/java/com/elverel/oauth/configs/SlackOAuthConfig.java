package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;

/**
 * OAuth config of Slack.
 */
public class SlackOAuthConfig implements IOAuthConfig {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "";

    private static final String[] REDIRECT_URIS = {
        "http://localhost:55555/Callback",
        "http://localhost:55556/Callback",
        "http://localhost:55557/Callback",
        "http://localhost:55558/Callback",
        "http://localhost:55559/Callback"
    };

    private static final String AUTH_URI = "https://slack.com/oauth/v2/authorize";
    private static final String TOKEN_URI = "https://slack.com/api/oauth.v2.access";

    private static final String[] SCOPES = {"chat:write", "users:read", "users:read.email"};

    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in");

    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in");

    private static final Map<String, String> CAPABILITIES = Map.of(
            Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true",
            Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");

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
}
