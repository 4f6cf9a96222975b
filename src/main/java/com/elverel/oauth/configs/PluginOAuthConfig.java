/*
 * Holds the OAuth settings a plugin connector declares in XML and serves them through the
 * IOAuthConfig getters that the requestors call. Because the class extends
 * CustomDomainOAuthConfig, BaseOAuthRequestor.createOAuthRequestUri prefixes relative auth and
 * token uris with the instance url. isRedirectUrlsValidForDesktop checks the declared redirect
 * uris on its own, and getRedirectUris returns them as they are.
 */
package com.elverel.oauth.configs;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The oauth-config XML of a plugin connector, e.g.
 * <pre>
 * &lt;pluginOAuthConfig&gt;
 *   &lt;dbclass&gt;my_connector&lt;/dbclass&gt;
 *   &lt;oauthConfigId&gt;custom_okta&lt;/oauthConfigId&gt; &lt;configLabel&gt;Okta&lt;/configLabel&gt;
 *   &lt;clientIdDesktop&gt;..&lt;/clientIdDesktop&gt; &lt;clientSecretDesktop&gt;..&lt;/clientSecretDesktop&gt;
 *   &lt;redirectUrisDesktop&gt;http://localhost:55556/Callback&lt;/redirectUrisDesktop&gt; (repeated)
 *   &lt;authUri&gt;..&lt;/authUri&gt; &lt;tokenUri&gt;..&lt;/tokenUri&gt; &lt;userInfoUri&gt;..&lt;/userInfoUri&gt;
 *   &lt;instanceUrlValidationRegex&gt;..&lt;/instanceUrlValidationRegex&gt;
 *   &lt;scopes&gt;openid&lt;/scopes&gt; (repeated)
 *   &lt;capabilities&gt;&lt;entry&gt;&lt;key&gt;OAUTH_CAP_REQUIRE_PKCE&lt;/key&gt;&lt;value&gt;true&lt;/value&gt;&lt;/entry&gt;&lt;/capabilities&gt;
 *   &lt;accessTokenResponseMaps&gt;&lt;entry&gt;&lt;key&gt;ACCESSTOKEN&lt;/key&gt;&lt;value&gt;access_token&lt;/value&gt;&lt;/entry&gt;..
 *   &lt;refreshTokenResponseMaps&gt;..&lt;/refreshTokenResponseMaps&gt;
 * &lt;/pluginOAuthConfig&gt;
 * </pre>
 * Relative auth and token uris live on the instance url.
 */
@XmlRootElement(name = "pluginOAuthConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginOAuthConfig extends CustomDomainOAuthConfig {

    private static final Set<String> LOOPBACK_HOSTS = Set.of("localhost", "127.0.0.1", "[::1]");

    /**
     * Returned as the shared array itself. BaseOAuthRequestor.checkRequiredAttrs throws when a
     * listed attribute is null, so every authorization request must carry "class".
     */
    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    /**
     * A refresh also needs the stored refresh token, which refreshToken sends from the
     * REFRESHTOKEN attribute.
     */
    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    @XmlElement(name = "dbclass")
    private String m_dbClass;

    @XmlElement(name = "oauthConfigId")
    private String m_oauthConfigId;

    @XmlElement(name = "configLabel")
    private String m_configLabel;

    @XmlElement(name = "clientIdDesktop")
    private String m_clientIdDesktop;

    @XmlElement(name = "clientSecretDesktop")
    private String m_clientSecretDesktop;

    /**
     * Stays an empty list when the XML has no redirectUrisDesktop element, and then
     * isRedirectUrlsValidForDesktop returns true.
     */
    @XmlElement(name = "redirectUrisDesktop")
    private List<String> m_redirectUrisDesktop = new ArrayList<>();

    /**
     * May be relative, such as /oauth2/authorize. A value starting with "/" gets the instance url
     * prefixed when a request is built.
     */
    @XmlElement(name = "authUri")
    private String m_authUri;

    @XmlElement(name = "tokenUri")
    private String m_tokenUri;

    @XmlElement(name = "userInfoUri")
    private String m_userInfoUri;

    /**
     * validateInstanceUrl treats a null regex as accepting every instance url.
     */
    @XmlElement(name = "instanceUrlValidationRegex")
    private String m_instanceUrlValidationRegex;

    @XmlElement(name = "scopes")
    private List<String> m_scopes = new ArrayList<>();

    @XmlElementWrapper(name = "capabilities")
    private Map<String, String> m_capabilities = new HashMap<>();

    @XmlElementWrapper(name = "accessTokenResponseMaps")
    private Map<String, String> m_accessTokenResponseMaps = new HashMap<>();

    @XmlElementWrapper(name = "refreshTokenResponseMaps")
    private Map<String, String> m_refreshTokenResponseMaps = new HashMap<>();

    /**
     * Empty when the XML has no dbclass element.
     */
    public Optional<String> getDbClass() {
        return Optional.ofNullable(m_dbClass);
    }

    public String getOAuthConfigId() {
        return m_oauthConfigId;
    }

    public String getConfigLabel() {
        return m_configLabel;
    }

    /**
     * @return true when every desktop redirect uri is an http loopback uri with a port.
     */
    public boolean isRedirectUrlsValidForDesktop() {
        return m_redirectUrisDesktop.stream().allMatch(PluginOAuthConfig::isLoopbackUriWithPort);
    }

    /**
     * Surrounding whitespace is trimmed before parsing, and an unparsable uri counts as invalid
     * instead of throwing.
     */
    private static boolean isLoopbackUriWithPort(String redirectUri) {
        try {
            URI uri = new URI(redirectUri.trim());
            return "http".equals(uri.getScheme()) && LOOPBACK_HOSTS.contains(uri.getHost()) && uri.getPort() != -1;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    @Override
    public Map<String, String> getAccessTokenResponseMappings() {
        return m_accessTokenResponseMaps;
    }

    @Override
    public Map<String, String> getRefreshTokenResponseMappings() {
        return m_refreshTokenResponseMaps;
    }

    /**
     * The entity argument is ignored, so every caller gets the desktop client id.
     */
    @Override
    public String getClientID(String oauthEntity) {
        return m_clientIdDesktop;
    }

    @Override
    public String getClientSecret(String oauthEntity) {
        return m_clientSecretDesktop;
    }

    /**
     * A fresh array on each call, so a caller that changes it leaves the scopes list as it was.
     */
    @Override
    public String[] getScopes() {
        return m_scopes.toArray(new String[0]);
    }

    @Override
    public String[] getRedirectUris(String oauthEntity) {
        return m_redirectUrisDesktop.toArray(new String[0]);
    }

    @Override
    public String getAuthUri() {
        return m_authUri;
    }

    @Override
    public String getTokenUri() {
        return m_tokenUri;
    }

    @Override
    public String[] getRequiredAuthAttrs() {
        return REQUIRED_AUTH_ATTRS;
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return REQUIRED_REFRESH_ATTRS;
    }

    /**
     * The map itself is returned. hasCapability parses values with Boolean.parseBoolean, so only
     * "true" in any case turns a capability on, and a missing key counts as off.
     */
    @Override
    public Map<String, String> getCapabilities() {
        return m_capabilities;
    }

    @Override
    public String getUserInfoUri() {
        return m_userInfoUri;
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return m_instanceUrlValidationRegex;
    }
}
