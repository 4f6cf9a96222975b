package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;
import java.util.Optional;

/**
 * OAuth config of Salesforce. Its endpoints live on the instance url: the one provided, else production
 * (or sandbox).
 */
public class SalesforceOAuthConfig extends CustomDomainOAuthConfig {

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";

    private static final String CLIENT_SECRET = "";

    private static final String[] REDIRECT_URIS = {
        "http://localhost:55555/Callback",
        "http://localhost:55556/Callback",
        "http://localhost:55557/Callback",
        "http://localhost:55558/Callback",
        "http://localhost:55559/Callback"
    };

    private static final String PRODUCTION_INSTANCE_URL = "https://login.salesforce.com";
    private static final String SANDBOX_INSTANCE_URL = "https://test.salesforce.com";

    // The user is asked to log in again and to consent, so another account can be chosen.
    private static final String FORCE_PROMPT_PARAM = "login consent";

    private static final String INSTANCE_URL_VALIDATION_REGEX =
            "^https:\\/\\/([\\w-]+\\.)*(salesforce|force|cloudforce|database)\\.com$";

    private static final String AUTH_URI = "/services/oauth2/authorize";
    private static final String TOKEN_URI = "/services/oauth2/token";

    private static final String[] SCOPES = {"api", "id", "refresh_token"};

    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    // "server" is the host of the instance url and "identityurl" the user's identity service url.
    private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "REFRESHTOKEN", "refresh_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in",
            "instanceurl", "instance_url",
            "identityurl", "id",
            "server", "instance_url",
            "username", "username",
            "CLIENTID", "client_id",
            "CLIENTSECRET", "client_secret");

    private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS = Map.of(
            "ACCESSTOKEN", "access_token",
            "access-token-issue-time", "issued_at",
            "access-token-expires-in", "expires_in",
            "instanceurl", "instance_url",
            "identityurl", "id");

    private static final Map<String, String> CAPABILITIES = Map.of(
            Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true",
            Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true",
            Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true",
            Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true",
            Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");

    public static String getForcePromptParam() {
        return FORCE_PROMPT_PARAM;
    }

    public static String getProductionInstanceUrl() {
        return PRODUCTION_INSTANCE_URL;
    }

    public static String getSandboxInstanceUrl() {
        return SANDBOX_INSTANCE_URL;
    }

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
    public Optional<String> getDefaultInstanceUrl() {
        return Optional.of(PRODUCTION_INSTANCE_URL);
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return INSTANCE_URL_VALIDATION_REGEX;
    }
}
