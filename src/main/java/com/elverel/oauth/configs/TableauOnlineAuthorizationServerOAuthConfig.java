package com.elverel.oauth.configs;

import java.util.Optional;

/**
 * OAuth config of Tableau Cloud as authorization server: the Tableau Server flow on a Tableau Cloud pod, by
 * default the main one.
 */
public class TableauOnlineAuthorizationServerOAuthConfig extends TableauServerOAuthConfig {

    private static final String DEFAULT_INSTANCEURL = "https://online.tableau.com";

    private static final String INSTANCE_URL_VALIDATION_REGEX = "^https:\\/\\/([\\w-]+\\.)*online\\.tableau\\.com$";

    private static final String[] REQUIRED_AUTH_ATTRS = {"class"};

    private static final String[] REQUIRED_REFRESH_ATTRS = {"class", "REFRESHTOKEN"};

    @Override
    public String[] getRequiredAuthAttrs() {
        return REQUIRED_AUTH_ATTRS;
    }

    @Override
    public String[] getRequiredRefreshAttrs() {
        return REQUIRED_REFRESH_ATTRS;
    }

    @Override
    public Optional<String> getDefaultInstanceUrl() {
        return Optional.of(DEFAULT_INSTANCEURL);
    }

    @Override
    public String getInstanceUrlValidationRegex() {
        return INSTANCE_URL_VALIDATION_REGEX;
    }
}
