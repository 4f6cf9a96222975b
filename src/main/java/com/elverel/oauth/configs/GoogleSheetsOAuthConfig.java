package com.elverel.oauth.configs;

/**
 * OAuth config of Google Sheets; Drive access lists the spreadsheets.
 */
public class GoogleSheetsOAuthConfig extends GoogleOAuthConfig {

    private static final Data DATA = googleData().scopes(
            "https://www.googleapis.com/auth/spreadsheets.readonly",
            "https://www.googleapis.com/auth/drive.readonly",
            USERINFO_EMAIL_SCOPE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
