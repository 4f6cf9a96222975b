/*
 * Checks ConversionUtils, which converts between Java objects annotated with ProtoBufClass,
 * ProtoBufField and ProtoBufEnum and the protobuf types they name. Nested lists convert element by
 * element, and an annotation on an implemented interface is honored. Enums convert in both
 * directions, and unsupported input is refused with a RuntimeException. The protobuf types come
 * from the discovery and gRPC health schemas.
 */
package com.vallalor.grpc.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallalor.discovery.v5.PortTypePair;
import com.vallalor.discovery.v5.ServiceInstance;

import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;

import io.grpc.health.v1.HealthCheckResponse.ServingStatus;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConversionUtilsTest {
    /**
     * Maps to ServiceInstance through the ProtoBufField names. m_ports becomes the repeated
     * port_mapping field, with each Port converted to a PortTypePair.
     */
    @ProtoBufClass(ServiceInstance.class)
    static class Instance {
        @ProtoBufField("uri")
        String m_uri;
        @ProtoBufField("host")
        String m_host;
        @ProtoBufField("port_mapping")
        List<Port> m_ports = new ArrayList<>();
    }

    @ProtoBufClass(PortTypePair.class)
    static class Port {
        @ProtoBufField("type")
        String m_type;
        @ProtoBufField("port")
        int m_port;
    }

    /**
     * The ProtoBufClass annotation sits only on this interface. TypedPort still converts, so the
     * lookup reaches annotations on implemented interfaces.
     */
    @ProtoBufClass(PortTypePair.class)
    interface IPort {
    }

    static class TypedPort implements IPort {
        @ProtoBufField("type")
        String m_type = "grpc";
        @ProtoBufField("port")
        int m_port = 7100;
    }

    /**
     * Constant names match ServingStatus one for one, which the two assertions on it use.
     */
    @ProtoBufEnum(ServingStatus.class)
    enum Serving {
        UNKNOWN, SERVING, NOT_SERVING, SERVICE_UNKNOWN
    }

    // Declared as LABEL_OPTIONAL = 1, LABEL_REPEATED = 3, LABEL_REQUIRED = 2.
    @ProtoBufEnum(FieldDescriptorProto.Label.class)
    enum Label {
        /**
         * The Java names drop the LABEL_ prefix, and the ordinals 0, 1, 2 follow neither the
         * numbers 1, 3, 2 nor a fixed offset. The round trip below passes only if each constant
         * comes back as itself.
         */
        OPTIONAL, REPEATED, REQUIRED
    }

    @Test
    void annotatedPojoToMessageAndBack() {
        Instance instance = new Instance();
        instance.m_uri = "services/a/service_instances/a:0";
        Port port = new Port();
        port.m_type = "grpc";
        port.m_port = 7000;
        instance.m_ports.add(port);

        assertTrue(ConversionUtils.isConvertibleToProtoBuf(instance));
        ServiceInstance message = ConversionUtils.convertJavaToProtoBuf(instance);
        // m_host was left unset, so the expected message sets no host either.
        assertEquals(ServiceInstance.newBuilder().setUri(instance.m_uri)
                .addPortMapping(PortTypePair.newBuilder().setType("grpc").setPort(7000)).build(), message);

        Instance back = ConversionUtils.convertProtoBufToJava(message);
        assertEquals(instance.m_uri, back.m_uri);
        // An unset string field comes back as null in the Java object.
        assertNull(back.m_host);
        assertEquals("grpc", back.m_ports.get(0).m_type);
        assertEquals(7000, back.m_ports.get(0).m_port);
    }

    @Test
    void objectOfAnAnnotatedInterfaceConvertsItsFields() {
        assertEquals(PortTypePair.newBuilder().setType("grpc").setPort(7100).build(),
                ConversionUtils.convertJavaToProtoBuf(new TypedPort()));
    }

    @Test
    void enumsConvertBothWaysAndUnknownTypesAreRefused() {
        assertEquals(ServingStatus.NOT_SERVING, ConversionUtils.convertJavaToProtoBuf(Serving.NOT_SERVING));
        assertEquals(Serving.SERVICE_UNKNOWN, ConversionUtils.convertProtoBufToJava(ServingStatus.SERVICE_UNKNOWN));
        for (Label label : Label.values()) {
            assertEquals(label, ConversionUtils.convertProtoBufToJava(ConversionUtils.convertJavaToProtoBuf(label)));
        }
        // A plain String has no ProtoBufClass annotation.
        assertFalse(ConversionUtils.isConvertibleToProtoBuf("text"));
        // A message builder is refused in place of a built message.
        assertThrows(RuntimeException.class, () -> ConversionUtils.convertProtoBufToJava(PortTypePair.getDefaultInstance().toBuilder()));
        Instance withoutList = new Instance();
        withoutList.m_ports = null;
        // A null list field makes the conversion throw instead of giving an empty repeated field.
        assertThrows(RuntimeException.class, () -> ConversionUtils.convertJavaToProtoBuf(withoutList));
    }
}
