package com.elverel.oauth.configs;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;
import com.google.common.base.Strings;
import com.elverel.oauth.constants.Capabilities;
import com.elverel.oauth.constants.OAuthConstants;
import com.elverel.oauth.utils.HttpsProxyHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * OAuth settings for OneDrive/SharePoint. It accepts commercial and US government instance URLs
 * and resolves the Graph userinfo endpoint per instance.
 */
@Component
public class OneDriveSharePointOAuthConfig extends CustomDomainOAuthConfig {

  private static final Logger LOGGER =
      LoggerFactory.getLogger(OneDriveSharePointOAuthConfig.class.getName());

  private static final JsonFactory JSON_FACTORY = new GsonFactory();

  private static final String CLIENT_ID = "YOUR_CLIENT_ID";

  private static final String CLIENT_SECRET = "";

  // Allow Desktop to use any of these redirect URIs for this one client ID. Ideally, Desktop will
  // only use one of them per OAuth session.
  public static final String[] REDIRECT_URIS = {
    "http://localhost:55555/Callback",
    "http://localhost:55556/Callback",
    "http://localhost:55557/Callback",
    "http://localhost:55558/Callback",
    "http://localhost:55559/Callback"
  };

  // Default instance URL for commercial tenants.
  private static final String DEFAULT_INSTANCEURL = "https://login.microsoftonline.com/common";

  // Authority prefix for government-specific tenants, used to detect a government-specific
  // instance URL.
  private static final String GOV_INSTANCEURL_PREFIX = "https://login.microsoftonline.us/";

  // Default userinfo URI for commercial tenants.
  private static final String DEFAULT_USERINFO_URI = "https://graph.microsoft.com/v1.0/me";

  // Default userinfo URI for US government tenants.
  private static final String DEFAULT_GOVERNMENT_USERINFO_URI =
      "https://graph.microsoft.us/v1.0/me";

  private static final String AUTH_URI = "/oauth2/v2.0/authorize";
  private static final String TOKEN_URI = "/oauth2/v2.0/token";

  private static final String[] SCOPES = {
    "Files.Read.All", "Sites.Read.All", "User.Read", "offline_access"
  };

  private static final String[] REQUIRED_AUTH_ATTRS = {
    "instanceurl",
    "class",
    "oauth-client"
  };

  /**
   * A refresh needs the refresh token and client credentials as well as the attributes that
   * authorization needs.
   */
  private static final String[] REQUIRED_REFRESH_ATTRS = {
    "instanceurl",
    "REFRESHTOKEN",
    "class",
    "oauth-client",
    "CLIENTID",
    "CLIENTSECRET"
  };

  // Desktop's requested key to Microsoft's returned key mappings. These should include the keys of
  // both mappings
  private static final Map<String, String> ACCESS_TOKEN_RESPONSE_MAPPINGS =
      new HashMap<>() {
        {
          put("ACCESSTOKEN", "access_token");
          put("REFRESHTOKEN", "refresh_token");
          put("access-token-issue-time", "issued_at");
          // A key mapped to itself is passed through under the same name.
          put(
              "access-token-expires-in",
              "access-token-expires-in");
          put("username", "userPrincipalName");
        }
      };
  /**
   * The same mapping without REFRESHTOKEN, so a refresh request does not ask for a new refresh
   * token.
   */
  private static final Map<String, String> REFRESH_TOKEN_RESPONSE_MAPPINGS =
      new HashMap<>() {
        {
          put("ACCESSTOKEN", "access_token");
          put("access-token-issue-time", "issued_at");
          put(
              "access-token-expires-in",
              "access-token-expires-in");
          put("username", "userPrincipalName");
        }
      };

