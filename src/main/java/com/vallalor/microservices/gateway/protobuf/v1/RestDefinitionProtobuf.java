/*
 * Defines two protocol buffer message types, Restdefinition and the nested
 * UsageBasedLicensingInfo, each as an immutable message class with a mutable Builder, along with
 * three enums and the static descriptor wiring that reflection needs. Parsing runs from a static
 * PARSER into a fresh Builder, whose mergeFrom loop reads tags into builder fields and sets one
 * bit per field. buildPartial then copies only the flagged fields into a new message.
 * Serialization goes the other way: writeTo and getSerializedSize skip fields at their default
 * values and memoize the size. String fields are held as Object, either a String or a UTF-8
 * ByteString, and each getter converts and caches on demand. The static initializer at the end
 * builds the descriptors that every getDescriptor and internalGetFieldAccessorTable call reads.
 */
package com.vallalor.microservices.gateway.protobuf.v1;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UninitializedMessageException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Holder class with no instances; everything it offers is static (descriptor lookup, extension
 * registration) or a nested message, builder or enum type.
 */
public final class RestDefinitionProtobuf {
    /**
     * The private constructor blocks instantiation, because the class only groups nested types and
     * static members.
     */
    private RestDefinitionProtobuf() {
    }

    /**
     * The body is empty because no extensions are declared for these messages, so a registry
     * passed here comes back unchanged.
     */
    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        // The cast selects the ExtensionRegistryLite overload. Without it, overload resolution
        // would pick this same method again and recurse until the stack overflows.
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    /**
     * Read-only view shared by Restdefinition and its Builder, so code can read fields without
     * knowing which one it holds. Each enum field has two getters: the Value getter returns the
     * raw wire number, which keeps numbers not listed in the enum, and the enum getter maps such
     * numbers to UNRECOGNIZED.
     */
    public interface RestdefinitionOrBuilder extends
            MessageOrBuilder {
        /**
         * <code>string url = 1;</code>
         * @return The url.
         */
        String getUrl();
        /**
         * <code>string url = 1;</code>
         * @return The bytes for url.
         */
        ByteString getUrlBytes();

        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
         * @return The enum numeric value on the wire for method.
         */
        int getMethodValue();
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
         * @return The method.
         */
        Restdefinition.Method getMethod();

        /**
         * <code>bool latest = 3;</code>
         * @return The latest.
         */
        boolean getLatest();

        /**
         * <code>string feature_flag = 4;</code>
         * @return The featureFlag.
         */
        String getFeatureFlag();
        /**
         * <code>string feature_flag = 4;</code>
         * @return The bytes for featureFlag.
         */
        ByteString getFeatureFlagBytes();

        /**
         * <code>bool is_unauthenticated = 5;</code>
         * @return The isUnauthenticated.
         */
        boolean getIsUnauthenticated();

        /**
         * <code>string request_body_mapping_field_name = 6;</code>
         * @return The requestBodyMappingFieldName.
         */
        String getRequestBodyMappingFieldName();
        /**
         * <code>string request_body_mapping_field_name = 6;</code>
         * @return The bytes for requestBodyMappingFieldName.
         */
        ByteString getRequestBodyMappingFieldNameBytes();

        /**
         * <code>string response_body_mapping_field_name = 7;</code>
         * @return The responseBodyMappingFieldName.
         */
        String getResponseBodyMappingFieldName();
        /**
         * <code>string response_body_mapping_field_name = 7;</code>
         * @return The bytes for responseBodyMappingFieldName.
         */
        ByteString getResponseBodyMappingFieldNameBytes();

        /**
         * <code>string rpc_method_name = 8;</code>
         * @return The rpcMethodName.
         */
        String getRpcMethodName();
        /**
         * <code>string rpc_method_name = 8;</code>
         * @return The bytes for rpcMethodName.
         */
        ByteString getRpcMethodNameBytes();

        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
         * @return The enum numeric value on the wire for allowedTrustedTickets.
         */
        int getAllowedTrustedTicketsValue();
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
         * @return The allowedTrustedTickets.
         */
        Restdefinition.AllowedTrustedTicketType getAllowedTrustedTickets();

        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
         * @return The enum numeric value on the wire for supportLevel.
         */
        int getSupportLevelValue();
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
         * @return The supportLevel.
         */
        Restdefinition.SupportLevel getSupportLevel();

        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @return A list containing the oauthScopes.
         */
        List<String>
        getOauthScopesList();
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @return The count of oauthScopes.
         */
        int getOauthScopesCount();
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @param index The index of the element to return.
         * @return The oauthScopes at the given index.
         */
        String getOauthScopes(int index);
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @param index The index of the value to return.
         * @return The bytes of the oauthScopes at the given index.
         */
        ByteString
        getOauthScopesBytes(int index);

        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         * @return Whether the usageBasedLicensingInfo field is set.
         */
        boolean hasUsageBasedLicensingInfo();
        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         * @return The usageBasedLicensingInfo.
         */
        UsageBasedLicensingInfo getUsageBasedLicensingInfo();
        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         */
        UsageBasedLicensingInfoOrBuilder getUsageBasedLicensingInfoOrBuilder();
    }

    /**
     * Protobuf type {@code tableau.microservices.gateway.common.v1.Restdefinition}
     */
    public static final class Restdefinition extends
            GeneratedMessageV3 implements
            RestdefinitionOrBuilder {
    /**
     * Fixed at zero so Java serialization of this class does not depend on a computed class
     * fingerprint.
     */
    private static final long serialVersionUID = 0L;
        /**
         * Presence bits for the built message. Only bit 0x1 is used, and it records whether
         * usageBasedLicensingInfo was set. Scalar and string fields carry no presence bit and
         * count as set only when they differ from their defaults.
         */
        private int bitField0_;
        // Use Restdefinition.newBuilder() to construct.
        private Restdefinition(GeneratedMessageV3.Builder<?> builder) {
            // The base constructor takes over the builder's unknown fields. Field values are
            // copied in afterwards by Builder.buildPartial0, not here.
            super(builder);
        }
        /**
         * Puts every field at its default (empty strings, enum number 0, empty scope list). It is
         * used for DEFAULT_INSTANCE and for newInstance, so the defaults here define what an
         * absent field reads as.
         */
        private Restdefinition() {
            url_ = "";
            method_ = 0;
            featureFlag_ = "";
            requestBodyMappingFieldName_ = "";
            responseBodyMappingFieldName_ = "";
            rpcMethodName_ = "";
            allowedTrustedTickets_ = 0;
            supportLevel_ = 0;
            // The shared empty list cannot be modified; builders copy it before their first add
            // (see ensureOauthScopesIsMutable), so instances never write into this shared list.
            oauthScopes_ = LazyStringArrayList.emptyList();
        }

        /**
         * Hook the protobuf runtime calls when it needs a blank instance. The
         * UnusedPrivateParameter argument type keeps ordinary callers from reaching it.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new Restdefinition();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the outer class's static descriptor field. Touching that field triggers the
            // outer static initializer, so the descriptor is built before its first use here.
            return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds reflection accessors lazily, on first call, by matching the camel-case names
            // listed in the outer static initializer (for example "Url" pairs with getUrl and
            // setUrl). Renaming a getter or setter without updating that list breaks reflective
            // access to the field.
            return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_Restdefinition_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            Restdefinition.class, Restdefinition.Builder.class);
        }

        /**
         * Protobuf enum {@code tableau.microservices.gateway.common.v1.Restdefinition.Method}
         */
        public enum Method
                implements ProtocolMessageEnum {
            /**
             * <code>HTTP_GET = 0;</code>
             */
            HTTP_GET(0),
            /**
             * <code>HTTP_PUT = 1;</code>
             */
            HTTP_PUT(1),
            /**
             * <code>HTTP_POST = 2;</code>
             */
            HTTP_POST(2),
            /**
             * <code>HTTP_DELETE = 3;</code>
             */
            HTTP_DELETE(3),
            /**
             * <code>HTTP_PATCH = 4;</code>
             */
            HTTP_PATCH(4),
            /**
             * Stands for any wire number outside 0 to 4 that arrives in a parsed message. It has
             * no number of its own, so getNumber and getValueDescriptor reject it.
             */
            UNRECOGNIZED(-1),
            ;

            /**
             * <code>HTTP_GET = 0;</code>
             */
            public static final int HTTP_GET_VALUE = 0;
            /**
             * <code>HTTP_PUT = 1;</code>
             */
            public static final int HTTP_PUT_VALUE = 1;
            /**
             * <code>HTTP_POST = 2;</code>
             */
            public static final int HTTP_POST_VALUE = 2;
            /**
             * <code>HTTP_DELETE = 3;</code>
             */
            public static final int HTTP_DELETE_VALUE = 3;
            /**
             * <code>HTTP_PATCH = 4;</code>
             */
            public static final int HTTP_PATCH_VALUE = 4;


            /**
             * Returns the wire number used when writing. UNRECOGNIZED has no real number (its -1
             * is a placeholder), so asking for it throws; the message itself serializes the raw
             * int field, so unknown numbers still round-trip.
             */
            public final int getNumber() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalArgumentException(
                            "Can't get the number of an unknown enum value.");
                }
                return value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static Method valueOf(int value) {
                // Kept only as a deprecated alias; it returns exactly what forNumber returns,
                // including null for unknown numbers.
                return forNumber(value);
            }

            /**
             * Maps a wire number to its constant, returning null rather than UNRECOGNIZED for
             * unlisted numbers. For example forNumber(2) gives HTTP_POST and forNumber(7) gives
             * null; the message getters turn that null into UNRECOGNIZED.
             */
            public static Method forNumber(int value) {
                switch (value) {
                    case 0: return HTTP_GET;
                    case 1: return HTTP_PUT;
                    case 2: return HTTP_POST;
                    case 3: return HTTP_DELETE;
                    case 4: return HTTP_PATCH;
                    default: return null;
                }
            }

            /**
             * Exposes the number-to-constant map that the runtime uses when it resolves enum
             * values generically.
             */
            public static Internal.EnumLiteMap<Method>
            internalGetValueMap() {
                return internalValueMap;
            }
            /**
             * Anonymous adapter that wraps forNumber, so lookups through the runtime also return
             * null for unknown numbers.
             */
            private static final Internal.EnumLiteMap<
                    Method> internalValueMap =
                    new Internal.EnumLiteMap<Method>() {
                        public Method findValueByNumber(int number) {
                            return Method.forNumber(number);
                        }
                    };

            /**
             * Finds the matching descriptor entry by ordinal(). This relies on the constants being
             * declared in the same order as the descriptor's values: HTTP_POST has ordinal 2 and
             * maps to getValues().get(2). Reordering the constants would silently pair them with
             * the wrong descriptor entries.
             */
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                // UNRECOGNIZED is declared last and has no descriptor entry, so without this check
                // its ordinal would index past the list.
                if (this == UNRECOGNIZED) {
                    throw new IllegalStateException(
                            "Can't get the descriptor of an unrecognized enum value.");
                }
                return getDescriptor().getValues().get(ordinal());
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Method is the first enum nested in the Restdefinition descriptor, hence index 0.
                // SupportLevel and AllowedTrustedTicketType use 1 and 2, so the order of the
                // nested enums in the descriptor fixes these indexes.
                return Restdefinition.getDescriptor().getEnumTypes().get(0);
            }

            /**
             * Cached because values() clones a new array on every call, and valueOf below may run
             * often.
             */
            private static final Method[] VALUES = values();

