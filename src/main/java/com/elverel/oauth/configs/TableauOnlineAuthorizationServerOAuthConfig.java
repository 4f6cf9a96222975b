package com.elverel.oauth.configs;

/**
 * OAuth config of Tableau Cloud as authorization server: the Tableau Server flow on a Tableau Cloud pod, by
 * default the main one.
 */
public class TableauOnlineAuthorizationServerOAuthConfig extends TableauServerOAuthConfig {

    private static final Data DATA = tableauServerData()
            .defaultInstanceUrl("https://online.tableau.com")
            .instanceUrlValidationRegex("^https:\\/\\/([\\w-]+\\.)*online\\.tableau\\.com$")
            .requiredAuthAttrs("class")
            .requiredRefreshAttrs("class", "REFRESHTOKEN");

    @Override
    public Data getConfigData() {
        return DATA;
    }
}
