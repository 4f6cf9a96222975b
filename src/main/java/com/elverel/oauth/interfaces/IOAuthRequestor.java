package com.elverel.oauth.interfaces;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * What OAuthService calls on a requestor: one per OAuth provider flow.
 */
public interface IOAuthRequestor {

    /**
     * Builds the authorization code request url (with PKCE code verifier when the config requires it).
     */
    AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(Map<String, String> providedAttrs,
                                                                         IOAuthConfig oauthConfig,
                                                                         String redirectUri)
            throws NoSuchAlgorithmException, IOException;

    /**
     * Exchanges the authorization code for tokens and returns the requested OAuth attributes.
     */
    Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs,
                                                   String authCode,
                                                   String redirectUri) throws IOException;

    /**
     * Extracts the requested OAuth key/values from the provider's token response.
     */
    Map<String, String> extractRequestedOAuthTokensFromResponse(TokenResponse oauthTokenResponse,
                                                                Map<String, String> providedAttrs)
            throws IOException;

    /**
     * Gets the username of the authenticated user.
     */
    String getOAuthUsername(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) throws IOException;

    /**
     * Refreshes the access token with the provided refresh token.
     */
    Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException;
}
