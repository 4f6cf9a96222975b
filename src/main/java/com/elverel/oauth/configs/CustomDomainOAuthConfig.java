package com.elverel.oauth.configs;

import com.google.common.base.Strings;
import com.elverel.oauth.interfaces.IOAuthConfig;

import java.util.Map;

/**
 * Base of the configs whose endpoints live on a custom domain: the instance url given in the connection
 * attributes, or the config's default one. Relative auth and token uris are made absolute on it.
 */
public abstract class CustomDomainOAuthConfig implements IOAuthConfig {

    /**
     * @return the "instanceurl" attribute, or the default instance url when it is empty; validated against
     *         the config's regex.
     * @throws IllegalArgumentException when there is no instance url or it does not match the regex.
     */
    public String getInstanceUrl(Map<String, String> attrs) {
        String instanceUrl = attrs.get("instanceurl");
        if (Strings.isNullOrEmpty(instanceUrl)) {
            instanceUrl = getDefaultInstanceUrl().orElseThrow(
                    () -> new IllegalArgumentException("Required attribute: instanceurl is either missing or empty."));
        }
        String regex = getInstanceUrlValidationRegex();
        if (regex != null && !instanceUrl.matches(regex)) {
            throw new IllegalArgumentException("Instance url " + instanceUrl + " is not valid for this OAuth config.");
        }
        return instanceUrl;
    }
}
