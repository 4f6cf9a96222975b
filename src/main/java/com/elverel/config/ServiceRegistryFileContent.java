package com.elverel.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The JSON content of service_registry_info.json: the service instances, and the node ids
 * mapped to the canonical host names of the nodes.
 */
public class ServiceRegistryFileContent {

    private final List<ServiceInstanceInfo> m_serviceInstanceInfoList;
    private final Map<String, String> m_nodeIdToCanonicalHostNameMap;

    @JsonCreator
    public ServiceRegistryFileContent(
            @JsonProperty("serviceInstanceInfoList") List<ServiceInstanceInfo> serviceInstanceInfoList,
            @JsonProperty("nodeIdToCanonicalHostNameMap") Map<String, String> nodeIdToCanonicalHostNameMap) {
        m_serviceInstanceInfoList = serviceInstanceInfoList;
        m_nodeIdToCanonicalHostNameMap = null == nodeIdToCanonicalHostNameMap
                ? Collections.emptyMap() : nodeIdToCanonicalHostNameMap;
    }

    /**
     * @return the service instances; may be <code>null</code>
     */
    public List<ServiceInstanceInfo> getServiceInstanceInfoList() {
        return m_serviceInstanceInfoList;
    }

    /**
     * @return node id to canonical host name; never <code>null</code>
     */
    public Map<String, String> getNodeIdToCanonicalHostNameMap() {
        return m_nodeIdToCanonicalHostNameMap;
    }

    @Override
    public String toString() {
        return "ServiceRegistryFileContent[instances=" + m_serviceInstanceInfoList
                + ", nodes=" + m_nodeIdToCanonicalHostNameMap + "]";
    }
}
