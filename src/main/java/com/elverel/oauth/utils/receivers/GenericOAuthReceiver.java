package com.elverel.oauth.utils.receivers;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.elverel.oauth.utils.I18nString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.HtmlUtils;

/**
 * This class sets up an embedded {@link HttpServer} to receive the data after performing the browser
 * authentication. The {@link GenericOAuthReceiver} will be used for getting the auth code, and error
 * response (if any).
 */
public class GenericOAuthReceiver {

    protected HttpServer m_server;

    protected CompletableFuture<Map<String, String>> m_future;

    public static final Logger LOGGER = LoggerFactory.getLogger(GenericOAuthReceiver.class);

    protected String m_host;

    protected int m_port;

    protected String m_callbackPath;

    private String m_error;

    /**
     * Initialize the GenericOAuthReceiver class with default host name.
     * The initial host is set to "localhost".
     */
    public GenericOAuthReceiver() {
        this("localhost");
    }

    /**
     * Initialize the GenericOAuthReceiver class with a given host name.
     *
     * @param host The Host value to be set.
     **/
    public GenericOAuthReceiver(String host) {
        // -1 means no fixed port. startServer then probes for a free one.
        this(host, -1);
    }

    /**
     * Initialize the GenericOAuthReceiver class with a given host name and port value.
     *
     * @param host The Host value to be set.
     * @param port The Port value to be set.
     **/
    public GenericOAuthReceiver(String host, int port) {
        m_host = host;
        m_port = port;
        m_callbackPath = "/";
    }

    /**
     * Returns the redirect URI for use in the OAuth process.
     *
     * @return A string representing the redirect URI.
     **/
    public String getRedirectUri() {
        // Until startServer has bound the port, this may contain -1. Call it afterwards to get the
        // real port.
        return "http://" + m_host + ":" + m_port + m_callbackPath;
    }

    /**
     * Set the callback path in the OAuth process.
     *
     * @param path The callback path value to be set.
     **/
    public void setCallbackPath(String path) {
        m_callbackPath = path;
    }

