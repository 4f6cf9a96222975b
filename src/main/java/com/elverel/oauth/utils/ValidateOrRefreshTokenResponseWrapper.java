package com.elverel.oauth.utils;

import java.util.Map;

/**
 * The outcome of validating an access token: whether it had expired, and the refreshed attributes if so.
 */
public class ValidateOrRefreshTokenResponseWrapper {
    private final boolean m_accessTokenExpired;
    private final Map<String, String> m_refreshedAccessTokenMap;

    public ValidateOrRefreshTokenResponseWrapper(boolean accessTokenExpired, Map<String, String> refreshedAccessTokenMap) {
        m_accessTokenExpired = accessTokenExpired;
        m_refreshedAccessTokenMap = refreshedAccessTokenMap;
    }

    public boolean getAccessTokenExpired() {
        return m_accessTokenExpired;
    }

    public Map<String, String> getRefreshedAccessTokenMap() {
        return m_refreshedAccessTokenMap;
    }
}
