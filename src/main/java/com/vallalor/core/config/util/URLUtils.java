package com.vallalor.core.config.util;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Conversions of URLs used in configuration.
 */
public final class URLUtils {

    private URLUtils() {
    }

    /**
     * Converts a {@code file:} URL to the path it names.
     *
     * @param fileUrl the URL, e.g. {@code file:/etc/app/app.properties}
     * @return the path
     * @throws IOException if the string is not a valid {@code file:} URL
     */
    public static Path fileUrlToPath(String fileUrl) throws IOException {
        URL url = new URL(fileUrl);
        if (!"file".equals(url.getProtocol())) {
            throw new IOException("not a file URL: " + fileUrl);
        }
        try {
            return Paths.get(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("invalid file URL: " + fileUrl, e);
        }
    }
}
