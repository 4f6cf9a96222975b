package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * What the Google configs share: Google's endpoints, client and mappings. Subclasses give the scopes.
 */
public abstract class GoogleOAuthConfig implements ConstantOAuthConfig {

    // Lets the userinfo endpoint return the user's email, which is the username.
    protected static final String USERINFO_EMAIL_SCOPE = "https://www.googleapis.com/auth/userinfo.email";

    /**
     * @return Google's values, to which a subclass adds its scopes.
     */
    protected static Data googleData() {
        return new Data()
                // Google desktop clients accept a loopback redirect on any port.
                .redirectUris("http://localhost")
                .authUri("https://accounts.google.com/o/oauth2/v2/auth")
                .tokenUri("https://oauth2.googleapis.com/token")
                .userInfoUri("https://openidconnect.googleapis.com/v1/userinfo")
                .addAccessTokenResponseMappings(Map.of("username", "email"))
                .capabilities(
                        Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT,
                        Capabilities.OAUTH_CAP_SUPPORTS_STATE,
                        Capabilities.OAUTH_CAP_REQUIRE_PKCE,
                        Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD);
    }
}
