package com.elverel.oauth.configs;

/**
 * OAuth config of the Google Drive cloud-file classes.
 */
public class GoogleDriveOAuthConfig extends GoogleOAuthConfig {

    private static final Data DATA = googleData()
            .scopes("https://www.googleapis.com/auth/drive.readonly", USERINFO_EMAIL_SCOPE);

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
