package com.elverel.oauth.constants;

/**
 * OAuth capability keys. Plugin oauth-config XML names capabilities by the same keys.
 */
public class Capabilities {
    // Custom domains (instance urls) are supported by the OAuth server.
    public static final String OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN = "OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN";
    // prompt=select_account is added to authorization requests.
    public static final String OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT = "OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT";
    // The client secret is sent as a query parameter rather than in a basic auth header.
    public static final String OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM = "OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM";
    // The redirect URIs use fixed ports.
    public static final String OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL = "OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL";
    // The 'state' parameter is supported.
    public static final String OAUTH_CAP_SUPPORTS_STATE = "OAUTH_CAP_SUPPORTS_STATE";
    // PKCE is required.
    public static final String OAUTH_CAP_REQUIRE_PKCE = "OAUTH_CAP_REQUIRE_PKCE";
    // The 'code_challenge_method' parameter is sent along with PKCE.
    public static final String OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD = "OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD";
}
