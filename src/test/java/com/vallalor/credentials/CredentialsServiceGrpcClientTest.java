/*
 * Drives the credentials gRPC client end to end against CredentialsServiceStandIn, which passes
 * the OAuth calls on to an OAuthServiceMain context in the same JVM. Setup order matters: the
 * OAuth program is started with a port-file path, CredentialsServiceStandIn is given the same
 * path, and the client context is then started on CredentialsServiceStandIn's port. The three
 * contexts and the client are static and shared by every test, so credentials created by one test
 * remain for the others. The tests cover the CRUD and list calls, the filters, and each OAuth
 * operation, including how a refusal from the OAuth program maps to an error code.
 */
package com.vallalor.credentials;

import com.elverel.oauth.OAuthServiceMain;
import com.vallalor.credentials.example.CredentialsExample;
import com.vallalor.credentials.interfaces.CredentialMessage;
import com.vallalor.credentials.interfaces.CredentialModel;
import com.vallalor.credentials.interfaces.CredentialTarget;
import com.vallalor.credentials.interfaces.ICredentialModel;
import com.vallalor.credentials.interfaces.IPrincipal;
import com.vallalor.credentials.interfaces.Principal;
import com.vallalor.credentials.interfaces.Secrets;
import com.vallalor.credentials.interfaces.exceptions.CredentialsServiceException;
import com.vallalor.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;
import com.vallalor.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.vallalor.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.vallalor.credentials.interfaces.oauthservice.ValidateCustomOAuthConfigResponse;
import com.vallalor.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.vallalor.credentials.standin.CredentialsServiceStandIn;
import com.vallalor.credentials.util.KeychainValueUtil;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType;

