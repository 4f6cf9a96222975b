package com.elverel.oauth.interfaces;

import java.util.Map;

/**
 * Supplies site OAuth configs for dynamic connector flows. An embedding caller may hand in a bean.
 */
public interface IDynamicOAuthConfigProvider {

    /**
     * @return config id to oauth-config XML
     */
    Map<String, String> getSiteOAuthConfigs();
}
