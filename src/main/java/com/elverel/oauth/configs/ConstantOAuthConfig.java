/*
 * Lets a provider config be written as a single Data value built with chained setters. Each
 * IOAuthConfig getter here reads the matching Data field, and the client id and secret are the
 * same for every entity. A config builds its Data once and returns it from getConfigData. Shared
 * bases such as GoogleOAuthConfig hand out a pre-filled Data that their subclasses extend. Fields
 * a config never sets keep the defaults declared in Data.
 */
package com.elverel.oauth.configs;

import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A provider config whose values are constants: the config gives them once as a {@link Data}, which these
 * getters read.
 */
public interface ConstantOAuthConfig extends IOAuthConfig {

    /**
     * Every getter calls this again; the shown configs return a static constant, so their values
     * are built only once.
     */
    Data getConfigData();

    @Override
    default Map<String, String> getAccessTokenResponseMappings() {
        return getConfigData().m_accessTokenResponseMappings;
    }

    @Override
    default Map<String, String> getRefreshTokenResponseMappings() {
        return getConfigData().m_refreshTokenResponseMappings;
    }

    /**
     * oauthEntity is ignored, so every entity gets the same client id, and likewise the same
     * secret.
     */
    @Override
    default String getClientID(String oauthEntity) {
        return Data.CLIENT_ID;
    }

    @Override
    default String getClientSecret(String oauthEntity) {
        return Data.CLIENT_SECRET;
    }

    @Override
    default String[] getScopes() {
        return getConfigData().m_scopes;
    }

    /**
     * oauthEntity is ignored here too; unless a config sets its own uris, the result is the
     * default loopback list.
     */
    @Override
    default String[] getRedirectUris(String oauthEntity) {
        return getConfigData().m_redirectUris;
    }

    @Override
    default String getAuthUri() {
        return getConfigData().m_authUri;
    }

    @Override
    default String getTokenUri() {
        return getConfigData().m_tokenUri;
    }

    @Override
    default String[] getRequiredAuthAttrs() {
        return getConfigData().m_requiredAuthAttrs;
    }

    @Override
    default String[] getRequiredRefreshAttrs() {
        return getConfigData().m_requiredRefreshAttrs;
    }

    @Override
    default Map<String, String> getCapabilities() {
        return getConfigData().m_capabilities;
    }

    @Override
    default String getUserInfoUri() {
        return getConfigData().m_userInfoUri;
    }

    @Override
    default Optional<String> getDefaultInstanceUrl() {
        // Empty when the config sets no default, which makes CustomDomainOAuthConfig require an
        // instanceurl attribute.
        return Optional.ofNullable(getConfigData().m_defaultInstanceUrl);
    }

    @Override
    default String getInstanceUrlValidationRegex() {
        // Null unless set; CustomDomainOAuthConfig then accepts any instance url.
        return getConfigData().m_instanceUrlValidationRegex;
    }

    /**
     * The values of a config. Those it does not set are the ones most providers share: the desktop client,
     * its fixed-port redirect uris, the "class" attribute (and the refresh token to refresh) and the token
     * response keys.
     */
    final class Data {

        /**
         * Read only through getClientID; Data has no setter for it, so no config can change it.
         */
        private static final String CLIENT_ID = "YOUR_CLIENT_ID";

        private static final String CLIENT_SECRET = "";

        // The loopback ports the desktop client listens on for the redirect.
        private static final String[] FIXED_PORT_REDIRECT_URIS = IntStream.rangeClosed(55555, 55559)
                .mapToObj(port -> "http://localhost:" + port + "/Callback")
                .toArray(String[]::new);

        /**
         * Keys shared by both grants. The code grant's default adds REFRESHTOKEN to them and the
         * refresh grant's default does not, so a refresh response's refresh token is mapped only
         * if a config adds it, as Box does.
         */
        private static final Map<String, String> TOKEN_RESPONSE_MAPPINGS = Map.of(
                "ACCESSTOKEN", "access_token",
                "access-token-issue-time", "issued_at",
                "access-token-expires-in", "expires_in");

