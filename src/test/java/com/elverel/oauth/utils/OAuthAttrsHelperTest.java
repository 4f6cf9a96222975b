package com.elverel.oauth.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class OAuthAttrsHelperTest {

    @Test
    void logsMaskSecrets() {
        Map<String, String> logged = OAuthAttrsHelper.getSecuritySerializedOAuthAttrs(Map.of(
                "ACCESSTOKEN", "at", "REFRESHTOKEN", "rt", "CLIENTSECRET", "cs", "username", "u"));
        assertEquals("{ACCESSTOKEN=********, CLIENTSECRET=********, REFRESHTOKEN=********, username=u}",
                logged.toString());
    }
}
