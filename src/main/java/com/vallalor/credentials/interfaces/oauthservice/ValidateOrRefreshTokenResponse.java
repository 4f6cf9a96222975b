/*
 * Immutable result of a validate-or-refresh call: the access token details plus the refresh and ID
 * token strings, read through Lombok-generated getters.
 */
package com.vallalor.credentials.interfaces.oauthservice;

import lombok.Getter;

@Getter
public class ValidateOrRefreshTokenResponse {
    private final AccessTokenInfo accessTokenInfo;
    private final String refreshToken;
    private final String idToken;

    public ValidateOrRefreshTokenResponse(
            AccessTokenInfo accessTokenInfo, String refreshToken, String idToken) {
        this.accessTokenInfo = accessTokenInfo;
        this.refreshToken = refreshToken;
        this.idToken = idToken;
    }
}
