/*
 * Wraps a registered OAuth config so that its auth, token and userinfo endpoints point at a local
 * authorization server, while every other getter forwards to the wrapped config. Each endpoint is
 * the base url followed by the registry's fixed path, and the scopes gain openid.
 */
package com.elverel.oauth.configs.mockauthorizationserver;

import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A registered config with its endpoints on the local authorization server; everything else is the
 * registered config's.
 */
class MockOAuthConfig implements IOAuthConfig {
    /**
     * The registered config; every getter except the three endpoints and the scopes forwards to
     * it.
     */
    private final IOAuthConfig m_config;
    private final String m_baseUrl;

    MockOAuthConfig(IOAuthConfig config, String baseUrl) {
        m_config = config;
        m_baseUrl = baseUrl;
    }

    @Override
    public String getAuthUri() {
        return m_baseUrl + MockOAuthConfigRegistry.AUTH_PATH;
    }

    @Override
    public String getTokenUri() {
        return m_baseUrl + MockOAuthConfigRegistry.TOKEN_PATH;
    }

    @Override
    public String getUserInfoUri() {
        return m_baseUrl + MockOAuthConfigRegistry.USERINFO_PATH;
    }

    @Override
    public String convertTableauKeyToResponseKey(String tableauKey) {
        return m_config.convertTableauKeyToResponseKey(tableauKey);
    }

    @Override
    public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        return m_config.getRequestedOAuthKeys(requestType);
    }

    @Override
    public String getClientID(String oauthEntity) {
        return m_config.getClientID(oauthEntity);
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        return m_config.getClientSecret(oauthEntity);
    }

    @Override
    public String[] getScopes() {
        // withOpenId puts openid first and drops duplicates, so [refresh_token, openid] becomes
        // [openid, refresh_token].
        return MockOAuthConfigRegistry.withOpenId(m_config.getScopes());
    }

    @Override
    public String[] getRedirectUris(String oauthEntity) {
        return m_config.getRedirectUris(oauthEntity);
    }

    @Override
    public String[] getRequiredAuthAttrs() {
        return m_config.getRequiredAuthAttrs();
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return m_config.getRequiredRefreshAttrs();
    }

    @Override
    public Map<String, String> getCapabilities() {
        return m_config.getCapabilities();
    }

    /**
     * The default instance url and its validation stay the wrapped config's, so only the endpoints
     * move to the local server.
     */
    @Override
    public Optional<String> getDefaultInstanceUrl() {
        return m_config.getDefaultInstanceUrl();
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return m_config.getInstanceUrlValidationRegex();
    }
}
