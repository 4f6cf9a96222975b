package com.elverel.oauth.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * this class is meant to parse out the net.properties file and store the
 * properties from that file. It is meant to be a way to isolate the net.properties
 * parsing code.
 */
public class JavaNetPropertiesHelper {
  private static final Logger LOGGER = LoggerFactory.getLogger(JavaNetPropertiesHelper.class);
  /**
   * Filled once by the static initializer and only read afterwards. If the file cannot be read it
   * stays empty, so every net.properties lookup returns null.
   */
  private static Properties s_javaNetProperties = new Properties();

  // need to use a privileged block in order for the library to run with a Java
  // SecurityManager
  // if a security manager is not set; this code will load the net properties
  // from file normally
  static {
    // Under a SecurityManager, the file read runs with this class's own permissions rather than
    // those of whichever caller first triggers class initialization. Without a SecurityManager,
    // this is a plain call.
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      loadJavaNetProperties();
      return null;
    });
  }

  /**
   * Loads properties from the net.properties file if any exist
   */
  private static void loadJavaNetProperties() {
    Path p = getJavaNetPropertyFilePath();

    // A missing file surfaces here as FileNotFoundException, which is an IOException. The catch
    // below means class initialization never fails because of it.
    try (InputStream netPropsInput = new FileInputStream(p.toString())) {
      // Reading through a UTF-8 reader; Properties.load(InputStream) would decode as ISO-8859-1
      // instead.
      s_javaNetProperties.load(new InputStreamReader(netPropsInput, StandardCharsets.UTF_8.name()));
    } catch (IOException e) {
      /*
       * It's possible that no net properties file exists on the system, in that
       * case IO Exception will be thrown from the above. This should not cause
       * errors in the code.
       */
      LOGGER.error("Error occurred while attempting to load file. Proxy authentication may not work.", e);
    }
  }

  /**
   * Computes the location of the java net properties file
   * 
   * @return the path to the net properties file.
   */
  public static Path getJavaNetPropertyFilePath() {
    String javaHome = System.getProperty("java.home");
    // Newer JDK layouts keep the file under conf inside java.home.
    Path p = Paths.get(javaHome, "conf", "net.properties");
    // The fallback path is returned whether or not it exists; the loader's catch handles a missing
    // file.
    if (!Files.exists(p)) {
      // try falling back to older version of net.properties path if not present
      p = Paths.get(javaHome, "net.properties");
    }
    return p;
  }

  /**
   * This method is meant to get property values by first checking system
   * properties then it checks the net properties. The order of property
   * priority is as follows: * System Properties (passed as -D flags) * Java Net
   * Properties (These can be set using the Java API at runtime) These
   * properties are loaded from the net.properties file in the Java
   * installation. This method can be used when there is an alias word that
   * could be for a property. This will return the first non null property value
   * from the list of a word and its alias This logic is used to keep naming
   * conventions from one-another lower and hyphenated namings.
   * 
   * @param name
   *          - name of the property to extract
   * @param alias
   *          - the alias of the property to be extracted
   * @return the first non null property value
   */
  public static String getPropertyWithAlias(String name, String alias) {
    // Any non-null result from the system-property lookup wins, and net.properties is consulted
    // only when it returns null.
    String val = SystemPropertyHelpers.getSystemPropertyWithAlias(name, alias);
    return val != null ? val : getNetPropertyWithAlias(name, alias);
  }

  /**
   * Gets the String value of the property by the given name. This method first
   * checks system properties and if no value found, then it checks the net
   * properties. If neither have the key, the method will return null.
   * 
   * @param name
   *          - name of the property
   * @return - the property value
   */
  public static String getProperty(String name) {
    // A -D value shadows the file value, even when that value is an empty string.
    String prop = System.getProperty(name);
    return prop != null ? prop : s_javaNetProperties.getProperty(name);
  }

  /**
   * This method is meant to get net property values by first checking net
   * properties then it checks the net properties by their alias. The order of
   * property priority is as follows: * Java Net Properties (These can be set
   * using the Java API at runtime) These properties are loaded from the
   * net.properties file in the Java installation. This method can be used when
   * there is an alias word that could be for a property. This will return the
   * first non null property value from a list of a word and its alias
   * 
   * @param name
   *          - the name of the property to extract
   * @param alias
   *          - the alias of the property to extract
   * @return the first non null value from the search
   */
  private static String getNetPropertyWithAlias(String name, String alias) {
    final String property = s_javaNetProperties.getProperty(name);
    // The primary name wins over the alias when both are present in the file.
    return property != null ? property : s_javaNetProperties.getProperty(alias);
  }
}