            /**
             * Reverse of getValueDescriptor: turns a descriptor entry back into a constant by the
             * entry's index.
             */
            public static Method valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                // Identity comparison, because descriptors are singletons built once in the static
                // initializer. An entry from any other enum type is rejected.
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                // An index of -1 marks a descriptor entry for a value outside this enum, so it
                // maps to UNRECOGNIZED instead of indexing the array.
                if (desc.getIndex() == -1) {
                    return UNRECOGNIZED;
                }
                // Works because VALUES is in declaration order, which matches the descriptor's
                // value order, as getValueDescriptor also assumes.
                return VALUES[desc.getIndex()];
            }

            /**
             * Wire number given in each constant's declaration; UNRECOGNIZED stores -1, which
             * getNumber never returns.
             */
            private final int value;

            private Method(int value) {
                this.value = value;
            }
        }

        /**
         * Protobuf enum {@code tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel}
         */
        public enum SupportLevel
                implements ProtocolMessageEnum {
            /**
             * <code>STABLE = 0;</code>
             */
            STABLE(0),
            /**
             * <code>ALPHA = 1;</code>
             */
            ALPHA(1),
            /**
             * Catch-all for parsed support-level numbers other than 0 and 1. Like the other enums,
             * it has no number and no descriptor entry.
             */
            UNRECOGNIZED(-1),
            ;

            /**
             * <code>STABLE = 0;</code>
             */
            public static final int STABLE_VALUE = 0;
            /**
             * <code>ALPHA = 1;</code>
             */
            public static final int ALPHA_VALUE = 1;


            /**
             * Throws only for UNRECOGNIZED. STABLE returns 0, which writeTo treats as the default
             * and does not write.
             */
            public final int getNumber() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalArgumentException(
                            "Can't get the number of an unknown enum value.");
                }
                return value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static SupportLevel valueOf(int value) {
                // Deprecated alias that returns forNumber's result, null included.
                return forNumber(value);
            }

            /**
             * Only 0 and 1 are known; any other number, such as 2, returns null, and
             * getSupportLevel on the message then reports UNRECOGNIZED.
             */
            public static SupportLevel forNumber(int value) {
                switch (value) {
                    case 0: return STABLE;
                    case 1: return ALPHA;
                    default: return null;
                }
            }

            /**
             * Runtime-facing number lookup for SupportLevel, the same as the one in Method.
             */
            public static Internal.EnumLiteMap<SupportLevel>
            internalGetValueMap() {
                return internalValueMap;
            }
            /**
             * Delegates to forNumber, so unknown numbers give null here too.
             */
            private static final Internal.EnumLiteMap<
                    SupportLevel> internalValueMap =
                    new Internal.EnumLiteMap<SupportLevel>() {
                        public SupportLevel findValueByNumber(int number) {
                            return SupportLevel.forNumber(number);
                        }
                    };

            /**
             * Indexes the descriptor's value list by ordinal(), which assumes STABLE and ALPHA
             * stay declared in descriptor order ahead of UNRECOGNIZED.
             */
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalStateException(
                            "Can't get the descriptor of an unrecognized enum value.");
                }
                return getDescriptor().getValues().get(ordinal());
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Second enum nested in the Restdefinition descriptor, hence index 1.
                return Restdefinition.getDescriptor().getEnumTypes().get(1);
            }

            /**
             * Cached array so valueOf avoids cloning values() on each lookup.
             */
            private static final SupportLevel[] VALUES = values();

            /**
             * Accepts only entries of this enum's descriptor and maps index -1 to UNRECOGNIZED;
             * any other index selects from VALUES in declaration order.
             */
            public static SupportLevel valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                if (desc.getIndex() == -1) {
                    return UNRECOGNIZED;
                }
                return VALUES[desc.getIndex()];
            }

            /**
             * The wire number each constant was declared with.
             */
            private final int value;

            private SupportLevel(int value) {
                this.value = value;
            }
        }

        /**
         * Protobuf enum {@code tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType}
         */
        public enum AllowedTrustedTicketType
                implements ProtocolMessageEnum {
            /**
             * <code>NONE = 0;</code>
             */
            NONE(0),
            /**
             * <code>ALL = 1;</code>
             */
            ALL(1),
            /**
             * <code>UNRESTRICTED = 2;</code>
             */
            UNRESTRICTED(2),
            /**
             * Used when a parsed message holds a number other than 0, 1 or 2 for this field.
             */
            UNRECOGNIZED(-1),
            ;

            /**
             * <code>NONE = 0;</code>
             */
            public static final int NONE_VALUE = 0;
            /**
             * <code>ALL = 1;</code>
             */
            public static final int ALL_VALUE = 1;
            /**
             * <code>UNRESTRICTED = 2;</code>
             */
            public static final int UNRESTRICTED_VALUE = 2;


            /**
             * Throws for UNRECOGNIZED. NONE returns 0, which is the default that writeTo skips.
             */
            public final int getNumber() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalArgumentException(
                            "Can't get the number of an unknown enum value.");
                }
                return value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @Deprecated
            public static AllowedTrustedTicketType valueOf(int value) {
                // Deprecated alias that returns the same result as forNumber.
                return forNumber(value);
            }

            /**
             * Known numbers are 0, 1 and 2; for example forNumber(1) is ALL and forNumber(5) is
             * null.
             */
            public static AllowedTrustedTicketType forNumber(int value) {
                switch (value) {
                    case 0: return NONE;
                    case 1: return ALL;
                    case 2: return UNRESTRICTED;
                    default: return null;
                }
            }

            /**
             * Runtime-facing lookup used when the enum is resolved generically.
             */
            public static Internal.EnumLiteMap<AllowedTrustedTicketType>
            internalGetValueMap() {
                return internalValueMap;
            }
            /**
             * Delegates to forNumber, so the null result for unknown numbers carries through.
             */
            private static final Internal.EnumLiteMap<
                    AllowedTrustedTicketType> internalValueMap =
                    new Internal.EnumLiteMap<AllowedTrustedTicketType>() {
                        public AllowedTrustedTicketType findValueByNumber(int number) {
                            return AllowedTrustedTicketType.forNumber(number);
                        }
                    };

            /**
             * Relies on the declaration order of NONE, ALL and UNRESTRICTED matching the
             * descriptor's value order, with UNRECOGNIZED excluded by the check below.
             */
            public final Descriptors.EnumValueDescriptor
            getValueDescriptor() {
                if (this == UNRECOGNIZED) {
                    throw new IllegalStateException(
                            "Can't get the descriptor of an unrecognized enum value.");
                }
                return getDescriptor().getValues().get(ordinal());
            }
            public final Descriptors.EnumDescriptor
            getDescriptorForType() {
                return getDescriptor();
            }
            public static final Descriptors.EnumDescriptor
            getDescriptor() {
                // Third nested enum of Restdefinition in the descriptor, hence index 2.
                return Restdefinition.getDescriptor().getEnumTypes().get(2);
            }

            /**
             * Cached constants, indexed by descriptor index in valueOf.
             */
            private static final AllowedTrustedTicketType[] VALUES = values();

            /**
             * Converts a descriptor entry to a constant. A foreign enum's entry is rejected, and
             * index -1 means UNRECOGNIZED.
             */
            public static AllowedTrustedTicketType valueOf(
                    Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException(
                            "EnumValueDescriptor is not for this type.");
                }
                if (desc.getIndex() == -1) {
                    return UNRECOGNIZED;
                }
                return VALUES[desc.getIndex()];
            }

            /**
             * Declared wire number, used by getNumber and by the message builders' enum setters.
             */
            private final int value;

            private AllowedTrustedTicketType(int value) {
                this.value = value;
            }
        }

        /**
         * Field-number constants match the numbers written by writeTo and the tags decoded in
         * Builder.mergeFrom (field 1 arrives as tag 10).
         */
        public static final int URL_FIELD_NUMBER = 1;
        /**
         * Holds either a String or a UTF-8 ByteString, and the getters swap one for the other on
         * demand. It is volatile so a converted value written by one thread is fully visible to
         * others. Two threads converting at once store equal values, so the race does not change
         * what readers see.
         */
        private volatile Object url_ = "";
        /**
         * <code>string url = 1;</code>
         * @return The url.
         */
        public String getUrl() {
            // Returns the cached String directly. Otherwise it decodes the ByteString and caches
            // the result, so later calls skip decoding.
            Object ref = url_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                // Decoding assumes valid UTF-8. Parsing uses readStringRequireUtf8 and the byte
                // setters run checkByteStringIsUtf8, so invalid bytes are rejected before they
                // reach this field.
                String s = bs.toStringUtf8();
                url_ = s;
                return s;
            }
        }
        /**
         * <code>string url = 1;</code>
         * @return The bytes for url.
         */
        public com.google.protobuf.ByteString
        getUrlBytes() {
            // Mirror of getUrl: it encodes a cached String once and stores the ByteString in its
            // place. Alternating getUrl and getUrlBytes calls can therefore flip the cached form
            // back and forth.
            Object ref = url_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                url_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        /**
         * Used as the wire tag base for the method field and as a hash salt in hashCode.
         */
        public static final int METHOD_FIELD_NUMBER = 2;
        /**
         * Raw wire number rather than the enum, so a number missing from Method survives parse,
         * merge and re-serialization unchanged.
         */
        private int method_ = 0;
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
         * @return The enum numeric value on the wire for method.
         */
        @Override public int getMethodValue() {
            // Returns the stored number as is, even when it names no Method constant.
            return method_;
        }
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
         * @return The method.
         */
        @Override public Method getMethod() {
            // Converts on each call. forNumber's null for an unknown number is replaced with
            // UNRECOGNIZED, so this getter never returns null.
            Method result = Method.forNumber(method_);
            return result == null ? Method.UNRECOGNIZED : result;
        }

        public static final int LATEST_FIELD_NUMBER = 3;
        /**
         * A false value counts as unset: writeTo omits it and mergeFrom from another message does
         * not copy it.
         */
        private boolean latest_ = false;
        /**
         * <code>bool latest = 3;</code>
         * @return The latest.
         */
        @Override
        public boolean getLatest() {
            return latest_;
        }

        public static final int FEATURE_FLAG_FIELD_NUMBER = 4;
        private volatile Object featureFlag_ = "";
        /**
         * <code>string feature_flag = 4;</code>
         * @return The featureFlag.
         */
        public String getFeatureFlag() {
            // Same lazy decode-and-cache as getUrl: a ByteString is decoded once and replaced by
            // the resulting String.
            Object ref = featureFlag_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                featureFlag_ = s;
                return s;
            }
        }
        /**
         * <code>string feature_flag = 4;</code>
         * @return The bytes for featureFlag.
         */
        public com.google.protobuf.ByteString
        getFeatureFlagBytes() {
            // Encodes the String form once and caches the ByteString for later byte-level reads
            // and writes.
            Object ref = featureFlag_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                featureFlag_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int IS_UNAUTHENTICATED_FIELD_NUMBER = 5;
        /**
         * Defaults to false. Like the other booleans, it is written only when true.
         */
        private boolean isUnauthenticated_ = false;
        /**
         * <code>bool is_unauthenticated = 5;</code>
         * @return The isUnauthenticated.
         */
        @Override
        public boolean getIsUnauthenticated() {
            return isUnauthenticated_;
        }

        public static final int REQUEST_BODY_MAPPING_FIELD_NAME_FIELD_NUMBER = 6;
        private volatile Object requestBodyMappingFieldName_ = "";
        /**
         * <code>string request_body_mapping_field_name = 6;</code>
         * @return The requestBodyMappingFieldName.
         */
        public String getRequestBodyMappingFieldName() {
            // Decodes a cached ByteString at most once; later calls return the cached String.
            Object ref = requestBodyMappingFieldName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                requestBodyMappingFieldName_ = s;
                return s;
            }
        }
        /**
         * <code>string request_body_mapping_field_name = 6;</code>
         * @return The bytes for requestBodyMappingFieldName.
         */
        public com.google.protobuf.ByteString
        getRequestBodyMappingFieldNameBytes() {
            // Caches the UTF-8 encoding in place of the String, the same swap used by the other
            // string fields.
            Object ref = requestBodyMappingFieldName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                requestBodyMappingFieldName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int RESPONSE_BODY_MAPPING_FIELD_NAME_FIELD_NUMBER = 7;
        private volatile Object responseBodyMappingFieldName_ = "";
        /**
         * <code>string response_body_mapping_field_name = 7;</code>
         * @return The responseBodyMappingFieldName.
         */
        public String getResponseBodyMappingFieldName() {
            // Lazy conversion to String with caching, matching the other string getters.
            Object ref = responseBodyMappingFieldName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                responseBodyMappingFieldName_ = s;
                return s;
            }
        }
        /**
         * <code>string response_body_mapping_field_name = 7;</code>
         * @return The bytes for responseBodyMappingFieldName.
         */
        public com.google.protobuf.ByteString
        getResponseBodyMappingFieldNameBytes() {
            // Caches the encoded form; writeTo can then emit it without encoding again.
            Object ref = responseBodyMappingFieldName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                responseBodyMappingFieldName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int RPC_METHOD_NAME_FIELD_NUMBER = 8;
        private volatile Object rpcMethodName_ = "";
        /**
         * <code>string rpc_method_name = 8;</code>
         * @return The rpcMethodName.
         */
        public String getRpcMethodName() {
            // Returns the String form, decoding and caching it if the field currently holds bytes.
            Object ref = rpcMethodName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                rpcMethodName_ = s;
                return s;
            }
        }
        /**
         * <code>string rpc_method_name = 8;</code>
         * @return The bytes for rpcMethodName.
         */
        public com.google.protobuf.ByteString
        getRpcMethodNameBytes() {
            // Returns the byte form, encoding and caching it if the field currently holds a
            // String.
            Object ref = rpcMethodName_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                rpcMethodName_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int ALLOWED_TRUSTED_TICKETS_FIELD_NUMBER = 9;
        /**
         * Raw wire number for the AllowedTrustedTicketType field, kept as an int so unknown
         * numbers are not lost.
         */
        private int allowedTrustedTickets_ = 0;
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
         * @return The enum numeric value on the wire for allowedTrustedTickets.
         */
        @Override public int getAllowedTrustedTicketsValue() {
            return allowedTrustedTickets_;
        }
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
         * @return The allowedTrustedTickets.
         */
        @Override public AllowedTrustedTicketType getAllowedTrustedTickets() {
            // Maps the stored number to a constant, using UNRECOGNIZED for numbers outside 0 to 2;
            // for example a stored 4 yields UNRECOGNIZED.
            AllowedTrustedTicketType result = AllowedTrustedTicketType.forNumber(allowedTrustedTickets_);
            return result == null ? AllowedTrustedTicketType.UNRECOGNIZED : result;
        }

        public static final int SUPPORT_LEVEL_FIELD_NUMBER = 10;
        /**
         * Raw wire number for SupportLevel; 0 (STABLE) is the default and is not written.
         */
        private int supportLevel_ = 0;
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
         * @return The enum numeric value on the wire for supportLevel.
         */
        @Override public int getSupportLevelValue() {
            return supportLevel_;
        }
        /**
         * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
         * @return The supportLevel.
         */
        @Override public SupportLevel getSupportLevel() {
            // A stored number of 3 has no constant, so this returns UNRECOGNIZED while
            // getSupportLevelValue still returns 3.
            SupportLevel result = SupportLevel.forNumber(supportLevel_);
            return result == null ? SupportLevel.UNRECOGNIZED : result;
        }

        public static final int OAUTH_SCOPES_FIELD_NUMBER = 11;
        /**
         * In a built message this list cannot be modified: buildPartial0 calls makeImmutable
         * before handing it over, and the default is the shared immutable empty list.
         */
        private LazyStringArrayList oauthScopes_ =
                LazyStringArrayList.emptyList();
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @return A list containing the oauthScopes.
         */
        public ProtocolStringList
        getOauthScopesList() {
            // Returns the backing list itself, without copying; the list refuses changes because
            // it was made immutable when built.
            return oauthScopes_;
        }
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @return The count of oauthScopes.
         */
        public int getOauthScopesCount() {
            return oauthScopes_.size();
        }
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @param index The index of the element to return.
         * @return The oauthScopes at the given index.
         */
        public String getOauthScopes(int index) {
            // Delegates to the list, so an index outside 0 to count-1 throws
            // IndexOutOfBoundsException.
            return oauthScopes_.get(index);
        }
        /**
         * <code>repeated string oauth_scopes = 11;</code>
         * @param index The index of the value to return.
         * @return The bytes of the oauthScopes at the given index.
         */
        public com.google.protobuf.ByteString
        getOauthScopesBytes(int index) {
            // Gives the element's UTF-8 bytes, with the lazy list handling any conversion between
            // String and ByteString.
            return oauthScopes_.getByteString(index);
        }

        public static final int USAGE_BASED_LICENSING_INFO_FIELD_NUMBER = 12;
        /**
         * Null when the field was never set. Callers go through the getters, which substitute the
         * default instance.
         */
        private UsageBasedLicensingInfo usageBasedLicensingInfo_;
        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         * @return Whether the usageBasedLicensingInfo field is set.
         */
        @Override
        public boolean hasUsageBasedLicensingInfo() {
            // Presence comes from the bit, not from a null check. A field set to an all-default
            // submessage still reports true.
            return ((bitField0_ & 0x00000001) != 0);
        }
        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         * @return The usageBasedLicensingInfo.
         */
        @Override
        public UsageBasedLicensingInfo getUsageBasedLicensingInfo() {
            // Never returns null. An unset field reads as the default instance, so
            // getUsageBasedLicensingInfo().getWorkType() returns an empty string rather than
            // throwing.
            return usageBasedLicensingInfo_ == null ? UsageBasedLicensingInfo.getDefaultInstance() : usageBasedLicensingInfo_;
        }
        /**
         * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
         */
        @Override
        public UsageBasedLicensingInfoOrBuilder getUsageBasedLicensingInfoOrBuilder() {
            // On an immutable message the OrBuilder view is the message itself, with the same
            // default-instance fallback.
            return usageBasedLicensingInfo_ == null ? UsageBasedLicensingInfo.getDefaultInstance() : usageBasedLicensingInfo_;
        }

        /**
         * Three-state memo: -1 means not yet computed, 1 means initialized, 0 means not
         * initialized.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * With no required fields to check, the first call records 1 and every call returns true.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes fields in ascending field-number order and skips each singular field that holds
         * its default. A message with every field at its default therefore writes only its unknown
         * fields, if any.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            // isStringEmpty inspects whichever form is cached, String or ByteString, so nothing is
            // converted just to test for emptiness.
            if (!GeneratedMessageV3.isStringEmpty(url_)) {
                GeneratedMessageV3.writeString(output, 1, url_);
            }
            // HTTP_GET is number 0, the default. A stored 0 is not written, and a reader of the
            // output sees the field as 0, which is HTTP_GET again.
            if (method_ != Method.HTTP_GET.getNumber()) {
                output.writeEnum(2, method_);
            }
            // A false latest flag is omitted; only true adds the tag and one value byte.
            if (latest_ != false) {
                output.writeBool(3, latest_);
            }
            if (!GeneratedMessageV3.isStringEmpty(featureFlag_)) {
                GeneratedMessageV3.writeString(output, 4, featureFlag_);
            }
            if (isUnauthenticated_ != false) {
                output.writeBool(5, isUnauthenticated_);
            }
            if (!GeneratedMessageV3.isStringEmpty(requestBodyMappingFieldName_)) {
                GeneratedMessageV3.writeString(output, 6, requestBodyMappingFieldName_);
            }
            if (!GeneratedMessageV3.isStringEmpty(responseBodyMappingFieldName_)) {
                GeneratedMessageV3.writeString(output, 7, responseBodyMappingFieldName_);
            }
            if (!GeneratedMessageV3.isStringEmpty(rpcMethodName_)) {
                GeneratedMessageV3.writeString(output, 8, rpcMethodName_);
            }
            // NONE (0) is not written, so a message with this field at NONE is byte-identical to
            // one that never set it.
            if (allowedTrustedTickets_ != AllowedTrustedTicketType.NONE.getNumber()) {
                output.writeEnum(9, allowedTrustedTickets_);
            }
            // STABLE (0) is treated the same way: only non-zero support levels reach the output.
            if (supportLevel_ != SupportLevel.STABLE.getNumber()) {
                output.writeEnum(10, supportLevel_);
            }
            // Each scope becomes its own field-11 record, in list order, and empty strings are
            // written too. getRaw passes the stored form to writeString without converting it
            // first.
            for (int i = 0; i < oauthScopes_.size(); i++) {
                GeneratedMessageV3.writeString(output, 11, oauthScopes_.getRaw(i));
            }
            // Uses the presence bit, so a present but all-default submessage is still written, as
            // a tag followed by a zero length.
            if (((bitField0_ & 0x00000001) != 0)) {
                output.writeMessage(12, getUsageBasedLicensingInfo());
            }
            // Unknown fields kept from parsing are written after all known fields, so data from
            // fields this schema lacks is passed on.
            getUnknownFields().writeTo(output);
        }

        /**
         * Memoized in memoizedSize, where -1 means not yet computed. Caching is valid because a
         * built message does not change.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            // computeStringSize counts the tag byte, the length prefix and the UTF-8 bytes. For
            // url "/a", that is 1 + 1 + 2 = 4 bytes.
            if (!GeneratedMessageV3.isStringEmpty(url_)) {
                size += GeneratedMessageV3.computeStringSize(1, url_);
            }
            // Zero-valued enums add nothing, matching the skip in writeTo, so the computed size
            // equals the bytes writeTo emits.
            if (method_ != Method.HTTP_GET.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(2, method_);
            }
            if (latest_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(3, latest_);
            }
            if (!GeneratedMessageV3.isStringEmpty(featureFlag_)) {
                size += GeneratedMessageV3.computeStringSize(4, featureFlag_);
            }
            if (isUnauthenticated_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(5, isUnauthenticated_);
            }
            if (!GeneratedMessageV3.isStringEmpty(requestBodyMappingFieldName_)) {
                size += GeneratedMessageV3.computeStringSize(6, requestBodyMappingFieldName_);
            }
            if (!GeneratedMessageV3.isStringEmpty(responseBodyMappingFieldName_)) {
                size += GeneratedMessageV3.computeStringSize(7, responseBodyMappingFieldName_);
            }
            if (!GeneratedMessageV3.isStringEmpty(rpcMethodName_)) {
                size += GeneratedMessageV3.computeStringSize(8, rpcMethodName_);
            }
            if (allowedTrustedTickets_ != AllowedTrustedTicketType.NONE.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(9, allowedTrustedTickets_);
            }
            if (supportLevel_ != SupportLevel.STABLE.getNumber()) {
                size += CodedOutputStream
                        .computeEnumSize(10, supportLevel_);
            }
            {
                // Sums each element's length prefix and payload without tags. For scopes "read"
                // and "write" this is (1+4) + (1+5) = 11.
                int dataSize = 0;
                for (int i = 0; i < oauthScopes_.size(); i++) {
                    dataSize += computeStringSizeNoTag(oauthScopes_.getRaw(i));
                }
                size += dataSize;
                // Adds one byte per element for the tag, since field 11 with wire type 2 gives tag
                // 90, which fits in a single varint byte. The example above totals 11 + 2 = 13.
                size += 1 * getOauthScopesList().size();
            }
            // computeMessageSize counts the tag, the nested length prefix and the nested message's
            // own serialized size.
            if (((bitField0_ & 0x00000001) != 0)) {
                size += CodedOutputStream
                        .computeMessageSize(12, getUsageBasedLicensingInfo());
            }
            size += getUnknownFields().getSerializedSize();
            // Stored only after the full sum, so a partially computed value is never cached.
            memoizedSize = size;
            return size;
        }

        /**
         * Field-by-field comparison. Strings are compared in decoded form, so a String-backed
         * field equals a ByteString-backed one with the same text. Any object that is not a
         * Restdefinition goes to the base class comparison.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Restdefinition)) {
                return super.equals(obj);
            }
            Restdefinition other = (Restdefinition) obj;

            if (!getUrl()
                    .equals(other.getUrl())) return false;
            // Enum fields are compared as raw numbers, so two different unknown numbers count as
            // unequal even though both read as UNRECOGNIZED.
            if (method_ != other.method_) return false;
            if (getLatest()
                    != other.getLatest()) return false;
            if (!getFeatureFlag()
                    .equals(other.getFeatureFlag())) return false;
            if (getIsUnauthenticated()
                    != other.getIsUnauthenticated()) return false;
            if (!getRequestBodyMappingFieldName()
                    .equals(other.getRequestBodyMappingFieldName())) return false;
            if (!getResponseBodyMappingFieldName()
                    .equals(other.getResponseBodyMappingFieldName())) return false;
            if (!getRpcMethodName()
                    .equals(other.getRpcMethodName())) return false;
            if (allowedTrustedTickets_ != other.allowedTrustedTickets_) return false;
            if (supportLevel_ != other.supportLevel_) return false;
            if (!getOauthScopesList()
                    .equals(other.getOauthScopesList())) return false;
            // Presence is compared before contents. An unset field and a field set to the default
            // instance are therefore unequal, even though both getters return equal values.
            if (hasUsageBasedLicensingInfo() != other.hasUsageBasedLicensingInfo()) return false;
            if (hasUsageBasedLicensingInfo()) {
                if (!getUsageBasedLicensingInfo()
                        .equals(other.getUsageBasedLicensingInfo())) return false;
            }
            // Unknown fields count too, so two messages parsed from inputs with different
            // unrecognized fields are unequal.
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * Cached in memoizedHashCode, where 0 means not computed, so a message whose real hash is
         * 0 recomputes it on every call. Each field mixes in its field number and then its value,
         * using different primes.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            // The descriptor's hash is mixed in first, so different message types with identical
            // field values still tend to hash differently.
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + URL_FIELD_NUMBER;
            hash = (53 * hash) + getUrl().hashCode();
            hash = (37 * hash) + METHOD_FIELD_NUMBER;
            hash = (53 * hash) + method_;
            hash = (37 * hash) + LATEST_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getLatest());
            hash = (37 * hash) + FEATURE_FLAG_FIELD_NUMBER;
            hash = (53 * hash) + getFeatureFlag().hashCode();
            hash = (37 * hash) + IS_UNAUTHENTICATED_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getIsUnauthenticated());
            hash = (37 * hash) + REQUEST_BODY_MAPPING_FIELD_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getRequestBodyMappingFieldName().hashCode();
            hash = (37 * hash) + RESPONSE_BODY_MAPPING_FIELD_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getResponseBodyMappingFieldName().hashCode();
            hash = (37 * hash) + RPC_METHOD_NAME_FIELD_NUMBER;
            hash = (53 * hash) + getRpcMethodName().hashCode();
            hash = (37 * hash) + ALLOWED_TRUSTED_TICKETS_FIELD_NUMBER;
            hash = (53 * hash) + allowedTrustedTickets_;
            hash = (37 * hash) + SUPPORT_LEVEL_FIELD_NUMBER;
            hash = (53 * hash) + supportLevel_;
            // Empty lists and unset submessages add nothing, matching equals, where those cases
            // compare equal by default.
            if (getOauthScopesCount() > 0) {
                hash = (37 * hash) + OAUTH_SCOPES_FIELD_NUMBER;
                hash = (53 * hash) + getOauthScopesList().hashCode();
            }
            if (hasUsageBasedLicensingInfo()) {
                hash = (37 * hash) + USAGE_BASED_LICENSING_INFO_FIELD_NUMBER;
                hash = (53 * hash) + getUsageBasedLicensingInfo().hashCode();
            }
            // Unknown fields are included last with their own multiplier, as in equals.
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom overload hands the input to PARSER. The ByteBuffer, ByteString and
         * byte-array forms throw InvalidProtocolBufferException on malformed data.
         */
        public static Restdefinition parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static Restdefinition parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static Restdefinition parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static Restdefinition parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static Restdefinition parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static Restdefinition parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream forms go through parseWithIOException, which lets a plain IOException from the
         * stream surface as itself rather than wrapped.
         */
        public static Restdefinition parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static Restdefinition parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then exactly that many bytes as one message, the
         * framing that writeDelimitedTo produces, so several messages can share one stream.
         */
        public static Restdefinition parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static Restdefinition parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Parses from an existing CodedInputStream, continuing from wherever the caller's stream
         * currently is.
         */
        public static Restdefinition parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static Restdefinition parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Starting from DEFAULT_INSTANCE takes the toBuilder shortcut, giving an empty Builder
         * without a merge.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * The merge copies only the prototype's non-default fields, which, on an empty builder,
         * reproduces the prototype's state.
         */
        public static Builder newBuilder(Restdefinition prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // The default instance has nothing to merge, so it gets a plain new Builder; any other
            // message is merged in field by field.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        /**
         * Builders made here are tied to a parent, so edits to them mark the enclosing builder as
         * changed.
         */
        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code tableau.microservices.gateway.common.v1.Restdefinition}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                RestdefinitionOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message class, read from the outer static field.
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the accessor table with the message, so reflective get and set on the
                // builder use the same name mapping.
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_Restdefinition_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                Restdefinition.class, Restdefinition.Builder.class);
            }

            // Construct using com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.Restdefinition.newBuilder()
            private Builder() {
                // Usually does nothing; it creates the nested field builder only when the
                // runtime's alwaysUseFieldBuilders flag is on.
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }
            /**
             * When the flag is on, the nested licensing-info builder is created up front, so code
             * paths that use field builders run even if the field is never touched.
             */
            private void maybeForceBuilderInitialization() {
                if (GeneratedMessageV3
                        .alwaysUseFieldBuilders) {
                    getUsageBasedLicensingInfoFieldBuilder();
                }
            }
            /**
             * Resets every field and the presence bits to match a fresh builder. Disposing the
             * nested builder detaches it from this parent, so later edits to it no longer mark
             * this builder as changed.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                url_ = "";
                method_ = 0;
                latest_ = false;
                featureFlag_ = "";
                isUnauthenticated_ = false;
                requestBodyMappingFieldName_ = "";
                responseBodyMappingFieldName_ = "";
                rpcMethodName_ = "";
                allowedTrustedTickets_ = 0;
                supportLevel_ = 0;
                oauthScopes_ =
                        LazyStringArrayList.emptyList();
                usageBasedLicensingInfo_ = null;
                if (usageBasedLicensingInfoBuilder_ != null) {
                    usageBasedLicensingInfoBuilder_.dispose();
                    usageBasedLicensingInfoBuilder_ = null;
                }
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor;
            }

            @Override
            public Restdefinition getDefaultInstanceForType() {
                return Restdefinition.getDefaultInstance();
            }

            /**
             * buildPartial followed by an initialization check. Since isInitialized on the new
             * message returns true, the exception branch is not reached for this type.
             */
            @Override
            public Restdefinition build() {
                Restdefinition result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public Restdefinition buildPartial() {
                // Starts from a message whose field initializers hold the defaults. Only the
                // fields whose builder bits are set are then overwritten.
                Restdefinition result = new Restdefinition(this);
                // When no bit is set, the copy step is skipped entirely and the result equals the
                // default instance in content.
                if (bitField0_ != 0) { buildPartial0(result); }
                // Marks the builder clean, so the next change notifies the parent again.
                onBuilt();
                return result;
            }

            /**
             * Copies each field whose builder bit is set: 0x1 url, 0x2 method, 0x4 latest, 0x8
             * featureFlag, 0x10 isUnauthenticated, 0x20 request mapping, 0x40 response mapping,
             * 0x80 rpcMethodName, 0x100 allowedTrustedTickets, 0x200 supportLevel, 0x400 scopes,
             * 0x800 licensing info. For example, builder bits 0x801 copy url and the licensing
             * info and set result.bitField0_ to 0x1.
             */
            private void buildPartial0(Restdefinition result) {
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.url_ = url_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.method_ = method_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.latest_ = latest_;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.featureFlag_ = featureFlag_;
                }
                if (((from_bitField0_ & 0x00000010) != 0)) {
                    result.isUnauthenticated_ = isUnauthenticated_;
                }
                if (((from_bitField0_ & 0x00000020) != 0)) {
                    result.requestBodyMappingFieldName_ = requestBodyMappingFieldName_;
                }
                if (((from_bitField0_ & 0x00000040) != 0)) {
                    result.responseBodyMappingFieldName_ = responseBodyMappingFieldName_;
                }
                if (((from_bitField0_ & 0x00000080) != 0)) {
                    result.rpcMethodName_ = rpcMethodName_;
                }
                if (((from_bitField0_ & 0x00000100) != 0)) {
                    result.allowedTrustedTickets_ = allowedTrustedTickets_;
                }
                if (((from_bitField0_ & 0x00000200) != 0)) {
                    result.supportLevel_ = supportLevel_;
                }
                if (((from_bitField0_ & 0x00000400) != 0)) {
                    // Freezes the list before the message shares it. A later edit on this builder
                    // then finds it unmodifiable and copies it first, so the built message's list
                    // is not changed.
                    oauthScopes_.makeImmutable();
                    result.oauthScopes_ = oauthScopes_;
                }
                int to_bitField0_ = 0;
                if (((from_bitField0_ & 0x00000800) != 0)) {
                    // Takes the plain stored message when no nested builder exists, otherwise
                    // builds a snapshot from the nested builder, so later nested edits do not
                    // reach this message.
                    result.usageBasedLicensingInfo_ = usageBasedLicensingInfoBuilder_ == null
                            ? usageBasedLicensingInfo_
                            : usageBasedLicensingInfoBuilder_.build();
                    // The builder's bit 0x800 becomes bit 0x1 in the message, the only presence
                    // bit the message keeps.
                    to_bitField0_ |= 0x00000001;
                }
                result.bitField0_ |= to_bitField0_;
            }

            /**
             * These overrides only narrow the return type to Builder for chaining; the work is
             * done by the base class's reflection-driven versions.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            /**
             * Uses the typed merge when given a Restdefinition. Any other message type falls back
             * to the base class's descriptor-driven merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof Restdefinition) {
                    return mergeFrom((Restdefinition)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Merges field by field: singular fields are overwritten only when the other message's
             * value is not the default, scopes are appended, and the licensing info is merged
             * recursively. For example, a builder with url "/a" merged with a message whose url is
             * empty keeps "/a".
             */
            public Builder mergeFrom(Restdefinition other) {
                // Identity check against the default instance, which has nothing to contribute, so
                // the merge can return early.
                if (other == Restdefinition.getDefaultInstance()) return this;
                if (!other.getUrl().isEmpty()) {
                    // Copies the stored form (String or ByteString) directly, with no decoding and
                    // no UTF-8 check, since the source already holds valid data.
                    url_ = other.url_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                // Compares and copies raw numbers, so an unknown enum number in the other message
                // carries over.
                if (other.method_ != 0) {
                    setMethodValue(other.getMethodValue());
                }
                if (other.getLatest() != false) {
                    setLatest(other.getLatest());
                }
                if (!other.getFeatureFlag().isEmpty()) {
                    featureFlag_ = other.featureFlag_;
                    bitField0_ |= 0x00000008;
                    onChanged();
                }
                if (other.getIsUnauthenticated() != false) {
                    setIsUnauthenticated(other.getIsUnauthenticated());
                }
                if (!other.getRequestBodyMappingFieldName().isEmpty()) {
                    requestBodyMappingFieldName_ = other.requestBodyMappingFieldName_;
                    bitField0_ |= 0x00000020;
                    onChanged();
                }
                if (!other.getResponseBodyMappingFieldName().isEmpty()) {
                    responseBodyMappingFieldName_ = other.responseBodyMappingFieldName_;
                    bitField0_ |= 0x00000040;
                    onChanged();
                }
                if (!other.getRpcMethodName().isEmpty()) {
                    rpcMethodName_ = other.rpcMethodName_;
                    bitField0_ |= 0x00000080;
                    onChanged();
                }
                if (other.allowedTrustedTickets_ != 0) {
                    setAllowedTrustedTicketsValue(other.getAllowedTrustedTicketsValue());
                }
                if (other.supportLevel_ != 0) {
                    setSupportLevelValue(other.getSupportLevelValue());
                }
                // When this builder has no scopes yet it shares the other message's immutable
                // list, and a later edit copies it. Otherwise it copies its own list and appends,
                // for example ["a"] merged with ["b","c"] gives ["a","b","c"], keeping duplicates.
                if (!other.oauthScopes_.isEmpty()) {
                    if (oauthScopes_.isEmpty()) {
                        oauthScopes_ = other.oauthScopes_;
                        bitField0_ |= 0x00000400;
                    } else {
                        ensureOauthScopesIsMutable();
                        oauthScopes_.addAll(other.oauthScopes_);
                    }
                    onChanged();
                }
                // Merges into any existing licensing info instead of replacing it; see
                // mergeUsageBasedLicensingInfo.
                if (other.hasUsageBasedLicensingInfo()) {
                    mergeUsageBasedLicensingInfo(other.getUsageBasedLicensingInfo());
                }
                // Unknown fields from the other message are added to this builder's own.
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // With no required fields, a builder can always be built.
                return true;
            }

            /**
             * Reads tags until input ends. Each tag is the field number shifted left three bits
             * combined with the wire type, so field 1 as a string is tag 10 and field 2 as a
             * varint is tag 16. A repeated singular field keeps its last value, scopes are
             * appended, and submessages are merged.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // The registry must be non-null even though these messages declare no extensions.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            // readTag returns 0 at the end of the input, which ends the loop
                            // normally.
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // The read checks the UTF-8 encoding and throws
                                // InvalidProtocolBufferException on invalid bytes, so the string
                                // fields only ever hold valid text.
                                url_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 16: {
                                // readEnum accepts any int, so numbers outside the Method list are
                                // stored as they arrive.
                                method_ = input.readEnum();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 16
                            case 24: {
                                // Tag 24 is field 3 as a varint; any non-zero varint reads as
                                // true.
                                latest_ = input.readBool();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            case 34: {
                                featureFlag_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 34
                            case 40: {
                                isUnauthenticated_ = input.readBool();
                                bitField0_ |= 0x00000010;
                                break;
                            } // case 40
                            case 50: {
                                requestBodyMappingFieldName_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000020;
                                break;
                            } // case 50
                            case 58: {
                                responseBodyMappingFieldName_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000040;
                                break;
                            } // case 58
                            case 66: {
                                rpcMethodName_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000080;
                                break;
                            } // case 66
                            case 72: {
                                // Tag 72 is field 9 as a varint, stored raw like the other enums.
                                allowedTrustedTickets_ = input.readEnum();
                                bitField0_ |= 0x00000100;
                                break;
                            } // case 72
                            case 80: {
                                supportLevel_ = input.readEnum();
                                bitField0_ |= 0x00000200;
                                break;
                            } // case 80
                            // Tag 90 is field 11 as a length-delimited string; each occurrence
                            // appends one scope to the list.
                            case 90: {
                                String s = input.readStringRequireUtf8();
                                // Copies the list if it is shared or frozen before adding, and
                                // sets bit 0x400.
                                ensureOauthScopesIsMutable();
                                oauthScopes_.add(s);
                                break;
                            } // case 90
                            // Tag 98 is field 12 as a length-delimited message. Parsing into the
                            // nested builder means repeated occurrences merge into one message
                            // rather than replacing each other.
                            case 98: {
                                input.readMessage(
                                        getUsageBasedLicensingInfoFieldBuilder().getBuilder(),
                                        extensionRegistry);
                                bitField0_ |= 0x00000800;
                                break;
                            } // case 98
                            default: {
                                // Unrecognized tags are kept as unknown fields. A false return
                                // means an end-group tag was read, which ends this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // If the parse failure wraps an IOException from the underlying stream, that
                    // IOException is rethrown instead.
                    throw e.unwrapIOException();
                } finally {
                    // Runs on success and on failure, so a parent builder learns of the fields
                    // read before an error.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Tracks which fields were set on this builder, using the bit layout listed at
             * buildPartial0; setters set bits, and clear methods and clear() remove them.
             */
            private int bitField0_;

            /**
             * Same dual String/ByteString storage as the message field, converted lazily by the
             * two getters below.
             */
            private Object url_ = "";
            /**
             * <code>string url = 1;</code>
             * @return The url.
             */
            public String getUrl() {
                // Decodes a ByteString once and caches the resulting String in its place.
                Object ref = url_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    url_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string url = 1;</code>
             * @return The bytes for url.
             */
            public com.google.protobuf.ByteString
            getUrlBytes() {
                // Encodes a String once and caches the ByteString in its place.
                Object ref = url_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    url_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string url = 1;</code>
             * @param value The url to set.
             * @return This builder for chaining.
             */
            public Builder setUrl(
                    String value) {
                // Rejects null, because a missing string is represented by the empty string, not
                // by null.
                if (value == null) { throw new NullPointerException(); }
                url_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string url = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearUrl() {
                // Resets to the default instance's value, an empty string, and clears bit 0x1 so
                // buildPartial0 leaves the message's default in place.
                url_ = getDefaultInstance().getUrl();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string url = 1;</code>
             * @param value The bytes for url to set.
             * @return This builder for chaining.
             */
            public Builder setUrlBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Throws IllegalArgumentException for bytes that are not valid UTF-8, before
                // anything is stored.
                checkByteStringIsUtf8(value);
                url_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * Raw enum number for the method field; any int is accepted.
             */
            private int method_ = 0;
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
             * @return The enum numeric value on the wire for method.
             */
            @Override public int getMethodValue() {
                return method_;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
             * @param value The enum numeric value on the wire for method to set.
             * @return This builder for chaining.
             */
            public Builder setMethodValue(int value) {
                // No validation: setMethodValue(9) stores 9, getMethod then reports UNRECOGNIZED,
                // and 9 is written to the wire as is.
                method_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
             * @return The method.
             */
            @Override
            public Method getMethod() {
                Method result = Method.forNumber(method_);
                return result == null ? Method.UNRECOGNIZED : result;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
             * @param value The method to set.
             * @return This builder for chaining.
             */
            public Builder setMethod(Method value) {
                // Null is rejected. Passing UNRECOGNIZED makes getNumber throw
                // IllegalArgumentException, since it has no number to store.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000002;
                method_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.Method method = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearMethod() {
                // Clears the bit and restores 0, which reads as HTTP_GET.
                bitField0_ = (bitField0_ & ~0x00000002);
                method_ = 0;
                onChanged();
                return this;
            }

            /**
             * Defaults to false through Java's field default.
             */
            private boolean latest_ ;
            /**
             * <code>bool latest = 3;</code>
             * @return The latest.
             */
            @Override
            public boolean getLatest() {
                return latest_;
            }
            /**
             * <code>bool latest = 3;</code>
             * @param value The latest to set.
             * @return This builder for chaining.
             */
            public Builder setLatest(boolean value) {

                // Sets the bit even when the value is false; buildPartial0 then copies false,
                // which matches the message default, and writeTo still omits it.
                latest_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>bool latest = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearLatest() {
                // Returns to false and clears bit 0x4, so the built message keeps its default.
                bitField0_ = (bitField0_ & ~0x00000004);
                latest_ = false;
                onChanged();
                return this;
            }

            /**
             * String-or-bytes storage for the feature flag, starting out empty.
             */
            private Object featureFlag_ = "";
            /**
             * <code>string feature_flag = 4;</code>
             * @return The featureFlag.
             */
            public String getFeatureFlag() {
                // Converts bytes to a String once and keeps the String.
                Object ref = featureFlag_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    featureFlag_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string feature_flag = 4;</code>
             * @return The bytes for featureFlag.
             */
            public com.google.protobuf.ByteString
            getFeatureFlagBytes() {
                // Converts a String to bytes once and keeps the bytes.
                Object ref = featureFlag_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    featureFlag_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string feature_flag = 4;</code>
             * @param value The featureFlag to set.
             * @return This builder for chaining.
             */
            public Builder setFeatureFlag(
                    String value) {
                // Null is rejected; an empty string is the way to leave the flag unset.
                if (value == null) { throw new NullPointerException(); }
                featureFlag_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>string feature_flag = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearFeatureFlag() {
                // Restores the empty default and clears bit 0x8.
                featureFlag_ = getDefaultInstance().getFeatureFlag();
                bitField0_ = (bitField0_ & ~0x00000008);
                onChanged();
                return this;
            }
            /**
             * <code>string feature_flag = 4;</code>
             * @param value The bytes for featureFlag to set.
             * @return This builder for chaining.
             */
            public Builder setFeatureFlagBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Invalid UTF-8 is refused with IllegalArgumentException.
                checkByteStringIsUtf8(value);
                featureFlag_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }

            /**
             * Defaults to false and is written only when true.
             */
            private boolean isUnauthenticated_ ;
            /**
             * <code>bool is_unauthenticated = 5;</code>
             * @return The isUnauthenticated.
             */
            @Override
            public boolean getIsUnauthenticated() {
                return isUnauthenticated_;
            }
            /**
             * <code>bool is_unauthenticated = 5;</code>
             * @param value The isUnauthenticated to set.
             * @return This builder for chaining.
             */
            public Builder setIsUnauthenticated(boolean value) {

                // Stores the flag and sets bit 0x10, whatever the value.
                isUnauthenticated_ = value;
                bitField0_ |= 0x00000010;
                onChanged();
                return this;
            }
            /**
             * <code>bool is_unauthenticated = 5;</code>
             * @return This builder for chaining.
             */
            public Builder clearIsUnauthenticated() {
                // Clears bit 0x10 and restores false.
                bitField0_ = (bitField0_ & ~0x00000010);
                isUnauthenticated_ = false;
                onChanged();
                return this;
            }

            /**
             * String-or-bytes storage for the request-body mapping name.
             */
            private Object requestBodyMappingFieldName_ = "";
            /**
             * <code>string request_body_mapping_field_name = 6;</code>
             * @return The requestBodyMappingFieldName.
             */
            public String getRequestBodyMappingFieldName() {
                // Lazily decodes and caches a String view of the stored bytes.
                Object ref = requestBodyMappingFieldName_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    requestBodyMappingFieldName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string request_body_mapping_field_name = 6;</code>
             * @return The bytes for requestBodyMappingFieldName.
             */
            public com.google.protobuf.ByteString
            getRequestBodyMappingFieldNameBytes() {
                // Lazily encodes and caches a byte view of the stored String.
                Object ref = requestBodyMappingFieldName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    requestBodyMappingFieldName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string request_body_mapping_field_name = 6;</code>
             * @param value The requestBodyMappingFieldName to set.
             * @return This builder for chaining.
             */
            public Builder setRequestBodyMappingFieldName(
                    String value) {
                // Null is rejected; the field accepts any string, including an empty one.
                if (value == null) { throw new NullPointerException(); }
                requestBodyMappingFieldName_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }
            /**
             * <code>string request_body_mapping_field_name = 6;</code>
             * @return This builder for chaining.
             */
            public Builder clearRequestBodyMappingFieldName() {
                // Restores the empty default and clears bit 0x20.
                requestBodyMappingFieldName_ = getDefaultInstance().getRequestBodyMappingFieldName();
                bitField0_ = (bitField0_ & ~0x00000020);
                onChanged();
                return this;
            }
            /**
             * <code>string request_body_mapping_field_name = 6;</code>
             * @param value The bytes for requestBodyMappingFieldName to set.
             * @return This builder for chaining.
             */
            public Builder setRequestBodyMappingFieldNameBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Validates UTF-8 before storing the bytes.
                checkByteStringIsUtf8(value);
                requestBodyMappingFieldName_ = value;
                bitField0_ |= 0x00000020;
                onChanged();
                return this;
            }

            /**
             * String-or-bytes storage for the response-body mapping name.
             */
            private Object responseBodyMappingFieldName_ = "";
            /**
             * <code>string response_body_mapping_field_name = 7;</code>
             * @return The responseBodyMappingFieldName.
             */
            public String getResponseBodyMappingFieldName() {
                // Decodes once and caches the String.
                Object ref = responseBodyMappingFieldName_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    responseBodyMappingFieldName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string response_body_mapping_field_name = 7;</code>
             * @return The bytes for responseBodyMappingFieldName.
             */
            public com.google.protobuf.ByteString
            getResponseBodyMappingFieldNameBytes() {
                // Encodes once and caches the bytes.
                Object ref = responseBodyMappingFieldName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    responseBodyMappingFieldName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string response_body_mapping_field_name = 7;</code>
             * @param value The responseBodyMappingFieldName to set.
             * @return This builder for chaining.
             */
            public Builder setResponseBodyMappingFieldName(
                    String value) {
                // Null is rejected; the value is stored and bit 0x40 is set.
                if (value == null) { throw new NullPointerException(); }
                responseBodyMappingFieldName_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }
            /**
             * <code>string response_body_mapping_field_name = 7;</code>
             * @return This builder for chaining.
             */
            public Builder clearResponseBodyMappingFieldName() {
                // Empty default restored; bit 0x40 cleared.
                responseBodyMappingFieldName_ = getDefaultInstance().getResponseBodyMappingFieldName();
                bitField0_ = (bitField0_ & ~0x00000040);
                onChanged();
                return this;
            }
            /**
             * <code>string response_body_mapping_field_name = 7;</code>
             * @param value The bytes for responseBodyMappingFieldName to set.
             * @return This builder for chaining.
             */
            public Builder setResponseBodyMappingFieldNameBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // The UTF-8 check rejects malformed bytes before they are stored.
                checkByteStringIsUtf8(value);
                responseBodyMappingFieldName_ = value;
                bitField0_ |= 0x00000040;
                onChanged();
                return this;
            }

            /**
             * String-or-bytes storage for the RPC method name.
             */
            private Object rpcMethodName_ = "";
            /**
             * <code>string rpc_method_name = 8;</code>
             * @return The rpcMethodName.
             */
            public String getRpcMethodName() {
                // Returns the String form, decoding cached bytes once if needed.
                Object ref = rpcMethodName_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    rpcMethodName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string rpc_method_name = 8;</code>
             * @return The bytes for rpcMethodName.
             */
            public com.google.protobuf.ByteString
            getRpcMethodNameBytes() {
                // Returns the byte form, encoding the cached String once if needed.
                Object ref = rpcMethodName_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    rpcMethodName_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string rpc_method_name = 8;</code>
             * @param value The rpcMethodName to set.
             * @return This builder for chaining.
             */
            public Builder setRpcMethodName(
                    String value) {
                // Null is rejected; the value is stored and bit 0x80 is set.
                if (value == null) { throw new NullPointerException(); }
                rpcMethodName_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }
            /**
             * <code>string rpc_method_name = 8;</code>
             * @return This builder for chaining.
             */
            public Builder clearRpcMethodName() {
                // Empty default restored; bit 0x80 cleared.
                rpcMethodName_ = getDefaultInstance().getRpcMethodName();
                bitField0_ = (bitField0_ & ~0x00000080);
                onChanged();
                return this;
            }
            /**
             * <code>string rpc_method_name = 8;</code>
             * @param value The bytes for rpcMethodName to set.
             * @return This builder for chaining.
             */
            public Builder setRpcMethodNameBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Invalid UTF-8 causes IllegalArgumentException.
                checkByteStringIsUtf8(value);
                rpcMethodName_ = value;
                bitField0_ |= 0x00000080;
                onChanged();
                return this;
            }

            /**
             * Raw number for allowedTrustedTickets, starting at 0 (NONE).
             */
            private int allowedTrustedTickets_ = 0;
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
             * @return The enum numeric value on the wire for allowedTrustedTickets.
             */
            @Override public int getAllowedTrustedTicketsValue() {
                return allowedTrustedTickets_;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
             * @param value The enum numeric value on the wire for allowedTrustedTickets to set.
             * @return This builder for chaining.
             */
            public Builder setAllowedTrustedTicketsValue(int value) {
                // Any int is stored unchecked; numbers outside 0 to 2 later read as UNRECOGNIZED.
                allowedTrustedTickets_ = value;
                bitField0_ |= 0x00000100;
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
             * @return The allowedTrustedTickets.
             */
            @Override
            public AllowedTrustedTicketType getAllowedTrustedTickets() {
                // Maps the stored number to a constant, falling back to UNRECOGNIZED.
                AllowedTrustedTicketType result = AllowedTrustedTicketType.forNumber(allowedTrustedTickets_);
                return result == null ? AllowedTrustedTicketType.UNRECOGNIZED : result;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
             * @param value The allowedTrustedTickets to set.
             * @return This builder for chaining.
             */
            public Builder setAllowedTrustedTickets(AllowedTrustedTicketType value) {
                // Null is rejected, and UNRECOGNIZED fails inside getNumber because it has no
                // number.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000100;
                allowedTrustedTickets_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.AllowedTrustedTicketType allowed_trusted_tickets = 9;</code>
             * @return This builder for chaining.
             */
            public Builder clearAllowedTrustedTickets() {
                // Clears bit 0x100 and restores 0, which reads as NONE.
                bitField0_ = (bitField0_ & ~0x00000100);
                allowedTrustedTickets_ = 0;
                onChanged();
                return this;
            }

            /**
             * Raw number for supportLevel, starting at 0 (STABLE).
             */
            private int supportLevel_ = 0;
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
             * @return The enum numeric value on the wire for supportLevel.
             */
            @Override public int getSupportLevelValue() {
                return supportLevel_;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
             * @param value The enum numeric value on the wire for supportLevel to set.
             * @return This builder for chaining.
             */
            public Builder setSupportLevelValue(int value) {
                // Stores any int unchecked; for example 5 later reads as UNRECOGNIZED and is still
                // written as 5.
                supportLevel_ = value;
                bitField0_ |= 0x00000200;
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
             * @return The supportLevel.
             */
            @Override
            public SupportLevel getSupportLevel() {
                // Converts the stored number, with UNRECOGNIZED for anything but 0 and 1.
                SupportLevel result = SupportLevel.forNumber(supportLevel_);
                return result == null ? SupportLevel.UNRECOGNIZED : result;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
             * @param value The supportLevel to set.
             * @return This builder for chaining.
             */
            public Builder setSupportLevel(SupportLevel value) {
                // Null is rejected; UNRECOGNIZED throws from getNumber.
                if (value == null) {
                    throw new NullPointerException();
                }
                bitField0_ |= 0x00000200;
                supportLevel_ = value.getNumber();
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.Restdefinition.SupportLevel support_level = 10;</code>
             * @return This builder for chaining.
             */
            public Builder clearSupportLevel() {
                // Clears bit 0x200 and restores STABLE's number, 0.
                bitField0_ = (bitField0_ & ~0x00000200);
                supportLevel_ = 0;
                onChanged();
                return this;
            }

            /**
             * Starts as the shared immutable empty list and is copied on the first mutation.
             */
            private LazyStringArrayList oauthScopes_ =
                    LazyStringArrayList.emptyList();
            /**
             * Copy-on-write: if the current list is frozen or shared, it is replaced by a private
             * modifiable copy. It also sets bit 0x400, so any caller that mutates the list marks
             * it for copying in buildPartial0.
             */
            private void ensureOauthScopesIsMutable() {
                if (!oauthScopes_.isModifiable()) {
                    oauthScopes_ = new LazyStringArrayList(oauthScopes_);
                }
                bitField0_ |= 0x00000400;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @return A list containing the oauthScopes.
             */
            public ProtocolStringList
            getOauthScopesList() {
                // Freezes the list before returning it. A later add first copies, so a list
                // returned earlier does not change when the builder is edited afterwards.
                oauthScopes_.makeImmutable();
                return oauthScopes_;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @return The count of oauthScopes.
             */
            public int getOauthScopesCount() {
                // Current element count, without freezing or copying.
                return oauthScopes_.size();
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param index The index of the element to return.
             * @return The oauthScopes at the given index.
             */
            public String getOauthScopes(int index) {
                // An index outside the list throws IndexOutOfBoundsException.
                return oauthScopes_.get(index);
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param index The index of the value to return.
             * @return The bytes of the oauthScopes at the given index.
             */
            public com.google.protobuf.ByteString
            getOauthScopesBytes(int index) {
                return oauthScopes_.getByteString(index);
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param index The index to set the value at.
             * @param value The oauthScopes to set.
             * @return This builder for chaining.
             */
            public Builder setOauthScopes(
                    int index, String value) {
                // Replaces an existing element; the index must already exist, so this cannot grow
                // the list.
                if (value == null) { throw new NullPointerException(); }
                ensureOauthScopesIsMutable();
                oauthScopes_.set(index, value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param value The oauthScopes to add.
             * @return This builder for chaining.
             */
            public Builder addOauthScopes(
                    String value) {
                if (value == null) { throw new NullPointerException(); }
                // Makes the list private and modifiable before appending to it.
                ensureOauthScopesIsMutable();
                oauthScopes_.add(value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param values The oauthScopes to add.
             * @return This builder for chaining.
             */
            public Builder addAllOauthScopes(
                    Iterable<String> values) {
                // Appends each element of the iterable through the library's shared helper, after
                // making the list modifiable.
                ensureOauthScopesIsMutable();
                AbstractMessageLite.Builder.addAll(
                        values, oauthScopes_);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @return This builder for chaining.
             */
            public Builder clearOauthScopes() {
                // Goes back to the shared empty list rather than clearing in place, because the
                // current list may be shared with a built message.
                oauthScopes_ =
                        LazyStringArrayList.emptyList();
                bitField0_ = (bitField0_ & ~0x00000400);
                onChanged();
                return this;
            }
            /**
             * <code>repeated string oauth_scopes = 11;</code>
             * @param value The bytes of the oauthScopes to add.
             * @return This builder for chaining.
             */
            public Builder addOauthScopesBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Validates UTF-8 before the raw bytes are appended.
                checkByteStringIsUtf8(value);
                ensureOauthScopesIsMutable();
                oauthScopes_.add(value);
                bitField0_ |= 0x00000400;
                onChanged();
                return this;
            }

            /**
             * The nested value lives in exactly one of two places: this plain field, or the field
             * builder below once that exists. getUsageBasedLicensingInfoFieldBuilder moves the
             * value over and nulls this field.
             */
            private UsageBasedLicensingInfo usageBasedLicensingInfo_;
            private SingleFieldBuilderV3<
                    UsageBasedLicensingInfo, UsageBasedLicensingInfo.Builder, UsageBasedLicensingInfoOrBuilder> usageBasedLicensingInfoBuilder_;
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             * @return Whether the usageBasedLicensingInfo field is set.
             */
            public boolean hasUsageBasedLicensingInfo() {
                // Bit 0x800 decides presence; it is set by the setters, by merges and by
                // getUsageBasedLicensingInfoBuilder.
                return ((bitField0_ & 0x00000800) != 0);
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             * @return The usageBasedLicensingInfo.
             */
            public UsageBasedLicensingInfo getUsageBasedLicensingInfo() {
                // Reads from the plain field when no field builder exists, with the default
                // instance in place of null. Otherwise it asks the field builder for its current
                // message.
                if (usageBasedLicensingInfoBuilder_ == null) {
                    return usageBasedLicensingInfo_ == null ? UsageBasedLicensingInfo.getDefaultInstance() : usageBasedLicensingInfo_;
                } else {
                    return usageBasedLicensingInfoBuilder_.getMessage();
                }
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            public Builder setUsageBasedLicensingInfo(UsageBasedLicensingInfo value) {
                // The null check applies to the plain-field path. When a field builder exists, the
                // value is handed to setMessage.
                if (usageBasedLicensingInfoBuilder_ == null) {
                    if (value == null) {
                        throw new NullPointerException();
                    }
                    usageBasedLicensingInfo_ = value;
                } else {
                    usageBasedLicensingInfoBuilder_.setMessage(value);
                }
                bitField0_ |= 0x00000800;
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            public Builder setUsageBasedLicensingInfo(
                    UsageBasedLicensingInfo.Builder builderForValue) {
                // Builds the passed builder right away, so later edits to builderForValue do not
                // affect this field.
                if (usageBasedLicensingInfoBuilder_ == null) {
                    usageBasedLicensingInfo_ = builderForValue.build();
                } else {
                    usageBasedLicensingInfoBuilder_.setMessage(builderForValue.build());
                }
                bitField0_ |= 0x00000800;
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            public Builder mergeUsageBasedLicensingInfo(UsageBasedLicensingInfo value) {
                // Merges rather than replaces when a non-default value is already present:
                // existing workType "x" merged with a value carrying contentType "y" yields both.
                // Otherwise the incoming value is stored as is.
                if (usageBasedLicensingInfoBuilder_ == null) {
                    if (((bitField0_ & 0x00000800) != 0) &&
                            usageBasedLicensingInfo_ != null &&
                            usageBasedLicensingInfo_ != UsageBasedLicensingInfo.getDefaultInstance()) {
                        // Calling getUsageBasedLicensingInfoBuilder sets bit 0x800 and moves the
                        // value into a field builder before the merge.
                        getUsageBasedLicensingInfoBuilder().mergeFrom(value);
                    } else {
                        usageBasedLicensingInfo_ = value;
                    }
                } else {
                    usageBasedLicensingInfoBuilder_.mergeFrom(value);
                }
                // Covers the replace path, where the plain field now holds the incoming value and
                // the presence bit must be set.
                if (usageBasedLicensingInfo_ != null) {
                    bitField0_ |= 0x00000800;
                    onChanged();
                }
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            public Builder clearUsageBasedLicensingInfo() {
                // Removes presence and the stored value. Disposing the field builder detaches it,
                // so edits through an old reference no longer reach this builder.
                bitField0_ = (bitField0_ & ~0x00000800);
                usageBasedLicensingInfo_ = null;
                if (usageBasedLicensingInfoBuilder_ != null) {
                    usageBasedLicensingInfoBuilder_.dispose();
                    usageBasedLicensingInfoBuilder_ = null;
                }
                onChanged();
                return this;
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            public UsageBasedLicensingInfo.Builder getUsageBasedLicensingInfoBuilder() {
                // Marks the field present as soon as the builder is requested, so the built
                // message contains the submessage even if nothing is edited, and it is written as
                // a zero-length field.
                bitField0_ |= 0x00000800;
                onChanged();
                return getUsageBasedLicensingInfoFieldBuilder().getBuilder();
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            @Override
            public UsageBasedLicensingInfoOrBuilder getUsageBasedLicensingInfoOrBuilder() {
                // Returns a live view: the field builder's current message or builder when one
                // exists, otherwise the plain value or the default instance.
                if (usageBasedLicensingInfoBuilder_ != null) {
                    return usageBasedLicensingInfoBuilder_.getMessageOrBuilder();
                } else {
                    return usageBasedLicensingInfo_ == null ?
                            UsageBasedLicensingInfo.getDefaultInstance() : usageBasedLicensingInfo_;
                }
            }
            /**
             * <code>.tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo usage_based_licensing_info = 12;</code>
             */
            private SingleFieldBuilderV3<
                    UsageBasedLicensingInfo, UsageBasedLicensingInfo.Builder, UsageBasedLicensingInfoOrBuilder>
            getUsageBasedLicensingInfoFieldBuilder() {
                // Creates the field builder on first use, seeded with the current value (or the
                // default instance) and linked to this builder for change notices. The plain field
                // is then nulled, so the field builder is the only holder from here on.
                if (usageBasedLicensingInfoBuilder_ == null) {
                    usageBasedLicensingInfoBuilder_ = new SingleFieldBuilderV3<>(
                            getUsageBasedLicensingInfo(),
                            getParentForChildren(),
                            isClean());
                    usageBasedLicensingInfo_ = null;
                }
                return usageBasedLicensingInfoBuilder_;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Final override that only fixes the return type to this Builder.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Final override that only fixes the return type; unknown fields are combined by
                // the base class.
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared all-default instance. toBuilder and mergeFrom compare against it by identity to
         * skip work.
         */
        private static final Restdefinition DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new Restdefinition();
        }

        public static Restdefinition getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses by merging into a fresh builder. On any failure it attaches the fields read so
         * far to the thrown exception as the unfinished message, so a caller can inspect how far
         * parsing got.
         */
        private static final Parser<Restdefinition>
                PARSER = new AbstractParser<Restdefinition>() {
            @Override
            public Restdefinition parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // Parse errors keep their type and gain the partial message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    // Converted to InvalidProtocolBufferException so callers only have to handle
                    // one exception type.
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // A plain IOException from the input is wrapped, again with the partial
                    // message attached.
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which has nothing to enforce for
                // this type.
                return builder.buildPartial();
            }
        };

        /**
         * Same parser instance as the static parseFrom methods use, exposed for generic parsing
         * code.
         */
        public static Parser<Restdefinition> parser() {
            return PARSER;
        }

        @Override
        public Parser<Restdefinition> getParserForType() {
            // Instance-level access to the shared PARSER, used when only a message instance is at
            // hand.
            return PARSER;
        }

        @Override
        public Restdefinition getDefaultInstanceForType() {
            // Any instance reports the shared default, not itself.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Read-only view shared by UsageBasedLicensingInfo and its Builder: two strings, a boolean and
     * a 64-bit count.
     */
    public interface UsageBasedLicensingInfoOrBuilder extends
            MessageOrBuilder {
        /**
         * <code>string work_type = 1;</code>
         * @return The workType.
         */
        String getWorkType();
        /**
         * <code>string work_type = 1;</code>
         * @return The bytes for workType.
         */
        ByteString getWorkTypeBytes();

        /**
         * <code>string content_type = 2;</code>
         * @return The contentType.
         */
        String getContentType();
        /**
         * <code>string content_type = 2;</code>
         * @return The bytes for contentType.
         */
        ByteString getContentTypeBytes();

        /**
         * <code>bool is_ubl = 3;</code>
         * @return The isUbl.
         */
        boolean getIsUbl();

        /**
         * <code>int64 usage_quantity = 4;</code>
         * @return The usageQuantity.
         */
        long getUsageQuantity();
    }
    /**
     * Protobuf type {@code tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo}
     */
    public static final class UsageBasedLicensingInfo extends
            GeneratedMessageV3 implements
            UsageBasedLicensingInfoOrBuilder {
    /**
     * Pinned to zero, like Restdefinition's, for stable Java serialization.
     */
    private static final long serialVersionUID = 0L;
        // Use UsageBasedLicensingInfo.newBuilder() to construct.
        private UsageBasedLicensingInfo(
                GeneratedMessageV3.Builder<?> builder) {
            // Takes over the builder's unknown fields; the four values are copied in afterwards by
            // buildPartial0.
            super(builder);
        }
        /**
         * Sets both strings to empty; the boolean and the count keep their field-initializer
         * defaults, false and 0.
         */
        private UsageBasedLicensingInfo() {
            workType_ = "";
            contentType_ = "";
        }

        /**
         * Blank-instance hook for the runtime, restricted by the private parameter type.
         */
        @Override
        @SuppressWarnings({"unused"})
        protected Object newInstance(
                UnusedPrivateParameter unused) {
            return new UsageBasedLicensingInfo();
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            // Reads the outer static descriptor field, which the outer class's static initializer
            // fills on first access.
            return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            // Binds reflection accessors lazily using the names "WorkType", "ContentType", "IsUbl"
            // and "UsageQuantity" listed in the outer static initializer.
            return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            UsageBasedLicensingInfo.class, UsageBasedLicensingInfo.Builder.class);
        }

        public static final int WORK_TYPE_FIELD_NUMBER = 1;
        /**
         * String-or-bytes storage, volatile so a cached conversion is visible across threads.
         * Concurrent conversions store equal values.
         */
        private volatile Object workType_ = "";
        /**
         * <code>string work_type = 1;</code>
         * @return The workType.
         */
        @Override
        public String getWorkType() {
            // Returns the String, decoding stored bytes once and caching the result.
            Object ref = workType_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                workType_ = s;
                return s;
            }
        }
        /**
         * <code>string work_type = 1;</code>
         * @return The bytes for workType.
         */
        @Override
        public com.google.protobuf.ByteString
        getWorkTypeBytes() {
            // Returns the bytes, encoding a stored String once and caching the result.
            Object ref = workType_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                workType_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int CONTENT_TYPE_FIELD_NUMBER = 2;
        /**
         * Same volatile String-or-bytes storage as workType.
         */
        private volatile Object contentType_ = "";
        /**
         * <code>string content_type = 2;</code>
         * @return The contentType.
         */
        @Override
        public String getContentType() {
            // Lazily decoded and cached String view.
            Object ref = contentType_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                com.google.protobuf.ByteString bs =
                        (com.google.protobuf.ByteString) ref;
                String s = bs.toStringUtf8();
                contentType_ = s;
                return s;
            }
        }
        /**
         * <code>string content_type = 2;</code>
         * @return The bytes for contentType.
         */
        @Override
        public com.google.protobuf.ByteString
        getContentTypeBytes() {
            // Lazily encoded and cached byte view.
            Object ref = contentType_;
            if (ref instanceof String) {
                com.google.protobuf.ByteString b =
                        com.google.protobuf.ByteString.copyFromUtf8(
                                (String) ref);
                contentType_ = b;
                return b;
            } else {
                return (com.google.protobuf.ByteString) ref;
            }
        }

        public static final int IS_UBL_FIELD_NUMBER = 3;
        /**
         * Defaults to false and is written only when true.
         */
        private boolean isUbl_ = false;
        /**
         * <code>bool is_ubl = 3;</code>
         * @return The isUbl.
         */
        @Override
        public boolean getIsUbl() {
            return isUbl_;
        }

        public static final int USAGE_QUANTITY_FIELD_NUMBER = 4;
        /**
         * Signed 64-bit count, written as a plain varint, so negative values take the full ten
         * varint bytes on the wire.
         */
        private long usageQuantity_ = 0L;
        /**
         * <code>int64 usage_quantity = 4;</code>
         * @return The usageQuantity.
         */
        @Override
        public long getUsageQuantity() {
            return usageQuantity_;
        }

        /**
         * Three-state memo: -1 unknown, 1 initialized, 0 not initialized.
         */
        private byte memoizedIsInitialized = -1;
        /**
         * No required fields, so this records 1 and returns true.
         */
        @Override
        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized == 1) return true;
            if (isInitialized == 0) return false;

            memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the four fields in field-number order, skipping empty strings, false and 0, then
         * appends unknown fields. An all-default message writes nothing else.
         */
        @Override
        public void writeTo(CodedOutputStream output)
                throws IOException {
            if (!GeneratedMessageV3.isStringEmpty(workType_)) {
                GeneratedMessageV3.writeString(output, 1, workType_);
            }
            if (!GeneratedMessageV3.isStringEmpty(contentType_)) {
                GeneratedMessageV3.writeString(output, 2, contentType_);
            }
            if (isUbl_ != false) {
                output.writeBool(3, isUbl_);
            }
            // A zero count is omitted, so an unset count and an explicit 0 produce the same bytes.
            if (usageQuantity_ != 0L) {
                output.writeInt64(4, usageQuantity_);
            }
            getUnknownFields().writeTo(output);
        }

        /**
         * Memoized size that mirrors writeTo's skips. For usageQuantity 300 the count adds a
         * 1-byte tag plus a 2-byte varint, 3 bytes; for -1 it adds 1 + 10 = 11 bytes.
         */
        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size != -1) return size;

            size = 0;
            if (!GeneratedMessageV3.isStringEmpty(workType_)) {
                size += GeneratedMessageV3.computeStringSize(1, workType_);
            }
            if (!GeneratedMessageV3.isStringEmpty(contentType_)) {
                size += GeneratedMessageV3.computeStringSize(2, contentType_);
            }
            if (isUbl_ != false) {
                size += CodedOutputStream
                        .computeBoolSize(3, isUbl_);
            }
            if (usageQuantity_ != 0L) {
                size += CodedOutputStream
                        .computeInt64Size(4, usageQuantity_);
            }
            size += getUnknownFields().getSerializedSize();
            // Cached only once the sum is complete, which is valid because the message does not
            // change.
            memoizedSize = size;
            return size;
        }

        /**
         * Compares decoded strings, the flag, the count and unknown fields; objects of any other
         * type go to the base class comparison.
         */
        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof UsageBasedLicensingInfo)) {
                return super.equals(obj);
            }
            UsageBasedLicensingInfo other = (UsageBasedLicensingInfo) obj;

            if (!getWorkType()
                    .equals(other.getWorkType())) return false;
            if (!getContentType()
                    .equals(other.getContentType())) return false;
            if (getIsUbl()
                    != other.getIsUbl()) return false;
            if (getUsageQuantity()
                    != other.getUsageQuantity()) return false;
            if (!getUnknownFields().equals(other.getUnknownFields())) return false;
            return true;
        }

        /**
         * Memoized like Restdefinition's. hashLong folds the 64-bit count into an int, so counts
         * differing only in their high bits still change the hash.
         */
        @Override
        public int hashCode() {
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptor().hashCode();
            hash = (37 * hash) + WORK_TYPE_FIELD_NUMBER;
            hash = (53 * hash) + getWorkType().hashCode();
            hash = (37 * hash) + CONTENT_TYPE_FIELD_NUMBER;
            hash = (53 * hash) + getContentType().hashCode();
            hash = (37 * hash) + IS_UBL_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashBoolean(
                    getIsUbl());
            hash = (37 * hash) + USAGE_QUANTITY_FIELD_NUMBER;
            hash = (53 * hash) + Internal.hashLong(
                    getUsageQuantity());
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        /**
         * Every parseFrom variant delegates to PARSER; the byte-based forms throw
         * InvalidProtocolBufferException on malformed input.
         */
        public static UsageBasedLicensingInfo parseFrom(
                java.nio.ByteBuffer data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UsageBasedLicensingInfo parseFrom(
                java.nio.ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UsageBasedLicensingInfo parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UsageBasedLicensingInfo parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        public static UsageBasedLicensingInfo parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }
        public static UsageBasedLicensingInfo parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }
        /**
         * Stream variants let a stream IOException propagate as itself instead of wrapping it.
         */
        public static UsageBasedLicensingInfo parseFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static UsageBasedLicensingInfo parseFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }
        /**
         * Reads a varint length prefix and then one message of that length, matching the framing
         * of writeDelimitedTo.
         */
        public static UsageBasedLicensingInfo parseDelimitedFrom(InputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input);
        }
        public static UsageBasedLicensingInfo parseDelimitedFrom(
                InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static UsageBasedLicensingInfo parseFrom(
                CodedInputStream input)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input);
        }
        public static UsageBasedLicensingInfo parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageV3
                    .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        /**
         * Builders start from DEFAULT_INSTANCE, which yields an empty Builder without merging.
         */
        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Merges the prototype's non-default fields into an empty builder, reproducing its state.
         */
        public static Builder newBuilder(UsageBasedLicensingInfo prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
            // Plain new Builder for the default instance; any other instance is merged in.
            return this == DEFAULT_INSTANCE
                    ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            // A builder tied to a parent notifies that parent when it changes, which is how the
            // enclosing Restdefinition builder tracks nested edits.
            Builder builder = new Builder(parent);
            return builder;
        }
        /**
         * Protobuf type {@code tableau.microservices.gateway.common.v1.UsageBasedLicensingInfo}
         */
        public static final class Builder extends
                GeneratedMessageV3.Builder<Builder> implements
                UsageBasedLicensingInfoOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                // Same descriptor as the message class.
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor;
            }

            @Override
            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                // Shares the message's accessor table so reflection works on builders too.
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                UsageBasedLicensingInfo.class, UsageBasedLicensingInfo.Builder.class);
            }

            // Construct using com.vallalor.microservices.gateway.protobuf.v1.RestDefinitionProtobuf.UsageBasedLicensingInfo.newBuilder()
            private Builder() {

            }

            /**
             * Used when this builder is nested inside another builder's field builder.
             */
            private Builder(
                    BuilderParent parent) {
                super(parent);

            }
            /**
             * Restores the defaults and clears every presence bit; there is no nested builder to
             * dispose.
             */
            @Override
            public Builder clear() {
                super.clear();
                bitField0_ = 0;
                workType_ = "";
                contentType_ = "";
                isUbl_ = false;
                usageQuantity_ = 0L;
                return this;
            }

            @Override
            public Descriptors.Descriptor
            getDescriptorForType() {
                return RestDefinitionProtobuf.internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor;
            }

            @Override
            public UsageBasedLicensingInfo getDefaultInstanceForType() {
                return UsageBasedLicensingInfo.getDefaultInstance();
            }

            /**
             * buildPartial plus an initialization check that passes, since isInitialized returns
             * true for this type.
             */
            @Override
            public UsageBasedLicensingInfo build() {
                UsageBasedLicensingInfo result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            @Override
            public UsageBasedLicensingInfo buildPartial() {
                // Starts from a message whose field initializers hold the defaults and copies only
                // the flagged fields over them.
                UsageBasedLicensingInfo result = new UsageBasedLicensingInfo(this);
                if (bitField0_ != 0) { buildPartial0(result); }
                onBuilt();
                return result;
            }

            /**
             * Builder bits: 0x1 workType, 0x2 contentType, 0x4 isUbl, 0x8 usageQuantity. The
             * message keeps no presence bits, so none are carried over. For bits 0x9, only
             * workType and the count are copied.
             */
            private void buildPartial0(UsageBasedLicensingInfo result) {
                int from_bitField0_ = bitField0_;
                if (((from_bitField0_ & 0x00000001) != 0)) {
                    result.workType_ = workType_;
                }
                if (((from_bitField0_ & 0x00000002) != 0)) {
                    result.contentType_ = contentType_;
                }
                if (((from_bitField0_ & 0x00000004) != 0)) {
                    result.isUbl_ = isUbl_;
                }
                if (((from_bitField0_ & 0x00000008) != 0)) {
                    result.usageQuantity_ = usageQuantity_;
                }
            }

            /**
             * Return-type-only overrides; the base class does the reflection-driven work.
             */
            @Override
            public Builder clone() {
                return super.clone();
            }
            @Override
            public Builder setField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.setField(field, value);
            }
            @Override
            public Builder clearField(
                    Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }
            @Override
            public Builder clearOneof(
                    Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }
            @Override
            public Builder setRepeatedField(
                    Descriptors.FieldDescriptor field,
                    int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }
            @Override
            public Builder addRepeatedField(
                    Descriptors.FieldDescriptor field,
                    Object value) {
                return super.addRepeatedField(field, value);
            }
            /**
             * Typed merge for this message type; any other type goes through the base class's
             * descriptor-driven merge.
             */
            @Override
            public Builder mergeFrom(Message other) {
                if (other instanceof UsageBasedLicensingInfo) {
                    return mergeFrom((UsageBasedLicensingInfo)other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * Overwrites a field only when the other message's value is not the default: a builder
             * with workType "x" merged with a message whose workType is empty keeps "x". Unknown
             * fields are added to this builder's own.
             */
            public Builder mergeFrom(UsageBasedLicensingInfo other) {
                if (other == UsageBasedLicensingInfo.getDefaultInstance()) return this;
                if (!other.getWorkType().isEmpty()) {
                    workType_ = other.workType_;
                    bitField0_ |= 0x00000001;
                    onChanged();
                }
                if (!other.getContentType().isEmpty()) {
                    contentType_ = other.contentType_;
                    bitField0_ |= 0x00000002;
                    onChanged();
                }
                if (other.getIsUbl() != false) {
                    setIsUbl(other.getIsUbl());
                }
                if (other.getUsageQuantity() != 0L) {
                    setUsageQuantity(other.getUsageQuantity());
                }
                this.mergeUnknownFields(other.getUnknownFields());
                onChanged();
                return this;
            }

            @Override
            public final boolean isInitialized() {
                // With no required fields, a builder can always be built.
                return true;
            }

            /**
             * Reads tags until end of input: 10 is field 1 as a string, 18 is field 2 as a string,
             * 24 is field 3 as a varint, 32 is field 4 as a varint. A repeated field keeps its
             * last value; anything else is stored as an unknown field.
             */
            @Override
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws IOException {
                // A null registry is rejected before any input is read.
                if (extensionRegistry == null) {
                    throw new NullPointerException();
                }
                try {
                    boolean done = false;
                    while (!done) {
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10: {
                                // Invalid UTF-8 fails the parse with
                                // InvalidProtocolBufferException.
                                workType_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000001;
                                break;
                            } // case 10
                            case 18: {
                                contentType_ = input.readStringRequireUtf8();
                                bitField0_ |= 0x00000002;
                                break;
                            } // case 18
                            case 24: {
                                isUbl_ = input.readBool();
                                bitField0_ |= 0x00000004;
                                break;
                            } // case 24
                            case 32: {
                                // Reads a signed 64-bit varint; a ten-byte encoding decodes to a
                                // negative count.
                                usageQuantity_ = input.readInt64();
                                bitField0_ |= 0x00000008;
                                break;
                            } // case 32
                            default: {
                                // Unknown tags are kept; a false return means an end-group tag
                                // ended this message.
                                if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                                    done = true; // was an endgroup tag
                                }
                                break;
                            } // default:
                        } // switch (tag)
                    } // while (!done)
                } catch (InvalidProtocolBufferException e) {
                    // Rethrows the underlying stream IOException when the parse error wraps one.
                    throw e.unwrapIOException();
                } finally {
                    // Notifies any parent builder even if parsing stopped partway.
                    onChanged();
                } // finally
                return this;
            }
            /**
             * Presence bits for the four fields, in the layout listed at buildPartial0.
             */
            private int bitField0_;

            /**
             * String-or-bytes storage for workType, starting out empty.
             */
            private Object workType_ = "";
            /**
             * <code>string work_type = 1;</code>
             * @return The workType.
             */
            public String getWorkType() {
                // Decodes stored bytes once and keeps the String.
                Object ref = workType_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    workType_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string work_type = 1;</code>
             * @return The bytes for workType.
             */
            public com.google.protobuf.ByteString
            getWorkTypeBytes() {
                // Encodes a stored String once and keeps the bytes.
                Object ref = workType_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    workType_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string work_type = 1;</code>
             * @param value The workType to set.
             * @return This builder for chaining.
             */
            public Builder setWorkType(
                    String value) {
                // Null is rejected; the value is stored and bit 0x1 is set.
                if (value == null) { throw new NullPointerException(); }
                workType_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }
            /**
             * <code>string work_type = 1;</code>
             * @return This builder for chaining.
             */
            public Builder clearWorkType() {
                // Empty default restored; bit 0x1 cleared.
                workType_ = getDefaultInstance().getWorkType();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }
            /**
             * <code>string work_type = 1;</code>
             * @param value The bytes for workType to set.
             * @return This builder for chaining.
             */
            public Builder setWorkTypeBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Rejects bytes that are not valid UTF-8 with IllegalArgumentException.
                checkByteStringIsUtf8(value);
                workType_ = value;
                bitField0_ |= 0x00000001;
                onChanged();
                return this;
            }

            /**
             * String-or-bytes storage for contentType, starting out empty.
             */
            private Object contentType_ = "";
            /**
             * <code>string content_type = 2;</code>
             * @return The contentType.
             */
            public String getContentType() {
                // Lazily decodes and caches the String form.
                Object ref = contentType_;
                if (!(ref instanceof String)) {
                    com.google.protobuf.ByteString bs =
                            (com.google.protobuf.ByteString) ref;
                    String s = bs.toStringUtf8();
                    contentType_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }
            /**
             * <code>string content_type = 2;</code>
             * @return The bytes for contentType.
             */
            public com.google.protobuf.ByteString
            getContentTypeBytes() {
                // Lazily encodes and caches the byte form.
                Object ref = contentType_;
                if (ref instanceof String) {
                    com.google.protobuf.ByteString b =
                            com.google.protobuf.ByteString.copyFromUtf8(
                                    (String) ref);
                    contentType_ = b;
                    return b;
                } else {
                    return (com.google.protobuf.ByteString) ref;
                }
            }
            /**
             * <code>string content_type = 2;</code>
             * @param value The contentType to set.
             * @return This builder for chaining.
             */
            public Builder setContentType(
                    String value) {
                // Null is rejected; the value is stored and bit 0x2 is set.
                if (value == null) { throw new NullPointerException(); }
                contentType_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }
            /**
             * <code>string content_type = 2;</code>
             * @return This builder for chaining.
             */
            public Builder clearContentType() {
                // Empty default restored; bit 0x2 cleared.
                contentType_ = getDefaultInstance().getContentType();
                bitField0_ = (bitField0_ & ~0x00000002);
                onChanged();
                return this;
            }
            /**
             * <code>string content_type = 2;</code>
             * @param value The bytes for contentType to set.
             * @return This builder for chaining.
             */
            public Builder setContentTypeBytes(
                    com.google.protobuf.ByteString value) {
                if (value == null) { throw new NullPointerException(); }
                // Validates UTF-8 before storing the bytes.
                checkByteStringIsUtf8(value);
                contentType_ = value;
                bitField0_ |= 0x00000002;
                onChanged();
                return this;
            }

            /**
             * Defaults to false through Java's field default.
             */
            private boolean isUbl_ ;
            /**
             * <code>bool is_ubl = 3;</code>
             * @return The isUbl.
             */
            @Override
            public boolean getIsUbl() {
                return isUbl_;
            }
            /**
             * <code>bool is_ubl = 3;</code>
             * @param value The isUbl to set.
             * @return This builder for chaining.
             */
            public Builder setIsUbl(boolean value) {

                // Sets bit 0x4 even for false; the built message then holds false, which writeTo
                // omits.
                isUbl_ = value;
                bitField0_ |= 0x00000004;
                onChanged();
                return this;
            }
            /**
             * <code>bool is_ubl = 3;</code>
             * @return This builder for chaining.
             */
            public Builder clearIsUbl() {
                // Restores false and clears bit 0x4.
                bitField0_ = (bitField0_ & ~0x00000004);
                isUbl_ = false;
                onChanged();
                return this;
            }

            /**
             * Defaults to 0 through Java's field default.
             */
            private long usageQuantity_ ;
            /**
             * <code>int64 usage_quantity = 4;</code>
             * @return The usageQuantity.
             */
            @Override
            public long getUsageQuantity() {
                return usageQuantity_;
            }
            /**
             * <code>int64 usage_quantity = 4;</code>
             * @param value The usageQuantity to set.
             * @return This builder for chaining.
             */
            public Builder setUsageQuantity(long value) {

                // Any long is accepted, including negatives, which take ten varint bytes when
                // written.
                usageQuantity_ = value;
                bitField0_ |= 0x00000008;
                onChanged();
                return this;
            }
            /**
             * <code>int64 usage_quantity = 4;</code>
             * @return This builder for chaining.
             */
            public Builder clearUsageQuantity() {
                // Restores 0 and clears bit 0x8, so the built message keeps the default.
                bitField0_ = (bitField0_ & ~0x00000008);
                usageQuantity_ = 0L;
                onChanged();
                return this;
            }

            @Override
            public final Builder setUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Final override that only narrows the return type.
                return super.setUnknownFields(unknownFields);
            }

            @Override
            public final Builder mergeUnknownFields(
                    final UnknownFieldSet unknownFields) {
                // Final override that only narrows the return type.
                return super.mergeUnknownFields(unknownFields);
            }
        }

        /**
         * Shared all-default instance, used for identity checks in toBuilder and mergeFrom and as
         * the fallback for an unset licensing-info field.
         */
        private static final UsageBasedLicensingInfo DEFAULT_INSTANCE;
        static {
            DEFAULT_INSTANCE = new UsageBasedLicensingInfo();
        }

        public static UsageBasedLicensingInfo getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Parses by merging into a fresh builder; every failure path attaches the partially read
         * message to the exception before rethrowing.
         */
        private static final Parser<UsageBasedLicensingInfo>
                PARSER = new AbstractParser<UsageBasedLicensingInfo>() {
            @Override
            public UsageBasedLicensingInfo parsePartialFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws InvalidProtocolBufferException {
                Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (UninitializedMessageException e) {
                    throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    throw new InvalidProtocolBufferException(e)
                            .setUnfinishedMessage(builder.buildPartial());
                }
                // buildPartial skips the initialization check, which has nothing to enforce here.
                return builder.buildPartial();
            }
        };

        /**
         * Same parser used by the static parseFrom methods and by readMessage when this type is
         * nested.
         */
        public static Parser<UsageBasedLicensingInfo> parser() {
            return PARSER;
        }

        @Override
        public Parser<UsageBasedLicensingInfo> getParserForType() {
            // Instance-level access to the shared parser.
            return PARSER;
        }

        @Override
        public UsageBasedLicensingInfo getDefaultInstanceForType() {
            // Every instance reports the shared default.
            return DEFAULT_INSTANCE;
        }

    }

    /**
     * Assigned exactly once in the static initializer below and read by Restdefinition's
     * getDescriptor methods.
     */
    private static final Descriptors.Descriptor
        internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor;
    /**
     * Accessor table whose bindings are completed lazily by ensureFieldAccessorsInitialized on
     * first reflective use.
     */
    private static final
        GeneratedMessageV3.FieldAccessorTable
            internal_static_tableau_microservices_gateway_common_v1_Restdefinition_fieldAccessorTable;
    /**
     * Descriptor for UsageBasedLicensingInfo, also assigned once in the static initializer.
     */
    private static final Descriptors.Descriptor
        internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor;
    /**
     * Accessor table for UsageBasedLicensingInfo, also completed lazily.
     */
    private static final
        GeneratedMessageV3.FieldAccessorTable
            internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_fieldAccessorTable;

    /**
     * The file-level descriptor from which both message descriptors are taken.
     */
    private static Descriptors.FileDescriptor
        descriptor;
    static {
        // The serialized file descriptor, split into concatenated string literals. It is handed to
        // the library as is and must not be edited by hand, since the field, enum and type indexes
        // used throughout depend on its layout.
        String[] descriptorData = {
            "\n<tableau/microservices/gateway/common/" +
                "v1/Restdefinition.proto\022\'tableau.micros" +
                "ervices.gateway.common.v1\"\245\006\n\016Restdefin" +
                "ition\022\013\n\003url\030\001 \001(\t\022N\n\006method\030\002 \001(\0162>.tab" +
                "leau.microservices.gateway.common.v1.Re" +
                "stdefinition.Method\022\016\n\006latest\030\003 \001(\010\022\024\n\f" +
                "feature_flag\030\004 \001(\t\022\032\n\022is_unauthenticated" +
                "\030\005 \001(\010\022\'\n\037request_body_mapping_field_name" +
                "\030\006 \001(\t\022(\n response_body_mapping_field_nam" +
                "e\030\007 \001(\t\022\027\n\017rpc_method_name\030\010 \001(\t\022q\n\027allow" +
                "ed_trusted_tickets\030\t \001(\0162P.tableau.micro" +
                "services.gateway.common.v1.Restdefinitio" +
                "n.AllowedTrustedTicketType\022[\n\rsupport_le" +
                "vel\030\n \001(\0162D.tableau.microservices.gateway" +
                ".common.v1.Restdefinition.SupportLevel\022\024" +
                "\n\foauth_scopes\030\013 \003(\t\022d\n\032usage_based_licen" +
                "sing_info\030\014 \001(\0132@.tableau.microservices.g" +
                "ateway.common.v1.UsageBasedLicensingInfo" +
                "\"T\n\006Method\022\014\n\010HTTP_GET\020\000\022\014\n\010HTTP_PUT\020\001\022" +
                "\r\n\tHTTP_POST\020\002\022\017\n\013HTTP_DELETE\020\003\022\016\n\nHTTP_" +
                "PATCH\020\004\"%\n\014SupportLevel\022\n\n\006STABLE\020\000\022\t\n\005A" +
                "LPHA\020\001\"?\n\030AllowedTrustedTicketType\022\010\n\004NO" +
                "NE\020\000\022\007\n\003ALL\020\001\022\020\n\014UNRESTRICTED\020\002\"j\n\027Usage" +
                "BasedLicensingInfo\022\021\n\twork_type\030\001 \001(\t\022\024\n" +
                "\014content_type\030\002 \001(\t\022\016\n\006is_ubl\030\003 \001(\010\022\026\n\016u" +
                "sage_quantity\030\004 \001(\003B\223\001\n.com.vallalor.micr" +
                "oservices.gateway.protobuf.v1B\026RestDefin" +
                "itionProtobufP\000ZGrepo.sample-vendor." +
                "example/mci/tag/rest-gateway-extensions-go-i" +
                "nterfaceb\006proto3"
        };
        // Parses the serialized descriptor and links its types. The empty dependency array means
        // the schema imports no other descriptor files.
        descriptor = com.google.protobuf.Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[] {
                        });
        // Restdefinition is the first message type in the file, so index 0. The enum getDescriptor
        // methods index into this descriptor's nested enums.
        internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor =
                getDescriptor().getMessageTypes().get(0);
        // The name list must follow the field order in the descriptor and match getter and setter
        // names after the get or set prefix. "Url" binds to getUrl and setUrl, and a mismatch
        // breaks reflective access.
        internal_static_tableau_microservices_gateway_common_v1_Restdefinition_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_microservices_gateway_common_v1_Restdefinition_descriptor,
                new String[] { "Url", "Method", "Latest", "FeatureFlag", "IsUnauthenticated", "RequestBodyMappingFieldName", "ResponseBodyMappingFieldName", "RpcMethodName", "AllowedTrustedTickets", "SupportLevel", "OauthScopes", "UsageBasedLicensingInfo", });
        // UsageBasedLicensingInfo is the second message type, so index 1.
        internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor =
                getDescriptor().getMessageTypes().get(1);
        // Names for the four licensing-info fields, in field-number order, bound the same way as
        // Restdefinition's.
        internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_fieldAccessorTable = new
                GeneratedMessageV3.FieldAccessorTable(
                internal_static_tableau_microservices_gateway_common_v1_UsageBasedLicensingInfo_descriptor,
                new String[] { "WorkType", "ContentType", "IsUbl", "UsageQuantity", });
    }

    /**
     * Entry point to the file descriptor; calling it triggers the static initializer if it has not
     * yet run.
     */
    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }
}
