package com.vallalor.grpc.conversion;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ProtocolMessageEnum;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * This class provides utility methods for converting between protobuf and java:
 * 1) POJO (with ProtoBufClass annotation): to protobuf.
 * 2) protobuf: to POJO (with ProtoBufClass annotation).
 * Enums are converted using the ProtoBufEnum annotation.
 * <p>
 * Java fields have to be annotated with the ProtoBufField annotation, which specifies the corresponding snake case
 * protobuf field name. The Java fields are read and written directly through reflection.
 */
public class ConversionUtils {

    /**
     * Method naming conventions of the generated protobuf code.
     */
    private static final String GET = "get";
    private static final String SET = "set";
    private static final String LIST = "List";
    private static final String ADD_ALL = "addAll";
    private static final String PUT_ALL = "putAll";
    private static final String MAP = "Map";

    /**
     * Cache to improve JavaType lookup performance.
     */
    static class ProtobufToJavaLookup {

        // Cache for mapping ProtoBuf <--> Java classes
        private static Map<Class<?>, Class<?>> s_protobufToJavaMap = null;

        // Flags any conflicting protobuf to java lookups
        private static final Map<Class<?>, List<Class<?>>> CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS = new HashMap<>();

        /**
         * Lazy-loads a Map of all the ProtoBufClass/ProtoBufEnum --> Java classes
         *
         * @return Map of ProtobufClass/ProtoBufEnum --> Java classes
         */
        private static synchronized Map<Class<?>, Class<?>> getClassMap() {
            // The map is built once under the class lock. The conflict map is filled during the
            // same scan, so it is only complete after this has run.
            if (s_protobufToJavaMap == null) {
                s_protobufToJavaMap = new HashMap<>();

                // Now add all annotated classes
                ClassPathScanningCandidateComponentProvider scanner =
                        new ClassPathScanningCandidateComponentProvider(false);
                scanner.addIncludeFilter(new AnnotationTypeFilter(ProtoBufClass.class));
                scanner.addIncludeFilter(new AnnotationTypeFilter(ProtoBufEnum.class));
                for (final BeanDefinition bd : scanner.findCandidateComponents("com.vallalor")) {
                    scanBeanDefinition(bd);
                }

                for (final BeanDefinition bd : scanner.findCandidateComponents("com.elverel")) {
                    scanBeanDefinition(bd);
                }
            }

            return s_protobufToJavaMap;
        }

        private static void scanBeanDefinition(BeanDefinition bd) {
            String className = bd.getBeanClassName();
            Class<?> clazz;
            try {
                // A candidate whose class cannot be loaded is skipped without error.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                return;
            }

            Class<?> pbClazz = null;
            ProtoBufClass pbClass = clazz.getAnnotation(ProtoBufClass.class);
            if (pbClass != null) {
                pbClazz = pbClass.value();
            } else {
                ProtoBufEnum pbEnum = clazz.getAnnotation(ProtoBufEnum.class);
                pbClazz = pbEnum.value();
            }

            // On the second class for a protobuf type, both classes move to the conflict list; any
            // further class is appended. The map still receives an entry, but getJavaClass checks
            // conflicts first and throws, so that entry is never returned.
            if (CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS.containsKey(pbClazz)) {
                // If there is already 2 or more conflicts...
                CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS.get(pbClazz).add(clazz);
            } else if (s_protobufToJavaMap.containsKey(pbClazz)) {
                // If there is currently only 1 conflict...
                List<Class<?>> conflicts = new ArrayList<>();
                conflicts.add(s_protobufToJavaMap.get(pbClazz));
                conflicts.add(clazz);
                CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS.put(pbClazz, conflicts);

                // Remove the previous one
                s_protobufToJavaMap.remove(pbClazz);
            }

            // Add to the map
            s_protobufToJavaMap.put(pbClazz, clazz);
        }

