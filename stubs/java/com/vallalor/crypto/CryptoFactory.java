// Stand-in for the maker's configuration-crypto library (com.vallalor.crypto), which can't be had.
// One plain scheme: an encrypted value is written ENC(<base64 of 12-byte IV followed by AES-GCM ciphertext and tag>),
// with the AES key (base64, 16/24/32 bytes) taken from the property "crypto.key".
package com.vallalor.crypto;

import com.vallalor.crypto.util.IConfigurationCryptoProvider;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the provider that decrypts configuration values.
 */
public final class CryptoFactory {

    /** Property holding the base64 AES key. */
    private static final String KEY_PROPERTY = "crypto.key";

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private CryptoFactory() {
    }

    /**
     * Creates a provider with the key found in the properties.
     *
     * @param properties the configuration; its "crypto.key" is needed only to decrypt
     * @return the provider
     */
    public static IConfigurationCryptoProvider initializeCrypto(Properties properties) {
        String key = properties.getProperty(KEY_PROPERTY);
        return new AesGcmProvider(null == key ? null : Base64.getDecoder().decode(key.trim()));
    }

    private static final class AesGcmProvider implements IConfigurationCryptoProvider {

        private final byte[] m_key;

        AesGcmProvider(byte[] key) {
            m_key = key;
        }

        @Override
        public boolean isEncryptedValue(String value) {
            return null != value && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
        }

        @Override
        public char[] decryptValueIfNecessary(String key, String value) {
            if (!isEncryptedValue(value)) {
                return null == value ? null : value.toCharArray();
            }
            if (null == m_key) {
                throw new IllegalStateException("cannot decrypt " + key + ": no " + KEY_PROPERTY + " configured");
            }
            try {
                byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(m_key, "AES"),
                        new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
                CharBuffer chars = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
                Arrays.fill(plain, (byte) 0);
                return Arrays.copyOf(chars.array(), chars.limit());
            } catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
                throw new IllegalStateException("cannot decrypt " + key, e);
            }
        }
    }
}
