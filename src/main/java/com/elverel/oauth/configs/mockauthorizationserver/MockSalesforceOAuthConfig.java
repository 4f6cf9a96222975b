package com.elverel.oauth.configs.mockauthorizationserver;

import com.elverel.oauth.configs.SalesforceOAuthConfig;

/**
 * The Salesforce config against the local authorization server. The Salesforce requestor prefixes the
 * endpoints with the instance url, so requests carry instanceurl = the Salesforce stand-in's base url; it asks for
 * openid beside the registered config's scopes.
 */
class MockSalesforceOAuthConfig extends SalesforceOAuthConfig {
    private final SalesforceOAuthConfig m_config;

    MockSalesforceOAuthConfig(SalesforceOAuthConfig config) {
        m_config = config;
    }

    @Override
    public String getAuthUri() {
        return MockOAuthConfigRegistry.AUTH_PATH;
    }

    @Override
    public String getTokenUri() {
        return MockOAuthConfigRegistry.TOKEN_PATH;
    }

    @Override
    public String[] getScopes() {
        return MockOAuthConfigRegistry.withOpenId(m_config.getScopes());
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return MockOAuthConfigRegistry.INSTANCE_URL_VALIDATION_REGEX;
    }
}
