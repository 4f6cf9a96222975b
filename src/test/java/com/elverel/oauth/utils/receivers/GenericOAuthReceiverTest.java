/*
 * Starts a receiver that listens on the loopback address and sends it real HTTP requests through
 * the JDK client, using the URI it reports from getRedirectUri. One test sends an error callback
 * and checks that the returned landing page shows every error field once, HTML-escaped and with no
 * template tokens left, and that waitForResponse then throws. The other checks that parameters
 * reach waitForResponse still percent-encoded. Each test stops the receiver in a finally block, so
 * its port is released even when an assertion fails.
 */
package com.elverel.oauth.utils.receivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class GenericOAuthReceiverTest {

    /**
     * Splitting on the quoted literal with limit -1 keeps trailing empty pieces, so the piece
     * count minus one is the number of occurrences, even at the end of the text; for example,
     * "a>b>" split on ">" gives "a", "b" and "", which is 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    void landingPageShowsEscapedError() throws Exception {
        GenericOAuthReceiver receiver = new GenericOAuthReceiver("127.0.0.1");
        receiver.startServer();
        try {
            String query = "?error=access_denied&error_description=%3Cb%3Eno%3C%2Fb%3E&error_uri=http%3A%2F%2Fh%2F%3Fa%3D%221%22";
            HttpResponse<String> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(receiver.getRedirectUri() + query)).build(),
                    HttpResponse.BodyHandlers.ofString());
            String html = response.body();

            assertEquals(200, response.statusCode());
            // The surrounding > and < anchor each label and value as the whole text of an element.
            assertEquals(1, count(html, ">Error:<"));
            assertEquals(1, count(html, ">Error description:<"));
            assertEquals(1, count(html, ">Error URI:<"));
            assertEquals(1, count(html, ">access_denied<"));
            assertEquals(1, count(html, ">&lt;b&gt;no&lt;/b&gt;<"));
            assertEquals(1, count(html, ">http://h/?a=&quot;1&quot;<"));
            // All three error fields are given, so no row may stay hidden.
            assertEquals(0, count(html, "display: none"));
            assertFalse(html.contains("IDS_OAUTH") || html.contains("_VALUE") || html.contains("CSS_STYLES"), html);

            // An error callback yields an IOException rather than a parameter map.
            assertThrows(IOException.class, () -> receiver.waitForResponse(5000));
        } finally {
            receiver.stop();
        }
    }

    @Test
    void valuesKeepTheirEncodedSeparators() throws Exception {
        GenericOAuthReceiver receiver = new GenericOAuthReceiver("127.0.0.1");
        receiver.startServer();
        try {
            HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(receiver.getRedirectUri() + "?code=a%26b%3Dc&state=s1")).build(),
                    HttpResponse.BodyHandlers.discarding());
            Map<String, String> params = receiver.waitForResponse(5000);
            // The caller decodes each value.
            assertEquals("a&b=c", URLDecoder.decode(params.get("code"), StandardCharsets.UTF_8));
            assertEquals("s1", params.get("state"));
        } finally {
            receiver.stop();
        }
    }
}
