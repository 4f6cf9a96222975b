package com.elverel.oauth.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.oauth.configs.CustomDomainOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class OAuthConfigRegistryTest {

    /**
     * Builds a plugin config with two desktop redirect uris. The first is always a valid loopback
     * one, so only the second decides the outcome. The doctype text is prepended as given, and an
     * empty string means none.
     */
    private static String pluginXml(String doctype, String redirectUri) {
        return doctype + "<pluginOAuthConfig><dbclass>acme</dbclass>"
                + "<clientIdDesktop>acme-client</clientIdDesktop>"
                + "<redirectUrisDesktop>http://localhost:55556/Callback</redirectUrisDesktop>"
                + "<redirectUrisDesktop>" + redirectUri + "</redirectUrisDesktop>"
                + "<authUri>/oauth2/authorize</authUri><tokenUri>https://idp.example/token</tokenUri>"
                + "<instanceUrlValidationRegex>^https://[a-z]+\\.example$</instanceUrlValidationRegex>"
                + "<scopes>openid</scopes>"
                + "<capabilities><entry><key>OAUTH_CAP_REQUIRE_PKCE</key><value>true</value></entry></capabilities>"
                + "<accessTokenResponseMaps>"
                + "<entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
                + "</accessTokenResponseMaps></pluginOAuthConfig>";
    }

    @Test
    void registersValidPluginConfig() {
        // Registration reports failure through its boolean result rather than by throwing.
        assertTrue(OAuthConfigRegistry.registerPluginOAuthConfig("acme", pluginXml("", "http://127.0.0.1:55557/cb")));

        // The lookup key "class" matches the name "acme" used at registration.
        IOAuthConfig config = OAuthConfigRegistry.getOAuthConfig(Map.of("class", "acme"));
        assertEquals("acme-client", config.getClientID(""));
        // The instance url that relative uris live on must match the config's regex.
        CustomDomainOAuthConfig customDomain = (CustomDomainOAuthConfig) config;
        assertEquals("https://acme.example", customDomain.getInstanceUrl(Map.of("instanceurl", "https://acme.example")));
        assertThrows(IllegalArgumentException.class,
                () -> customDomain.getInstanceUrl(Map.of("instanceurl", "https://evil.example.org")));
    }

    @Test
    void refusesNonLoopbackDesktopRedirectUri() {
        // Each uri is refused: one uses https, one names a non-loopback host, and one has no port.
        for (String uri : new String[] {"https://localhost:55557/cb", "http://acme.example:55557/cb", "http://localhost/cb"}) {
            assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("acme-remote", pluginXml("", uri)), uri);
        }
        // A refused registration leaves nothing behind, so the lookup throws.
        assertThrows(NoSuchElementException.class,
                () -> OAuthConfigRegistry.getOAuthConfig(Map.of("class", "acme-remote")));
    }

    @Test
    void refusesDoctype() {
        String doctype = "<?xml version=\"1.0\"?><!DOCTYPE pluginOAuthConfig "
                + "[<!ENTITY xxe SYSTEM \"file:///etc/hostname\">]>";
        // A DOCTYPE declaring an external entity must make registration fail, even though the rest
        // of the document is valid.
        assertFalse(OAuthConfigRegistry.registerPluginOAuthConfig("acme-xxe", pluginXml(doctype, "&xxe;")));
    }

    @Test
    void formatsConfigIds() {
        // A non-empty second argument is appended after a colon. With an empty second argument,
        // the googledrive id is cut to "googledrive", while the ftp id is kept whole.
        assertEquals("googledrive", OAuthConfigRegistry.formatConfigId("cloudfile:googledrive-excel-direct", ""));
        assertEquals("snowflake:default", OAuthConfigRegistry.formatConfigId("snowflake", "default"));
        assertEquals("cloudfile:ftp-excel-direct", OAuthConfigRegistry.formatConfigId("cloudfile:ftp-excel-direct", ""));
    }
}
