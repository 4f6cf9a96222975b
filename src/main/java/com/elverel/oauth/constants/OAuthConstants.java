package com.elverel.oauth.constants;

/**
 * Constants shared by the OAuth flows.
 */
public class OAuthConstants {

    /**
     * The grant a token response was obtained with. Token responses carry it under "grant_type".
     */
    public enum GrantType {
        AUTHORIZATION_CODE,
        REFRESH_TOKEN
    }
}