        /**
         * The default is five loopback uris on ports 55555 through 55559 inclusive, each with the
         * /Callback path.
         */
        private String[] m_redirectUris = FIXED_PORT_REDIRECT_URIS;
        private String m_authUri;
        private String m_tokenUri;
        private String m_userInfoUri;
        private String m_defaultInstanceUrl;
        private String m_instanceUrlValidationRegex;
        /**
         * No scopes unless the config sets them.
         */
        private String[] m_scopes = {};
        /**
         * Both grants require the class attribute, and a refresh also needs the stored refresh
         * token.
         */
        private String[] m_requiredAuthAttrs = {"class"};
        private String[] m_requiredRefreshAttrs = {"class", "REFRESHTOKEN"};
        private Map<String, String> m_accessTokenResponseMappings =
                merge(TOKEN_RESPONSE_MAPPINGS, Map.of("REFRESHTOKEN", "refresh_token"));
        private Map<String, String> m_refreshTokenResponseMappings = TOKEN_RESPONSE_MAPPINGS;
        /**
         * Empty unless set; capabilities replaces this map rather than adding to it.
         */
        private Map<String, String> m_capabilities = Map.of();

        /**
         * Replaces the default list outright, as every setter here replaces its field; only the
         * two mapping adders merge.
         */
        Data redirectUris(String... redirectUris) {
            m_redirectUris = redirectUris;
            return this;
        }

        /**
         * Absolute, or relative to the instance url for a {@link CustomDomainOAuthConfig}; so is the token uri.
         */
        Data authUri(String authUri) {
            m_authUri = authUri;
            return this;
        }

        Data tokenUri(String tokenUri) {
            m_tokenUri = tokenUri;
            return this;
        }

        Data userInfoUri(String userInfoUri) {
            m_userInfoUri = userInfoUri;
            return this;
        }

        Data defaultInstanceUrl(String defaultInstanceUrl) {
            m_defaultInstanceUrl = defaultInstanceUrl;
            return this;
        }

        Data instanceUrlValidationRegex(String instanceUrlValidationRegex) {
            m_instanceUrlValidationRegex = instanceUrlValidationRegex;
            return this;
        }

        Data scopes(String... scopes) {
            m_scopes = scopes;
            return this;
        }

        Data requiredAuthAttrs(String... requiredAuthAttrs) {
            m_requiredAuthAttrs = requiredAuthAttrs;
            return this;
        }

        Data requiredRefreshAttrs(String... requiredRefreshAttrs) {
            m_requiredRefreshAttrs = requiredRefreshAttrs;
            return this;
        }

        /**
         * Adds to the authorization code grant's mappings, which hold the access and refresh token keys.
         */
        Data addAccessTokenResponseMappings(Map<String, String> mappings) {
            // Example: starting from the defaults, adding username mapped to email gives five
            // keys: the three shared ones, REFRESHTOKEN and username.
            m_accessTokenResponseMappings = merge(m_accessTokenResponseMappings, mappings);
            return this;
        }

        /**
         * Adds to the refresh token grant's mappings, which hold the access token keys.
         */
        Data addRefreshTokenResponseMappings(Map<String, String> mappings) {
            m_refreshTokenResponseMappings = merge(m_refreshTokenResponseMappings, mappings);
            return this;
        }

        /**
         * The capabilities the config enables.
         */
        Data capabilities(String... capabilities) {
            // Each capability maps to the string true. A name given twice makes toUnmodifiableMap
            // throw IllegalStateException.
            m_capabilities = Arrays.stream(capabilities)
                    .collect(Collectors.toUnmodifiableMap(Function.identity(), capability -> "true"));
            return this;
        }

        private static Map<String, String> merge(Map<String, String> mappings, Map<String, String> more) {
            // putAll overwrites, so on a shared key the added mapping wins over the existing one.
            Map<String, String> merged = new HashMap<>(mappings);
            merged.putAll(more);
            // The stored maps are unmodifiable copies, and copyOf throws on a null key or value.
            return Map.copyOf(merged);
        }
    }
}
