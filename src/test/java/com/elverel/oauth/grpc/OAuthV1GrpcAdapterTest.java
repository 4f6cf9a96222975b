package com.elverel.oauth.grpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.http.GenericUrl;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Empty;
import com.elverel.oauth.OAuthServiceMain;
import com.elverel.oauth.configs.mockauthorizationserver.MockOAuthConfigRegistry;
import com.elverel.oauth.standin.SalesforceAuthorizationServerStandIn;
import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AccessTokenInfo;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.AuthorizationCodeRequestUrlResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthAttrsResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthConfig;
import com.vallalor.connect.oauthservice.OAuthServiceProto.OAuthTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.RefreshTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateCustomOAuthConfigResponse;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenRequest;
import com.vallalor.connect.oauthservice.OAuthServiceProto.ValidateOrRefreshTokenResponse;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.awt.Desktop;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Every RPC through the program's gRPC server on loopback, against mock-oauth2-server as the authorization server
 * (-Doauthserver.useMockTestingAuthorizationServer=true). The desktop flow needs a display with the browser
 * stand-in (stubs/browser/desktop-run.sh) and is skipped without one.
 */
class OAuthV1GrpcAdapterTest {
    private static final String USE_MOCK = "oauthserver.useMockTestingAuthorizationServer";
    private static final String EMAIL = "user1@example.com";
    private static final String REDIRECT_URI = "http://localhost:55555/Callback";
    // mock-oauth2-server's authorize endpoint wants the openid scope.
    private static final String SCOPES = "openid email";
    // Every token of the authorization server carries the user's email, also as username (Salesforce's identity
    // key), which the userinfo endpoint returns.
    private static final String AUTH_SERVER_CONFIG = "{\"tokenCallbacks\":[{\"issuerId\":\"default\",\"requestMappings\":"
            + "[{\"requestParam\":\"grant_type\",\"match\":\"*\",\"claims\":{\"sub\":\"user1\",\"email\":\"" + EMAIL
            + "\",\"username\":\"" + EMAIL + "\"}}]}]}";

