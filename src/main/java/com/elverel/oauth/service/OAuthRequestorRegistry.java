/*
 * Chooses which injected requestor bean handles the OAuth exchange for a connection, based on its
 * class attribute. Known Google, Salesforce, Snowflake, Tableau Server and Slack classes map to
 * dedicated requestors whatever the other inputs are. For other classes the Galop requestor is
 * used when asked for; only after that is the connection checked against OAuthConfigRegistry
 * before falling back to the base requestor.
 */
package com.elverel.oauth.service;

import com.elverel.oauth.constants.DatasourceClassNames;
import com.elverel.oauth.interfaces.IOAuthRequestor;
import com.elverel.oauth.requestors.BaseOAuthRequestor;
import com.elverel.oauth.requestors.GalopRequestor;
import com.elverel.oauth.requestors.GoogleRequestor;
import com.elverel.oauth.requestors.SalesforceOAuthRequestor;
import com.elverel.oauth.requestors.SlackOAuthRequestor;
import com.elverel.oauth.requestors.SnowflakeOAuthRequestor;
import com.elverel.oauth.requestors.TableauServerOAuthRequestor;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OAuthRequestorRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthRequestorRegistry.class);

    @Autowired
    private GoogleRequestor m_googleRequestor;

    @Autowired
    private GalopRequestor m_galopRequestor;

    /**
     * The qualifier selects the bean named baseOAuthRequestor by name rather than by type alone.
     */
    @Autowired
    @Qualifier("baseOAuthRequestor")
    private BaseOAuthRequestor m_baseOAuthRequestor;

    @Autowired
    private SalesforceOAuthRequestor m_salesforceOAuthRequestor;

    @Autowired
    private SnowflakeOAuthRequestor m_snowflakeOAuthRequestor;

    @Autowired
    private TableauServerOAuthRequestor m_tableauServerOAuthRequestor;

    @Autowired
    private SlackOAuthRequestor m_slackOAuthRequestor;

    /**
     * The class attribute must be present, since equals is called on it directly. The checks
     * compare the raw class, not the formatted config id, so oauth-config-id never changes which
     * dedicated requestor is returned.
     */
    public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs, boolean useGalop) {
        String dbClass = connAttrs.get("class");

        if (dbClass.equals("bigquery") || dbClass.equals("google-sheets") || dbClass.equals("google-analytics") || dbClass.equals("googlebigquery")) {
            return m_googleRequestor;
        }
        if (dbClass.equals("salesforce") || dbClass.equals("salesforce-genie") || dbClass.equals("tuaSemanticLayer")) {
            return m_salesforceOAuthRequestor;
        }

        if (dbClass.equals("snowflake") || dbClass.equals("snowflake:default")) {
            return m_snowflakeOAuthRequestor;
        }

        if (dbClass.equals("tableau-server")) {
            return m_tableauServerOAuthRequestor;
        }

        if (dbClass.equals("slack")) {
            return m_slackOAuthRequestor;
        }

        // This branch returns before the registry check below, so a class with no registered
        // config still gets a requestor when useGalop is true.
        if (useGalop) {
            LOGGER.info("Getting the oauth provider for " + dbClass + ". Using oauth proxy: Galop.");
            return m_galopRequestor;
        }

        // The registry lookup throws NoSuchElementException for an unregistered id, or uses the
        // mock registry when the mock property is set; reaching the next lines means a config was
        // found.
        if (OAuthConfigRegistry.getOAuthConfig(connAttrs) == null) {
            throw new IllegalArgumentException("OAuthConfig with Id:  " + OAuthConfigRegistry.formatConfigId(connAttrs) + " is not registered.");
        }

        // A cloud file class is mapped to its provider name; only the googledrive provider gets
        // the Google requestor, and every other provider falls through to the base requestor.
        if (DatasourceClassNames.isValidCloudFileClass(dbClass))
        {
            dbClass = DatasourceClassNames.getCloudfileProviderFromClassName(dbClass);
            if (dbClass.equals("googledrive")) {
                return m_googleRequestor;
            }
        }

        return m_baseOAuthRequestor;
    }

    /**
     * Convenience form that never routes through Galop.
     */
    public IOAuthRequestor getOAuthRequestor(Map<String, String> connAttrs) {
        return getOAuthRequestor(connAttrs, false);
    }
}
