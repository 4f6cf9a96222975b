/*
 * Names one registered instance by its service and id. Both must be non-blank, and equals and
 * hashCode use both, so equal pairs work as the same key in maps and sets.
 */
package com.elverel.service.discovery;

import com.google.common.base.Preconditions;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies a registered service instance: the service and the instance id within it.
 */
public final class ServiceRegistrationId {

    private final String m_service;
    private final String m_id;

    public ServiceRegistrationId(String service, String id) {
        // Null or blank values throw IllegalArgumentException, so equals can dereference the
        // fields.
        Preconditions.checkArgument(StringUtils.isNotBlank(service), "service is blank or null");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id is blank or null");
        m_service = service;
        m_id = id;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ServiceRegistrationId)) {
            return false;
        }
        ServiceRegistrationId other = (ServiceRegistrationId) object;
        return m_service.equals(other.m_service) && m_id.equals(other.m_id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_service, m_id);
    }

    @Override
    public String toString() {
        // A service "orders" with id "7" prints as "orders/7".
        return m_service + "/" + m_id;
    }
}
