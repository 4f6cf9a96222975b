package com.vallalor.credentials.util;

import java.util.Map;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Builds the XML keychain document that holds connection secrets.
 */
public class KeychainValueUtil {
  private final static String KEYCHAIN        = "keychain";
  private final static String VERSION         = "version";
  /**
   * Written as the version attribute of the root keychain element.
   */
  private final static String VERSION_NUMBER  = "6.3";
  private final static String CONNECTION      = "connection";
  private final static String VALUE           = "value";

  /**
   * Generates the stringified xml document expected in the Tableau file (tds/tdsx).
   *
   * @param secrets a key-value map of any secrets, written as attributes of the "value" element.
   * @return an string-representation of the XML document, in this format:
   * <pre>{@code
   * <keychain version="6.3">
   *   <connection>
   *     <value CLIENTSECRET="abc" />
   *   </connection>
   * </keychain>
   * }</pre>
   * @throws NullPointerException if secrets is null
   */
  public static String toString(Map<String,String> secrets) {
    Objects.requireNonNull(secrets, "input secrets must not be null");

    // An empty map still yields the keychain, connection and value skeleton with an attribute-free
    // value element.
    Document doc = DocumentFactory.getInstance().createDocument();
    Element root = doc.addElement(KEYCHAIN);
    root.addAttribute(VERSION, VERSION_NUMBER);
    Element connEl = root.addElement(CONNECTION);
    Element valueEl = connEl.addElement(VALUE);
    if (secrets != null) {
      for (Map.Entry<String, String> valueAttr : secrets.entrySet()) {
        // Each map key becomes an attribute name, so keys must be valid XML names. Attributes
        // follow the map's iteration order.
        valueEl.addAttribute(valueAttr.getKey(), valueAttr.getValue());
      }
    }
    return doc.asXML();
  }
}
