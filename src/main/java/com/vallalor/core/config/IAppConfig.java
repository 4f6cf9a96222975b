package com.vallalor.core.config;

import java.util.Optional;

/**
 * Read access to an application's configuration properties.
 */
public interface IAppConfig {

    /**
     * Gets a property converted to the given type.
     *
     * @param key the property key
     * @param type the type wanted, e.g. {@code Integer.class}
     * @return the converted value; empty if the property is missing or converts to nothing (e.g. "" to a number)
     */
    <T> Optional<T> getProperty(String key, Class<T> type);

    /**
     * Gets a property as a string.
     *
     * @param key the property key
     * @return the value, <code>null</code> if the property is missing
     */
    default String getString(String key) {
        return getProperty(key, String.class).orElse(null);
    }
}
