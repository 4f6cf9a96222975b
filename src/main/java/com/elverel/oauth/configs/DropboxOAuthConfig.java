/*
 * Gives fixed Dropbox endpoints and read-only account and file scopes, keeping the default
 * fixed-port redirect uris and the shared token mappings.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.constants.Capabilities;

import java.util.Map;

/**
 * OAuth config of the Dropbox cloud-file classes.
 */
public class DropboxOAuthConfig implements ConstantOAuthConfig {

    /**
     * The username is read from the email field of the token response. Beyond Box's flags, the
     * capabilities add PKCE and its code challenge method. Refresh responses keep the default
     * mappings.
     */
    private static final Data DATA = new Data()
            .authUri("https://www.dropbox.com/oauth2/authorize")
            .tokenUri("https://api.dropboxapi.com/oauth2/token")
            .userInfoUri("https://api.dropboxapi.com/2/users/get_current_account")
            .scopes("account_info.read", "files.metadata.read", "files.content.read")
            .addAccessTokenResponseMappings(Map.of("username", "email"))
            .capabilities(
                    Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL,
                    Capabilities.OAUTH_CAP_SUPPORTS_STATE,
                    Capabilities.OAUTH_CAP_REQUIRE_PKCE,
                    Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
