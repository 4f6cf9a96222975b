/*
 * Resolves the OAuth configuration for a connection from a key built out of its data source class
 * and optional config id. Lookups check the shared static map first, which holds built-in configs
 * plus plugin configs added at runtime by registerPluginOAuthConfig. They then fall back to XML
 * site configs from an optional injected provider, which are parsed on every lookup and never
 * stored. The Spring init hook copies that provider into a static field, so static lookups reach
 * site configs only after this bean is built. A system property can send whole-connection lookups
 * to a mock registry.
 */
package com.elverel.oauth.service;

import com.google.common.base.Strings;
import com.elverel.oauth.configs.AzureDataLakeStorageGen2OAuthConfig;
import com.elverel.oauth.configs.BigQueryOAuthConfig;
import com.elverel.oauth.configs.BoxOAuthConfig;
import com.elverel.oauth.configs.DropboxOAuthConfig;
import com.elverel.oauth.configs.GoogleAnalyticsOAuthConfig;
import com.elverel.oauth.configs.GoogleDriveOAuthConfig;
import com.elverel.oauth.configs.GoogleSheetsOAuthConfig;
import com.elverel.oauth.configs.MSASOAuthConfig;
import com.elverel.oauth.configs.OneDriveSharePointOAuthConfig;
import com.elverel.oauth.configs.PluginOAuthConfig;
import com.elverel.oauth.configs.SalesforceGenieOAuthConfig;
import com.elverel.oauth.configs.SalesforceOAuthConfig;
import com.elverel.oauth.configs.SlackOAuthConfig;
import com.elverel.oauth.configs.SnowflakeOAuthConfig;
import com.elverel.oauth.configs.TableauOnlineAuthorizationServerOAuthConfig;
import com.elverel.oauth.configs.TableauServerOAuthConfig;
import com.elverel.oauth.configs.mockauthorizationserver.MockOAuthConfigRegistry;
import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IDynamicOAuthConfigProvider;
import com.elverel.oauth.interfaces.IOAuthConfig;

