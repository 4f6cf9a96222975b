/*
 * Gives fixed Box endpoints and a read-only root scope, and keeps the default fixed-port redirect
 * uris.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of the Box cloud-file classes.
 */
public class BoxOAuthConfig implements ConstantOAuthConfig {

    /**
     * The username comes from the token response's login field. Refresh responses are also mapped
     * for a new refresh token under REFRESHTOKEN, which the shared defaults map only for the code
     * grant.
     */
    private static final Data DATA = new Data()
            .authUri("https://account.box.com/api/oauth2/authorize")
            .tokenUri("https://api.box.com/oauth2/token")
            .userInfoUri("https://api.box.com/2.0/users/me")
            .scopes("root_readonly")
            .addAccessTokenResponseMappings(Map.of("username", "login"))
            .addRefreshTokenResponseMappings(Map.of("REFRESHTOKEN", "refresh_token"))
            .capabilities(
                    Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                    Capabilities.OAUTH_CAP_SUPPORTS_STATE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
