// Stand-in for Salesforce's authorization server, which can't be had, for the Salesforce classes in mock mode
// (-Doauthserver.useMockTestingAuthorizationServer=true, instanceurl = the stand-in's base url). Codes, PKCE,
// tokens and userinfo are the work of the local authorization server (e.g. mock-oauth2-server) whose base url it
// is given; the stand-in adds only what Salesforce adds: /authorize redirects there with the same query, and
// /token forwards the form there and answers its tokens with instance_url (the stand-in's base url) and id (the
// identity url: the local server's userinfo, which answers the token's claims, username among them).
// Run: java -cp <classpath> com.elverel.oauth.standin.SalesforceAuthorizationServerStandIn <port> <base url>
package com.elverel.oauth.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Salesforce's authorize and token endpoints in front of a local authorization server.
 */
public final class SalesforceAuthorizationServerStandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger(SalesforceAuthorizationServerStandIn.class);

    private SalesforceAuthorizationServerStandIn() {
    }

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @param authServerBaseUrl the base url of the local authorization server
     */
    public static HttpServer start(int port, String authServerBaseUrl) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpClient client = HttpClient.newHttpClient();
        server.createContext("/authorize", exchange -> {
            exchange.getResponseHeaders().set("Location",
                    authServerBaseUrl + "/authorize?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/token", exchange -> {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(authServerBaseUrl + "/token"))
                    .POST(HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
            for (String header : List.of("Content-Type", "Authorization")) {
                String value = exchange.getRequestHeaders().getFirst(header);
                if (value != null) {
                    request.header(header, value);
                }
            }
            HttpResponse<String> response;
            try {
                response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            String body = response.body();
            if (response.statusCode() == 200) {
                JsonObject tokens = JsonParser.parseString(body).getAsJsonObject();
                tokens.addProperty("instance_url", baseUrl);
                tokens.addProperty("id", authServerBaseUrl + "/userinfo");
                body = tokens.toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(response.statusCode(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        LOGGER.info("Salesforce stand-in listening on port {}", server.getAddress().getPort());
    }
}
