package com.vallalor.service.discovery;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedMap;

import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Encapsulates information that <em>is</em> shared with other sub-systems
 */
public abstract class ServiceSharedInfo
{

    private final String m_service;
    private final String m_host;
    private final SortedMap<String, Integer> m_typeToPort;


    protected ServiceSharedInfo(
        String service,
        String host,
        Map<String, Integer> typeToPort)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(service), "service is blank or null");
        Preconditions.checkArgument(StringUtils.isNotBlank(host), "host is blank or null");
        // An empty port map is rejected, so every instance has at least one port.
        Preconditions.checkArgument(null != typeToPort && !typeToPort.isEmpty(), "typeToPort is empty or null");

        m_service = service;
        m_host = host;
        // A sorted immutable copy, so later changes to the caller's map have no effect and ports
        // iterate in key order. The copy rejects null keys and values.
        m_typeToPort = ImmutableSortedMap.copyOf(typeToPort);
    }

    /**
     * Gets the service sharing the service loaction information
     *
     * @return the service sharing information
     */
    public String getService()
    {
        return m_service;
    }

    /**
     * Gets the host
     *
     * @return the host
     */
    public String getHost()
    {
        return m_host;
    }

    /**
     * Gets an immutable map of the ports associated
     *
     * @return unmodifiable map of the ports
     */
    public Map<String, Integer> getPorts()
    {
        // The returned map cannot be modified and iterates in the same sorted key order.
        return ImmutableMap.copyOf(m_typeToPort);
    }

    /**
     * Gets port associated with given port type, <code>null</code> if port type does not exist
     *
     * @param type the port type
     * @return the port if exists, <code>null</code> otherwise
     */
    public Integer getPort(String type)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(type), "type is blank or null");
        // Returns null when the type has no port.
        return m_typeToPort.get(type);
    }

    /**
     * Gets port associated with specified port type
     *
     * @param type the port type; must not be <code>null</code>
     * @return the port for the incoming type
     * @throws IllegalArgumentException if <code>type</code> is <code>null</code>
     */
    public Integer getPort(StandardPort type)
    {
        Preconditions.checkArgument(null != type, "type is null");
        // Ports are keyed by the enum's string form, so StandardPort lookups only find entries
        // stored under that exact string.
        return m_typeToPort.get(type.toString());
    }

    /**
     * Gets an unmodifiable view of the port types
     *
     * @return unmodifiable set of port types
     */
    @JsonIgnore
    public Set<String> getPortTypes()
    {
        // This is the sorted, unmodifiable key set of the stored map. It is kept out of JSON
        // because getPorts already carries the same keys.
        return m_typeToPort.keySet();
    }

    /**
     * Determines whether a port of the given type exists
     *
     * @param type the port type; must not be blank or <code>null</code>
     * @return true if the port type exists
     */
    public boolean hasPort(String type)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(type), "type is blank or null");
        return m_typeToPort.containsKey(type);
    }

    /**
     * Determines whether a port of the given type exists
     *
     * @param type the port type; must not be <code>null</code>
     * @return true if the port type exists
     */
    public boolean hasPort(StandardPort type)
    {
        Preconditions.checkArgument(null != type, "type is null");
        return m_typeToPort.containsKey(type.toString());
    }


    @Override
    public boolean equals(Object object)
    {
        // Compares every non-static, non-transient field by reflection, including those of
        // subclasses. Two objects with the same service, host and ports can therefore still differ
        // here; equivalent() compares only those three.
        return EqualsBuilder.reflectionEquals(this, object);
    }


    @Override
    public int hashCode()
    {
        // Uses the same reflective field set as equals so the two stay consistent.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    /**
     * Converts an object to its string representation
     *
     * @return the object in string form
     */
    @Override
    public String toString()
    {
        return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

    /**
     * Determines if the two shared information objects are equivalent
     * <p/>
     * <p>Compares the service, the host and the full map of port types to ports.</p>
     *
     * @param lhs the left hand side operand
     * @param rhs the right hand side operand
     * @return true if the objects are equivalent
     * @throws IllegalArgumentException if <code>lhs</code> or <code>rhs</code> is <code>null</code>
     */
    public static boolean equivalent(ServiceSharedInfo lhs, ServiceSharedInfo rhs)
    {
        Preconditions.checkArgument(null != lhs, "lhs is null");
        Preconditions.checkArgument(null != rhs, "rhs is null");

        return new EqualsBuilder()
            .append(lhs.m_service, rhs.m_service)
            .append(lhs.m_host, rhs.m_host)
            .append(lhs.m_typeToPort, rhs.m_typeToPort)
            .isEquals();
    }

    /**
     * Determines if the two shared information objects are equivalent
     * <p/>
     * <p>Uses {@link StandardPort#STATUS} port <em>value</em> for determining if two service info objects are the same.</p>
     *
     * @param lhs the left hand side operand
     * @param rhs the right hand side operand
     * @return true if the objects are equivalent
     * @throws IllegalArgumentException if <code>lhs</code> or <code>rhs</code> is <code>null</code>
     */
    public static boolean equivalentViaServiceHostAndStatusPort(ServiceSharedInfo lhs, ServiceSharedInfo rhs)
    {
        Preconditions.checkArgument(null != lhs, "lhs is null");
        Preconditions.checkArgument(null != rhs, "rhs is null");

        // Ports other than STATUS are ignored. If neither side has a STATUS port, the two nulls
        // compare equal.
        return new EqualsBuilder()
            .append(lhs.m_service, rhs.m_service)
            .append(lhs.m_host, rhs.m_host)
            .append(lhs.getPort(StandardPort.STATUS.toString()), rhs.getPort(StandardPort.STATUS.toString()))
            .isEquals();
    }
}
