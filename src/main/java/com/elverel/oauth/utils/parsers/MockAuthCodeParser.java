package com.elverel.oauth.utils.parsers;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.elverel.oauth.constants.OAuthConstants;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to parse the mock idp auth code, if supplied.
 * If received, it returns a token response object that was configured in Mock Idp.
 */
public class MockAuthCodeParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(MockAuthCodeParser.class);

    /**
     * Check if the authCode came from mock-idp. If it did, return the mocked token response values from the auth code.
     * If not, then return empty.
     * @param authCode auth code to parse
     * @return optional TokenResponse if the authCode came from mock-idp.
     */
    public static Optional<TokenResponse> tryParseAuthCode(String authCode) {
        final Map<String, String> secrets = tryParseAuthCodeImpl(authCode);
        // A mock code with an empty secrets object also lands here and is reported as not mocked.
        if (!secrets.isEmpty()) {
            return Optional.of(getTokenResponse(secrets));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Returns the "secrets" object of a Base64-encoded JSON auth code whose "origin" is
     * "tab-mock-idp". A failed decode or parse, any other origin, or absent secrets all give an
     * empty map, so callers treat empty as "not a mock code".
     */
    public static Map<String, String> tryParseAuthCodeImpl(String authCode) {
        try {
            final String decodedAuthCode = new String(Base64.getDecoder().decode(authCode));
            final ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> authCodeData = mapper.readValue(
                    decodedAuthCode, new TypeReference<Map<String, Object>>() {}
            );
            if ("tab-mock-idp".equals(authCodeData.get("origin"))) {
                LOGGER.info("Detected mock-idp origin in auth code." );
                return Objects.requireNonNullElse((Map<String, String>) authCodeData.get("secrets"), Collections.emptyMap());
            }
        } catch (Exception e) {
            //ignore
        }
        return Collections.emptyMap();
    }

    public static TokenResponse getTokenResponse(Map<String, String> secrets) {
        TokenResponse response = new TokenResponse();
        for (Map.Entry<String, String> entry : secrets.entrySet()) {
            response.set(entry.getKey(), entry.getValue());
        }
        // These keys are set after the secrets, so they override any secret entries with the same
        // names.
        response.set("mocked", "true");
        response.set("grant_type", OAuthConstants.GrantType.AUTHORIZATION_CODE);
        return response;
    }

}
