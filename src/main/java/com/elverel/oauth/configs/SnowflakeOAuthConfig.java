/*
 * Describes Snowflake's OAuth flow as one constant Data value: endpoint paths relative to the
 * account url, the account url check, the refresh_token scope, the required attributes, a username
 * mapping and the capability keys.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of Snowflake. The endpoints live on the account url (instance url).
 */
public class SnowflakeOAuthConfig extends CustomDomainOAuthConfig implements ConstantOAuthConfig {

    private static final Data DATA = new Data()
            .authUri("/oauth/authorize")
            .tokenUri("/oauth/token-request")
            // An account url such as https://myorg-myaccount.snowflakecomputing.com
            .instanceUrlValidationRegex("^https:\\/\\/[\\w.-]+\\.snowflakecomputing\\.(com|cn)$")
            .scopes("refresh_token")
            .requiredAuthAttrs("class", "instanceurl")
            .requiredRefreshAttrs("class", "instanceurl", "REFRESHTOKEN")
            .addAccessTokenResponseMappings(Map.of("username", "username"))
            .capabilities(
                    Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN,
                    Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                    Capabilities.OAUTH_CAP_SUPPORTS_STATE,
                    Capabilities.OAUTH_CAP_REQUIRE_PKCE,
                    Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
