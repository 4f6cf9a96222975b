package com.elverel.oauth.configs;

/**
 * OAuth config of Salesforce Data Cloud (Genie): the Salesforce flow with the Data Cloud scopes.
 */
public class SalesforceGenieOAuthConfig extends SalesforceOAuthConfig {

    private static final Data DATA = salesforceData()
            .scopes("api", "id", "cdp_query_api", "cdp_profile_api", "refresh_token");

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
