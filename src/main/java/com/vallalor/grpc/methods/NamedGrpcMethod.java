package com.vallalor.grpc.methods;

import com.google.common.base.CaseFormat;

import io.grpc.MethodDescriptor;

import jakarta.inject.Provider;

/**
 * Grpc Method and method name.  This class wraps a service name and method name.
 * The extracted data can be used research operations for failures.
 */
public class NamedGrpcMethod
{
    private final String m_serviceName;
    /**
     * A provider means the full method name is looked up on every access, not fixed at
     * construction.
     */
    private final Provider<String> m_fullMethodNameProvider;

    /**
     * Ctor
     * @param serviceName grpc service name
     * @param fullMethodNameProvider the full name of the method being called
     */
    public NamedGrpcMethod(String serviceName, Provider<String> fullMethodNameProvider)
    {
        m_serviceName = serviceName;
        m_fullMethodNameProvider = fullMethodNameProvider;
    }

    /**
     * Copy ctor
     */
    public NamedGrpcMethod(final NamedGrpcMethod other)
    {
        // The copy reads other's full name through its getter on each access, so it follows any
        // later change in other's provider.
        this(other.getServiceName(), other::getFullMethodName);
    }

    /**
     * Getter for service name.
     */
    public String getServiceName()
    {
        return m_serviceName;
    }

    /**
     @return method name or null if method name is not set
     */
    public String getMethodName()
    {
        return extractMethodName(m_fullMethodNameProvider.get());
    }

    /**
     @return method name or null if method name is not set
     */
    public String getJavaMethodName()
    {
        String methodName = getMethodName();

        if (null == methodName)
        {
            return null;
        }

        // Make us all feel better by casting the name back into one that obeys Java best practices.
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_CAMEL, methodName);
    }

    /**
     * Returns the full method name.
     */
    public String getFullMethodName()
    {
        return m_fullMethodNameProvider.get();
    }

    /**
     * Extracts the method name from the full method name.
     *
     * @param fullMethodName fullMethodName
     *
     * @return the method name in character case defined by the service interface, or null if no service name can be extracted.
     */
    public static String extractMethodName(String fullMethodName)
    {
        // Example: "pkg.Greeter/SayHello" gives service "pkg.Greeter", 11 characters, so the
        // method name starts at index 12: "SayHello". With no slash the service name is null; a
        // leading slash gives an empty service name.
        String serviceName = MethodDescriptor.extractFullServiceName(fullMethodName);
        if (null == serviceName || serviceName.isEmpty())
        {
            // Not a grpc method or empty service name
            return null;
        }
        int methodNameBeginIndex = serviceName.length() + /* adding 1 to skip the / (slash) */1;
        // A name ending in a slash yields an empty string, not null.
        return fullMethodName.substring(methodNameBeginIndex);
    }
}
