/*
 * Extends the base authorization code request by adding the role from the "role" attribute as an
 * extra scope; everything else, including state and PKCE, comes from the base requestor.
 */
package com.elverel.oauth.requestors;

import com.google.common.base.Strings;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Snowflake OAuth: the session role the user asks for is requested as a scope.
 */
@Component
public class SnowflakeOAuthRequestor extends BaseOAuthRequestor {
    private static final String ROLE_SCOPE_PREFIX = "session:role:";

    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(final Map<String, String> providedAttrs,
                                                                                final IOAuthConfig oauthConfig,
                                                                                final String redirectUri)
            throws NoSuchAlgorithmException, IOException {
        AuthorizationCodeRequestUrlWrapper wrapper =
                super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
        String role = providedAttrs.get("role");
        // A missing or empty role leaves the scopes exactly as the base requestor set them.
        if (!Strings.isNullOrEmpty(role)) {
            // The url holds its scopes as one space-joined string, or null when none were set.
            String scopes = wrapper.getRequestUrl().getScopes();
            // The existing string stays one element and setScopes joins with spaces, so
            // "refresh_token" with role "analyst" becomes "refresh_token session:role:analyst".
            wrapper.getRequestUrl().setScopes(scopes == null ? List.of(ROLE_SCOPE_PREFIX + role)
                    : List.of(scopes, ROLE_SCOPE_PREFIX + role));
        }
        return wrapper;
    }
}
