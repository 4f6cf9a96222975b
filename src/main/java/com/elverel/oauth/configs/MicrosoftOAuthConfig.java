package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * What the Microsoft identity platform configs share: the tenant (instance url) endpoints, client and
 * mappings. Subclasses give the scopes of their resource.
 */
public abstract class MicrosoftOAuthConfig extends CustomDomainOAuthConfig implements ConstantOAuthConfig {

    /**
     * @return the Microsoft identity platform's values, to which a subclass adds its scopes.
     */
    protected static Data microsoftData() {
        return new Data()
                .authUri("/oauth2/v2.0/authorize")
                .tokenUri("/oauth2/v2.0/token")
                // Default instance URL for commercial tenants.
                .defaultInstanceUrl("https://login.microsoftonline.com/common")
                .instanceUrlValidationRegex("^https:\\/\\/login\\.microsoftonline\\.(com|us)\\/([\\w.-]+)$")
                .addRefreshTokenResponseMappings(Map.of("REFRESHTOKEN", "refresh_token"))
                .capabilities(
                        Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN,
                        Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT,
                        Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM,
                        Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                        Capabilities.OAUTH_CAP_SUPPORTS_STATE,
                        Capabilities.OAUTH_CAP_REQUIRE_PKCE,
                        Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD);
    }
}
