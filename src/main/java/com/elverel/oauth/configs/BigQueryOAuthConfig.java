/*
 * Uses Google's shared settings with the BigQuery scope and the email scope that yields the
 * username.
 */
package com.elverel.oauth.configs;

/**
 * OAuth config of Google BigQuery.
 */
public class BigQueryOAuthConfig extends GoogleOAuthConfig {

    private static final Data DATA = googleData()
            .scopes("https://www.googleapis.com/auth/bigquery", USERINFO_EMAIL_SCOPE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
