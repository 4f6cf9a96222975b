/*
 * Unit checks for two conversions. Secrets are turned into keychain XML by KeychainValueUtil, and
 * a CredentialTarget is converted to its protobuf message and back by
 * CredentialsServiceProtoConverter.
 */
package com.vallalor.credentials.util;

import com.vallalor.credentials.interfaces.CredentialTarget;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CredentialsUtilTest {

    @Test
    void keychainHoldsSecretsAsValueAttributes() throws Exception {
        // The value mixes a quote, a less-than sign and an ampersand; parsing the output with
        // dom4j proves they were escaped into well-formed XML.
        String xml = KeychainValueUtil.toString(Map.of("CLIENTSECRET", "a\"<&b"));

        Element root = DocumentHelper.parseText(xml).getRootElement();
        assertEquals("keychain", root.getName());
        assertEquals("6.3", root.attributeValue("version"));
        // Each secret becomes an attribute on the value element under connection, named by the
        // secret's key and holding the original text.
        assertEquals("a\"<&b", root.element("connection").element("value").attributeValue("CLIENTSECRET"));
        // A null map is refused with NullPointerException rather than producing an empty keychain.
        assertThrows(NullPointerException.class, () -> KeychainValueUtil.toString(null));
    }

    @Test
    void credentialTargetRoundTripsThroughProto() {
        // Every builder field is set, so the equality check after the round trip covers them all.
        CredentialTarget target = new CredentialTarget.CredentialTargetBuilder()
                .setTargetClass("postgres").setTargetAuth("oauth").setTargetEndpoint("db.example")
                .setTargetPort(5432).setTargetUsername("ann").setTargetUserRole("reader")
                .setTargetExtraInfo(new HashMap<>(Map.of("warehouse", "wh1"))).setTargetSubclass("sub")
                .setTargetOauthConfigId("cfg-1").setTargetAuthorizationEndpoint("https://login.example")
                .build();

        CredentialsServiceProtobuf.CredentialTarget proto =
                CredentialsServiceProtoConverter.credentialTargetToProtobufCredentialTarget(target);
        assertEquals(target, CredentialsServiceProtoConverter.protobufCredentialTargetToCredentialTarget(proto));

        // A null username travels as the NULL_VALUE name and comes back null.
        CredentialTarget noUser = new CredentialTarget.CredentialTargetBuilder().setTargetClass("postgres").build();
        proto = CredentialsServiceProtoConverter.credentialTargetToProtobufCredentialTarget(noUser);
        assertEquals("NULL_VALUE", proto.getTargetUsername());
        assertNull(CredentialsServiceProtoConverter.protobufCredentialTargetToCredentialTarget(proto).getTargetUsername());
    }
}
