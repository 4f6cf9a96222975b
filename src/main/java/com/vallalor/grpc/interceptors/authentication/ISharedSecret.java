package com.vallalor.grpc.interceptors.authentication;

/**
 * A secret shared by the services of a deployment, with the pending and previous values that are also
 * accepted while it is rotated.
 */
public interface ISharedSecret {
    /** Which value of the secret a submitted secret matched. */
    enum ValidationType {
        /** No secret is configured: nothing is checked or sent. */
        NOSECRET,
        CURRENT,
        PENDING,
        PREVIOUS
    }

    /** @return the current value, empty if none is configured */
    String get();

    /** @return the value that becomes current at the next rotation, or null */
    String getPending();

    /** @return the value that was current before the last rotation, or null */
    String getPrevious();

    /**
     * @param submitted the secret a peer sent
     * @return the value it matched, or NOSECRET if no secret is configured
     * @throws SecurityException if a secret is configured and the submitted one matches none of its values
     */
    ValidationType validate(String submitted);
}
