package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of a Tableau Server as authorization server. The endpoints live on the server url
 * (instance url).
 */
public class TableauServerOAuthConfig extends CustomDomainOAuthConfig implements ConstantOAuthConfig {

    private static final Data DATA = tableauServerData();

    /**
     * @return the values of the Tableau Server flow, which Tableau Cloud's config starts from.
     */
    protected static Data tableauServerData() {
        return new Data()
                .authUri("/oauth2/authorize")
                .tokenUri("/oauth2/token")
                .instanceUrlValidationRegex("^https?:\\/\\/[\\w.-]+(:\\d+)?$")
                .scopes("refresh_token")
                .requiredAuthAttrs("class", "instanceurl")
                .requiredRefreshAttrs("class", "instanceurl", "REFRESHTOKEN")
                .addAccessTokenResponseMappings(Map.of("username", "username"))
                .addRefreshTokenResponseMappings(Map.of("REFRESHTOKEN", "refresh_token"))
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
