package com.elverel.oauth.requestors;

import com.google.common.base.Strings;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Tableau Server OAuth: the endpoints live on the server, so the "server" attribute is the instance url when
 * no "instanceurl" is given (https when it names no scheme).
 */
@Component
public class TableauServerOAuthRequestor extends BaseOAuthRequestor {

    @Override
    protected AuthUrlValidationResult createOAuthRequestUri(final StringBuilder baseUri,
                                                            final Map<String, String> providedAttrs,
                                                            final IOAuthConfig oauthConfig) {
        String server = providedAttrs.get("server");
        if (!Strings.isNullOrEmpty(providedAttrs.get("instanceurl")) || Strings.isNullOrEmpty(server)) {
            return super.createOAuthRequestUri(baseUri, providedAttrs, oauthConfig);
        }
        Map<String, String> attrs = new HashMap<>(providedAttrs);
        attrs.put("instanceurl", server.contains("://") ? server : "https://" + server);
        return super.createOAuthRequestUri(baseUri, attrs, oauthConfig);
    }
}
