package com.vallalor.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Location information of one instance of a service
 */
public class ServiceInstanceInfo extends ServiceSharedInfo
{
    private final String m_id;
    private final boolean m_needsStatusCheck;

    /**
     * Creates an instance that needs its status checked
     *
     * @param service the service provided
     * @param id the id of the instance within its service
     * @param host the host the instance runs on
     * @param ports the port types mapped to their ports
     */
    public ServiceInstanceInfo(String service, String id, String host, Map<String, Integer> ports)
    {
        this(service, id, host, ports, null);
    }

    @JsonCreator
    private ServiceInstanceInfo(
        @JsonProperty("service") String service,
        @JsonProperty("id") String id,
        @JsonProperty("host") String host,
        @JsonProperty("ports") Map<String, Integer> ports,
        @JsonProperty("needsStatusCheck") Boolean needsStatusCheck)
    {
        super(service, host, ports);
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "id is blank or null");
        m_id = id;
        m_needsStatusCheck = null == needsStatusCheck || needsStatusCheck;
    }

    /**
     * Gets the id of this instance within its service
     *
     * @return the instance id
     */
    public String getId()
    {
        return m_id;
    }

    /**
     * Tells whether the instance's status port is to be checked before it is used
     *
     * @return true if the status needs checking
     */
    @JsonProperty("needsStatusCheck")
    public boolean needsStatusCheck()
    {
        return m_needsStatusCheck;
    }

    /**
     * Builds {@link ServiceInstanceInfo} objects, either new ones or altered copies
     */
    public static final class Builder
    {
        private final Map<String, Integer> m_ports = new HashMap<>();
        private String m_service;
        private String m_id;
        private String m_host;
        private boolean m_needsStatusCheck = true;

        public Builder()
        {
        }

        public Builder(ServiceInstanceInfo info)
        {
            m_service = info.getService();
            m_id = info.getId();
            m_host = info.getHost();
            m_ports.putAll(info.getPorts());
            m_needsStatusCheck = info.m_needsStatusCheck;
        }

        public Builder service(String service)
        {
            m_service = service;
            return this;
        }

        public Builder id(String id)
        {
            m_id = id;
            return this;
        }

        public Builder host(String host)
        {
            m_host = host;
            return this;
        }

        public String host()
        {
            return m_host;
        }

        public Builder port(String type, int port)
        {
            m_ports.put(type, port);
            return this;
        }

        public Builder port(StandardPort type, int port)
        {
            return port(type.toString(), port);
        }

        public Integer port(StandardPort type)
        {
            return m_ports.get(type.toString());
        }

        public Builder setNeedsStatusCheck(boolean needsStatusCheck)
        {
            m_needsStatusCheck = needsStatusCheck;
            return this;
        }

        public ServiceInstanceInfo build()
        {
            return new ServiceInstanceInfo(m_service, m_id, m_host, m_ports, m_needsStatusCheck);
        }
    }
}
