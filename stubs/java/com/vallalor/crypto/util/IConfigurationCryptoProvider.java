// Stand-in for the maker's configuration-crypto library (com.vallalor.crypto): the provider interface
// that PropertyLoader uses; CryptoFactory gives the one implementation.
package com.vallalor.crypto.util;

/**
 * Recognizes and decrypts encrypted configuration values.
 */
public interface IConfigurationCryptoProvider {

    /**
     * Tells whether a configuration value is encrypted.
     *
     * @param value the value; may be <code>null</code>
     * @return true if the value is in encrypted form
     */
    boolean isEncryptedValue(String value);

    /**
     * Decrypts a value if it is encrypted.
     *
     * @param key the property key, for error messages
     * @param value the value
     * @return the plain value
     */
    char[] decryptValueIfNecessary(String key, String value);
}