        /**
         * Returns the corresponding Java class for a given ProtoBuf class
         *
         * @param protobufClass the input ProtoBuf class
         * @return the corresponding Java class (can return null)
         */
        public static Class<?> getJavaClass(Class<?> protobufClass) {
            // getClassMap must run before the conflict check, because the scan is what fills the
            // conflict map.
            Map<Class<?>, Class<?>> classMap = getClassMap();

            if (CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS.containsKey(protobufClass)) {
                throw new RuntimeException("Multiple conversions for protobuf class '" + protobufClass.getName()
                        + "' detected [" + CONFLICTING_PROTOBUF_TO_JAVA_LOOKUPS.get(protobufClass) + "].");
            }

            return classMap.get(protobufClass);
        }
    }

    /**
     * Returns true if converting protobuf to Java is possible
     *
     * @param obj the object to check for conversion
     * @return true if the object is convertible to Java, false otherwise
     */
    public static boolean isConvertibleToJava(Object obj) {
        Class<?> pbClass = obj.getClass();
        Class<?> javaClass = ProtobufToJavaLookup.getJavaClass(pbClass);
        return javaClass != null;
    }

    /**
     * Returns true if converting Java to protobuf is possible
     *
     * @param obj the object to check for conversion
     * @return true if the object is convertible to protobuf, false otherwise
     */
    public static boolean isConvertibleToProtoBuf(Object obj) {
        // Enums are checked only for a direct ProtoBufEnum annotation; other classes are checked
        // on the class and its directly declared interfaces.
        if (obj.getClass().isEnum()) {
            return obj.getClass().getAnnotation(ProtoBufEnum.class) != null;
        }

        // If returns true, the class and/or interface is annotated with the ProtoBufAnnotation
        return findAnnotatedInterfaceIfExists(obj.getClass()) != null;
    }

    /**
     * Converts the input Java object to an object of the corresponding ProtoBuf type and returns the result.
     *
     * @param inputObject the Java object to convert (must have an interface or directly have the ProtoBufClass
     *                    annotation)
     * @return the result object (will be of the ProtoBuf type)
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertJavaToProtoBuf(Object inputObject) {
        if (inputObject.getClass().isEnum()) {
            return convertJavaToProtoBufEnum((Enum<?>) inputObject);
        }

        // Any reflection or conversion failure, including a nested field failure, is rethrown
        // wrapped with the outer class name.
        try {
            Class<?> annotatedInterface = findAnnotatedInterfaceOrException(inputObject.getClass());
            Message.Builder builderInstance = getProtoBufBuilderForAnnotatedInterface(annotatedInterface);
            setPropertiesOnBuilder(inputObject, annotatedInterface, builderInstance);
            return (T) builderInstance.getClass().getMethod("build").invoke(builderInstance);
        } catch (Exception e) {
            throw new RuntimeException("Conversion to protobuf failed for '" + inputObject.getClass().getName() + "'.",
                    e);
        }
    }

    /**
     * Converts the input ProtoBuf object to a Java object of the corresponding Java type and returns the result.
     *
     * @param input the ProtoBuf object to convert
     * @return the result object (will be of the corresponding Java type)
     */
    @SuppressWarnings("unchecked")
    public static <T> T convertProtoBufToJava(Object input) {
        if (!isConvertibleToJava(input)) {
            throw new RuntimeException("Conversion from protobuf failed for '" + input.getClass().getName()
                    + "'.  No known conversion could be found.");
        }

        // Protobuf enum values map to Java constants by ordinal, so both enums must declare their
        // constants in the same order and count.
        if (input.getClass().isEnum()) {
            ProtocolMessageEnum inputEnum = (ProtocolMessageEnum) input;
            Class<? extends ProtocolMessageEnum> pbClass = inputEnum.getClass();
            Class<?> javaClass = ProtobufToJavaLookup.getJavaClass(pbClass);
            return (T) javaClass.getEnumConstants()[((Enum<?>) inputEnum).ordinal()];
        }

        Class<?> pbClass = input.getClass();
        Class<?> javaClass = ProtobufToJavaLookup.getJavaClass(pbClass);
        return createAndSetPropertiesOnJavaObject((MessageOrBuilder) input, javaClass);
    }