  // Desktop capabilities to enable in the OAuth server.
  private static final Map<String, String> CAPABILITIES =
      new HashMap<>() {
        {
          // Custom domains supported on this OAuth server
          put(Capabilities.OAUTH_CAP_SUPPORTS_CUSTOM_DOMAIN, "true");

          // prompt=select_account is required so the user can choose which account to log into.
          put(Capabilities.OAUTH_CAP_REQUIRES_PROMPT_SELECT_ACCOUNT, "true");

          // client_secret is a query parameter in the URL when sent
          put(Capabilities.OAUTH_CAP_CLIENT_SECRET_IN_URL_QUERY_PARAM, "true");

          // The redirect URIs use fixed ports.
          put(Capabilities.OAUTH_CAP_FIXED_PORT_IN_CALLBACK_URL, "true");

          // The 'state' param is supported.
          put(Capabilities.OAUTH_CAP_SUPPORTS_STATE, "true");

          // PKCE is required, so authorization requests include the 'code_challenge' and
          // 'code_challenge_method' query params.
          put(Capabilities.OAUTH_CAP_REQUIRE_PKCE, "true");

          // The 'code_challenge_method' query param is required along with PKCE.
          put(Capabilities.OAUTH_CAP_PKCE_REQUIRES_CODE_CHALLENGE_METHOD, "true");
        }
      };

  private static final String INSTANCE_URL_VALIDATION_REGEX =
      "^https:\\/\\/login\\.microsoftonline\\.(com|us)\\/([\\w.-]+)$";

  /**
   * Seeded with the default so the common instance never needs a network lookup. It is a
   * ConcurrentHashMap because concurrent lookups may insert into it.
   */
  private static final Map<String, String> INSTANCE_URL_TO_USERINFO_URI_MAP =
      new ConcurrentHashMap<>(Map.of(DEFAULT_INSTANCEURL, DEFAULT_USERINFO_URI));

  @Override
  public String convertTableauKeyToResponseKey(String tableauKey) {
    // The access-token mapping wins. The refresh mapping is consulted only for keys absent there,
    // and unknown keys return null.
    return ACCESS_TOKEN_RESPONSE_MAPPINGS.getOrDefault(
        tableauKey, REFRESH_TOKEN_RESPONSE_MAPPINGS.get(tableauKey));
  }

