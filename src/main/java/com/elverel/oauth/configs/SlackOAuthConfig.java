/*
 * Fixed OAuth settings for Slack. Its endpoints are absolute, and BaseOAuthRequestor uses them as
 * given because the class is not a CustomDomainOAuthConfig.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of Slack.
 */
public class SlackOAuthConfig implements ConstantOAuthConfig {

    /**
     * Built once and shared by every instance. The refresh grant maps Slack's refresh_token to
     * REFRESHTOKEN.
     */
    private static final Data DATA = new Data()
            .authUri("https://slack.com/oauth/v2/authorize")
            .tokenUri("https://slack.com/api/oauth.v2.access")
            .scopes("chat:write", "users:read", "users:read.email")
            .addRefreshTokenResponseMappings(Map.of("REFRESHTOKEN", "refresh_token"))
            .capabilities(
                    Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                    Capabilities.OAUTH_CAP_SUPPORTS_STATE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
