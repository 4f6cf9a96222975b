/*
 * Writes property files into a JUnit temp directory and hands their file URIs to PropertyLoader
 * through a lambda that returns the list of locations. One test checks that later files override
 * earlier ones. It also checks that an ENC(...) value is decrypted with the base64 AES key from
 * crypto.key. The other test checks that a missing file, or a location that is a plain path rather
 * than a URL, makes the loader throw.
 */
package com.vallalor.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyLoaderTest {

  @TempDir
  Path m_dir;

  // ENC(base64(iv || AES-GCM ciphertext)), the scheme of the crypto stand-in
  private static String encrypt(byte[] key, String plain) throws Exception {
    byte[] iv = new byte[12];
    new SecureRandom().nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    return "ENC(" + Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()) + ")";
  }

  private String file(String name, String content) throws Exception {
    // Returns a file: URI string, the form the loader expects as a location.
    return Files.writeString(m_dir.resolve(name), content).toUri().toString();
  }

  @Test
  void loadsMergesAndDecrypts() throws Exception {
    // A random 16-byte key gives AES-128; a new key per run means the value decrypts only with the
    // key written into the first file.
    byte[] key = new byte[16];
    new SecureRandom().nextBytes(key);
    String first = file("a.properties", "crypto.key=" + Base64.getEncoder().encodeToString(key)
        + "\nuser=alice\nport=1\n");
    String second = file("b.properties", "port=2\npassword=" + encrypt(key, "s3cr\u00e9t") + "\n");

    // The files are loaded in the order first, second, so port=2 from the second file wins.
    Properties properties = new PropertyLoader(() -> new String[] {first, second}).loadAndDecryptProperties();

    assertEquals("alice", properties.getProperty("user"));
    assertEquals("2", properties.getProperty("port"));
    // The é checks the UTF-8 round trip through encryption.
    assertEquals("s3cr\u00e9t", properties.getProperty("password"));
  }

  @Test
  void rejectsLocationsThatAreNoReadableFileUrls() throws Exception {
    String missing = m_dir.resolve("missing.properties").toUri().toString();
    // The URL is well formed but names no file, so collectProperties throws.
    assertThrows(RuntimeException.class, () -> new PropertyLoader(() -> new String[] {missing}).collectProperties());
    // A bare directory path is not a URL, so getPropertyFileLocations throws.
    assertThrows(RuntimeException.class,
        () -> new PropertyLoader(() -> new String[] {m_dir.toString()}).getPropertyFileLocations());
  }
}