    // ****************
    // Helper methods
    // ****************

    /**
     * Converts a Java enum object to an enum object of the corresponding ProtoBuf type (value types).
     *
     * @param inputEnum the input Java enum object to convert
     * @return the resultant enum object
     */
    @SuppressWarnings("unchecked")
    private static <T> T convertJavaToProtoBufEnum(Enum<?> inputEnum) {
        ProtoBufEnum pbAnnotation = inputEnum.getClass().getAnnotation(ProtoBufEnum.class);

        if (pbAnnotation == null) {
            throw new RuntimeException("Could not find @ProtoBufEnum on Enum: " + inputEnum.getClass());
        }

        Class<?> pbClass = pbAnnotation.value();
        return (T) pbClass.getEnumConstants()[inputEnum.ordinal()];
    }

    @SuppressWarnings("unchecked")
    private static <T> T createAndSetPropertiesOnJavaObject(MessageOrBuilder protoBufObject, Class<?> javaClass) {
        Object javaInstance;
        try {
            // A private no-argument constructor is accepted because access checks are switched off
            // below.
            Constructor<T> javaConstructor = (Constructor<T>) javaClass.getDeclaredConstructor();

            // Use introspection
            javaConstructor.setAccessible(true);
            javaInstance = javaConstructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(protoBufObject.getClass().getName() + "->" + javaClass.getName()
                    + " conversion failed.  Couldn't find a 0-argument constructor to instantiate the Java class.", e);
        }

        // Now set all the fields
        Field[] javaFields = javaClass.getDeclaredFields();
        for (Field javaField : javaFields) {
            ProtoBufField pbField = javaField.getAnnotation(ProtoBufField.class);
            if (pbField == null) {
                continue;
            }

            try {

                // Use introspection to invoke the getter method
                String protoBufGetterMethodName = getProtobufFieldGetterMethodName(pbField, protoBufObject);
                Method protoBufGetterMethod = protoBufObject.getClass().getMethod(protoBufGetterMethodName);
                Object protoBufFieldVal = protoBufGetterMethod.invoke(protoBufObject);

                // Perform conversions
                Object valueToSet = convertProtoBufFieldValueToJava(protoBufFieldVal, pbField, protoBufObject);

                // Set it on the Java object
                javaField.setAccessible(true);
                javaField.set(javaInstance, valueToSet);
            } catch (Exception e) {
                throw new RuntimeException(protoBufObject.getClass().getName() + "->" + javaClass.getName()
                        + " conversion failed.  Couldn't convert field '" + javaField.getName() + "'.", e);
            }
        }

        return (T) javaInstance;
    }

    private static String getProtobufFieldGetterMethodName(ProtoBufField pbField, MessageOrBuilder pbObject) {
        Descriptors.FieldDescriptor fieldDesc = getFieldDescriptor(pbField, pbObject);
        String fieldName = fieldDesc.getName();
        // Example: "display_name" gives getDisplayName, getDisplayNameList for a repeated field,
        // or getDisplayNameMap for a map field.
        String getterName = GET + convertSnakeToCamel(fieldName);

        if (fieldDesc.isMapField()) {
            getterName += MAP;
        } else if (fieldDesc.isRepeated()) {
            getterName += LIST;
        }
        return getterName;
    }

    private static String convertSnakeToCamel(String snakeName) {
        if (!isValidSnakeCase(snakeName)) {
            throw new IllegalArgumentException("Trying to convert an invalid snake case name: " + snakeName);
        }

        // Example: "user_id2" splits into "user" and "id2" and becomes "UserId2". The validity
        // check above rules out empty words, which substring(0, 1) could not handle.
        String[] words = snakeName.split("_");
        List<String> capitalizedWords = Arrays.stream(words).map(w -> w.substring(0, 1).toUpperCase(Locale.ROOT) + w
                .substring(1)).collect(Collectors.toList());
        return String.join("", capitalizedWords);
    }

