package com.elverel.oauth.configs;

/**
 * OAuth config of Azure Data Lake Storage Gen2.
 */
public class AzureDataLakeStorageGen2OAuthConfig extends MicrosoftOAuthConfig {

    private static final Data DATA = microsoftData()
            .scopes("https://storage.azure.com/user_impersonation", "offline_access");

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
