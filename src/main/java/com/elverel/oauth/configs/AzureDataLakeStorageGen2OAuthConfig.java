package com.elverel.oauth.configs;

/**
 * OAuth config of Azure Data Lake Storage Gen2.
 */
public class AzureDataLakeStorageGen2OAuthConfig extends MicrosoftOAuthConfig {

    private static final String[] SCOPES = {"https://storage.azure.com/user_impersonation", "offline_access"};

    @Override
    public String[] getScopes() {
        return SCOPES;
    }
}