    private static boolean isValidSnakeCase(String snakeName) {
        return snakeName.equals(snakeName.toLowerCase(Locale.ROOT))
                && !snakeName.contains("__")
                && !snakeName.startsWith("_")
                && !snakeName.endsWith("_");
    }

    private static Descriptors.FieldDescriptor getFieldDescriptor(ProtoBufField pbField, MessageOrBuilder pbObject) {
        return getFieldDescriptor(pbField.value(), pbObject);
    }

    private static Descriptors.FieldDescriptor getFieldDescriptor(String pbFieldName, MessageOrBuilder pbObject) {
        Descriptors.Descriptor descriptor = pbObject.getDescriptorForType();
        // The name must match the descriptor's field name exactly; there is no camel-case
        // fallback.
        return descriptor.findFieldByName(pbFieldName);
    }

    private static Object convertProtoBufFieldValueToJava(Object pbFieldVal, ProtoBufField pbField,
                                                          MessageOrBuilder pbObject) {
        // Scalar values return before the presence check, so only string and message fields can
        // come back as null.
        if (ClassUtils.isPrimitiveOrWrapper(pbFieldVal.getClass())) {
            return pbFieldVal; // Primitives use same types
        }

        if (pbFieldVal instanceof String || pbFieldVal instanceof Message) {

            // For strings and messages, we need to check if the field is actually specified before
            // we can convert it.
            // Otherwise, a singular message field will *always* be instantiated.
            Descriptors.FieldDescriptor fieldDescriptor = getFieldDescriptor(pbField, pbObject);
            if (!pbObject.hasField(fieldDescriptor)) {

                // If field is not specified, use null.
                return null;
            }
        }

        if (pbFieldVal instanceof String) {
            return pbFieldVal; // Strings map to strings
        }

        if (pbFieldVal instanceof Message) {
            // This is a singular message type, convert it recursively
            return convertProtoBufToJava(pbFieldVal);
        }

        if (pbFieldVal instanceof List<?>) {
            // This is a repeated list
            return convertProtoBufRepeatedToJavaList((List<?>) pbFieldVal);
        }

        // Map values are returned unchanged, including message values, which stay protobuf
        // objects.
        if (pbFieldVal instanceof Map<?, ?>) {
            // No conversions for Maps
            return pbFieldVal;
        }

        throw new RuntimeException(
                "Conversion for the field type is not implemented (ProtoBuf -> Java): " + pbField.value());
    }

    @SuppressWarnings("unchecked")
    private static Object convertProtoBufRepeatedToJavaList(List<?> pbList) {
        // An empty list is returned before its first element is probed.
        if (pbList.isEmpty()) {
            return pbList;
        }

        // The first element decides the treatment for the whole list: either every element is
        // converted as a message or none is.
        if (pbList.get(0) instanceof Message) {
            return pbList.stream().map(e -> convertProtoBufToJava(e)).collect(Collectors.toList());
        }

        // No other conversion needed for primitive collections
        return pbList;
    }

