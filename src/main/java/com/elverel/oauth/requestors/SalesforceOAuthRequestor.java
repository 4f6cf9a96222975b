/*
 * Implements Salesforce OAuth on top of the base requestor. It builds a consent URL with a forced
 * prompt and an optional login hint, exchanges authorization codes for tokens, post-processes
 * token responses and retries failed refreshes. Every request URI is formed by prepending an
 * instance URL to the configured path. The code exchange tries up to three targets in order: the
 * provided instanceurl, then the production instance, then the sandbox. It then decides which
 * failure to report.
 */
package com.elverel.oauth.requestors;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.service.OAuthConfigRegistry;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.parsers.ClientConfigurationParser;

import java.io.IOException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation of an OAuth Requestor that knows how to 'do' Salesforce OAuth.
 * Using the configured parameters, this class attempts to request OAuth consent.
 * It's up to the caller to ensure that the request parameters are valid.
 *
 * Request uris are prefixed with the provided instance url, falling back to the
 * configured production (or sandbox) instance url.
 */
@Component
public class SalesforceOAuthRequestor extends BaseOAuthRequestor {
    private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceOAuthRequestor.class);

    /**
     * Passes the "identityurl" attribute, which may be null, to the base retrying username lookup.
     */
    @Override
    public String getOAuthUsername(final Map<String, String> providedAttrs, final IOAuthConfig oauthConfig) throws IOException {
        LOGGER.info("Trying to get OAuth username for Salesforce.");

        String identityUrl =  providedAttrs.get("identityurl");
        return getOAuthUsernameWithRetry(providedAttrs, identityUrl, oauthConfig);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AuthorizationCodeRequestUrlWrapper createAuthorizationCodeRequestUrl(final Map<String, String> providedAttrs,
                                                                                final IOAuthConfig oauthConfig,
                                                                                final String redirectUri) throws NoSuchAlgorithmException, IOException {
        AuthorizationCodeRequestUrlWrapper salesforceUrl = super.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
        // Always overrides prompt with the configured value, whatever the base URL set.
        salesforceUrl.getRequestUrl().set("prompt", SalesforceOAuthConfig.getForcePromptParam());

        String loginHint = providedAttrs.get("username");
        // Adds login_hint only when a non-null, non-empty username attribute exists.
        if(!Strings.isNullOrEmpty(loginHint)) {
            // add username as hint
            salesforceUrl.getRequestUrl().set("login_hint", loginHint);
        }
        return salesforceUrl;
    }

    @Override
    protected AuthUrlValidationResult createOAuthRequestUri(final StringBuilder baseUri,
                                                            final Map<String, String> providedAttrs,
                                                            final IOAuthConfig oauthConfig) {
        // The registry must return a SalesforceOAuthConfig here, or the cast throws
        // ClassCastException.
        return createOAuthRequestUri(baseUri, providedAttrs, (SalesforceOAuthConfig) oauthConfig);
    }

    @Override
    protected TokenResponse exchangeAuthorizationCodeForTokens(final Map<String, String> providedConnectionAttrs,
                                                               final String authCode,
                                                               final String redirectUri) throws IOException {
        // Looks up the config once and reuses it for every attempt in the fallback chain.
        final IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedConnectionAttrs);

        try {
            return this.exchangeAuthorizationCodeForTokensWithAttrs(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
        } catch (IOException e1) {
            LOGGER.trace("caught custom instanceUrl error: " + e1.getMessage());
            LOGGER.info("Token request to custom instanceUrl failed, retry using production instanceUrl");
            // Keeps the first error so it can be preferred over the later production/sandbox
            // error.
            IOException storedException = e1;

            try {
                return this.exchangeAuthorizationCodeForTokensWithConfig(providedConnectionAttrs, authCode, redirectUri, oauthConfig);
            } catch (IOException e2) {
                // If the first attempt failed only because instanceurl was missing, no custom
                // request was made, so the fallback error e2 is the meaningful one. Otherwise the
                // custom-URL error is reported. For example, a provided URL that rejects the code
                // and a production fallback that also fails surfaces the custom-URL error.
                if (!(storedException instanceof InstanceUrlNotProvidedException)) {
                    LOGGER.info("Token request to production/test instanceUrl failed, re-raising custom instanceUrl error");
                    throw storedException;
                }
                throw e2;
            }
        }
    }

    /**
     * First link in the chain: uses the provided instanceurl only. It throws
     * InstanceUrlNotProvidedException when that attribute is missing or empty.
     */
    private TokenResponse exchangeAuthorizationCodeForTokensWithAttrs(final Map<String, String> providedConnectionAttrs,
                                                                      final String authCode,
                                                                      final String redirectUri,
                                                                      final IOAuthConfig oauthConfig)
            throws IOException {
        LOGGER.info("Token request to the provided connection attribute instanceUrl to retrieve oauth tokens");

        return this.exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                (SalesforceOAuthConfig)oauthConfig,
                authCode,
                redirectUri,
                false,
                true);
    }

    /**
     * Tries the production instance and then the sandbox, ignoring any provided instanceurl. If
     * both fail, the production error is thrown and the sandbox error is dropped.
     */
    private TokenResponse exchangeAuthorizationCodeForTokensWithConfig(final Map<String, String> providedConnectionAttrs,
                                                                       final String authCode,
                                                                       final String redirectUri,
                                                                       final IOAuthConfig oauthConfig)
            throws IOException {

        IOException storedException;

        try {
            LOGGER.info("Token request to production instanceUrl to retrieve oauth tokens");

            return this.exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                    (SalesforceOAuthConfig)oauthConfig,
                    authCode,
                    redirectUri,
                    false,
                    false);
        } catch (IOException e1) {
            LOGGER.info("Token request to production instanceUrl failed, retry using sandbox instanceUrl");
            storedException = e1;
        }

        try {
            return this.exchangeAuthorizationCodeForTokensImpl(providedConnectionAttrs,
                    (SalesforceOAuthConfig)oauthConfig,
                    authCode,
                    redirectUri,
                    true,
                    false);
        } catch (IOException e2) {
            LOGGER.info("Token request to sandbox instanceUrl failed, re-raising production instanceUrl error");
            throw storedException;
        }
    }

    /**
     * Extracts OAuth related values from the OAuth response back from the OAuth provider.
     * Each OAuth provider will implement this as their response structures differ, leaving
     * the implementation of it to the specific OAuth provider.
     *
     * @param oauthTokenResponse the token response from the OAuth provider.
     * @param providedAttrs The connection attributes provided for this piece of Tableau Metadata, required to get
     *                      the appropriate requestedOAuthKeys for the grantType represented by oauthTokenResponse.
     * @return a map of the requested OAuth key/values
     */
    @VisibleForTesting
    @Override
    public Map<String, String> extractRequestedOAuthTokensFromResponse(final TokenResponse oauthTokenResponse,
                                                                       final Map<String, String> providedAttrs)
            throws IOException {
        // Verify the type of grant stored with the token response.
        final OAuthConstants.GrantType grantType = (OAuthConstants.GrantType) oauthTokenResponse.get("grant_type");

        // Check the set of requested OAuth values returning that value if present
        final IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        // The keys to return depend on the grant type, which the response must carry as a
        // GrantType under "grant_type", or the cast above fails.
        final Set<String> requestedOAuthTokenKeyset = oauthConfig.getRequestedOAuthKeys(grantType);

        final Map<String, String> result = super.extractRequestedOAuthTokensFromResponse(oauthTokenResponse, providedAttrs);
        // Always sets the lifetime to 3600 seconds, replacing any value from the base extraction.
        result.put("access-token-expires-in", "3600");

        // "server" is derived from the host of the instance url.
        if (requestedOAuthTokenKeyset.contains("server")) {
            final String instanceUrl = result.get("instanceurl");
            final String server = new URL(instanceUrl).getHost();
            result.put("server", server);
        }

        // Both keys must be requested. If only one is, neither is added here.
        if(requestedOAuthTokenKeyset.contains("CLIENTID") && requestedOAuthTokenKeyset.contains("CLIENTSECRET")){
            LOGGER.debug("Both Client ID and Client Secret requested. Returning both values.");
            result.put("CLIENTID", ClientConfigurationParser.getClientId(providedAttrs, oauthConfig));
            LOGGER.debug("Successfully put in the client id.");
            result.put("CLIENTSECRET", ClientConfigurationParser.getClientSecret(providedAttrs, oauthConfig));
            LOGGER.debug("Successfully put in the client secret.");
        }

        return result;
    }

    /**
     * Retries a failed refresh exactly once, catching both IOException and runtime failures.
     */
    @Override
    public Map<String, String> refreshToken(final Map<String, String> providedAttributes) throws IOException {
        try {
            return super.refreshToken(providedAttributes);
        } catch (IOException | RuntimeException e1) {
            try {
                LOGGER.info("Salesforce token request failed, retrying");

                // Random delay before retrying
                try {
                    // Math.random() * 2500 lies in [0, 2500), and after the long cast and +500 the
                    // pause is 500 to 2999 ms.
                    Thread.sleep((long)(Math.random() * 2500) + 500);
                } catch (InterruptedException e2) {
                    LOGGER.warn("Thread sleep interrupted, exception: ", e2);
                    // Restores the interrupt flag and rethrows the first failure without a second
                    // attempt.
                    Thread.currentThread().interrupt();
                    throw e1;
                }

                return super.refreshToken(providedAttributes);
            } catch (IOException | RuntimeException e2) {
                LOGGER.warn("Second Salesforce token request failed");
                // The first failure is discarded, and only the retry's exception reaches the
                // caller.
                throw e2;
            }
        }
    }

    /**
     * Performs one code exchange against one target. isSandbox picks sandbox over production when
     * the provided URL is not used. useProvidedInstanceUrl selects the instanceurl attribute
     * instead.
     */
    @VisibleForTesting
    protected TokenResponse exchangeAuthorizationCodeForTokensImpl(final Map<String, String> providedConnectionAttrs,
                                                                   final SalesforceOAuthConfig oauthConfig,
                                                                   final String authCode,
                                                                   final String redirectUri,
                                                                   final boolean isSandbox,
                                                                   final boolean useProvidedInstanceUrl) throws IOException {
        final StringBuilder tokenUriBuilder = new StringBuilder(oauthConfig.getTokenUri());
        createOAuthRequestUriForAuthCodeTokenExchange(tokenUriBuilder, providedConnectionAttrs, oauthConfig, isSandbox, useProvidedInstanceUrl);
        final String tokenUri = tokenUriBuilder.toString();

        return exchangeAuthorizationCodeForTokens(oauthConfig, tokenUri, providedConnectionAttrs, authCode, redirectUri);
    }

    /**
     * Creates the OAuth request uri for Salesforce by prepending the provided instance url,
     * or the production instance url when none is provided, to the base uri.
     * @param baseUri the initial request uri supplied by the specific implementation of OAuth.
     * @param providedConnectionAttrs the connection attributes.
     * @param oauthConfig the OAuth configuration data.
     * @return the validation result of the request uri.
     */
    private AuthUrlValidationResult createOAuthRequestUri(final StringBuilder baseUri,
                                                          final Map<String, String> providedConnectionAttrs,
                                                          final SalesforceOAuthConfig oauthConfig) {
        LOGGER.info("Setting up the request url for Salesforce.");

        // A missing or empty attribute falls back to the production instance, never to the
        // sandbox, for the consent URL.
        String customDomainUrl = providedConnectionAttrs.get("instanceurl");
        if (customDomainUrl == null || customDomainUrl.isEmpty()) {
            LOGGER.debug("No instanceUrl provided, try to use the default one.");
            customDomainUrl = oauthConfig.getProductionInstanceUrl();
        }

        validateInstanceUrl(oauthConfig, customDomainUrl, true);

        buildRequestUri(baseUri, customDomainUrl);

        // Reaching this point means validateInstanceUrl returned, and the result is then always
        // VALID.
        return AuthUrlValidationResult.VALID;
    }


    private void createOAuthRequestUriForAuthCodeTokenExchange(final StringBuilder baseUri,
                                                               final Map<String, String> providedConnectionAttrs,
                                                               final SalesforceOAuthConfig oauthConfig,
                                                               final boolean isSandbox,
                                                               final boolean useProvidedInstanceUrl)
            throws IOException {
        LOGGER.info("Setting up the request url for Salesforce.");

        String customDomainUrl = providedConnectionAttrs.get("instanceurl");

        // In provided mode the attribute is mandatory. In default mode it is ignored even when
        // present.
        if (useProvidedInstanceUrl) {
            if (customDomainUrl == null || customDomainUrl.isEmpty()) {
                String errorMessage = "instanceUrl is not provided, retrying with the default one.";
                LOGGER.error(errorMessage);
                // This is an IOException subtype, so the caller's fallback catches it. The caller
                // also uses its type to tell that no custom request was ever made.
                throw new InstanceUrlNotProvidedException(errorMessage);
            }
            validateInstanceUrl(oauthConfig, customDomainUrl, true);
        } else {
            LOGGER.debug("No instanceUrl provided, now using the default one.");
            // Chooses the default target only from isSandbox.
            customDomainUrl = isSandbox ? oauthConfig.getSandboxInstanceUrl() : oauthConfig.getProductionInstanceUrl();
        }

        buildRequestUri(baseUri, customDomainUrl);
    }

    private void buildRequestUri(StringBuilder baseUri, String customDomainUrl) {
        LOGGER.debug("Custom domain is supported. The instanceUrl being used for Salesforce is " + customDomainUrl);

        // Rejects an empty URL, which would otherwise leave the path without a host.
        if (customDomainUrl.isEmpty()) {
            final String msg =
                    String.format("Required attribute: %s is either missing or null.", "instanceurl");
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Add the custom instance url to the base uri.
        baseUri.insert(0, customDomainUrl);
    }

    /**
     * Extends IOException so it travels through the same catch blocks as request failures, while
     * exchangeAuthorizationCodeForTokens tells it apart with instanceof.
     */
    public static class InstanceUrlNotProvidedException extends IOException {
        public InstanceUrlNotProvidedException() {
        }
        public InstanceUrlNotProvidedException(String message) {
            super(message);
        }
        public InstanceUrlNotProvidedException(String message, Throwable cause) {
            super(message, cause);
        }
        public InstanceUrlNotProvidedException(Throwable cause) {
            super(cause);
        }
    }
}
