package com.vallalor.credentials.interfaces;

/** A "secret" is a set of zero or more bytes,
 * which may represent a UTF-8 string or arbitrary bytes.
 */
public interface ISecret {
   String getString(); // fails for binary data
   /**
    * In Secret this returns null when there is no data, while getString returns "".
    */
   byte[] getBytes(); // always succeeds
   boolean isBinary(); // binary -> not UTF-8 text
   boolean isString(); // string -> UTF-8 text
}
