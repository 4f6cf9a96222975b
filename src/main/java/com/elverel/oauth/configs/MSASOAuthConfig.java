package com.elverel.oauth.configs;

/**
 * OAuth config of Microsoft Analysis Services (Azure Analysis Services, class msolap).
 */
public class MSASOAuthConfig extends MicrosoftOAuthConfig {

    private static final Data DATA = microsoftData()
            .scopes("https://*.asazure.windows.net/.default", "offline_access");

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
