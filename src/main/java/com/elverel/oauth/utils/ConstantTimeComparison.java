package com.elverel.oauth.utils;

import java.security.MessageDigest;

/**
 * Comparison of secrets in time that does not depend on where they differ.
 */
public class ConstantTimeComparison {

    public static boolean equalsConstantTime(byte[] a, byte[] b) {
        return MessageDigest.isEqual(a, b);
    }
}
