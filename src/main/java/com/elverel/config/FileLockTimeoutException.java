package com.elverel.config;

/**
 * Thrown when a lock on a shared file could not be acquired in time.
 */
public class FileLockTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param format the message format, as for {@link String#format(String, Object...)}
     * @param args the message arguments
     */
    public FileLockTimeoutException(String format, Object... args) {
        super(String.format(format, args));
    }
}
