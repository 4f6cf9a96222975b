package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;

/**
 * What the Google configs share: Google's endpoints, client and mappings. Subclasses give the scopes.
 */
public abstract class GoogleOAuthConfig implements IOAuthConfig {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "";

    // Google desktop clients accept a loopback redirect on any port.
    private static final String[] REDIRECT_URIS = {"http://localhost"};

    private static final String AUTH_URI = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String USERINFO_URI = "https://openidconnect.googleapis.com/v1/userinfo";

    // Lets the userinfo endpoint return the user's email, which is the username.
    protected static final String USERINFO_EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";

    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in",
            "username", "email");

    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in");

    private static final Map<String, String> CAPABILITIES = Map.of(
            Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT, "true",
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
    public String getUserInfoUri() {
        return USERINFO_URI;
    }
}
