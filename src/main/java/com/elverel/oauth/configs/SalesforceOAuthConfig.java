package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of Salesforce. Its endpoints live on the instance url: the one provided, else production
 * (or sandbox).
 */
public class SalesforceOAuthConfig extends CustomDomainOAuthConfig implements ConstantOAuthConfig {

    private static final String PRODUCTION_INSTANCE_URL = "https://login.salesforce.com";
    private static final String SANDBOX_INSTANCE_URL = "https://test.salesforce.com";

    // The user is asked to log in again and to consent, so another account can be chosen.
    private static final String FORCE_PROMPT_PARAM = "login consent";

    private static final Data DATA = salesforceData();

    public static String getForcePromptParam() {
        return FORCE_PROMPT_PARAM;
    }

    public static String getProductionInstanceUrl() {
        return PRODUCTION_INSTANCE_URL;
    }

    public static String getSandboxInstanceUrl() {
        return SANDBOX_INSTANCE_URL;
    }

    /**
     * @return the values of the Salesforce flow, which Salesforce Data Cloud's config starts from.
     */
    protected static Data salesforceData() {
        return new Data()
                .authUri("/services/oauth2/authorize")
                .tokenUri("/services/oauth2/token")
                .defaultInstanceUrl(PRODUCTION_INSTANCE_URL)
                .instanceUrlValidationRegex(
                        "^https:\\/\\/([\\w-]+\\.)*(salesforce|force|cloudforce|database)\\.com$")
                .scopes("api", "id", "refresh_token")
                // "server" is the host of the instance url and "identityurl" the user's identity service url.
                .addAccessTokenResponseMappings(Map.of(
                        "instanceurl", "instance_url",
                        "identityurl", "id",
                        "server", "instance_url",
                        "username", "username",
                        "CLIENTID", "client_id",
                        "CLIENTSECRET", "client_secret"))
                .addRefreshTokenResponseMappings(Map.of(
                        "instanceurl", "instance_url",
                        "identityurl", "id"))
                .capabilities(
                        Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN,
                        Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                        Capabilities.OAUTH_CAP_SUPPORTS_STATE,
                        Capabilities.OAUTH_CAP_REQUIRE_PKCE,
                        Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD);
    }

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
