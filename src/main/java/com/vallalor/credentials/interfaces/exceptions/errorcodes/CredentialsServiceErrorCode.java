/*
 * Lists the service's error codes, each with a fixed integer that CredentialsServiceException
 * appends to its message as "(errorCode=N)".
 */
package com.vallalor.credentials.interfaces.exceptions.errorcodes;

public enum CredentialsServiceErrorCode {
  NONE(0),
  CREDENTIAL_NOT_FOUND(185000),
  CREDENTIAL_ALREADY_EXISTS(185001),
  PERMISSION_DENIED(185002),
  INVALID_ARGUMENT(185003),
  /**
   * This code and the next use the 150000 range, unlike the 185000-range codes above.
   */
  CREDENTIALS_SERVICE_INTERNAL_ERROR(150004),
  SECRET_DATA_INCORRECT_FORMAT(150005);

  private int m_errorCode;

  CredentialsServiceErrorCode(int errorCode) {
    this.m_errorCode = errorCode;
  }

  public int getErrorCode() {
    return m_errorCode;
  }
}
