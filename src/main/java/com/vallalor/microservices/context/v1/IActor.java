package com.vallalor.microservices.context.v1;

/**
 * The user on whose behalf a request runs.
 */
public interface IActor {
    int getUserId();

    String getUserLuid();

    int getSiteId();

    String getSiteLuid();

    String getUsername();

    String getSessionId();
}