    private static void setPropertiesOnBuilder(Object inputObject, Class<?> javaClassInterface,
                                               Message.Builder builderInstance) {

        // Now set all the fields
        Field[] javaFields = inputObject.getClass().getDeclaredFields();
        for (Field javaField : javaFields) {
            ProtoBufField pbField = javaField.getAnnotation(ProtoBufField.class);
            if (pbField == null) {
                continue;
            }

            try {
                // Use introspection to invoke the correct protobuf setter method
                Method protoBufSetterMethod = getProtobufFieldSetterMethod(pbField, javaField.getType(),
                        builderInstance);

                // Use introspection to read the field on the Java class
                javaField.setAccessible(true);
                Object javaFieldVal = javaField.get(inputObject);

                // Perform conversions
                Object valueToSet = convertJavaFieldValueToProtoBuf(javaFieldVal, pbField, builderInstance);

                // Invoke the protobuf setter method
                if (valueToSet != null) {
                    protoBufSetterMethod.invoke(builderInstance, valueToSet);
                }
            } catch (Exception e) {
                throw new RuntimeException(javaClassInterface.getName() + "->" + builderInstance.getClass().getName()
                        + " conversion failed.  Couldn't set value for field '" + javaField.getName() + "'.", e);
            }
        }

    }

    private static Method getProtobufFieldSetterMethod(ProtoBufField pbField, Class<?> javaFieldType,
                                                       MessageOrBuilder pbObject) throws NoSuchMethodException {
        // Find all methods with the same name
        String setterName = getProtobufFieldSetterMethodName(pbField.value(), pbObject);

        // getMethods includes overloads of the setter, so the match below chooses by parameter
        // type.
        Method[] allMethods = pbObject.getClass().getMethods();
        List<Method> setterMethods =
                Arrays.stream(allMethods).filter(m -> m.getName().equals(setterName)).collect(Collectors.toList());

        if (setterMethods.isEmpty()) {
            throw new NoSuchMethodException(
                    "Could not find setter method on " + pbObject.getClass().getName() + " with name " + setterName);
        }

        // If the field type is annotated, the value will have been converted to its protobuf type.
        // Otherwise the Java field type is used directly.
        Class<?> typeOfValueToSet = javaFieldType;
        // For an annotated field type, the setter is matched against the protobuf class it
        // converts to, not the Java type.
        Class<?> annotatedInterface = findAnnotatedInterfaceIfExists(javaFieldType);
        if (annotatedInterface != null) {
            typeOfValueToSet = annotatedInterface.getAnnotation(ProtoBufClass.class).value();
        }

        // Find the correct override for the underlying type
        for (Method method : setterMethods) {
            Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 1) {
                if (parameterTypes[0].isAssignableFrom(typeOfValueToSet)) {
                    return method;
                }
            }
        }

