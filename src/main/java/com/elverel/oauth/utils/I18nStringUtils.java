package com.elverel.oauth.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for i18n strings.
 */
public class I18nStringUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(I18nStringUtils.class);
    /**
     * One entry per bundle name and locale pair, so each bundle is loaded once and then shared
     * across threads.
     */
    public static final ConcurrentHashMap<BundleKey, ResourceBundle> BUNDLE_MAP = new ConcurrentHashMap<>();

    /**
     * Read once when the class loads; a later Locale.setDefault does not change what the no-locale
     * overloads use.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Gets a string from the established bundle for translation in the default locale
     *
     * @param bundleName bundle package location
     * @param stringID string identifier
     * @return the matching string
     */
    @Nonnull
    public static String getString(@Nonnull String bundleName, @Nonnull String stringID) {
        return getString(bundleName, stringID, DEFAULT_LOCALE);
    }

    /**
     * Gets a string from the established bundle for translation in the requested locale.
     *
     * @param bundleName bundle package location
     * @param stringID string identifier
     * @param locale language locale
     * @return the matching string
     */
    @Nonnull
    public static String getString(@Nonnull String bundleName, @Nonnull String stringID, @Nonnull Locale locale) {
        try {
            BundleKey bundleKey = new BundleKey(bundleName, locale);
            // A missing bundle surfaces here as MissingResourceException from computeIfAbsent;
            // nothing is cached then, so every later call for the same name and locale tries to
            // load it again.
            ResourceBundle bundle = BUNDLE_MAP.computeIfAbsent(bundleKey, BundleKey::createBundle);

            return bundle.getString(stringID);
        } catch (MissingResourceException mre) {
            // There are two ways we can't find the string:
            // A: The locale has not been translated yet. Try falling back to en_US.
            // B: The key/string does not exist

            if (!locale.equals(Locale.US)) {
                // Only Locale.US is the fallback, so "en" or en_GB also retry against en_US. A
                // missing bundle and a missing key both land here.
                return attemptFallbackGetEnglishString(bundleName, stringID, locale);
            } else {
                return handleStringDoesNotExist(bundleName, stringID, locale);
            }
        }
    }

    /**
     * Gets a formatted string from the established bundle for translation in the requested locale.
     *
     * @param bundleName bundle package location
     * @param stringID string identifier
     * @param locale language locale
     * @param params params to format within the string
     * @return the formatted string
     */
    @Nonnull
    public static String getMessage(@Nonnull String bundleName,
                                    @Nonnull String stringID,
                                    @Nonnull Locale locale,
                                    Object... params) {
        final String message = getString(bundleName, stringID, locale);

        // Replace I18nString parameters with their versions in the requested locale.
        Object[] transformedParams = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            // Params are translated into the same locale as the message itself.
            transformedParams[i] = transformParam(params[i], locale);
        }

        // The locale also drives number and date formatting. A single quote in the message is a
        // MessageFormat escape character. A key-style fallback such as "messages-title" has no
        // placeholders, so params are dropped from the result.
        MessageFormat messageFormat = new MessageFormat(message, locale);
        return messageFormat.format(transformedParams);
    }

    /**
     * Gets a formatted string from the established bundle for translation in the default locale.
     *
     * @param bundleName bundle package location
     * @param stringID string identifier
     * @param params params to format within the string
     * @return the formatted string
     */
    @Nonnull
    public static String getMessage(@Nonnull String bundleName, @Nonnull String stringID, Object... params) {
        return getMessage(bundleName, stringID, DEFAULT_LOCALE, params);
    }

    /**
     * If we don't find the string and the locale is not en_US, try to fallback.
     * This should almost always work (assuming the key exists) and indicates the string has not been translated yet.
     */
    public static String attemptFallbackGetEnglishString(@Nonnull String bundleName,
                                                         @Nonnull String stringID,
                                                         @Nonnull Locale originalLocale) {
        try {
            BundleKey bundleKey = new BundleKey(bundleName, Locale.US);
            ResourceBundle bundle = BUNDLE_MAP.computeIfAbsent(bundleKey, BundleKey::createBundle);

            String result = bundle.getString(stringID);
            // Logged at error level even though a usable en_US string is returned.
            LOGGER.error(
                    "Unable to load string {} from bundle {} using locale {} but found the string in the "
                            + "en_US bundle. This string has likely not been translated yet.",
                    stringID,
                    bundleName,
                    originalLocale.toLanguageTag());
            return result;
        } catch (MissingResourceException mre) {
            return handleStringDoesNotExist(bundleName, stringID, originalLocale);
        }
    }

    /**
     * If the string and bundle really don't exist, return a key formatted as bundleName-stringID.
     */
    public static String handleStringDoesNotExist(@Nonnull String bundleName,
                                                  @Nonnull String stringID,
                                                  @Nonnull Locale locale) {
        LOGGER.error("Unable to load string {} from bundle {} using locale {}. Either the string or the bundle does "
                + "not exist.", stringID, bundleName, locale.toLanguageTag());

        // Never returns null; bundle "messages" and key "title" give "messages-title".
        return bundleName + "-" + stringID;
    }

    /**
     * Transforms a param if it is an I18nString. If it is an array, the resulting string will
     * be a comma separated list of its transformed elements. Otherwise, it returns the param as it was passed.
     *
     * @param param the parameter to transform
     * @param locale language locale
     * @return transformed String or original param
     */
    private static Object transformParam(Object param, Locale locale) {
        Object result;
        if (param instanceof I18nString) {
            result = ((I18nString) param).getString(locale);
        } else if (param instanceof Object[]) {
            Object[] arrayParam = (Object[]) param;
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < arrayParam.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(transformParam(arrayParam[i], locale));
            }

            result = builder.toString();
        } else {
            result = param;
        }

        return result;
    }

    /**
     * Cache key; equals and hashCode cover both fields so equal name and locale pairs find the
     * same map entry.
     */
    private static class BundleKey {
        public final String bundleName;
        public final Locale locale;

        public BundleKey(String bundleName, Locale locale) {
            this.bundleName = bundleName;
            this.locale = locale;
        }

        public ResourceBundle createBundle() {
            // getBundle searches its candidate locales and the base bundle, so the bundle cached
            // under this key can be for a broader locale than the key's.
            return ResourceBundle.getBundle(bundleName, locale);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof BundleKey)) {
                return false;
            }

            BundleKey that = (BundleKey) obj;

            return Objects.equals(this.bundleName, that.bundleName) && Objects.equals(this.locale, that.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.bundleName, this.locale);
        }
    }
}
