package com.elverel.oauth.utils;

/**
 * The result of validating a custom oauth-config: its config id and label.
 */
public class ValidateCustomOAuthConfigResponseImpl {
    private final String m_customOAuthConfigId;
    private final String m_configLabel;

    public ValidateCustomOAuthConfigResponseImpl(String customOAuthConfigId, String configLabel) {
        m_customOAuthConfigId = customOAuthConfigId;
        m_configLabel = configLabel;
    }

    public String getCustomOAuthConfigId() {
        return m_customOAuthConfigId;
    }

    public String getConfigLabel() {
        return m_configLabel;
    }
}
