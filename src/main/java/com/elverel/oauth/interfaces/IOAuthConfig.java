package com.elverel.oauth.interfaces;

import com.elverel.oauth.constants.OAuthConstants;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The configuration of one OAuth provider flow: endpoints, client, scopes, attributes and capabilities.
 */
public interface IOAuthConfig {

    /**
     * Maps a Tableau OAuth attribute key (e.g. ACCESSTOKEN) to the provider's token response key.
     */
    default String convertTableauKeyToResponseKey(String tableauKey) {
        return getAccessTokenResponseMappings().getOrDefault(
                tableauKey, getRefreshTokenResponseMappings().get(tableauKey));
    }

    /**
     * The Tableau OAuth attribute keys requested for a grant type.
     */
    default Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
        switch (requestType) {
            case AUTHORIZATION_CODE:
                return new HashSet<>(getAccessTokenResponseMappings().keySet());
            case REFRESH_TOKEN:
                return new HashSet<>(getRefreshTokenResponseMappings().keySet());
            default:
                return new HashSet<>();
        }
    }

    /**
     * Tableau key to provider response key mappings of the authorization code grant, which the two methods
     * above read. Configs that override both of them need not supply it.
     */
    default Map<String, String> getAccessTokenResponseMappings() {
        return Map.of();
    }

    /**
     * Tableau key to provider response key mappings of the refresh token grant.
     */
    default Map<String, String> getRefreshTokenResponseMappings() {
        return Map.of();
    }

    String getClientID(String oauthEntity);

    String getClientSecret(String oauthEntity);

    String[] getScopes();

    String[] getRedirectUris(String oauthEntity);

    String getAuthUri();

    String getTokenUri();

    String[] getRequiredAuthAttrs();

    String[] getRequiredRefreshAttrs();

    Map<String, String> getCapabilities();

    default String getCapability(String capability) {
        return getCapabilities().get(capability);
    }

    /**
     * @return the userinfo endpoint, or null when the username comes from the token response.
     */
    default String getUserInfoUri() {
        return null;
    }

    /**
     * The userinfo endpoint for an instance url; the same for every instance unless the config says otherwise.
     */
    default String getUserInfoUri(String instanceUrl) {
        return getUserInfoUri();
    }

    default Optional<String> getDefaultInstanceUrl() {
        return Optional.empty();
    }

    /**
     * @return the regex an instance url must match, or null when the config takes no instance url.
     */
    default String getInstanceUrlValidationRegex() {
        return null;
    }
}