        throw new NoSuchMethodException("No setter method on " + pbObject.getClass().getName() + " with name "
                + setterName + " accepts argument type " + typeOfValueToSet.getName());
    }

    /**
     * Gets the corresponding "setter" method name in the generated protobuf code.
     *
     * @param pbFieldName the name of the protobuf field, e.g. field_name
     * @param pbObject    the protobuf message
     * @return the name of the setter method, e.g. setFieldName, addAllFieldName, or putAllFieldName
     */
    public static String getProtobufFieldSetterMethodName(String pbFieldName, MessageOrBuilder pbObject) {
        Descriptors.FieldDescriptor fieldDesc = getFieldDescriptor(pbFieldName, pbObject);
        String setterName = convertSnakeToCamel(pbFieldName);

        if (fieldDesc.isMapField()) {
            // Example: "display_name" gives setDisplayName, addAllDisplayName for a repeated
            // field, or putAllDisplayName for a map field.
            setterName = PUT_ALL + setterName;
        } else if (fieldDesc.isRepeated()) {
            setterName = ADD_ALL + setterName;
        } else {
            setterName = SET + setterName;
        }

        return setterName;
    }

    private static Object convertJavaFieldValueToProtoBuf(Object javaFieldVal, ProtoBufField pbField,
                                                          MessageOrBuilder pbObject) {

        Descriptors.FieldDescriptor fieldDescriptor = getFieldDescriptor(pbField, pbObject);

        // Map entries are passed through unconverted, so the Java map must already hold values of
        // the protobuf field types.
        if (fieldDescriptor.isMapField()) {
            if (javaFieldVal == null) {
                throw new RuntimeException("Encountered a null field when converting to "
                        + fieldDescriptor.getFullName()
                        + ". Null is forbidden for converting to ProtoBuf map fields. "
                        + "Please initialize the Java field to an empty Map.");
            }
            return javaFieldVal;
        }

        // Map fields are checked first because protobuf also reports them as repeated.
        if (fieldDescriptor.isRepeated()) {
            if (javaFieldVal == null) {
                throw new RuntimeException("Encountered a null field when converting to "
                        + fieldDescriptor.getFullName()
                        + ". Null is forbidden for converting to repeated fields. "
                        + "Please initialize the Java field to an empty collection.");
            }
            if (!(javaFieldVal instanceof Collection<?>)) {
                throw new RuntimeException("Expecting a Java Collection when converting to "
                        + fieldDescriptor.getFullName());
            }
            return convertJavaCollectionToProtoBufRepeated((Collection<?>) javaFieldVal, fieldDescriptor);
        }

        if (isEmbeddedMessage(fieldDescriptor)) {
            if (javaFieldVal == null) {
                // The null is returned and the setter call is then skipped.
                return javaFieldVal; //do not recursively convert nulls
            } else {
                return convertJavaToProtoBuf(javaFieldVal);
            }
        }

        if (isPrimitiveOrString(fieldDescriptor)) {
            return javaFieldVal;
        }

        throw new RuntimeException("Conversion for the field type is not implemented (Java -> ProtoBuf): "
                + pbField.value());
    }

    /**
     * Determine if the java field can be simply copied over.
     */
    private static boolean isPrimitiveOrString(Descriptors.FieldDescriptor fieldDescriptor) {
        // ENUM and BYTE_STRING are not listed, so singular fields of those types reach the
        // exception in the caller.
        switch (fieldDescriptor.getJavaType()) {
            case BOOLEAN:
            case DOUBLE:
            case INT:
            case LONG:
            case FLOAT:
            case STRING:
                return true;
            default:
                return false;
        }
    }

    private static Object convertJavaCollectionToProtoBufRepeated(Collection<?> collection,
                                                                  Descriptors.FieldDescriptor fieldDescriptor) {
        // An empty collection is returned without consulting the descriptor.
        if (collection.isEmpty()) {
            return collection;
        }

        if (isEmbeddedMessage(fieldDescriptor)) {
            return collection.stream().map(e -> convertJavaToProtoBuf(e)).collect(Collectors.toList());
        }

        // Note that primitive collections need no conversions
        return collection;
    }

    private static boolean isEmbeddedMessage(Descriptors.FieldDescriptor fieldDescriptor) {
        return fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE;
    }

    // Helper methods for reflection code

    private static Class<?> findAnnotatedInterfaceOrException(Class<?> clazz) {
        Class<?> iface = findAnnotatedInterfaceIfExists(clazz);
        if (iface == null) {
            throw new RuntimeException("Could not find @ProtoBufClass on concrete class or interface");
        }
        return iface;
    }

    private static Class<?> findAnnotatedInterfaceIfExists(Class<?> clazz) {
        // An annotation on the class itself wins over its interfaces. Among interfaces, the first
        // annotated one in declaration order wins. Only directly declared interfaces are searched,
        // not parent interfaces.
        if (clazz.getAnnotation(ProtoBufClass.class) != null) {
            return clazz;
        }

        for (Class<?> iface : clazz.getInterfaces()) {
            if (iface.getAnnotation(ProtoBufClass.class) != null) {
                return iface;
            }
        }
        return null;
    }

    private static Message.Builder getProtoBufBuilderForAnnotatedInterface(Class<?> annotatedInterface)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
            SecurityException {
        // The annotation value must be a generated message class with a static newBuilder method,
        // invoked here with a null receiver.
        Class<?> pbClass = annotatedInterface.getAnnotation(ProtoBufClass.class).value();
        return (Message.Builder) pbClass.getMethod("newBuilder").invoke(null);
    }
}
