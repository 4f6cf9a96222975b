package com.elverel.oauth.core;

/**
 * Helpers for reading system properties.
 */
public class SystemPropertyHelpers {

    /**
     * @return the value of the first of name and alias that is set as a system property, or null.
     */
    public static String getSystemPropertyWithAlias(String name, String alias) {
        String value = System.getProperty(name);
        return value != null ? value : System.getProperty(alias);
    }
}
