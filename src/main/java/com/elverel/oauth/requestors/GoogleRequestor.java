/*
 * Obtains a Google access token either by minting one from a service-account key or by handing a
 * refresh-token refresh to the base requestor. refreshToken chooses the path. When the data source
 * class supports service accounts and a key is supplied inline or as a file path,
 * getAccessTokenFromServiceAccount loads the credential, applies the configured scopes and returns
 * the new token with its issue time and lifetime. Otherwise a REFRESHTOKEN attribute must be
 * present.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.util.Clock;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GoogleRequestor extends BaseOAuthRequestor {

    public static Logger LOGGER = LoggerFactory.getLogger(GoogleRequestor.class);

    /**
     * Builds the token map from a service-account key. Inline JSON under "service-account-json"
     * wins over ":service-account-file-path". If neither is non-empty, it throws
     * IllegalArgumentException before any file or network access.
     */
    public static Map<String, String> getAccessTokenFromServiceAccount(Map<String, String> providedAttributes)
            throws IOException, IllegalArgumentException {
        String dbClass = providedAttributes.get("class");
        LOGGER.info("Getting access token for " + dbClass + " using google service account");
        String serviceAccountJson = providedAttributes.getOrDefault("service-account-json", "");

        if (serviceAccountJson.isEmpty() == true) {
            LOGGER.info("Google service account json string is empty. Try to use google service account file path");
            String serviceAccountFilePath = providedAttributes.getOrDefault(":service-account-file-path", "");
            if (serviceAccountFilePath.isEmpty() == true) {
                String errorMessage = String.format("Could not find %s or %s in provided attributes.",
                        "service-account-json",
                        ":service-account-file-path");
                LOGGER.error(errorMessage);
                throw  new IllegalArgumentException(errorMessage);
            }
            // Reads the whole file and decodes it with the platform default charset. A missing or
            // unreadable file surfaces as IOException.
            serviceAccountJson = new String(Files.readAllBytes(Paths.get(serviceAccountFilePath)));
        }

        InputStream serviceAccountStream = new ByteArrayInputStream(serviceAccountJson.getBytes());
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttributes);
        List<String> scopes = ClientConfigurationParser.getScopes(providedAttributes, oauthConfig);

        ServiceAccountCredentials credential = ServiceAccountCredentials.fromStream(serviceAccountStream);
        String username = credential.getClientEmail();

        // createScoped returns a credential limited to the configured scopes, and
        // refreshAccessToken performs the token request.
        AccessToken token = credential.createScoped(scopes).refreshAccessToken();
        long now = Clock.SYSTEM.currentTimeMillis();
        LOGGER.info("Successfully obtain access token.");

        // Integer division truncates. For example, an expiry 3,599,500 ms after now gives 3599
        // seconds. Because now is read after the request returns, the lifetime is never
        // overstated.
        long expiresInSec = (token.getExpirationTime().getTime() - now) / 1000;

        Map<String, String> result = new HashMap<>();
        result.put("ACCESSTOKEN", token.getTokenValue());
        result.put("access-token-issue-time", String.valueOf(now));
        result.put("access-token-expires-in", String.valueOf(expiresInSec));
        result.put("username", username);
        // Returns the resolved key text, so a caller that merges this map into its attributes
        // holds the key inline even when it came from a file.
        result.put("service-account-json", serviceAccountJson);
        return result;
    }

    /**
     * Absent keys count as empty. Only non-emptiness is checked, not whether the file exists.
     */
    public static boolean hasServiceAccount(Map<String, String> attrs) {
        return !attrs.getOrDefault("service-account-json", "").isEmpty() ||
               !attrs.getOrDefault(":service-account-file-path", "").isEmpty();
    }

    @Override
    public Map<String, String> refreshToken(Map<String, String> providedAttributes) throws IOException {
        String dbClass = providedAttributes.getOrDefault("class", "");
        // The service-account path takes precedence even when a REFRESHTOKEN attribute is also
        // present.
        if (DatasourceClassNames.supportsServiceAccount(dbClass) == true && hasServiceAccount(providedAttributes) == true){
            LOGGER.info("Refresh access token by google service account");
            return getAccessTokenFromServiceAccount(providedAttributes);
        }

        // Only the key's presence is checked, so an empty refresh token passes through to the base
        // refresh.
        if (!providedAttributes.containsKey("REFRESHTOKEN")) {
            throw new IllegalArgumentException("No Refresh token to refresh was provided.");
        }
        return super.refreshToken(providedAttributes);
    }

}