    private static MockOAuth2Server s_authServer;
    private static String s_baseUrl;
    private static ConfigurableApplicationContext s_program;
    private static ManagedChannel s_channel;
    private static OAuthServiceGrpc.OAuthServiceBlockingStub s_stub;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        s_authServer = new MockOAuth2Server(OAuth2Config.Companion.fromJson(AUTH_SERVER_CONFIG));
        s_authServer.start(InetAddress.getLoopbackAddress(), 0);
        s_baseUrl = "http://127.0.0.1:" + s_authServer.baseUrl().port() + "/default";
        System.setProperty(USE_MOCK, "true");
        System.setProperty(MockOAuthConfigRegistry.BASE_URL_PROPERTY, s_baseUrl);
        Path portFile = dir.resolve("port.txt");
        System.setProperty("oauthserver.portfilePath", portFile.toString());
        s_program = new SpringApplicationBuilder(OAuthServiceMain.class).web(WebApplicationType.NONE).run();
        int port = Integer.parseInt(Files.readString(portFile).trim());
        s_channel = ManagedChannelBuilder.forAddress("127.0.0.1", port).usePlaintext().build();
        s_stub = OAuthServiceGrpc.newBlockingStub(s_channel);
    }

    @AfterAll
    static void stop() {
        s_channel.shutdownNow();
        s_program.close();
        s_authServer.shutdown();
        System.clearProperty(USE_MOCK);
        System.clearProperty(MockOAuthConfigRegistry.BASE_URL_PROPERTY);
        System.clearProperty("oauthserver.portfilePath");
    }

    @Test
    void initialAuthorizationThroughTheBrowser() {
        assumeTrue(hasBrowser());
        long before = System.currentTimeMillis();
        Map<String, String> tokens = initialAuthorization("bigquery");
        assertEquals(EMAIL, tokens.get("username"));
        assertTrue(tokens.get("ACCESSTOKEN").length() > 20 && !tokens.get("REFRESHTOKEN").isEmpty());
        assertTrue(Long.parseLong(tokens.get("access-token-issue-time")) >= before);
        assertTrue(Long.parseLong(tokens.get("access-token-expires-in")) > 3000);
    }

    @Test
    void initialAuthorizationTakesTheNextFixedRedirectPortWhenOneIsBusy() throws Exception {
        assumeTrue(hasBrowser());
        try (ServerSocket busy = new ServerSocket(55555, 1, InetAddress.getByName("localhost"))) {
            assertEquals(EMAIL, initialAuthorization("dropbox").get("username"));
        }
    }

    @Test
    void cancelAuthenticationCancelsAWaitingInitialAuthorization() throws Exception {
        assumeTrue(hasBrowser());
        // Nothing listens there, so the browser never comes back and the login waits.
        System.setProperty(MockOAuthConfigRegistry.BASE_URL_PROPERTY, "http://127.0.0.1:1/default");
        try {
            ListenableFuture<OAuthAttrsResponse> login = OAuthServiceGrpc.newFutureStub(s_channel)
                    .initialAuthorization(tokenRequest(Map.of("class", "bigquery")));
            for (int i = 0; i < 100 && !cancelled(); i++) {
                Thread.sleep(100);
            }
            ExecutionException e = assertThrows(ExecutionException.class, () -> login.get(10, TimeUnit.SECONDS));
            assertEquals(Status.Code.CANCELLED, Status.fromThrowable(e.getCause()).getCode());
        } finally {
            System.setProperty(MockOAuthConfigRegistry.BASE_URL_PROPERTY, s_baseUrl);
        }
    }

    @Test
    void cancelAuthenticationWithNothingPendingFailsPrecondition() {
        assertEquals(Status.Code.FAILED_PRECONDITION,
                statusOf(() -> s_stub.cancelAuthentication(Empty.getDefaultInstance())));
    }

    @Test
    void getAuthorizationCodeRequestUrl() throws Exception {
        AuthorizationCodeRequestUrlResponse response = requestUrl("bigquery", "");
        GenericUrl url = new GenericUrl(response.getAuthorizationCodeRequestUrl());
        assertEquals(s_baseUrl + "/authorize", url.toString().replaceAll("\\?.*", ""));
        assertEquals("YOUR_CLIENT_ID", url.getFirst("client_id"));
        assertEquals(REDIRECT_URI, url.getFirst("redirect_uri"));
        assertEquals(SCOPES, url.getFirst("scope"));
        assertEquals("state-1", url.getFirst("state"));
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(response.getCodeVerifier().getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), url.getFirst("code_challenge"));
        assertEquals("S256", url.getFirst("code_challenge_method"));
    }

    @Test
    void getOAuthTokensFromAuthCode() throws Exception {
        Map<String, String> tokens = login("bigquery", "");
        assertEquals(EMAIL, tokens.get("username"));
        assertFalse(tokens.get("ACCESSTOKEN").isEmpty() || tokens.get("REFRESHTOKEN").isEmpty());

        String mockIdpCode = Base64.getEncoder().encodeToString(("{\"origin\":\"tab-mock-idp\",\"secrets\":"
                + "{\"access_token\":\"at-1\",\"refresh_token\":\"rt-1\",\"email\":\"mock@example.com\"}}").getBytes());
        tokens = tokensFromCode(Map.of("class", "bigquery", "code", mockIdpCode));
        assertEquals(Map.of("ACCESSTOKEN", "at-1", "REFRESHTOKEN", "rt-1", "username", "mock@example.com"),
                withoutIssueTime(tokens));
    }

    @Test
    void getOAuthUsernameAndRefreshAccessToken() throws Exception {
        Map<String, String> tokens = login("bigquery", "");
        assertEquals(EMAIL, s_stub.getOAuthUsername(tokenRequest(
                Map.of("class", "bigquery", "ACCESSTOKEN", tokens.get("ACCESSTOKEN")))).getResult());

        Map<String, String> refreshed = refresh(Map.of("class", "bigquery", "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
        assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
        assertTrue(Long.parseLong(refreshed.get("access-token-expires-in")) > 3000);
    }

    @Test
    void salesforceSignInThroughTheSalesforceStandIn() throws Exception {
        HttpServer salesforce = SalesforceAuthorizationServerStandIn.start(0, s_baseUrl);
        try {
            String instanceUrl = "http://127.0.0.1:" + salesforce.getAddress().getPort();
            Map<String, String> tokens = login("salesforce", instanceUrl);
            assertEquals(instanceUrl, tokens.get("instanceurl"));
            assertEquals("127.0.0.1", tokens.get("server"));
            assertEquals(EMAIL, tokens.get("username"));
            assertFalse(tokens.get("ACCESSTOKEN").isEmpty() || tokens.get("REFRESHTOKEN").isEmpty());

            Map<String, String> refreshed = refresh(Map.of("class", "salesforce", "instanceurl", instanceUrl,
                    "REFRESHTOKEN", tokens.get("REFRESHTOKEN")));
            assertNotEquals(tokens.get("ACCESSTOKEN"), refreshed.get("ACCESSTOKEN"));
        } finally {
            salesforce.stop(0);
        }
    }

    @Test
    void salesforceSendsNoCodeOrRefreshTokenToAnInstanceUrlItsConfigDoesNotAllow() throws Exception {
        // On loopback, but outside the mock Salesforce config's instance urls; it would answer with tokens.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        AtomicInteger requests = new AtomicInteger();
        other.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "{\"access_token\":\"at\",\"token_type\":\"Bearer\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        try {
            String instanceUrl = "http://127.0.0.2:" + other.getAddress().getPort();
            assertFailure("does not match", () -> tokensFromCode(Map.of("class", "salesforce", "instanceurl", instanceUrl,
                    "code", "code-1", "REDIRECT_URI", REDIRECT_URI)));
            assertFailure("does not match", () -> refresh(Map.of("class", "salesforce", "instanceurl", instanceUrl,
                    "REFRESHTOKEN", "rt-1")));
            assertEquals(0, requests.get());
        } finally {
            other.stop(0);
        }
    }

    @Test
    void refreshAccessTokenWithAGoogleServiceAccount() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        HttpServer google = googleTokenEndpoint((RSAPublicKey) keys.getPublic());
        try {
            String serviceAccountJson = new ObjectMapper().writeValueAsString(Map.of("type", "service_account",
                    "client_email", "robot@example.iam.gserviceaccount.com", "client_id", "1", "private_key_id", "k1",
                    "private_key", "-----BEGIN PRIVATE KEY-----\n"
                            + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                            + "\n-----END PRIVATE KEY-----\n",
                    "token_uri", "http://127.0.0.1:" + google.getAddress().getPort() + "/token"));

            Map<String, String> tokens = refresh(Map.of("class", "bigquery", "service-account-json", serviceAccountJson));
            assertEquals("robot@example.iam.gserviceaccount.com", tokens.get("username"));
            assertEquals("sa-robot@example.iam.gserviceaccount.com", tokens.get("ACCESSTOKEN"));
        } finally {
            google.stop(0);
        }
    }

    @Test
    void validateOrRefreshAccessToken() throws Exception {
        String refreshToken = login("bigquery", "").get("REFRESHTOKEN");
        ValidateOrRefreshTokenResponse valid = validateOrRefresh(System.currentTimeMillis(), refreshToken);
        assertFalse(valid.getAccessTokenInfo().getAccessTokenExpired());
        assertEquals("", valid.getAccessTokenInfo().getAccessToken());

        // Issued an hour and a second ago, for an hour.
        ValidateOrRefreshTokenResponse refreshed = validateOrRefresh(System.currentTimeMillis() - 3601000, refreshToken);
        assertTrue(refreshed.getAccessTokenInfo().getAccessTokenExpired());
        assertTrue(refreshed.getAccessTokenInfo().getAccessToken().length() > 20);
    }

    @Test
    void registerPluginOAuthThenLogInThroughItAndValidateCustomOAuthConfig() throws Exception {
        String config = pluginConfig("custom_plugin");
        assertTrue(s_stub.registerPluginOAuth(
                OAuthConfig.newBuilder().setDbClass("my_plugin").setOauthConfigString(config).build()).getSuccess());
        // The plugin's own endpoints, relative to the instance url, rather than the mock registry's.
        System.setProperty(USE_MOCK, "false");
        try {
            Map<String, String> tokens = login("my_plugin", s_baseUrl);
            assertEquals(Map.of("ACCESSTOKEN", tokens.get("ACCESSTOKEN"), "REFRESHTOKEN", tokens.get("REFRESHTOKEN")),
                    tokens);
        } finally {
            System.setProperty(USE_MOCK, "true");
        }
        ValidateCustomOAuthConfigResponse response = s_stub.validateCustomOAuthConfig(
                ValidateCustomOAuthConfigRequest.newBuilder().setCustomOAuthConfig(config).setDbClass("my_plugin").build());
        assertEquals("custom_plugin", response.getCustomOAuthConfigId());
        assertEquals("My IdP", response.getConfigLabel());
    }

    @Test
    void snowflakeRoleWithoutConfigScopes() {
        String config = "<pluginOAuthConfig><clientIdDesktop>c</clientIdDesktop><redirectUrisDesktop>" + REDIRECT_URI
                + "</redirectUrisDesktop><authUri>" + s_baseUrl + "/authorize</authUri></pluginOAuthConfig>";
        assertTrue(s_stub.registerPluginOAuth(OAuthConfig.newBuilder().setDbClass("snowflake:custom_noscopes")
                .setOauthConfigString(config).build()).getSuccess());
        System.setProperty(USE_MOCK, "false");
        try {
            GenericUrl url = new GenericUrl(s_stub.getAuthorizationCodeRequestUrl(AuthorizationCodeRequestUrlRequest
                    .newBuilder().setDbClass("snowflake").setOauthConfigId("custom_noscopes").setRole("analyst")
                    .setRedirectUri(REDIRECT_URI).build()).getAuthorizationCodeRequestUrl());
            assertEquals("session:role:analyst", url.getFirst("scope"));
        } finally {
            System.setProperty(USE_MOCK, "true");
        }
    }

    @Test
    void errorPaths() {
        assertFailure("is not registered", () -> requestUrl("no-such-class", ""));
        assertFailure("Required attribute(s) missing: REFRESHTOKEN", () -> refresh(Map.of("class", "box")));
        assertFailure("must start with custom_", () -> s_stub.validateCustomOAuthConfig(ValidateCustomOAuthConfigRequest
                .newBuilder().setCustomOAuthConfig(pluginConfig("okta")).setDbClass("my_plugin").build()));
    }

    /** Google's token endpoint: a JWT-bearer grant whose assertion the service account's key signed. */
    private static HttpServer googleTokenEndpoint(RSAPublicKey key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String assertion = URLDecoder.decode(form.replaceAll(".*assertion=([^&]*).*", "$1"), StandardCharsets.UTF_8);
            int status = 401;
            byte[] body = new byte[0];
            try {
                SignedJWT jwt = SignedJWT.parse(assertion);
                if (jwt.verify(new RSASSAVerifier(key))) {
                    status = 200;
                    body = ("{\"access_token\":\"sa-" + jwt.getJWTClaimsSet().getIssuer()
                            + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}").getBytes(StandardCharsets.UTF_8);
                }
            } catch (ParseException | JOSEException e) {
                status = 400;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private static boolean hasBrowser() {
        return System.getenv("DISPLAY") != null && Desktop.isDesktopSupported()
                && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
    }

    private static Map<String, String> initialAuthorization(String dbClass) {
        // Fails in a minute rather than in the service's five when no browser comes back.
        return s_stub.withDeadlineAfter(60, TimeUnit.SECONDS)
                .initialAuthorization(tokenRequest(Map.of("class", dbClass)))
                .getOauthTokensMap();
    }

    private static boolean cancelled() {
        try {
            s_stub.cancelAuthentication(Empty.getDefaultInstance());
            return true;
        } catch (StatusRuntimeException e) {
            return false;
        }
    }

    private static Status.Code statusOf(Executable call) {
        return assertThrows(StatusRuntimeException.class, call).getStatus().getCode();
    }

    private static void assertFailure(String description, Executable call) {
        Status status = assertThrows(StatusRuntimeException.class, call).getStatus();
        assertEquals(Status.Code.INTERNAL, status.getCode());
        assertTrue(status.getDescription().contains(description), status.getDescription());
    }

    private static OAuthTokenRequest tokenRequest(Map<String, String> attrs) {
        return OAuthTokenRequest.newBuilder().putAllRequiredConnectionAttrs(attrs).build();
    }

    private static Map<String, String> tokensFromCode(Map<String, String> attrs) {
        return s_stub.getOAuthTokensFromAuthCode(tokenRequest(attrs)).getOauthTokensMap();
    }

    private static Map<String, String> refresh(Map<String, String> attrs) {
        return s_stub.refreshAccessToken(RefreshTokenRequest.newBuilder().putAllProvidedAttributes(attrs).build())
                .getOauthTokensMap();
    }

    private static AuthorizationCodeRequestUrlResponse requestUrl(String dbClass, String instanceUrl) {
        return s_stub.getAuthorizationCodeRequestUrl(AuthorizationCodeRequestUrlRequest.newBuilder()
                .setDbClass(dbClass).setRedirectUri(REDIRECT_URI).setState("state-1").setInstanceUrl(instanceUrl)
                .setOauthScopes(SCOPES).build());
    }

    /** Gets a code as an approving user's browser would (signing in when prompted), and exchanges it. */
    private static Map<String, String> login(String dbClass, String instanceUrl) throws Exception {
        AuthorizationCodeRequestUrlResponse response = requestUrl(dbClass, instanceUrl);
        HttpClient browser = HttpClient.newHttpClient();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(response.getAuthorizationCodeRequestUrl()));
        HttpResponse<Void> redirect = browser.send(request.build(), HttpResponse.BodyHandlers.discarding());
        // The Salesforce stand-in sends the browser on to the authorization server.
        String location = redirect.headers().firstValue("Location").orElse("");
        if (location.startsWith(s_baseUrl + "/authorize")) {
            request = HttpRequest.newBuilder(URI.create(location));
            redirect = browser.send(request.build(), HttpResponse.BodyHandlers.discarding());
        }
        if (redirect.statusCode() == 200) {
            redirect = browser.send(request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("username=user1")).build(),
                    HttpResponse.BodyHandlers.discarding());
        }
        String code = new GenericUrl(redirect.headers().firstValue("Location").orElseThrow()).getFirst("code").toString();
        return tokensFromCode(Map.of("class", dbClass, "instanceurl", instanceUrl, "code", code,
                "code_verifier", response.getCodeVerifier(), "REDIRECT_URI", REDIRECT_URI));
    }

    private static ValidateOrRefreshTokenResponse validateOrRefresh(long issueTime, String refreshToken) {
        return s_stub.validateOrRefreshAccessToken(ValidateOrRefreshTokenRequest.newBuilder()
                .setDataSourceClass("bigquery").setRefreshToken(refreshToken)
                .setAccessTokenInfo(AccessTokenInfo.newBuilder().setAccessToken("old")
                        .setAccessTokenIssueTime(String.valueOf(issueTime)).setAccessTokenExpiresIn("3600"))
                .build());
    }

    private static Map<String, String> withoutIssueTime(Map<String, String> tokens) {
        Map<String, String> result = new HashMap<>(tokens);
        assertTrue(Long.parseLong(result.remove("access-token-issue-time")) > 0);
        return result;
    }

    private static String pluginConfig(String configId) {
        return "<pluginOAuthConfig><dbclass>my_plugin</dbclass><oauthConfigId>" + configId + "</oauthConfigId>"
                + "<configLabel>My IdP</configLabel><clientIdDesktop>plugin-client</clientIdDesktop>"
                + "<redirectUrisDesktop>" + REDIRECT_URI + "</redirectUrisDesktop>"
                + "<authUri>/authorize</authUri><tokenUri>/token</tokenUri><scopes>openid</scopes>"
                + "<capabilities><entry><key>OAUTH_CAP_REQUIRE_PKCE</key><value>true</value></entry></capabilities>"
                + "<accessTokenResponseMaps><entry><key>ACCESSTOKEN</key><value>access_token</value></entry>"
                + "<entry><key>REFRESHTOKEN</key><value>refresh_token</value></entry></accessTokenResponseMaps>"
                + "</pluginOAuthConfig>";
    }
}
