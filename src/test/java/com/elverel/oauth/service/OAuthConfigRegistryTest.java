package com.elverel.oauth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.oauth.configs.CustomDomainOAuthConfig;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.Test;

class OAuthConfigRegistryTest {

    private static String pluginXml(String doctype, String redirectUri) {
        return doctype + "<pluginOAuthConfig><dbclass>acme</dbclass>"
                + "<clientIdDesktop>acme-client</clientIdDesktop>"
                + "<redirectUrisDesktop>http://localhost:55556/Callback</redirectUrisDesktop>"
                + "<redirectUrisDesktop>" + redirectUri + "</redirectUrisDesktop>"
                + "<authUri>/oauth2/authorize</authUri><tokenUri>https://idp.example/token</tokenUri>"
                + "<instanceUrlValidationRegex>^https://[a-z]+\\.example$</instanceUrlValidationRegex>"
                + "<scopes>openid</scopes><scopes>&amp;offline</scopes>"
                + "<capabilities><entry><key>OAUTH_CAP_REQUIRE_PKCE</key><value>true</value></entry></capabilities>"
                + "<accessTokenResponseMaps>"
                + "<entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
                + "<entry><key>username</key><value>sub</value></entry>"
                + "</accessTokenResponseMaps></pluginOAuthConfig>";
    }

    @Test
    void registersValidPluginConfig() {
        assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("acme", pluginXml("", "http://127.0.0.1:55557/cb")));

        IOAuthConfig config = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "acme"));
        assertEquals("acme-client", config.getClientID(""));
        assertEquals(2, config.getRedirectUris("").length);
        assertEquals("&offline", config.getScopes()[1]);
        assertEquals("true", config.getCapability(Capabilities.OAUTH_CAP_REQUIRE_PKCE));
        assertEquals("sub", config.convertTableauKeyToResponseKey("username"));
        assertEquals(Set.of("ACCESSTOKEN", "username"),
                config.getRequestedOAuthKeys(OAuthConstants.GrantType.AUTHORIZATION_CODE));
        // The instance url that relative uris live on must match the config's regex.
        CustomDomainOAuthConfig customDomain = (CustomDomainOAuthConfig) config;
        assertEquals("https://acme.example", customDomain.getInstanceUrl(Map.of("instanceurl", "https://acme.example")));
        assertThrows(IllegalArgumentException.class,
                () -> customDomain.getInstanceUrl(Map.of("instanceurl", "https://evil.example.org")));
    }

    @Test
    void refusesNonLoopbackDesktopRedirectUri() {
        for (String uri : new String[] {"https://localhost:55557/cb", "http://acme.example:55557/cb", "http://localhost/cb"}) {
            assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("acme-remote", pluginXml("", uri)), uri);
        }
        assertThrows(NoSuchElementException.class,
                () -> OAuthConfigRegistry.getOAuthConfig(Map.of("class", "acme-remote")));
    }

    @Test
    void refusesDoctype() {
        String doctype = "<?xml version=\"1.0\"?><!DOCTYPE pluginOAuthConfig "
                + "[<!ENTITY xxe SYSTEM \"file:///etc/hostname\">]>";
        assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("acme-xxe", pluginXml(doctype, "&xxe;")));
    }

    @Test
    void formatsConfigIds() {
        assertEquals("googledrive", OAuthConfigRegistry.formatConfigId("cloudfile:googledrive-excel-direct", ""));
        assertEquals("snowflake:default", OAuthConfigRegistry.formatConfigId("snowflake", "default"));
        assertEquals("cloudfile:ftp-excel-direct", OAuthConfigRegistry.formatConfigId("cloudfile:ftp-excel-direct", ""));
    }

    @Test
    void mockAuthorizationServerConfigs() {
        System.setProperty("oauthserver.useMockTestingAuthorizationServer", "true");
        System.setProperty("oauthserver.mockAuthorizationServerUrl", "http://127.0.0.1:9/issuer");
        try {
            IOAuthConfig box = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "cloudfile:box-excel-direct"));
            assertEquals("http://127.0.0.1:9/issuer/token", box.getTokenUri());
            assertEquals("http://127.0.0.1:9/issuer/userinfo", box.getUserInfoUri("any"));
            assertEquals("login", box.convertTableauKeyToResponseKey("username"));

            IOAuthConfig genie = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "salesforce-genie"));
            assertInstanceOf(SalesforceOAuthConfig.class, genie);
            assertEquals("http://127.0.0.1:9/issuer", ((SalesforceOAuthConfig) genie).getInstanceUrl(Map.of()));
            assertEquals("/authorize", genie.getAuthUri());

            assertThrows(NoSuchElementException.class, () -> OAuthConfigRegistry.getOAuthConfig(Map.of("class", "nope")));
        } finally {
            System.clearProperty("oauthserver.useMockTestingAuthorizationServer");
            System.clearProperty("oauthserver.mockAuthorizationServerUrl");
        }
    }
}