import jakarta.annotation.PostConstruct;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
public class OAuthConfigRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigRegistry.class);

    /**
     * Static copy of the injected provider so the static methods can reach it; it stays null until
     * init runs, or when no provider bean exists, and in that case only the static map is
     * searched.
     */
    private static IDynamicOAuthConfigProvider s_dynamicOAuthConfigProvider;

    @Autowired(required = false)
    private IDynamicOAuthConfigProvider m_dynamicOAuthConfigProvider;

    /**
     * Runs after injection and copies the optional bean into the static field, setting it to null
     * if no provider was wired.
     */
    @PostConstruct
    public void init() {
        s_dynamicOAuthConfigProvider = m_dynamicOAuthConfigProvider;
    }

    // Static mapping of oauth flows. These are the ones where the
    // configs will not need to be specified via plugin oauth config(Direct Connection) or
    // site OAuth config(dynamic routing).
    // To add a new oauth flow, create a new xml config or config provider(for dynamic case), created an entry
    // in the hashmap and add a corresponding config class object.
    public static final ConcurrentHashMap<String, IOAuthConfig> STATIC_CONFIG_MAP = new ConcurrentHashMap<String, IOAuthConfig>() {{
        // Keys follow the formatConfigId form, either the class alone or class:configId, so
        // "snowflake:default" matches class snowflake with config id default; a config type listed
        // under several keys gets a separate instance for each key.
        put("snowflake", new SnowflakeOAuthConfig());
        put("snowflake:default", new SnowflakeOAuthConfig());
        put("salesforce", new SalesforceOAuthConfig());
        put("salesforce-genie", new SalesforceGenieOAuthConfig());
        // Alternate id for the Salesforce Genie config.
        put("tuaSemanticLayer", new SalesforceGenieOAuthConfig());
        put("bigquery", new BigQueryOAuthConfig());
        // Alternate id for the BigQuery config.
        put("googlebigquery", new BigQueryOAuthConfig());
        put("google-analytics", new GoogleAnalyticsOAuthConfig());
        put("google-sheets", new GoogleSheetsOAuthConfig());
        put("box", new BoxOAuthConfig());
        put("dropbox", new DropboxOAuthConfig());
        put("onedrivesharepoint", new OneDriveSharePointOAuthConfig());
        put("googledrive", new GoogleDriveOAuthConfig());
        put("azuredatalakestoragegen2", new AzureDataLakeStorageGen2OAuthConfig());
        put("tableau-server", new TableauServerOAuthConfig());
        put("slack", new SlackOAuthConfig());
        put("tableau-online-authorization-server", new TableauOnlineAuthorizationServerOAuthConfig());
        put("msolap", new MSASOAuthConfig());
    }};

    /**
     * Unmarshals plugin OAuth XML into a PluginOAuthConfig through a SAX reader that rejects
     * DOCTYPE declarations. It logs and returns null when parsing or binding fails or when the
     * redirect URLs fail the desktop check, so callers treat null as not usable.
     */
    public static IOAuthConfig parseOAuthConfig(String oauthConfig) {
        try {
            // Disable external entities and DTDs to prevent XXE attacks.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);

            Source xmlSource = new SAXSource(
                    spf.newSAXParser().getXMLReader(),
                    new InputSource(new StringReader(oauthConfig)));
            JAXBContext jaxbContext = JAXBContext.newInstance(PluginOAuthConfig.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

            // The result is cast directly to PluginOAuthConfig, the only class the JAXB context is
            // built for.
            PluginOAuthConfig config = (PluginOAuthConfig) jaxbUnmarshaller.unmarshal(xmlSource);
            if (!config.isRedirectUrlsValidForDesktop()) {
                LOGGER.error(String.format("Failed to validate the redirect uri for class: %s.", config.getDbClass().get()));
                return null;
            }
            return config;
        }
        catch (ParserConfigurationException | SAXException | JAXBException e) {
            LOGGER.error("Error registering oauth-config(xml) for plugin connector: ", e);
            return null;
        }
    }

    /**
     * Adds a plugin config to the static map under configId and reports success. An id already
     * present, whether built-in or from an earlier plugin, returns true without parsing the new
     * content, so the first registration wins; XML that fails to parse or validate returns false
     * and leaves the map unchanged.
     */
    public static boolean registerPluginOAuthConfig(String configId, String oauthConfigContent) {
        if (STATIC_CONFIG_MAP.containsKey(configId)) {
            LOGGER.info("OAuth config for plugin class " + configId + " is already registered, skipping.");
            return true;
        }

        IOAuthConfig config = parseOAuthConfig(oauthConfigContent);
        if (config != null) {
            STATIC_CONFIG_MAP.put(configId, config);
            return true;
        }
        return false;
    }

    /**
     * Returns the config for the formatted key, or null when neither the static map nor the
     * provider's site configs contain it. Site configs are parsed again on each call, so a change
     * in the provider's map shows up on the next lookup, and a site entry that fails parsing also
     * yields null.
     */
    public static IOAuthConfig getOAuthConfig(String dsClass, String oauthConfigId) {
        String configId = formatConfigId(dsClass, oauthConfigId);

        if (STATIC_CONFIG_MAP.containsKey(configId)) {
            // Static and direct connector oauth flows will return from here.
            return STATIC_CONFIG_MAP.get(configId);
        }

        IOAuthConfig config = null;

        if (s_dynamicOAuthConfigProvider != null) {
            Map<String, String> dynamicOAuthConfigs = s_dynamicOAuthConfigProvider.getSiteOAuthConfigs();
            if (dynamicOAuthConfigs.containsKey(configId)) {
                // Site config for dynamic connector flows will return from here.
                config = parseOAuthConfig(dynamicOAuthConfigs.get(configId));
            }
        }

        return config;
    }

    /**
     * Whole-connection lookup that reads the class and optional oauth-config-id attributes; unlike
     * the two-argument form, it throws NoSuchElementException instead of returning null.
     */
    public static IOAuthConfig getOAuthConfig(Map<String, String> connAttrs) {
        // Boolean.parseBoolean treats an unset property as false, so the mock registry is used
        // only when the property is "true", in any letter case.
        if (Boolean.parseBoolean(System.getProperty("oauthserver.useMockTestingAuthorizationServer"))) {
            LOGGER.info("OAUTHSERVER_USE_MOCK_TESTING_AUTH_SERVER is true, using mock OAuth configs instead of production configs.");
            return MockOAuthConfigRegistry.getOAuthConfig(connAttrs);
        }

        String dsClass = connAttrs.get("class");
        // A missing config id defaults to the empty string, so the key is the class alone rather
        // than "class:null".
        String oauthConfigId = connAttrs.getOrDefault("oauth-config-id", "");
        IOAuthConfig config = getOAuthConfig(dsClass, oauthConfigId);
        if (config == null) {
            throw new NoSuchElementException("OAuthConfig with Id:  " + formatConfigId(dsClass, oauthConfigId) + " is not registered.");
        }
        return config;
    }

    public static String formatConfigId(Map<String, String> connAttrs) {
        String dsClass = connAttrs.get("class");
        String oauthConfigId = connAttrs.getOrDefault("oauth-config-id", "");
        return formatConfigId(dsClass, oauthConfigId);
    }

    /**
     * Builds the map key: a cloud file class is first replaced by its provider name, then the
     * config id is appended after a colon if it is non-empty. For example, class snowflake with id
     * default gives "snowflake:default", and with an empty id gives "snowflake". The id must be
     * non-null.
     */
    public static String formatConfigId(String dsClass, String oauthConfigId) {
        if (DatasourceClassNames.isValidCloudFileClass(dsClass)) {
            dsClass = DatasourceClassNames.getCloudfileProviderFromClassName(dsClass);
        }
        return oauthConfigId.isEmpty() ? dsClass : dsClass + ":" + oauthConfigId;
    }

    /**
     * True only for a non-null id that starts with "custom_", so "custom_x" gives true while null,
     * "" or "x_custom" give false.
     */
    public static boolean isCustomIdp(String oauthConfigId) {
        return !Strings.isNullOrEmpty(oauthConfigId) && oauthConfigId.startsWith("custom_");
    }
}
