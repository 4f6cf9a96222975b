/*
 * Immutable Lombok value holding an OAuth configuration id, client id and client secret.
 */
package com.vallalor.credentials.interfaces.oauthservice;

import lombok.Value;

@Value
public class OAuthConfigInfo {
    String oauthConfigId;
    String clientId;
    String clientSecret;
}
