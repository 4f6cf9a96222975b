package com.elverel.oauth.utils.parsers;

import com.google.common.base.Strings;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Reads the client configuration of a request: a non-empty attribute wins over the config's value.
 */
public class ClientConfigurationParser {

    public static String getClientId(Map<String, String> attrs, IOAuthConfig config) {
        String clientId = attrs.get("CLIENTID");
        return Strings.isNullOrEmpty(clientId) ? config.getClientID(attrs.get("oauth-client")) : clientId;
    }

    public static String getClientSecret(Map<String, String> attrs, IOAuthConfig config) {
        String clientSecret = attrs.get("CLIENTSECRET");
        return Strings.isNullOrEmpty(clientSecret) ? config.getClientSecret(attrs.get("oauth-client")) : clientSecret;
    }

    /**
     * @return the space separated "oauth-scopes" attribute, or the config's scopes when it is empty.
     */
    public static List<String> getScopes(Map<String, String> attrs, IOAuthConfig config) {
        String scopes = Strings.nullToEmpty(attrs.get("oauth-scopes")).trim();
        return Arrays.asList(scopes.isEmpty() ? config.getScopes() : scopes.split("\\s+"));
    }
}
