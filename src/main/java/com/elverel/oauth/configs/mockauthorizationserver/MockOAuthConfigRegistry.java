package com.elverel.oauth.configs.mockauthorizationserver;

import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;

import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;

/**
 * The OAuth configs used with -Doauthserver.useMockTestingAuthorizationServer=true: the registered config of
 * the class, with its endpoints on a local authorization server. The server's base url (which includes the
 * issuer path of e.g. mock-oauth2-server) is the setting {@value #BASE_URL_PROPERTY}; the endpoints are
 * BASE/authorize, BASE/token and BASE/userinfo.
 */
public class MockOAuthConfigRegistry {

    public static final String BASE_URL_PROPERTY = "oauthserver.mockAuthorizationServerUrl";

    private static final String DEFAULT_BASE_URL = "http://localhost:8080/default";

    static final String AUTH_PATH = "/authorize";
    static final String TOKEN_PATH = "/token";
    static final String USERINFO_PATH = "/userinfo";

    // Instance urls on the loopback interface.
    static final String INSTANCE_URL_VALIDATION_REGEX = "^http:\\/\\/(localhost|127\\.0\\.0\\.1)(:\\d+)?(\\/[\\w.-]*)*$";

    public static IOAuthConfig getOAuthConfig(Map<String, String> connAttrs) {
        String dsClass = connAttrs.get("class");
        String oauthConfigId = connAttrs.getOrDefault("oauth-config-id", "");
        IOAuthConfig config = OAuthConfigRegistry.getOAuthConfig(dsClass, oauthConfigId);
        if (config == null) {
            throw new NoSuchElementException("OAuthConfig with Id:  "
                    + OAuthConfigRegistry.formatConfigId(dsClass, oauthConfigId) + " is not registered.");
        }
        if (config instanceof SalesforceOAuthConfig) {
            return new MockSalesforceOAuthConfig((SalesforceOAuthConfig) config);
        }
        return new MockOAuthConfig(config, getBaseUrl());
    }

    // The local authorization server wants the openid scope.
    static String[] withOpenId(String[] scopes) {
        return Stream.concat(Stream.of("openid"), Arrays.stream(scopes)).distinct().toArray(String[]::new);
    }

    private static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }
}
