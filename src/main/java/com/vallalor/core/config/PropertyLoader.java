/*
 * Reads property files from locations supplied by an injected resolver, merges them into one
 * Properties object, then replaces encrypted values with their decrypted form. The resolver's URL
 * strings become paths, each file is loaded in turn, and the merged result is used both as the
 * data to decrypt and to set up the crypto provider. Any resolving, reading or conversion failure
 * is logged and rethrown unchecked, stopping the whole load.
 */
package com.vallalor.core.config;

import com.vallalor.core.config.util.URLUtils;
import com.vallalor.crypto.CryptoFactory;
import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyLoader {

    /**
     * Returns file URL strings; their order sets which file wins when keys repeat.
     */
    public static interface IPropertyFileLocationResolver {
        public String[] resolvePropertyFileLocations();
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyLoader.class);

    private final IPropertyFileLocationResolver m_resolver;

    public PropertyLoader(IPropertyFileLocationResolver resolver) {
        this.m_resolver = resolver;
    }

    public Properties loadAndDecryptProperties() {

        Properties properties = collectProperties();

        Properties decryptedProperties = decryptProperties(properties);
        // Decrypted values overwrite the encrypted ones under the same key, while values that are
        // not encrypted stay as loaded.
        properties.putAll(decryptedProperties);

        LOGGER.info("Properties are decrypted");
        return properties;

    }

    public Properties collectProperties() {
        Properties allProperties = new Properties();
        List<Path> fileLocations = getPropertyFileLocations();
        for (Path fileLocation : fileLocations) {
            // putAll lets a later location override an earlier one, so with two files defining the
            // same key the second file's value is kept.
            allProperties.putAll(loadProperties(fileLocation));
        }
        LOGGER.info("Properties are loaded and merged");
        return allProperties;
    }

    public List<Path> getPropertyFileLocations() {
        LOGGER.info("Resolving property file locations");
        // One location that cannot be converted throws, so no properties are returned at all.
        return Arrays.stream(m_resolver.resolvePropertyFileLocations()).map(url -> convertUrlStringToPath(url)).collect(Collectors.toList());
    }

    public Properties loadProperties(Path path) {
        try (
                final InputStream propsStream = new FileInputStream(path.toFile())) {
            LOGGER.info("Loading properties: " + path);
            Properties prop = new Properties();
            prop.load(propsStream);
            return prop;
        } catch (FileNotFoundException nfe) {
            LOGGER.error("Properties file not found: " + path, nfe);
            throw new RuntimeException(nfe);
        } catch (IOException ex) {
            LOGGER.error("Could not load properties file: " + path, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Loops through properties and decrypts every encrypted value. The
     * decrypted values are returned in a new Properties object; the one
     * passed in is not changed.
     *
     * @param properties Properties to read values from
     */
    public Properties decryptProperties(Properties properties) {
        Properties decryptedProperties = new Properties();

        // The provider is set up from the same merged properties it decrypts, so its settings must
        // come from the loaded files.
        IConfigurationCryptoProvider cryptoProvider = CryptoFactory.initializeCrypto(properties);

        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);

            if (cryptoProvider.isEncryptedValue(value)) {
                LOGGER.info("Decrypting: {}", key);
                decryptedProperties.setProperty(key, String.valueOf(cryptoProvider.decryptValueIfNecessary(key, value)));
            }
        }

        return decryptedProperties;
    }

    private Path convertUrlStringToPath(String urlAsString) {
        try {
            return URLUtils.fileUrlToPath(urlAsString);
        } catch (IOException e) {
            LOGGER.error("Could not convert string to path", e);
            throw new RuntimeException(e);
        }
    }
}