import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static com.vallalor.credentials.example.CredentialsExample.ACTOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The client against the stand-in, which forwards the OAuth calls to the OAuth program run in-process. */
class CredentialsServiceGrpcClientTest {
    /**
     * Started once in start and closed in stop; shared by all tests.
     */
    static ConfigurableApplicationContext s_oauthProgram;
    static CredentialsServiceStandIn s_standIn;
    static ConfigurableApplicationContext s_context;
    static CredentialsServiceGrpcClient s_client;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Lives in the JUnit temp directory, so each run gets a fresh file.
        Path portFile = dir.resolve("oauth-port.txt");
        // The OAuth program receives the port-file path through this system property, and
        // CredentialsServiceStandIn receives it as a constructor argument; the shared path links
        // the two.
        System.setProperty("oauthserver.portfilePath", portFile.toString());
        // NONE means no embedded web server; the context is only the OAuth program's beans.
        s_oauthProgram = new SpringApplicationBuilder(OAuthServiceMain.class).web(WebApplicationType.NONE).run();
        // Port 0 picks a free port, read back through getPort for the client context.
        s_standIn = new CredentialsServiceStandIn(0, "127.0.0.1", portFile).start();
        s_context = CredentialsExample.start(s_standIn.getPort(), Map.of());
        s_client = s_context.getBean(CredentialsServiceGrpcClient.class);
    }

    @AfterAll
    static void stop() {
        // Closed in the reverse order of startup, so the client goes before the server it calls
        // and that server goes before the OAuth program.
        s_context.close();
        s_standIn.close();
        s_oauthProgram.close();
        // Cleared so the property does not leak into other test classes in the same JVM.
        System.clearProperty("oauthserver.portfilePath");
    }

    @Test
    void credentialRoundTrip() {
        CredentialTarget target = CredentialTarget.of(Map.of("class", "snowflake", "server", "acme.example",
                "username", "ann", "role", "analyst", "oauth-config-id", "cfg-1"));
        // Created as a USER credential for ACTOR, so the owner read back below is ACTOR's user
        // luid.
        String luid = s_client.createCredential(ACTOR, target, Secrets.of("ACCESSTOKEN", "t1"), PrincipalType.USER, "s-1");

        CredentialMessage credential = s_client.getCredential(ACTOR, luid);
        assertEquals(target.asStringMap(), credential.getModel().getTarget().asStringMap());
        assertEquals(new Principal("user-7", IPrincipal.PrincipalType.USER),
                credential.getModel().getOwner());
        // getSecrets returns the secrets in KeychainValueUtil's string form, not as a map.
        assertEquals(KeychainValueUtil.toString(Map.of("ACCESSTOKEN", "t1")), s_client.getSecrets(ACTOR, luid));
        CredentialModel model = s_client.getCredentialModel(ACTOR, luid);
        assertEquals(credential.getModel(), model);
        assertNotNull(model.getCreatedAt());

        s_client.updateCredential(ACTOR, luid, Secrets.of("ACCESSTOKEN", "t2"));
        assertEquals(KeychainValueUtil.toString(Map.of("ACCESSTOKEN", "t2")), s_client.getSecrets(ACTOR, luid));
        // Compared with "not before" rather than "after", so an update within the same clock tick
        // still passes.
        assertFalse(s_client.getCredentialModel(ACTOR, luid).getUpdatedAt().before(model.getUpdatedAt()));

        // A site credential of another class and session, which the filters must leave out.
        String other = s_client.createCredential(ACTOR, CredentialTarget.of(Map.of("class", "postgres")),
                Secrets.of("password", "p"), PrincipalType.SITE, "s-2");
        // Filtering by class "snowflake" leaves out the postgres credential created just above.
        assertEquals(List.of(luid), luids(s_client.listCredentials(ACTOR, "snowflake")));
        assertEquals(List.of(other), luids(s_client.listCredentialsForSession(ACTOR, "s-2")));
        // Keys are matched as follows, per this assertion: role matches "analyst", and
        // oauthConfigId accepts any listed value ("cfg-1" matches). The empty username list and
        // the unsupported key exclude nothing.
        assertEquals(List.of(luid), luids(s_client.listCredentialsByFilters(ACTOR,
                Map.of("role", List.of("analyst"), "oauthConfigId", List.of("cfg-1", "cfg-2"),
                        "username", List.of(), "unsupported", List.of("x")))));
        // Across keys the conditions combine: no credential is both class snowflake and in session
        // s-2, so the result is empty.
        assertEquals(List.of(), luids(s_client.listCredentialsByFilters(ACTOR,
                Map.of("class", List.of("snowflake"), "session", List.of("s-2")))));

        s_client.deleteCredential(ACTOR, luid);
        // After deletion the read must fail with CREDENTIAL_NOT_FOUND rather than return a stale
        // record.
        CredentialsServiceException e = assertThrows(CredentialsServiceException.class,
                () -> s_client.getCredential(ACTOR, luid));
        assertEquals(CredentialsServiceErrorCode.CREDENTIAL_NOT_FOUND, e.getErrorCode());
    }

    @Test
    void validatesOAuthConfigSecrets() {
        // A SITE credential with no session, carrying a client secret under an OAuth config id.
        s_client.createCredential(ACTOR, CredentialTarget.of(Map.of("class", "box", "oauth-config-id", "cfg-box")),
                Secrets.of("CLIENTSECRET", "cs"), PrincipalType.SITE, null);
        // Only a non-null response is checked; its content is not.
        assertNotNull(s_client.validateOAuthConfigSecrets(ACTOR));
    }

    @Test
    void oauthCallsReachTheOAuthProgram() {
        // Token issued at the current millisecond with a 3600 s lifetime, so it must come back as
        // not expired.
        ValidateOrRefreshTokenResponse valid = s_client.validateOrRefreshAccessToken(ACTOR, "bigquery", "", "", "rt",
                new AccessTokenInfo("at", String.valueOf(System.currentTimeMillis()), "3600", false),
                new OAuthConfigInfo(null, "", ""));
        assertFalse(valid.getAccessTokenInfo().isAccessTokenExpired());

        // The state value must appear in the returned request URL, and a non-empty code_verifier
        // must be returned alongside it.
        Map<String, String> url = s_client.getAuthorizationCodeRequestUrl(ACTOR, Map.of("class", "bigquery",
                "oauth-client", "", "state", "state-1", "REDIRECT_URI", "http://localhost:55555/Callback"));
        assertTrue(url.get("auth_code_request_url").contains("state=state-1"), url.toString());
        assertFalse(url.get("code_verifier").isEmpty());

        // The code is Base64 of a JSON object naming the mock origin and its secrets; the
        // assertion below expects its access_token to come back under the key ACCESSTOKEN.
        String mockIdpCode = Base64.getEncoder().encodeToString(
                "{\"origin\":\"tab-mock-idp\",\"secrets\":{\"access_token\":\"at-1\"}}".getBytes());
        assertEquals("at-1", s_client.getOAuthTokensFromAuthCode(ACTOR, Map.of("class", "bigquery", "code", mockIdpCode))
                .get("ACCESSTOKEN"));

        ValidateCustomOAuthConfigResponse config =
                s_client.validateCustomOAuthConfig(ACTOR, pluginConfig("custom_idp"), "my_plugin");
        assertEquals("custom_idp", config.getCustomOAuthConfigId());
        assertEquals("My IdP", config.getConfigLabel());
        // The OAuth program's refusal reaches the caller as the service's internal error.
        assertEquals(CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR, assertThrows(
                CredentialsServiceException.class,
                () -> s_client.validateCustomOAuthConfig(ACTOR, pluginConfig("okta"), "my_plugin")).getErrorCode());
    }

    /**
     * Builds the plugin OAuth config XML. Only the oauthConfigId element varies; dbclass matches
     * the "my_plugin" argument the tests pass.
     */
    private static String pluginConfig(String configId) {
        return "<pluginOAuthConfig><dbclass>my_plugin</dbclass><oauthConfigId>" + configId + "</oauthConfigId>"
                + "<configLabel>My IdP</configLabel><clientIdDesktop>plugin-client</clientIdDesktop>"
                + "<redirectUrisDesktop>http://localhost:55555/Callback</redirectUrisDesktop>"
                + "<authUri>/authorize</authUri><tokenUri>/token</tokenUri></pluginOAuthConfig>";
    }

    /**
     * Keeps list order, so assertions compare luids position by position.
     */
    private static List<String> luids(List<ICredentialModel> models) {
        return models.stream().map(ICredentialModel::getLuid).toList();
    }
}
