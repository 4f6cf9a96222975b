package com.elverel.oauth.configs.mockauthorizationserver;

import com.elverel.oauth.configs.SalesforceOAuthConfig;

import java.util.Optional;

/**
 * The Salesforce config against the local authorization server. The Salesforce requestor prefixes the
 * endpoints with the instance url, so requests carry instanceurl = the server's base url.
 */
class MockSalesforceOAuthConfig extends SalesforceOAuthConfig {
    private final String m_baseUrl;

    MockSalesforceOAuthConfig(String baseUrl) {
        m_baseUrl = baseUrl;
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
    public String getUserInfoUri() {
        return m_baseUrl + MockOAuthConfigRegistry.USERINFO_PATH;
    }

    @Override
    public Optional<String> getDefaultInstanceUrl() {
        return Optional.of(m_baseUrl);
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return MockOAuthConfigRegistry.INSTANCE_URL_VALIDATION_REGEX;
    }
}
