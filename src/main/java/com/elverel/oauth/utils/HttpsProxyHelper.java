/*
 * Builds one HTTP transport the first time it is asked for and returns that same object on every
 * later call. The class lock makes sure concurrent first calls create only one transport. The
 * proxy and trust settings are read only while it is being built, so changes made afterwards have
 * no effect.
 */
package com.elverel.oauth.utils;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.common.base.Strings;
import com.elverel.oauth.core.JavaNetPropertiesHelper;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Supplies the http transport for every outbound call, with the configured proxy (https settings first, then
 * http ones) and trust store.
 */
public class HttpsProxyHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpsProxyHelper.class);
    // The JDK's default https proxy port.
    private static final String DEFAULT_PROXY_PORT = "443";

    /**
     * Null until the first call builds the transport.
     */
    private static HttpTransport s_httpTransport;

    public static synchronized HttpTransport getHttpTransport() {
        if (s_httpTransport == null) {
            // Runs before the transport is built, so the transport is created with the trust store
            // already set up.
            SSLConfiguration.setupTrustStore();
            NetHttpTransport.Builder builder = new NetHttpTransport.Builder();
            // An empty or missing host means a direct connection, with no proxy.
            String proxyHost = JavaNetPropertiesHelper.getPropertyWithAlias("https.proxyHost", "http.proxyHost");
            if (!Strings.isNullOrEmpty(proxyHost)) {
                String proxyPort = JavaNetPropertiesHelper.getPropertyWithAlias("https.proxyPort", "http.proxyPort");
                // Falls back to 443 when no port is set. A host with no port becomes host:443, and
                // a port that is not a number makes parseInt throw NumberFormatException.
                int port = Integer.parseInt(Strings.isNullOrEmpty(proxyPort) ? DEFAULT_PROXY_PORT : proxyPort);
                LOGGER.info("Using https proxy {}:{}", proxyHost, port);
                builder.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port)));
            }
            s_httpTransport = builder.build();
        }
        return s_httpTransport;
    }
}
