package com.elverel.oauth.configs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OneDriveSharePointOAuthConfigTest {

    // Instance urls the validation regex refuses fall back to the in-house logic without any request.
    @Test
    void fallsBackOnUnrecognizedInstanceUrls() {
        OneDriveSharePointOAuthConfig config = new OneDriveSharePointOAuthConfig();
        assertEquals("https://graph.microsoft.us/v1.0/me",
                config.getUserInfoUri("https://login.microsoftonline.us/tenant/v2.0"));
        assertEquals("https://graph.microsoft.com/v1.0/me",
                config.getUserInfoUri("https://login.microsoftonline.com/tenant/v2.0"));
        assertEquals("https://graph.microsoft.com/v1.0/me", config.getUserInfoUri(""));
    }
}
