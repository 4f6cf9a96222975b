/*
 * Holds the service, host and ports that an instance registers. Jackson builds it from JSON
 * through the annotated constructor. The nested Builder makes a copy of an existing info in which
 * only the host may change.
 */
package com.elverel.service.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.vallalor.service.discovery.ServiceSharedInfo;

import java.util.Map;

/**
 * What a service instance registers with a {@link ServiceRegistry}: its service, host and ports.
 */
public class ServiceRegistrationInfo extends ServiceSharedInfo {

    @JsonCreator
    public ServiceRegistrationInfo(@JsonProperty("service") String service,
                                   @JsonProperty("host") String host,
                                   @JsonProperty("ports") Map<String, Integer> ports) {
        super(service, host, ports);
    }

    /**
     * Builds altered copies of {@link ServiceRegistrationInfo} objects.
     */
    public static final class Builder {

        private ServiceRegistrationInfo m_source;
        private String m_host;

        /**
         * Must be called before build. It also resets the host to the source's, so any earlier
         * host() call is overwritten.
         */
        public Builder copyOf(ServiceRegistrationInfo source) {
            m_source = source;
            m_host = source.getHost();
            return this;
        }

        public Builder host(String host) {
            m_host = host;
            return this;
        }

        public ServiceRegistrationInfo build() {
            // Calling build without copyOf throws IllegalStateException.
            Preconditions.checkState(null != m_source, "copyOf was not called");
            // The service and ports are taken from the source's getters, so only the host can
            // differ.
            return new ServiceRegistrationInfo(m_source.getService(), m_host, m_source.getPorts());
        }
    }
}
