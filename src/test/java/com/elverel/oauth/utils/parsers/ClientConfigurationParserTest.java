package com.elverel.oauth.utils.parsers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elverel.oauth.configs.BigQueryOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientConfigurationParserTest {
    private final IOAuthConfig m_config = new BigQueryOAuthConfig();

    // The adapter puts "" for unset fields: those fall back to the config.
    @Test
    void emptyAttributesFallBackToConfig() {
        Map<String, String> attrs = Map.of("CLIENTID", "", "CLIENTSECRET", "", "oauth-scopes", "");
        assertEquals(m_config.getClientID(null), ClientConfigurationParser.getClientId(attrs, m_config));
        assertEquals(m_config.getClientSecret(null), ClientConfigurationParser.getClientSecret(attrs, m_config));
        assertEquals(Arrays.asList(m_config.getScopes()), ClientConfigurationParser.getScopes(attrs, m_config));
    }

    @Test
    void attributesWin() {
        Map<String, String> attrs = Map.of("CLIENTID", "id", "CLIENTSECRET", "secret", "oauth-scopes", " a  b ");
        assertEquals("id", ClientConfigurationParser.getClientId(attrs, m_config));
        assertEquals("secret", ClientConfigurationParser.getClientSecret(attrs, m_config));
        assertEquals(List.of("a", "b"), ClientConfigurationParser.getScopes(attrs, m_config));
    }
}