  @Override
  public String getClientID(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }
    // The same client ID is returned for every non-empty oauth-client value.
    return CLIENT_ID;
  }

  @Override
  public String getClientSecret(String oauthEntity) {
    if (oauthEntity == null || oauthEntity.isEmpty()) {
      throw new IllegalArgumentException("OAuth-client cannot be passed in as null or empty.");
    }

    return CLIENT_SECRET;
  }

  @Override
  public String[] getScopes() {
    // The shared static array is returned, not a copy.
    return SCOPES;
  }

  @Override
  public String[] getRedirectUris(String oauthEntity) {
    // Allow Desktop to use any of these redirect URIs for OneDrive. Ideally, it will
    // only use one of them per OAuth session.
    return REDIRECT_URIS;
  }

  @Override
  public String getAuthUri() {
    return AUTH_URI;
  }

  @Override
  public String getTokenUri() {
    return TOKEN_URI;
  }

  @Override
  public String[] getRequiredAuthAttrs() {
    return REQUIRED_AUTH_ATTRS;
  }

  @Override
  public String[] getRequiredRefreshAttrs() {
    return REQUIRED_REFRESH_ATTRS;
  }

  @Override
  public Map<String, String> getCapabilities() {
    return CAPABILITIES;
  }

  @Override
  public String getCapability(String capability) {
    return CAPABILITIES.get(capability);
  }

  @Override
  public Set<String> getRequestedOAuthKeys(OAuthConstants.GrantType requestType) {
    // A new set is built each time, so callers may change it. Other grant types get an empty set.
    switch (requestType) {
      case AUTHORIZATION_CODE:
        return new HashSet<>(ACCESS_TOKEN_RESPONSE_MAPPINGS.keySet());
      case REFRESH_TOKEN:
        return new HashSet<>(REFRESH_TOKEN_RESPONSE_MAPPINGS.keySet());
      default:
        return new HashSet<>();
    }
  }

  @Override
  public String getUserInfoUri() {
    return getUserInfoUri(null);
  }

  /*
   * The userinfo URI used for the OAuth session depends on the
   * instance URL used. The instanceUrl is used as a cache key to see
   * if the Graph host was already looked up; otherwise it is looked up
   * from the instance's openid-configuration, falling back to the
   * default commercial or government userinfo URI.
   */
  @Override
  public String getUserInfoUri(String instanceUrl) {
    // If instanceUrl is already specified in the map as a cache key,
    // we should return the mapped value instead of querying again.
    String cached = INSTANCE_URL_TO_USERINFO_URI_MAP.get(instanceUrl);
    // Only successful Graph-host lookups and the seeded default are cached. Fallback results are
    // not, so such an instance is looked up again on every call.
    if (!Strings.isNullOrEmpty(cached)) {
      LOGGER.debug("instanceurl " + instanceUrl + " has cached userinfo URI " + cached);
      return cached;
    }

    // If instanceUrl is not in the map, we should first
    // check its format. If it's in an unrecognized format, the
    // in-house logic below is applied.
    if (!Strings.isNullOrEmpty(instanceUrl)) {
      // Only URLs on the expected login hosts are fetched. Any other instance URL causes no
      // outbound request.
      if (instanceUrl.matches(INSTANCE_URL_VALIDATION_REGEX)) {
        // Make an unauthenticated request to the instance URL for the
        // openid-configuration, whose msgraph_host names the Graph host to use.
        String openIdConfigUrl = instanceUrl + "/v2.0/.well-known/openid-configuration";
        try {
          HttpTransport httpTransport = HttpsProxyHelper.getHttpTransport();
          HttpRequestFactory requestFactory =
              httpTransport.createRequestFactory(
                  builder -> builder.setParser(new JsonObjectParser(JSON_FACTORY)));
          HttpRequest request = requestFactory.buildGetRequest(new GenericUrl(openIdConfigUrl));
          HttpResponse response = request.execute();
          if (!response.isSuccessStatusCode()) {
            // We failed to get the openid-configuration, fall back
            // to in-house logic below.
            LOGGER.warn(
                "Failed to get openid-configuration, using in-house logic. Status: "
                    + response.getStatusCode());
          } else {
            // Get the msgraph_host value from response
            String graphHost = getGraphHostFromResponse(response);
            if (!Strings.isNullOrEmpty(graphHost)) {
              // msgraph_host value exists, request user data through its userinfo uri.
              String userInfoUri = "https://" + graphHost + "/v1.0/me";
              LOGGER.info("Inferred Graph API user info URL: " + userInfoUri);
              // Map the instanceUrl to this userInfoUri in our cache,
              // and return the userInfoUri
              INSTANCE_URL_TO_USERINFO_URI_MAP.put(instanceUrl, userInfoUri);
              return userInfoUri;
            }
            // otherwise, fallback to in-house logic.
          }
        } catch (IOException e) {
          // Simply fallback to in-house logic below.
          LOGGER.warn(
              "Error determining Graph API base URL from instance URL, using in-house logic.", e);
        }
      } else {
        // We've encountered an instance URL format we don't recognize.
        // fallback to in-house logic.
        LOGGER.warn("Instance URL " + instanceUrl + " is in unrecognized format, using in-house logic.");
      }

      // in-house logic to return the user info URIs:
      // check if this is a government-specific domain.
      if (instanceUrl.startsWith(GOV_INSTANCEURL_PREFIX)) {
        // In this case, all government-based clients will use the same gov-based
        // userinfo URI.
        LOGGER.info("US Government tenant URL inferred, assuming government-specific userinfo URI.");
        return DEFAULT_GOVERNMENT_USERINFO_URI;
      }
      // Otherwise, return the default commercial userinfo URI.
      LOGGER.info("Regular tenant URL inferred, assuming global default userinfo URI.");
      return DEFAULT_USERINFO_URI;
    } else {
      LOGGER.warn("Instance URL is null or emtpy, assuming global default userinfo URI.");
      return DEFAULT_USERINFO_URI;
    }
  }

  private String getGraphHostFromResponse(HttpResponse response) throws IOException {
    // Parse the response body as JSON
    JsonObjectParser parser = new JsonObjectParser(JSON_FACTORY);
    // An absent msgraph_host yields null, which the caller treats as no host and falls back.
    GenericJson parsedJson =
        parser.parseAndClose(
            response.getContent(), response.getContentCharset(), GenericJson.class);

    // Extract and return the msgraph_host value from the response
    return (String) parsedJson.get("msgraph_host");
  }

  @Override
  public Optional<String> getDefaultInstanceUrl() {
    // Always present, so callers can rely on a default instance when the user gives none.
    return Optional.of(DEFAULT_INSTANCEURL);
  }

  @Override
  public String getInstanceUrlValidationRegex() {
    return INSTANCE_URL_VALIDATION_REGEX;
  }
}
