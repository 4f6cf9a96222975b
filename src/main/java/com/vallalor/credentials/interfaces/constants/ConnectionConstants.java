/*
 * Holds string keys as public static final constants and has no methods, so nothing here reads
 * them. The values mix spellings: hyphenated (data-subclass), underscored (auth_code_request_url)
 * and upper-case (AUDIENCE, CLIENTID). A lookup should use the constant rather than retype the
 * text.
 */
package com.vallalor.credentials.interfaces.constants;

public class ConnectionConstants {

  public static final String CLASS               = "class";
  public static final String SERVER              = "server";
  public static final String PORT                = "port";
  public static final String DBNAME              = "dbname";
  public static final String USERNAME            = "username";
  public static final String AUTHENTICATION      = "authentication";
  public static final String ROLE                = "role";
  /**
   * The constant name uses an underscore, but the value is hyphenated.
   */
  public static final String DATA_SUB_CLASS      = "data-subclass";
  public static final String OAUTH_CONFIG_ID     = "oauth-config-id";
  public static final String INSTANCEURL         = "instanceurl";
  public static final String AUTH_CODE_REQUEST_URL  = "auth_code_request_url";

  public static final String CODE_VERIFIER       = "code_verifier";
  public static final String STATE               = "state";
  public static final String AUDIENCE            = "AUDIENCE";

  public static final String CONNECTION       = "connection";
  public static final String OAUTH_CLIENT     = "oauth-client";
  public static final String OAUTH_SCOPES     = "oauth-scopes";

  /**
   * The value drops the underscore that the constant name has, giving USERSCOPES.
   */
  public static final String USER_SCOPES      = "USERSCOPES";
  public static final String CLIENTID         = "CLIENTID";
  public static final String REDIRECT_URI     = "REDIRECT_URI";

}