    /**
     * Start the http server on separate thread
     *
     * @throws IOException if startup fails.
     */
    public void startServer() throws IOException {
        // With port -1, a free port is probed first and then bound here.
        m_server = HttpServer.create(new InetSocketAddress(m_host, m_port != -1 ? m_port
            : findOpenPort()), 0);
        // Each start gets a new future, which the callback handler completes with the query
        // params.
        m_future = new CompletableFuture<>();
        HttpContext context = m_server.createContext(m_callbackPath);
        context.setHandler(new GenericCallbackHandler());
        // A null executor uses the server's default one, so handlers run on the server's own
        // thread.
        m_server.setExecutor(null);
        // creates a default executor
        try {
            m_server.start();
            // The bound port is read back so getPort and getRedirectUri report the port actually
            // in use.
            m_port = m_server.getAddress().getPort();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Find an open port on the host
     *
     * @return port number
     */
    protected int findOpenPort() {
        // Port 0 asks the OS for any free port. The probe socket is closed on return, which frees
        // that port for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException("No free TCP/IP port to start embedded HTTP Server on");
        }
    }

    /**
     * Returns the port value.
     *
     * @return the port value.
     **/
    public int getPort() {
        return m_port;
    }

    /**
     * Wait for the future to complete or until the timeout period is reached.
     *
     * @return query params
     */
    public Map<String, String> waitForResponse(long timeoutPeriod) throws TimeoutException, IOException {
        try {
            LOGGER.debug("Called into waitForResponse, waiting for: " + timeoutPeriod);
            // The timeout is in milliseconds. A TimeoutException from get propagates unchanged.
            Map<String, String> response = m_future.get(timeoutPeriod, TimeUnit.MILLISECONDS);
            LOGGER.debug("Response was received from the authorization code request.");
            // Kept so stop() leaves an existing error message in place.
            m_error = response.get("error");
            if (m_error != null) {
                String errorMsg = getErrorMessageString(response);
                LOGGER.error("Error received while waiting for auth tokens. {}.", errorMsg);
                throw new IOException(errorMsg);
            } else {
                LOGGER.debug("No error message was received, returning the response map.");
                return response;
            }
        } catch (InterruptedException | CancellationException e) {
            LOGGER.warn("Operation interrupted, throwing timeout error.");
            // After stop() cancels the future, the waiting get throws CancellationException. The
            // message is then "Stopping server..." unless an error response arrived earlier.
            throw new TimeoutException(m_error);
        } catch (ExecutionException e) {
            LOGGER.error("Unexpected ExecutionException thrown.", e);
            throw new IOException(e);
        }
    }

    /**
     * Stop the HTTP server.
     */
    public void stop() throws IOException {
        // startServer must have run first, because m_future is dereferenced without a check.
        if (m_error == null) {
            m_error = "Stopping server...";
        }
        LOGGER.debug("Stopping the receiver and cancelling any running requests.");
        // If params were already posted, cancelling has no effect.
        m_future.cancel(false);
        if (m_server != null) {
            try {
                // A delay of 0 closes the server without waiting for open exchanges.
                m_server.stop(0);
            } catch (Exception e) {
                throw new IOException(e);
            }
            // Cleared so that a second stop skips the server shutdown.
            m_server = null;
        }
    }

    /**
     * Missing fields become empty strings, so all three labels always appear. For example, only
     * error=access_denied gives "Error: access_denied, Error Description: , Error URI: ". A
     * malformed percent escape makes URLDecoder throw IllegalArgumentException.
     */
    public static String getErrorMessageString(Map<String, String> response) {
        String error = response.get("error");
        String errorDescription = response.get("error_description");
        String errorUri = response.get("error_uri");

        String decodedError = URLDecoder.decode(StringUtils.defaultString(error), StandardCharsets.UTF_8);
        String decodedDescription = URLDecoder.decode(StringUtils.defaultString(errorDescription),
                StandardCharsets.UTF_8);
        String decodedUri = URLDecoder.decode(StringUtils.defaultString(errorUri), StandardCharsets.UTF_8);

        return String.format("Error: %s, Error Description: %s, Error URI: %s", decodedError, decodedDescription,
            decodedUri);
    }

    /**
     * HTTP server handler
     */
    public class GenericCallbackHandler implements HttpHandler {

        /*
         This will be the landing page at the end of the client side flows. It will be most likely
         the page that is redirected to by the servers.
         */
        @Override
        public void handle(HttpExchange httpExchange) throws IOException {
            // An HttpServer context matches by path prefix, so requests below the callback path
            // also arrive here. Only the exact path is accepted, and it gets a 404 with no body.
            if (!m_callbackPath.equals(httpExchange.getRequestURI().getPath())) {
                LOGGER.info("Callback path does not equal the expected exchange path.");
                httpExchange.sendResponseHeaders(HTTP_NOT_FOUND, -1);
                httpExchange.close();
                return;
            }
            // Values stay URL-encoded here. They are decoded later in formatParam and
            // getErrorMessageString.
            Map<String, String> params = queryToMap(httpExchange.getRequestURI().getRawQuery());

            // Write the response and return the parsed params
            // NOTE: The order here is VERY important
            final Headers respHeaders = httpExchange.getResponseHeaders();
            // The page is written and the exchange closed before the future completes. Otherwise
            // waitForResponse could return first, and a caller's stop() could shut the server
            // before the browser receives the page.
            writeLandingHtml(httpExchange, respHeaders, params);

            // Close the exchange
            httpExchange.close();
            // Post the exchange params to the future
            m_future.complete(params);
        }

        /**
         * Parses the query string and converts the params into a map.
         *
         * @param query the query string to be parsed.
         * @return map of the parsed params. An empty map is returned if the query string is null.
         */
        protected Map<String, String> queryToMap(String query) {
            Map<String, String> result = new HashMap<>();

            if (query != null) {
                // Parse the items
                for (String param : query.split("&")) {
                    // Limit 2 keeps any further '=' inside the value, so "state=a=b" gives "a=b".
                    // A param without '=' maps to "", an empty query yields the single key "", and
                    // duplicate keys keep the last value.
                    String pair[] = param.split("=", 2);
                    if (pair.length > 1) {
                        result.put(pair[0], pair[1]);
                    } else {
                        result.put(pair[0], "");
                    }
                }
            }

            return result;
        }

        /**
         * Writes landing page HTML callback comes back
         *
         * @param exchange HttpExchange object.
         * @param headers  Response headers object.
         * @throws IOException if writing the response fails
         */
        protected void writeLandingHtml(HttpExchange exchange, Headers headers, Map<String, String> params)
                throws IOException {
            String html = getHtml(params);
            headers.set("Content-Type", "text/html; charset=UTF-8");
            // A length of 0 selects chunked encoding, so the body size need not be known up front.
            exchange.sendResponseHeaders(HTTP_OK, 0);
            OutputStream os = exchange.getResponseBody();
            PrintWriter doc = new PrintWriter(os, false, StandardCharsets.UTF_8);
            doc.println(html);
            doc.flush();
            // Closing the body stream ends the chunked response.
            os.close();
        }


        /**
         * Method to get the HTML that's displayed on the screen.
         *
         * @return HTML string
         */
        private String getHtml(Map<String, String> params) {
            StringBuilder sb = new StringBuilder();
            String template = "<html>Template could not be read</html>";
            String rawTemplate = null;
            try {
                InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream("design/HTMLTemplate.html");
                if (templateStream == null) {
                    LOGGER.error("HTML Template not found.");
                    return template;
                }
                BufferedReader br = new BufferedReader(
                    new InputStreamReader(Objects.requireNonNull(templateStream, "HTML template stream is null")));

                // Poll the reader a limited number of times before giving up on it.
                int notReadyCount = 0;
                // ready() is polled up to 1001 times with no pause. If the stream never becomes
                // ready, the fallback page is returned instead.
                do {
                    if (br.ready()) {
                        for (String currLine = br.readLine(); currLine != null; currLine = br.readLine()) {
                            // readLine drops line terminators, so the template is joined into one
                            // line.
                            sb.append(currLine);
                        }
                        br.close();
                        break;
                    }
                } while (++notReadyCount <= 1000);
                if (notReadyCount > 1000) {
                    br.close();
                    return template;
                }
            } catch (IOException ioe) {
                LOGGER.error("getHTML IOE: " + ioe);
            } finally {
                // After an IOException, whatever was read so far is still used as the template,
                // possibly partial or empty.
                rawTemplate = sb.toString();
            }

            LOGGER.debug("Template WITHOUT replacements: " + rawTemplate);

            String withStyles = rawTemplate.replace("BROWSER_AUTH_RESPONSE_CSS_STYLES", getStyles());

            String withTitle = withStyles.replace("IDS_OAUTH_BROWSER_AUTHENTICATION_TITLE",
                    new I18nString("strings/oauthServiceImplResourceBundle",
                            "IDSOAuthBrowserAuthenticationTitleMsg").getString()
            );

            String
                    withLoginDone =
                withTitle
                    .replace("IDS_OAUTH_BROWSER_LOGIN_DONE", new I18nString("strings/oauthServiceImplResourceBundle",
                        "IDSOAuthBrowserLoginDoneMsg").getString());

            String
                    withLogoAlt =
                withLoginDone
                    .replace("IDS_OAUTH_BROWSER_LOGO_ALT", new I18nString("strings/oauthServiceImplResourceBundle",
                        "IDSOauthBrowserLogoAltMsg").getString());

            // error information
            String
                    withErrorDescription =
                withLogoAlt
                    .replace("IDS_OAUTH_BROWSER_ERROR_DESCRIPTION", new I18nString("strings/oauthServiceImplResourceBundle",
                        "IDSOAuthBrowserErrorDescriptionMsg").getString());
            String
                    withErrorUri =
                withErrorDescription
                    .replace("IDS_OAUTH_BROWSER_ERROR_URI", new I18nString("strings/oauthServiceImplResourceBundle",
                        "IDSOAuthBrowserErrorUriMsg").getString());
            // This must run after the ERROR_DESCRIPTION and ERROR_URI replacements.
            // "IDS_OAUTH_BROWSER_ERROR" is a prefix of both placeholders and would otherwise
            // overwrite part of them.
            String
                    withError =
                withErrorUri
                    .replace("IDS_OAUTH_BROWSER_ERROR", new I18nString("strings/oauthServiceImplResourceBundle",
                        "IDSOAuthBrowserErrorMsg").getString());

            String error = params.get("error");
            String errorDescription = params.get("error_description");
            String errorUri = params.get("error_uri");

            // Each error section is shown only when its param is non-blank.
            String errorInfoDisplay = "none";
            if (StringUtils.isNotBlank(error)) {
                errorInfoDisplay = "block";
            }

            String descriptionDisplay = StringUtils.isNotBlank(errorDescription) ? "block" : "none";

            String uriDisplay = StringUtils.isNotBlank(errorUri) ? "block" : "none";

            return withError
                    .replace("ERROR_INFO_DISPLAY", errorInfoDisplay)
                    .replace("ERROR_DESCRIPTION_DISPLAY", descriptionDisplay)
                    .replace("ERROR_URI_DISPLAY", uriDisplay)
                    .replace("ERROR_VALUE", formatParam(error))
                    .replace("ERROR_DESCRIPTION_VALUE", formatParam(errorDescription))
                    .replace("ERROR_URI_VALUE", formatParam(errorUri));
        }

        String formatParam(String param) {
            // The value is URL-decoded and then HTML-escaped, so it renders as text. For example,
            // "%3Cb%3E" becomes "&lt;b&gt;".
            return HtmlUtils.htmlEscape(URLDecoder.decode(StringUtils.defaultString(param), StandardCharsets.UTF_8));
        }

        /**
         * Method to get the CSS styling that's displayed on the HTML on the screen.
         *
         * @return styling string
         */
        private String getStyles() {
            // When the CSS is missing, an empty string is returned, and the styles placeholder is
            // simply removed.
            String template = "";

            StringBuilder sb = new StringBuilder();
            try {
                InputStream templateStream = this.getClass().getClassLoader().getResourceAsStream("design/CSSTemplate.css");
                if (templateStream == null) {
                    LOGGER.error("CSS Template not found.");
                    return template;
                }
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(Objects.requireNonNull(templateStream, "CSS template stream is null")));
                // Poll the reader a limited number of times before giving up on it.
                int notReadyCount = 0;
                do {
                    if (br.ready()) {
                        for (String currLine = br.readLine(); currLine != null; currLine = br.readLine()) {
                            sb.append(currLine);
                        }
                        br.close();
                        return sb.toString();
                    }
                } while (++notReadyCount <= 1000);
                br.close();
                return sb.toString();
            } catch (IOException ioe) {
                LOGGER.error("getHTML IOE: " + ioe);
            } finally {
                template = sb.toString();
            }
            // This is reached only after an IOException and returns any content read before it.
            return template;
        }
    }

    // Http response code
    private static final int HTTP_OK = 200;
    private static final int HTTP_NOT_FOUND = 404;
}
