/*
 * Converts between CredentialsServiceProtobuf messages and the domain credential types with static
 * methods. Conversion from proto nests: a message converts its model, and the model converts its
 * target, timestamps and owner principal type. Conversion to proto exists only for targets. There
 * each null becomes an empty string, because proto string setters throw on null. A null username
 * travels as the NULL_VALUE enum name, which the reverse method turns back into an unset username.
 */
package com.vallalor.credentials.util;

import com.google.protobuf.NullValue;
import com.google.protobuf.Timestamp;
import com.vallalor.credentials.interfaces.CredentialMessage;
import com.vallalor.credentials.interfaces.CredentialModel;
import com.vallalor.credentials.interfaces.CredentialTarget;
import com.vallalor.credentials.interfaces.ICredentialTarget;
import com.vallalor.credentials.interfaces.IPrincipal;
import com.vallalor.credentials.interfaces.Principal;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/** separate class with static methods for converting between proto and domain classes */
public class CredentialsServiceProtoConverter {

  /**
   * Date holds milliseconds, so sub-millisecond nanos are dropped; for example, 1 second and
   * 1,500,000 nanos becomes 1001 ms. An unset proto timestamp reads as the default instance and
   * converts to the epoch.
   */
  public static Date convertProtoTimestampToDate(Timestamp protoTimestamp) {
    return Date.from(Instant.ofEpochSecond(protoTimestamp.getSeconds(), protoTimestamp.getNanos()));
  }

  /** Translates protobuf CredentialTarget to CredentialTarget */
  public static CredentialTarget protobufCredentialTargetToCredentialTarget(
      CredentialsServiceProtobuf.CredentialTarget protoTarget) {
    // Proto string getters return an empty string for unset fields, so blank values arrive as
    // empty strings, not null.
    CredentialTarget.CredentialTargetBuilder builder =
        new CredentialTarget.CredentialTargetBuilder()
            .setTargetAuth(protoTarget.getTargetAuth())
            .setTargetClass(protoTarget.getTargetClass())
            .setTargetEndpoint(protoTarget.getTargetEndpoint())
            .setTargetExtraInfo(protoTarget.getTargetExtraInfoMap())
            .setTargetUserRole(protoTarget.getTargetUserRole())
            .setTargetPort(protoTarget.getTargetPort())
            .setTargetSubclass(protoTarget.getTargetSubclass())
            .setTargetOauthConfigId(protoTarget.getTargetOauthConfigId())
            .setTargetAuthorizationEndpoint(protoTarget.getTargetAuthorizationEndpoint());
    // Any other value, including an empty string, is kept as given. Only the exact marker text
    // maps back to an unset username.
    final String username = protoTarget.getTargetUsername();
    if (!username.equals(NullValue.NULL_VALUE.toString())) { // the NULL_VALUE name marks a null username
      builder.setTargetUsername(username);
    }
    return builder.build();
  }

  /** Translates ICredentialTarget to protobuf CredentialTarget */
  public static CredentialsServiceProtobuf.CredentialTarget
      credentialTargetToProtobufCredentialTarget(ICredentialTarget credentialTarget) {
    // A null username is sent as the NULL_VALUE name
    String username = credentialTarget.getTargetUsername();
    // This marker must match the check in protobufCredentialTargetToCredentialTarget so that a
    // round trip restores the null.
    if (username == null) {
      username = NullValue.NULL_VALUE.toString();
    }

    // A null map becomes an empty map so that putAllTargetExtraInfo always gets a non-null
    // argument.
    Map<String, String> targetExtraInfo =
        ObjectUtils.defaultIfNull(credentialTarget.getTargetExtraInfo(), Collections.emptyMap());
    // Protobuf map fields reject null keys and values, so such entries are dropped before they are
    // put into the builder.
    targetExtraInfo.entrySet().removeIf(it -> it.getKey() == null || it.getValue() == null);

    // defaultString turns each null string into an empty string, since the proto setters throw on
    // null. The port is passed without any default.
    return CredentialsServiceProtobuf.CredentialTarget.newBuilder()
        .setTargetAuth(StringUtils.defaultString(credentialTarget.getTargetAuth()))
        .setTargetClass(StringUtils.defaultString(credentialTarget.getTargetClass()))
        .setTargetEndpoint(StringUtils.defaultString(credentialTarget.getTargetEndpoint()))
        .setTargetUsername(username)
        .putAllTargetExtraInfo(targetExtraInfo)
        .setTargetUserRole(StringUtils.defaultString(credentialTarget.getTargetUserRole()))
        .setTargetPort(credentialTarget.getTargetPort())
        .setTargetSubclass(StringUtils.defaultString(credentialTarget.getTargetSubclass()))
        .setTargetOauthConfigId(
            StringUtils.defaultString(credentialTarget.getTargetOauthConfigId()))
        .setTargetAuthorizationEndpoint(
            StringUtils.defaultString(credentialTarget.getTargetAuthorizationEndpoint()))
        .build();
  }

  /** Translates protobuf CredentialModel into CredentialModel */
  public static CredentialModel protobufCredentialModelToCredentialModel(
      CredentialsServiceProtobuf.CredentialModel protoModel) {
    // The owner Principal is built from the proto owner's luid and its converted type. An unlisted
    // principal type throws there and aborts the whole model conversion.
    return new CredentialModel(
        protoModel.getLuid(),
        protobufCredentialTargetToCredentialTarget(protoModel.getCredentialTarget()),
        convertProtoTimestampToDate(protoModel.getCreatedAt()),
        convertProtoTimestampToDate(protoModel.getUpdatedAt()),
        new Principal(
            protoModel.getOwner().getLuid(),
            protobufPrincipalTypeToPrincipalType(protoModel.getOwner().getPrincipalType())),
        protoModel.getSessionId());
  }

  /** Translates protobuf CredentialMessage into CredentialMessage */
  public static CredentialMessage protobufCredentialMessageToCredentialMessage(
      CredentialsServiceProtobuf.CredentialMessage protoMessage) {
    // Any failure while converting the model, target or principal type propagates out of this
    // call.
    return new CredentialMessage(
        protobufCredentialModelToCredentialModel(protoMessage.getModel()), protoMessage.getData());
  }

  /** Translates protobuf PrincipalType enum into PrincipalType enum */
  public static IPrincipal.PrincipalType protobufPrincipalTypeToPrincipalType(
      CredentialsServiceProtobuf.Principal.PrincipalType protoPrincipalType) {
    // Each listed proto constant maps to the domain constant of the same name.
    switch (protoPrincipalType) {
      case SITE:
        return IPrincipal.PrincipalType.SITE;
      case USER:
        return IPrincipal.PrincipalType.USER;
      case PRINCIPAL_TYPE_UNDEFINED:
        return IPrincipal.PrincipalType.PRINCIPAL_TYPE_UNDEFINED;
      default:
        // Reached for any proto constant not listed above, so a new principal type in the proto
        // needs a case here.
        throw new IllegalArgumentException("Unrecognized principal type.");
    }
  }
}
