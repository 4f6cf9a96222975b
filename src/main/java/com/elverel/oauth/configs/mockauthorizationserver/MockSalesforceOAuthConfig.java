package com.elverel.oauth.configs.mockauthorizationserver;

import com.elverel.oauth.configs.SalesforceOAuthConfig;

/**
 * The Salesforce config against the local authorization server. The Salesforce requestor prefixes the
 * endpoints with the instance url, so requests carry instanceurl = the server's base url.
 */
class MockSalesforceOAuthConfig extends SalesforceOAuthConfig {

    @Override
    public String getAuthUri() {
        return MockOAuthConfigRegistry.AUTH_PATH;
    }

    @Override
    public String getTokenUri() {
        return MockOAuthConfigRegistry.TOKEN_PATH;
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return MockOAuthConfigRegistry.INSTANCE_URL_VALIDATION_REGEX;
    }
}
