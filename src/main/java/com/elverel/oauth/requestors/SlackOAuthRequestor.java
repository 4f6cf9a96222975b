package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Slack OAuth: Slack answers a failed token request with HTTP 200 and "ok": false, which is an error here.
 */
@Component
public class SlackOAuthRequestor extends BaseOAuthRequestor {

    @Override
    public Map<String, String> extractRequestedOAuthTokensFromResponse(final TokenResponse oauthTokenResponse,
                                                                       final Map<String, String> providedAttrs)
            throws IOException {
        if (Boolean.FALSE.equals(oauthTokenResponse.get("ok"))) {
            throw new IOException("Slack token request failed: " + oauthTokenResponse.get("error"));
        }
        return super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);
    }
}
