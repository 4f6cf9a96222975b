/*
 * Loads the generated descriptor of the gateway annotations and checks its eight extensions. The
 * first is the rest option, whose type is Restdefinition and which extends MethodOptions, and
 * openApiFieldV2 carries an OpenApiField.
 */
package com.vallalor.microservices.gateway.protobuf.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Descriptors.FileDescriptor;

import java.util.List;

import org.junit.jupiter.api.Test;

class AnnotationsProtobufTest {

    @Test
    void descriptorLoadsWithItsExtensions() {
        FileDescriptor descriptor = AnnotationsProtobuf.getDescriptor();

        List<FieldDescriptor> extensions = descriptor.getExtensions();
        assertEquals(8, extensions.size());
        assertEquals("Restdefinition", extensions.get(0).getMessageType().getName());
        // The extension's field number must equal the generated REST_FIELD_NUMBER constant.
        assertEquals(AnnotationsProtobuf.REST_FIELD_NUMBER, extensions.get(0).getNumber());
        assertEquals("MethodOptions", AnnotationsProtobuf.rest.getDescriptor().getContainingType().getName());
        assertEquals("OpenApiField", AnnotationsProtobuf.openApiFieldV2.getDescriptor().getMessageType().getName());
    }
}
