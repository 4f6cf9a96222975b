package com.vallalor.grpc.channels.monolithforked;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Service;

/**
 * The purpose of this service is to extract the logic of figuring out which port is used for patterns where multiple instances
 * of a service can co-exist on the same node.
 */
@Service
public class PortConfiguration {

    private final Logger m_logger = LoggerFactory. getLogger(getClass());
    /**
     * Returned when no key resolves. It is also the default for every lookup, which is how each
     * fallback step detects a miss.
     */
    public static final int MISSING_PORT = - 1;

    private final PropertyResolver m_props;

    @Inject
    public PortConfiguration(PropertyResolver props) {
        this.m_props = props;
    }

    /**
     * Retrieve the port of a service.
     *
     * @param serviceName The requested service
     *
     * @return The port or -1 if the service was not found.
     */
    public int getServicePort(String serviceName) {
        //Note that we may have multiple processors on the same machine, so include the processor number in
        // the topology keys to distinguish them. Since there is a 1-1 relationship of processes to processors
        // we can use either the procid or the worker_id as the discriminator. This part of the topology
        // hack takes advantage of that.
        int procId = m_props.getProperty("procid", Integer.class, 0);

        // Defaults to "vizportal" when process_type is unset.
        String processType = m_props.getProperty("process_type", "vizportal");

        String nodePrefix = "";
        // Without worker_id the prefix stays empty, so the keys start at the process or service
        // name.
        if (m_props.containsProperty("worker_id")) {
            int workerId = m_props.getProperty("worker_id", Integer.class, 0);
            nodePrefix = String.format("worker%d.", workerId);
        }

        //First check if the port was explicitly set for the topology with a service port key in the form of:
        //      vizportal_2.microservice.dataservice.port
        //      worker345.vizportal_0.microservice.dataservice.port
        String portKey = nodePrefix + processType + "_" + procId + ".microservice." + serviceName + ".port";
        // The three keys are tried in order and the first hit wins. With procid 2, no worker_id
        // and service "dataservice", the keys are vizportal_2.microservice.dataservice.port, then
        // dataservice_2.port, then vizportal_2.dataservice.port.
        int port = m_props.getProperty(portKey, Integer.class, MISSING_PORT);

        //Next check if the port was explicitly set for the topology with a service _port key in the form of:
        //      dataserver_1.port
        //      worker0.fileupload_0.port
        if (MISSING_PORT == port) {
            // Logged before portKey is reassigned, so the message names the key that just missed.
            m_logger.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
            portKey = nodePrefix + serviceName + "_" + procId + ".port";
            port = m_props.getProperty(portKey, Integer.class, MISSING_PORT);
        }

        //Finally check if the port is located under the main process type in the form of:
        //      worker4.vizportal_1.dataserver.port
        //      vizportal_0.fileupload.port
        if (MISSING_PORT == port) {
            m_logger.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
            portKey = nodePrefix + processType + "_" + procId + "." + serviceName + ".port";
            port = m_props.getProperty(portKey, Integer.class, MISSING_PORT);
        }

        if (MISSING_PORT == port) {
            m_logger.debug("Could not find {} microservice port key '{}'.", serviceName, portKey);
            // portKey now holds the last key tried, the one under the main process type.
            m_logger.debug("No port was found in configuration. Try to remove service '{}' from topology and re-add it or check its control log for configuration errors.", processType);
        } else {
            m_logger.debug("Found port {} for microservice {} using key '{}'.", port, serviceName, portKey);
        }

        return port;
    }

}
