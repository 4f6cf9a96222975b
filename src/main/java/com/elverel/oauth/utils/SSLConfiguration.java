package com.elverel.oauth.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration utility class for setting up TLS trust stores.
 * Provides FIPS-compliant configuration when enabled via system properties.
 *
 * On Linux, configures system certificate stores or FIPS-compliant Bouncy Castle keystores,
 * falling back to JRE defaults when none are found.
 */
public class SSLConfiguration {
    private static final Logger LOGGER = LoggerFactory.getLogger(SSLConfiguration.class);

    // FIPS configuration and certificate path constants
    private static final boolean FIPS_ENABLED = Boolean.getBoolean("sfdc.enableFips");
    private static final String UBUNTU_SYSTEM_CACERTS_PATH = "/etc/ssl/certs/java/cacerts";
    private static final String REDHAT_SYSTEM_CACERTS_PATH = "/etc/pki/java/cacerts";

    // Standard JVM trust store system properties
    private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    private static final String JAVAX_NET_SSL_TRUST_STORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String JAVAX_NET_SSL_TRUST_STORE_PASS = "javax.net.ssl.trustStorePassword";

    // Keystore format constants
    private static final String KEYSTORE_TYPE_JKS = "JKS";
    private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";
    private static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    // Binary format detection constants for keystore content analysis
    private static final int JKS_MAGIC_BYTE_0 = 0xFE;
    private static final int JKS_MAGIC_BYTE_1 = 0xED;
    private static final int JKS_MAGIC_BYTE_2 = 0xFE;
    private static final int JKS_MAGIC_BYTE_3 = 0xED;
    private static final int PKCS12_MAGIC_BYTE_0 = 0x30;

    // Common passwords to try when validating keystore files
    private static final String[] PASSWORDS_TO_TRY = {DEFAULT_KEYSTORE_PASSWORD, "", null};

    /**
     * Sets up trust store configuration for SSL/TLS connections.
     * Prioritizes existing custom trust store configurations over defaults.
     * Configures FIPS-compliant trust stores when FIPS mode is enabled.
     */
    public static void setupTrustStore() {
        String operatingSystem = System.getProperty("os.name").toLowerCase();

        // FIPS_ENABLED is read once at class load; Boolean.getBoolean is true only for a property
        // value of "true", ignoring case.
        if (operatingSystem.contains("linux") && FIPS_ENABLED) {
            LOGGER.info("FIPS mode enabled");
        }

        // Allow existing custom trust store configurations to take precedence
        if (System.getProperty(JAVAX_NET_SSL_TRUST_STORE) != null) {
            // Any preset trust store wins, even with FIPS enabled, and then no type or password is
            // set here either.
            return;
        }

        // On other operating systems nothing is set and the JVM defaults apply.
        if (operatingSystem.contains("linux")) {
            setSSLTrustStoreLinux();
        }
    }

