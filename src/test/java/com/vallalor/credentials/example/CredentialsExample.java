/*
 * Both a Spring configuration that tests reuse and a runnable main. start merges the caller's
 * properties with fixed keys that enable credentials_service and place it on loopback at a given
 * port. It then builds a non-web context that scans the library's credentials and grpc packages.
 * appConfig lets the library read these Spring properties through IAppConfig. main runs one pass
 * through create, list, read, and token validation, printing each result.
 */
package com.vallalor.credentials.example;

import com.vallalor.core.config.IAppConfig;
import com.vallalor.credentials.CredentialsServiceGrpcClient;
import com.vallalor.credentials.interfaces.CredentialTarget;
import com.vallalor.credentials.interfaces.ICredentialModel;
import com.vallalor.credentials.interfaces.Secrets;
import com.vallalor.credentials.interfaces.oauthservice.AccessTokenInfo;
import com.vallalor.credentials.interfaces.oauthservice.OAuthConfigInfo;
import com.vallalor.credentials.interfaces.oauthservice.ValidateOrRefreshTokenResponse;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.Principal.PrincipalType;
import com.vallalor.grpc.context.v1.ProtobufActor;
import com.vallalor.microservices.context.v1.IActor;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.boot.Banner;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

/**
 * The library's example: a caller's Spring context that scans the library, points credentials_service at a
 * running Credentials service stand-in, creates, lists and reads a credential, and validates an access token
 * through the OAuth program behind the stand-in. Argument: the stand-in's port.
 */
@Configuration
@ComponentScan({"com.vallalor.credentials", "com.vallalor.grpc"})
public class CredentialsExample {
    /** The user on whose behalf the calls run. */
    public static final IActor ACTOR = ProtobufActor.newBuilder().setUserId(7).setUserLuid("user-7").setSiteId(1)
            .setSiteLuid("site-1").setUsername("ann").setSessionId("session-1").build();

    /** The caller's configuration, which the credentials client reads through IAppConfig. */
    @Bean
    public IAppConfig appConfig(Environment environment) {
        // A missing property makes environment.getProperty return null, which becomes an empty
        // Optional. Values are converted to the requested type by the Environment.
        return new IAppConfig() {
            @Override
            public <T> Optional<T> getProperty(String key, Class<T> type) {
                return Optional.ofNullable(environment.getProperty(key, type));
            }
        };
    }

    /** Starts the caller's context with credentials_service found on loopback at the given port. */
    public static ConfigurableApplicationContext start(int credentialsPort, Map<String, Object> properties) {
        // Copied into a HashMap because callers pass Map.of maps, which throw on put. The fixed
        // keys written next overwrite any caller value with the same key.
        Map<String, Object> all = new HashMap<>(properties);
        // These three keys enable credentials_service and give its host and port; the port key
        // uses the vizportal_0.microservice prefix, not vizportal.
        all.put("vizportal.credentials_service.server.enabled", true);
        all.put("vizportal.credentials_service.host", "127.0.0.1");
        all.put("vizportal_0.microservice.credentials_service.port", credentialsPort);
        // NONE means no web server is started, and the banner and startup logging are turned off
        // to keep test and example output short.
        return new SpringApplicationBuilder(CredentialsExample.class).web(WebApplicationType.NONE)
                .bannerMode(Banner.Mode.OFF).logStartupInfo(false).properties(all).run();
    }

    public static void main(String[] args) {
        // Needs the port as args[0]; a missing or non-numeric argument throws before any context
        // starts. Try-with-resources closes the context at the end.
        try (ConfigurableApplicationContext context = start(Integer.parseInt(args[0]),
                Map.of("logging.level.root", "warn"))) {
            CredentialsServiceGrpcClient client = context.getBean(CredentialsServiceGrpcClient.class);
            String luid = client.createCredential(ACTOR,
                    CredentialTarget.of(Map.of("class", "postgres", "server", "db.example", "username", "ann")),
                    Secrets.of("password", "s3cret"), PrincipalType.USER, "session-1");
            System.out.println("Created credential " + luid);
            // Lists every postgres credential visible to ACTOR, so credentials from earlier runs
            // against the same server also appear.
            for (ICredentialModel model : client.listCredentials(ACTOR, "postgres")) {
                System.out.println("Listed " + model.getLuid() + " " + model.getTarget().asStringMap()
                        + " owned by " + model.getOwner().getOwnerLuid());
            }
            System.out.println("Read " + client.getCredential(ACTOR, luid).getModel().getTarget().asStringMap()
                    + " with secrets " + client.getSecrets(ACTOR, luid));

            // The token is issued now with a 3600 s lifetime, so the printed expiry flag is
            // expected to be false.
            ValidateOrRefreshTokenResponse token = client.validateOrRefreshAccessToken(ACTOR, "bigquery", "", "", "",
                    new AccessTokenInfo("access-token", String.valueOf(System.currentTimeMillis()), "3600", false),
                    new OAuthConfigInfo(null, "", ""));
            System.out.println("OAuth program: access token issued now for 3600 s has expired: "
                    + token.getAccessTokenInfo().isAccessTokenExpired());
        }
    }
}
