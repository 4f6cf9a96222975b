/*
 * Wraps a non-blank service name as a value: equality, hash and ordering all use the name alone,
 * so instances work as set and sorted-map keys.
 */
package com.vallalor.service.discovery;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies a service by its name
 */
public final class ServiceInfo implements Comparable<ServiceInfo>
{
    private final String m_name;

    public ServiceInfo(String name)
    {
        // Rejects null, empty and whitespace-only names with IllegalArgumentException, so every
        // other method can use m_name without a null check.
        Preconditions.checkArgument(StringUtils.isNotBlank(name), "name is blank or null");
        m_name = name;
    }

    /**
     * Gets the name of the service
     *
     * @return the service name
     */
    public String getName()
    {
        return m_name;
    }

    @Override
    public int compareTo(ServiceInfo other)
    {
        return m_name.compareTo(other.m_name);
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof ServiceInfo && m_name.equals(((ServiceInfo) object).m_name);
    }

    @Override
    public int hashCode()
    {
        return m_name.hashCode();
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
