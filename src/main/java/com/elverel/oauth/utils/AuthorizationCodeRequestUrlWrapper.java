package com.elverel.oauth.utils;

import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;

/**
 * An authorization code request url together with its PKCE code verifier, if any.
 */
public class AuthorizationCodeRequestUrlWrapper {
    private final AuthorizationCodeRequestUrl m_requestUrl;
    private final String m_codeVerifier;

    public AuthorizationCodeRequestUrlWrapper(AuthorizationCodeRequestUrl requestUrl, String codeVerifier) {
        m_requestUrl = requestUrl;
        m_codeVerifier = codeVerifier;
    }

    /**
     * @return the request url, to which callers may add parameters.
     */
    public AuthorizationCodeRequestUrl getRequestUrl() {
        return m_requestUrl;
    }

    public String getRequestUrlString() {
        return m_requestUrl.build();
    }

    /**
     * @return the PKCE code verifier, or "" when there is none.
     */
    public String getCodeVerifier() {
        return m_codeVerifier == null ? "" : m_codeVerifier;
    }
}