    /**
     * Configures Linux-specific trust store settings based on system certificate locations.
     * Supports both FIPS-compliant Bouncy Castle keystores and standard system certificates.
     * Automatically detects and configures appropriate keystore types.
     */
    private static void setSSLTrustStoreLinux() {
        if (FIPS_ENABLED) {
            // Check for FIPS-compliant Bouncy Castle keystores in system locations
            Path cacertsBCRHEL = Paths.get("/etc/pki/java/cacerts.bcfks");
            Path cacertsBCUbuntu = Paths.get("/etc/ssl/certs/java/cacerts.bcfks");
            Path cacertsBCJDK = Paths.get(System.getProperty("java.home"), "lib/security/cacerts.bcfks");

            // FIPS trust hierarchy: RHEL -> Ubuntu -> BCJDK
            if (cacertsBCRHEL.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCRHEL.toString());
            } else if (cacertsBCUbuntu.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCUbuntu.toString());
            } else if (cacertsBCJDK.toFile().exists()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, cacertsBCJDK.toString());
            } else {
                // Startup fails outright in FIPS mode; the message names only the JDK path even
                // though all three were checked.
                throw new IllegalStateException(String.format("sfdc.enableFips=true but '%s' is not found", cacertsBCJDK));
            }

            // BCFKS is set whichever of the three files matched; loading it requires a security
            // provider that supports that keystore type.
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, "BCFKS");
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, "changeitchangeit");
        } else if (Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists() ||
                Paths.get(UBUNTU_SYSTEM_CACERTS_PATH).toFile().exists()) {
            // Configure using detected system certificate store location (RHEL or Ubuntu)
            String trustStorePath;
            // When both system stores exist, the Red Hat path takes precedence.
            if (Paths.get(REDHAT_SYSTEM_CACERTS_PATH).toFile().exists()) {
                trustStorePath = REDHAT_SYSTEM_CACERTS_PATH;
            } else {
                trustStorePath = UBUNTU_SYSTEM_CACERTS_PATH;
            }
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE, trustStorePath);
            // Detect the appropriate keystore type based on actual file content
            String keystoreType = detectKeystoreType(trustStorePath);
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE, keystoreType);
            System.setProperty(JAVAX_NET_SSL_TRUST_STORE_PASS, DEFAULT_KEYSTORE_PASSWORD);
        } else {
            // Fall back to JVM default trust store configuration
            LOGGER.info("Using default JRE cacerts truststore");
            // No configuration needed, but log for debugging
            return;
        }

        // Reached only when properties were set above; the default-truststore branch returns
        // first.
        LOGGER.info("Setting {} trust store path to {}",
                System.getProperty(JAVAX_NET_SSL_TRUST_STORE_TYPE),
                System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
    }

    /**
     * Detects the binary format of a keystore file by analyzing its magic bytes.
     *
     * Magic bytes detection:
     * - JKS: 0xFEEDFEED at offset 0-3 (4 bytes)
     * - PKCS12: 0x30 at offset 0 (DER SEQUENCE tag)
     *
     * @param keystorePath the path to the keystore file to analyze
     * @return "JKS", "PKCS12", or null if format cannot be determined
     */
    static String detectBinaryFormat(String keystorePath) {
        if (keystorePath == null || keystorePath.isEmpty()) {
            LOGGER.debug("Invalid keystore path for binary format detection: {}", keystorePath);
            return null;
        }

        try (FileInputStream fis = new FileInputStream(keystorePath)) {
            byte[] header = new byte[8]; // Read first 8 bytes for analysis
            // read may return fewer bytes than requested, or -1 for an empty file; both fall under
            // the size check.
            int bytesRead = fis.read(header);

            if (bytesRead < 4) {
                LOGGER.debug("Keystore file too small for format detection: {} bytes", bytesRead);
                return null;
            }

            // Check for JKS magic bytes: 0xFEEDFEED
            if ((header[0] & 0xFF) == JKS_MAGIC_BYTE_0 &&
                (header[1] & 0xFF) == JKS_MAGIC_BYTE_1 &&
                (header[2] & 0xFF) == JKS_MAGIC_BYTE_2 &&
                (header[3] & 0xFF) == JKS_MAGIC_BYTE_3) {
                return KEYSTORE_TYPE_JKS;
            }

            // Check for PKCS12 DER SEQUENCE tag (0x30)
            if ((header[0] & 0xFF) == PKCS12_MAGIC_BYTE_0) {
                return KEYSTORE_TYPE_PKCS12;
            }

            LOGGER.debug("Unknown binary format for keystore: {}", keystorePath);
            return null;

        } catch (IOException e) {
            LOGGER.debug("Error reading keystore file for binary format detection: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Detects the keystore type by first analyzing binary magic bytes,
     * then falling back to loading-based detection if binary analysis fails.
     * Uses format priority: PKCS12 first, then JKS.
     *
     * @param truststorePath the path to the truststore file to analyze
     * @return KEYSTORE_TYPE_PKCS12, KEYSTORE_TYPE_JKS, or KEYSTORE_TYPE_JKS as default
     */
    static String detectKeystoreType(String truststorePath) {
        if (truststorePath == null || truststorePath.isEmpty()) {
            LOGGER.debug("Null or empty truststore path provided, defaulting to {}", KEYSTORE_TYPE_JKS);
            // Null or empty paths default to JKS without touching the file system.
            return KEYSTORE_TYPE_JKS;
        }

        // First, try binary format detection
        String binaryFormat = detectBinaryFormat(truststorePath);
        if (binaryFormat != null) {
            LOGGER.debug("Detected {} keystore format via binary analysis for: {}", binaryFormat, truststorePath);
            return binaryFormat;
        }

        // If binary detection failed, fall back to the loading-based approach, trying PKCS12 first
        if (canLoadKeystoreWithType(truststorePath, KEYSTORE_TYPE_PKCS12)) {
            LOGGER.debug("Confirmed PKCS12 keystore format via loading test for: {}", truststorePath);
            return KEYSTORE_TYPE_PKCS12;
        }

        // If PKCS12 fails, try JKS as fallback
        if (canLoadKeystoreWithType(truststorePath, KEYSTORE_TYPE_JKS)) {
            LOGGER.debug("Confirmed JKS keystore format via loading test for: {}", truststorePath);
            return KEYSTORE_TYPE_JKS;
        }

        // If both fail, default to JKS
        LOGGER.debug("Could not determine keystore format for: {}, defaulting to {}", truststorePath, KEYSTORE_TYPE_JKS);
        return KEYSTORE_TYPE_JKS;
    }

    /**
     * Tests if a keystore file can be successfully loaded with the specified type.
     * Rejects the type early if the file's magic bytes indicate a different format,
     * otherwise performs an actual load attempt.
     *
     * This method tries multiple common passwords to accommodate different
     * keystore configurations and security settings.
     *
     * @param keystorePath the path to the keystore file to test
     * @param keystoreType the keystore type to test (JKS, PKCS12 constants)
     * @return true if the keystore file can be loaded with the specified type
     */
    static boolean canLoadKeystoreWithType(String keystorePath, String keystoreType) {
        if (keystorePath == null || keystorePath.isEmpty() || keystoreType == null || keystoreType.isEmpty()) {
            LOGGER.debug("Invalid parameters: keystorePath={}, keystoreType={}", keystorePath, keystoreType);
            return false;
        }

        String detectedBinaryFormat = detectBinaryFormat(keystorePath);
        // Rejects early only when the header is recognised; an unrecognised header still goes on
        // to real load attempts.
        if (detectedBinaryFormat != null && !keystoreType.equals(detectedBinaryFormat)) {
            LOGGER.trace("Binary format mismatch: {} is {} format, not {}",
                        keystorePath, detectedBinaryFormat, keystoreType);
            return false;
        }

        // Try to load the keystore with each password to see if any work
        for (String password : PASSWORDS_TO_TRY) {
            if (tryLoadKeystoreWithPassword(keystorePath, keystoreType, password)) {
                return true;
            }
        }

        LOGGER.trace("Failed to load keystore {} with type {} using all password attempts",
                   keystorePath, keystoreType);
        return false;
    }

    /**
     * Attempts to load a keystore with a specific password.
     * This helper method isolates the loading attempt and allows for safe
     * testing with different passwords without creating resource leaks.
     *
     * @param keystorePath the path to the keystore file
     * @param keystoreType the keystore type to use for loading
     * @param password the password to try, or null for no password
     * @return true if the keystore was successfully loaded
     */
    private static boolean tryLoadKeystoreWithPassword(String keystorePath, String keystoreType, String password) {
        try (FileInputStream fis = new FileInputStream(keystorePath)) {
            // An unknown type makes getInstance throw; the catch below turns that into false.
            KeyStore keyStore = KeyStore.getInstance(keystoreType);

            // Convert password to char array, handling null password case
            char[] passwordChars = (password != null) ? password.toCharArray() : null;

            // Attempt to load the keystore - this will throw an exception if format is wrong
            keyStore.load(fis, passwordChars);

            LOGGER.trace("Successfully loaded keystore {} with type {} using password: {}",
                       keystorePath, keystoreType, (password != null) ? "[REDACTED]" : "null");
            return true;

        } catch (Exception e) {
            // This is expected when the keystore is the wrong format or password is wrong
            LOGGER.trace("Failed to load keystore {} with type {} using password {}: {}",
                       keystorePath, keystoreType, (password != null) ? "[REDACTED]" : "null", e.getMessage());
            // Any failure, including a missing file, a wrong format or a wrong password, counts as
            // "cannot load".
            return false;
        }
    }
}
