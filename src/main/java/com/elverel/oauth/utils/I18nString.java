package com.elverel.oauth.utils;

import java.util.Locale;

/**
 * A reference to a localizable string: a bundle and a string id, resolved through {@link I18nStringUtils}.
 */
public class I18nString {
    private final String m_bundleName;
    private final String m_stringId;

    public I18nString(String bundleName, String stringId) {
        m_bundleName = bundleName;
        m_stringId = stringId;
    }

    public String getString() {
        return I18nStringUtils.getString(m_bundleName, m_stringId);
    }

    public String getString(Locale locale) {
        return I18nStringUtils.getString(m_bundleName, m_stringId, locale);
    }
}
