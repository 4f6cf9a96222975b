package com.vallalor.credentials.interfaces.exceptions;

import com.google.common.collect.ImmutableMap;
import com.vallalor.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.util.Map;

/**
 * Unchecked exception carrying a CredentialsServiceErrorCode. Constructors given a code append it
 * to the message, e.g. "Credential not found. (errorCode=185000)".
 */
public class CredentialsServiceException extends RuntimeException {
  // customer facing error codes that indicate what happened
  private CredentialsServiceErrorCode m_errorCode;

  public CredentialsServiceException() {
    // The message stays null here and the reported code is NONE (0).
    m_errorCode = CredentialsServiceErrorCode.NONE;
  }

  public CredentialsServiceException(CredentialsServiceErrorCode error) {
    // The cast selects the String overload, since a bare null would match both it and the
    // Throwable one; the message is then only " (errorCode=N)".
    super(constructMessageWithErrorCode(error, (String) null));
    m_errorCode = error;
  }

  public CredentialsServiceException(
      CredentialsServiceErrorCode error, String message) {
    super(constructMessageWithErrorCode(error, message));
    m_errorCode = error;
  }

  public CredentialsServiceException(CredentialsServiceErrorCode error, String message,
                                     Throwable cause) {
    super(constructMessageWithErrorCode(error, message), cause);
    m_errorCode = error;
  }

  public CredentialsServiceException(CredentialsServiceErrorCode error, Throwable cause) {
    // Message is cause.toString() plus the code; a null cause leaves only the code part.
    super(constructMessageWithErrorCode(error, cause), cause);
    m_errorCode = error;
  }

  public CredentialsServiceException(Throwable cause) {
    // No code is appended to this message, yet getErrorCode() reports
    // CREDENTIALS_SERVICE_INTERNAL_ERROR (150004).
    super(cause);
    m_errorCode = CredentialsServiceErrorCode.CREDENTIALS_SERVICE_INTERNAL_ERROR;
  }

  public CredentialsServiceErrorCode getErrorCode() {
    return m_errorCode;
  }

  /**
   * Both entries come from one code, e.g. {"domainErrorCode": "185002", "domainErrorCodeName":
   * "PERMISSION_DENIED"}.
   */
  public Map<String, String> getErrorMetaData() {
    return ImmutableMap.of(
        "domainErrorCode",         Integer.toString(getErrorCode().getErrorCode()),
        "domainErrorCodeName",     m_errorCode.toString());
  }

  /**
   * Returns the cause's description with the numeric error code appended. For example:
   * "java.lang.IllegalStateException: failed (errorCode=185000)"
   * @param error the error code. If null then "unknown" will be attached.
   * @param cause the cause of the exception that may have a message itself
   */
  private static String constructMessageWithErrorCode(
          CredentialsServiceErrorCode error, Throwable cause) {
    final String message = cause == null ? null : cause.toString();
    return constructMessageWithErrorCode(error, message);
  }

  /**
   * Returns the message with the numeric error code appended, or only the error code part if
   * the message is null. For example:
   * "Credential not found. (errorCode=185000)"
   * @param error the error code. If null then "unknown" will be attached.
   * @param message the free-form error message
   */
  private static String constructMessageWithErrorCode(CredentialsServiceErrorCode error, String message) {
    final String errorCodeString = error == null ? " (errorCode=unknown)"
            : " (errorCode=" + error.getErrorCode() + ")";
    return message == null ? errorCodeString : message + errorCodeString;
  }
}
