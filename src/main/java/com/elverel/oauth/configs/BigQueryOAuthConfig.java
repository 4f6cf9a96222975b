package com.elverel.oauth.configs;

/**
 * OAuth config of Google BigQuery.
 */
public class BigQueryOAuthConfig extends GoogleOAuthConfig {

    private static final String[] SCOPES = {
        "https://www.googleapis.com/auth/bigquery",
        USERINFO_EMAIL_SCOPE
    };

    @Override
    public String[] getScopes() {
        return SCOPES;
    }
}
