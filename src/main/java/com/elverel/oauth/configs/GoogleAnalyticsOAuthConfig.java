/*
 * Uses Google's shared settings with the read-only Analytics scope and the email scope for the
 * username.
 */
package com.elverel.oauth.configs;

/**
 * OAuth config of Google Analytics.
 */
public class GoogleAnalyticsOAuthConfig extends GoogleOAuthConfig {

    private static final Data DATA = googleData()
            .scopes("https://www.googleapis.com/auth/analytics.readonly", USERINFO_EMAIL_SCOPE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
