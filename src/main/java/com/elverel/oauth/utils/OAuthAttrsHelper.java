package com.elverel.oauth.utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Helpers for OAuth attribute maps.
 */
public class OAuthAttrsHelper {
    private static final String MASK = "********";
    private static final Set<String> SECRET_KEYS =
            Set.of("ACCESSTOKEN", "REFRESHTOKEN", "id-token", "CLIENTSECRET", "service-account-json");

    /**
     * @return a copy of the attributes for logging, with token and secret values masked.
     */
    public static Map<String, String> getSecuritySerializedOAuthAttrs(Map<String, String> oauthAttrs) {
        Map<String, String> result = new TreeMap<>();
        oauthAttrs.forEach((key, value) ->
                result.put(key, value != null && SECRET_KEYS.contains(key) ? MASK : value));
        return result;
    }
}
