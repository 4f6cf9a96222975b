/*
 * Keeps a secret as raw bytes plus a flag that records whether the bytes came from text. The
 * String factory encodes the text as UTF-8 and marks it as text. The byte factory copies the array
 * and marks it binary, and getBytes returns another copy, so callers never share the stored array.
 * toString always prints a mask instead of the value.
 */
package com.vallalor.credentials.interfaces;

import com.google.common.base.Objects;
import com.vallalor.credentials.interfaces.exceptions.CredentialsServiceException;
import com.vallalor.credentials.interfaces.exceptions.errorcodes.CredentialsServiceErrorCode;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Implementation of ISecret in memory. */
public final class Secret implements ISecret {

   // If m_isUtf8, this is a UTF-8 string.
   // If !m_isUtf8, it is binary data.
   private final byte[] m_data;
   private final boolean m_isUtf8;

   public static Secret newSecret(String data) {
      if (data != null) {
         return new Secret(data.getBytes(StandardCharsets.UTF_8), true);
      } else {
         // A null input is kept as null data: getString then returns an empty string, while
         // getBytes returns null.
         return new Secret(null, true);
      }
   }

   public static Secret newSecret(byte[] data) {
		if (data != null) {
			return new Secret(Arrays.copyOf(data, data.length), false);
      } else {
         return new Secret(null, false);
      }
   }


   private Secret(byte[] data, boolean isUtf8) {
      m_data = data;
      m_isUtf8 = isUtf8;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
		Secret secret = (Secret) o;
      // The flag is part of equality: newSecret("a") and newSecret(new byte[]{97}) hold the same
      // byte but are not equal.
      return m_isUtf8 == secret.m_isUtf8 &&
            Arrays.equals(m_data, secret.m_data);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(Arrays.hashCode(m_data), Objects.hashCode(m_isUtf8));
   }

   @Override
   public String toString() {
      return "********";
   }


   @Override
   public String getString() {
      if (m_data == null) {
         return "";
      } else {
         if (m_isUtf8) {
            return new String(m_data, StandardCharsets.UTF_8);
         } else {
            // A binary secret never decodes as text, even when its bytes happen to be valid UTF-8.
            throw new CredentialsServiceException(CredentialsServiceErrorCode.SECRET_DATA_INCORRECT_FORMAT,
                  "Secret was binary, expected text.");
         }
      }
   }

   @Override
   public byte[] getBytes() {
      return m_data != null ? Arrays.copyOf(m_data, m_data.length) : null;
   }

   @Override
   public boolean isBinary() {
      return !m_isUtf8;
   }

   @Override
   public boolean isString() {
      return m_isUtf8;
   }

}
