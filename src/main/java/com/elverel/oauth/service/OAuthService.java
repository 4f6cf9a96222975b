package com.elverel.oauth.service;

import com.google.common.base.Strings;
import com.elverel.oauth.configs.PluginOAuthConfig;
import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.interfaces.IOAuthConfig;
import com.elverel.oauth.interfaces.IOAuthRequestor;
import com.elverel.oauth.requestors.BaseOAuthRequestor;
import com.elverel.oauth.utils.AuthorizationCodeRequestUrlWrapper;
import com.elverel.oauth.utils.ConstantTimeComparison;
import com.elverel.oauth.utils.ValidateCustomOAuthConfigResponseImpl;
import com.elverel.oauth.utils.ValidateOrRefreshTokenResponseWrapper;
import com.elverel.oauth.utils.receivers.GenericOAuthReceiver;

import java.awt.AWTError;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The OAuth operations the gRPC adapter serves. Configs come from {@link OAuthConfigRegistry} and requestors
 * from {@link OAuthRequestorRegistry}.
 */
@Component
public class OAuthService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthService.class);

    // How long the desktop flow waits for the browser to come back to the redirect uri.
    private static final long LOGIN_TIMEOUT_MILLIS = 5 * 60 * 1000;
    private static final String REDIRECT_URI = "REDIRECT_URI";
    private static final String CODE = "code";
    private static final String STATE = "state";

    private final OAuthRequestorRegistry m_requestorRegistry;

    // The receiver of the desktop login that is waiting for the browser, if any.
    private final AtomicReference<GenericOAuthReceiver> m_pendingLogin = new AtomicReference<>();

    @Autowired
    public OAuthService(OAuthRequestorRegistry requestorRegistry) {
        m_requestorRegistry = requestorRegistry;
    }

    /**
     * The desktop flow: receives the redirect on a loopback port, opens the authorization url in the user's
     * browser, checks the state of the redirect and exchanges its code for tokens.
     *
     * @throws TimeoutException when the login timed out or was cancelled.
     */
    public Map<String, String> initialAuthorization(Map<String, String> providedAttrs)
            throws IOException, TimeoutException, NoSuchAlgorithmException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        IOAuthRequestor requestor = m_requestorRegistry.getOAuthRequestor(providedAttrs);
        GenericOAuthReceiver receiver = startReceiver(oauthConfig, providedAttrs.get("oauth-client"));
        m_pendingLogin.set(receiver);
        try {
            String redirectUri = receiver.getRedirectUri();
            AuthorizationCodeRequestUrlWrapper requestUrl =
                    requestor.createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, redirectUri);
            openBrowser(requestUrl.getRequestUrlString());
            Map<String, String> response = receiver.waitForResponse(LOGIN_TIMEOUT_MILLIS);
            String state = requestUrl.getRequestUrl().getState();
            if (state != null && !ConstantTimeComparison.equalsConstantTime(
                    state.getBytes(StandardCharsets.UTF_8), decode(response.get(STATE)).getBytes(StandardCharsets.UTF_8))) {
                throw new IOException("The state of the authorization response does not match the request's.");
            }
            Map<String, String> attrs = new HashMap<>(providedAttrs);
            attrs.put(BaseOAuthRequestor.CODE_VERIFIER, requestUrl.getCodeVerifier());
            return requestor.getOAuthTokensFromAuthCode(attrs, decode(response.get(CODE)), redirectUri);
        } finally {
            m_pendingLogin.compareAndSet(receiver, null);
            stop(receiver);
        }
    }

    /**
     * Stops the pending desktop login, whose call then ends as cancelled.
     *
     * @throws IllegalStateException when no login is pending.
     */
    public void cancelLoginRequest() {
        GenericOAuthReceiver receiver = m_pendingLogin.getAndSet(null);
        if (receiver == null) {
            throw new IllegalStateException("No authentication request to cancel.");
        }
        LOGGER.info("Cancelling the pending login.");
        try {
            stop(receiver);
        } catch (IOException e) {
            // The wait is cancelled before the server stops, so only the server's stop failed.
            LOGGER.warn("Error stopping the cancelled login's receiver.", e);
        }
    }

    public AuthorizationCodeRequestUrlWrapper generateAuthorizationCodeRequestUrl(Map<String, String> providedAttrs)
            throws NoSuchAlgorithmException, IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        return m_requestorRegistry.getOAuthRequestor(providedAttrs)
                .createAuthorizationCodeRequestUrl(providedAttrs, oauthConfig, getRedirectUri(providedAttrs, oauthConfig));
    }

    /**
     * Exchanges the "code" attribute for tokens, with the "code_verifier" of its request if PKCE was used.
     */
    public Map<String, String> getOAuthTokensFromAuthCode(Map<String, String> providedAttrs) throws IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        return m_requestorRegistry.getOAuthRequestor(providedAttrs).getOAuthTokensFromAuthCode(
                providedAttrs, providedAttrs.get(CODE), getRedirectUri(providedAttrs, oauthConfig));
    }

    public String getOAuthUsername(Map<String, String> providedAttrs) throws IOException {
        IOAuthConfig oauthConfig = OAuthConfigRegistry.getOAuthConfig(providedAttrs);
        String username = m_requestorRegistry.getOAuthRequestor(providedAttrs).getOAuthUsername(providedAttrs, oauthConfig);
        if (username == null) {
            throw new IllegalArgumentException("OAuth config " + OAuthConfigRegistry.formatConfigId(providedAttrs)
                    + " gives no username.");
        }
        return username;
    }

    public Map<String, String> refreshToken(Map<String, String> providedAttrs) throws IOException {
        return m_requestorRegistry.getOAuthRequestor(providedAttrs).refreshToken(providedAttrs);
    }

    /**
     * The access token has expired once its issue time (ms) plus its expires-in (s) has passed; it is then
     * refreshed.
     */
    public ValidateOrRefreshTokenResponseWrapper validateOrRefreshAccessToken(Map<String, String> providedAttrs)
            throws IOException {
        long issueTime = Long.parseLong(providedAttrs.get(BaseOAuthRequestor.ISSUE_TIME));
        long expiresIn = Long.parseLong(providedAttrs.get(BaseOAuthRequestor.EXPIRES_IN));
        if (System.currentTimeMillis() < issueTime + expiresIn * 1000) {
            return new ValidateOrRefreshTokenResponseWrapper(false, Map.of());
        }
        LOGGER.info("The access token has expired, refreshing it.");
        return new ValidateOrRefreshTokenResponseWrapper(true, refreshToken(providedAttrs));
    }

    public boolean registerPluginOAuth(String dbClass, String oauthConfig) {
        return OAuthConfigRegistry.registerPluginOAuthConfig(dbClass, oauthConfig);
    }

    /**
     * Checks a custom oauth-config of a class: it parses, its id is a custom one and it is for that class.
     */
    public ValidateCustomOAuthConfigResponseImpl validateCustomOAuthConfig(String oauthConfig, String dbClass) {
        IOAuthConfig config = OAuthConfigRegistry.parseOAuthConfig(oauthConfig);
        if (!(config instanceof PluginOAuthConfig)) {
            throw new IllegalArgumentException("The custom OAuth config is not valid.");
        }
        PluginOAuthConfig pluginConfig = (PluginOAuthConfig) config;
        if (!OAuthConfigRegistry.isCustomIdp(pluginConfig.getOAuthConfigId())) {
            throw new IllegalArgumentException("The id of a custom OAuth config must start with custom_.");
        }
        if (!pluginConfig.getDbClass().orElse(dbClass).equals(dbClass)) {
            throw new IllegalArgumentException("The custom OAuth config is not for class " + dbClass + ".");
        }
        return new ValidateCustomOAuthConfigResponseImpl(
                pluginConfig.getOAuthConfigId(), Strings.nullToEmpty(pluginConfig.getConfigLabel()));
    }

    /**
     * Starts the receiver of the redirect: on the first free port of the config's redirect uris when they use
     * fixed ports, otherwise on a free port with the host and path of the first one.
     */
    private static GenericOAuthReceiver startReceiver(IOAuthConfig oauthConfig, String oauthEntity) throws IOException {
        String[] redirectUris = oauthConfig.getRedirectUris(oauthEntity);
        boolean fixedPort = Boolean.parseBoolean(
                oauthConfig.getCapability(Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL));
        IOException bindError = new IOException("No redirect uri to receive the authorization response on.");
        for (String redirectUri : redirectUris) {
            URI uri = URI.create(redirectUri);
            GenericOAuthReceiver receiver = new GenericOAuthReceiver(uri.getHost(), fixedPort ? uri.getPort() : -1);
            receiver.setCallbackPath(uri.getPath().isEmpty() ? "/" : uri.getPath());
            try {
                receiver.startServer();
                return receiver;
            } catch (IOException e) {
                if (!fixedPort) {
                    throw e;
                }
                LOGGER.info("Redirect uri " + redirectUri + " is not free: " + e.getMessage());
                bindError.addSuppressed(e);
            }
        }
        throw bindError;
    }

    /**
     * Stops a receiver; a cancel and the waiting login both stop it, so they take turns.
     */
    private static void stop(GenericOAuthReceiver receiver) throws IOException {
        synchronized (receiver) {
            receiver.stop();
        }
    }

    private static void openBrowser(String url) throws IOException {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                throw new IOException("This desktop cannot open a browser.");
            }
        } catch (AWTError e) {
            throw new IOException("This desktop cannot open a browser.", e);
        }
        Desktop.getDesktop().browse(URI.create(url));
    }

    private static String getRedirectUri(Map<String, String> providedAttrs, IOAuthConfig oauthConfig) {
        String redirectUri = providedAttrs.get(REDIRECT_URI);
        return Strings.isNullOrEmpty(redirectUri)
                ? oauthConfig.getRedirectUris(providedAttrs.get("oauth-client"))[0] : redirectUri;
    }

    private static String decode(String value) {
        return URLDecoder.decode(Strings.nullToEmpty(value), StandardCharsets.UTF_8);
    }
}
