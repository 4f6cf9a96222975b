/*
 * Immutable token record; Lombok @Value adds getters and an all-arguments constructor.
 */
package com.vallalor.credentials.interfaces.oauthservice;

import lombok.Value;

@Value
public class AccessTokenInfo {
    String accessToken;
    String accessTokenIssueTime;
    String accessTokenExpiresIn;
    boolean accessTokenExpired;
}
