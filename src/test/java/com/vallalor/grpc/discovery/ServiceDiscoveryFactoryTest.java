/*
 * Checks which IServiceDiscovery ServiceDiscoveryFactory chooses for a given set of properties,
 * and what each chosen one resolves. setUp takes IManagedChannelPairFactory from a GrpcTestSupport
 * context. It also writes INSTANCES as JSON into a temporary folder and starts
 * DiscoveryServerStandIn over that file on a free port. Each test builds a discovery from its own
 * MockEnvironment. It then compares the found locations as host:port strings. Some tests set
 * JVM-wide system properties, which tearDown clears after stopping the server and closing the
 * context.
 */
package com.vallalor.grpc.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elverel.config.ServiceRegistryFileContent;
import com.elverel.config.ServiceRegistryInfoFile;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.vallalor.discovery.DiscoveryServerStandIn;
import com.vallalor.grpc.GrpcTestSupport;
import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.channels.monolithforked.ConfigurableServiceDiscovery;
import com.vallalor.service.discovery.ServiceInstanceInfo;

import io.grpc.Server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.env.MockEnvironment;

class ServiceDiscoveryFactoryTest {
    /**
     * col:0 has only a grpc port, col:1 has a grpc and a "port" port, col:2 has only a "port"
     * port, and other:1 sits on hostB with grpc 7200. Single quotes are turned into double quotes
     * before the file is written.
     */
    private static final String INSTANCES = "{'serviceInstances': ["
            + "{'uri': 'services/col/service_instances/col:0', 'host': 'hostA', 'portMapping': [{'type': 'grpc', 'port': 7100}]},"
            + "{'uri': 'services/col/service_instances/col:1', 'host': 'hostB', 'portMapping': [{'type': 'grpc', 'port': 7101}, {'type': 'port', 'port': 8101}]},"
            + "{'uri': 'services/col/service_instances/col:2', 'host': 'hostC', 'portMapping': [{'type': 'port', 'port': 8102}]},"
            + "{'uri': 'services/other/service_instances/other:1', 'host': 'hostB', 'portMapping': [{'type': 'grpc', 'port': 7200}]}]}";

    @TempDir
    Path m_dir;
    private AnnotationConfigApplicationContext m_context;
    private IManagedChannelPairFactory m_channelFactory;
    private Server m_discoveryServer;

    @BeforeEach
    void setUp() throws Exception {
        m_context = GrpcTestSupport.context(Collections.emptyMap());
        m_channelFactory = m_context.getBean(IManagedChannelPairFactory.class);
        Path instances = Files.writeString(m_dir.resolve("instances.json"), INSTANCES.replace('\'', '"'));
        // Port 0 binds any free port; tests pass the real one through properties.
        m_discoveryServer = DiscoveryServerStandIn.start(0, instances);
    }

    @AfterEach
    void tearDown() {
        m_discoveryServer.shutdownNow();
        m_context.close();
        // These system properties are JVM-wide, so they are cleared to keep them from reaching
        // later tests.
        System.clearProperty(ServiceRegistryInfoFile.SYSTEM_PROPERTY);
        System.clearProperty("discovery.dns.localhost.grpc.port");
    }

    private IServiceDiscovery discovery(Map<String, Object> props) {
        MockEnvironment env = new MockEnvironment();
        // MockEnvironment holds strings, so ports and booleans are set through toString.
        props.forEach((key, value) -> env.setProperty(key, value.toString()));
        return new ServiceDiscoveryFactory(env, m_channelFactory).getIServiceDiscovery();
    }

    /**
     * Reduces the locations to their host:port strings, ignoring order and duplicates.
     */
    private static Set<String> locations(List<IServiceLocation> locations) {
        Set<String> found = new HashSet<>();
        locations.forEach(location -> found.add(location.toString()));
        return found;
    }

    @Test
    void fromConfigurationReadsRegistryFileAndResolvesHosts() throws Exception {
        // Points the registry file lookup at the temporary folder, where the next line writes one
        // instance of "reg" on localhost at port 7001.
        System.setProperty(ServiceRegistryInfoFile.SYSTEM_PROPERTY, m_dir.toString());
        new ServiceRegistryInfoFile(m_dir).write(new ServiceRegistryFileContent(Collections.singletonList(
                new ServiceInstanceInfo("reg", "reg:0", "localhost", ImmutableMap.of("port", 7001))), null));

        IServiceDiscovery discovery = discovery(ImmutableMap.of(ServiceDiscoveryFactory.SERVICE_DISCOVERY_FROM_CONFIGURATION_ENABLED, true));
        assertInstanceOf(ServiceDiscoveryFromConfiguration.class, discovery);
        // The registered host name localhost shows up resolved as 127.0.0.1.
        assertTrue(locations(discovery.getAllInstances("reg")).contains("127.0.0.1:7001"));
        assertEquals(7001, discovery.getSingleInstance("reg").getPort());
        // An unknown service gives an empty list, not an error.
        assertTrue(discovery.getAllInstances("none").isEmpty());
    }

    @Test
    void discoveryServerListsInstancesAtTheirPort() {
        // A discovery server port under this key selects GrpcDiscoveryServerClient.
        IServiceDiscovery discovery = discovery(ImmutableMap.of("worker0.tabadminagent.columbo.port", m_discoveryServer.getPort()));
        assertInstanceOf(GrpcDiscoveryServerClient.class, discovery);
        // Without a port type, only the instances with a grpc port count.
        assertEquals(ImmutableSet.of("hostA:7100", "hostB:7101"), locations(discovery.getAllInstances("col")));
        // Asking for type "port" lists col:1's and col:2's other ports. col:0 has no such port and
        // drops out.
        assertEquals(ImmutableSet.of("hostB:8101", "hostC:8102"), locations(discovery.getAllInstances("col", "port")));
        assertEquals("hostB:7200", discovery.getSingleInstance("other").toString());
        assertTrue(discovery.getAllInstances("none").isEmpty());
    }

    @Test
    void hostAndProcessNumberSelectTheInstance() {
        IServiceDiscovery discovery = new HostProcNumServiceDiscovery("col", ImmutableSet.of("hostB", "hostC"), 1,
                m_channelFactory, "127.0.0.1", m_discoveryServer.getPort(), Optional.empty());
        assertEquals("hostB:7101", discovery.getSingleInstance("col").toString());
    }

    @Test
    void dnsResolvesServiceHostAtNamedPort() {
        // The DNS lookup is expected to take the grpc port of host localhost from this system
        // property.
        System.setProperty("discovery.dns.localhost.grpc.port", "7300");
        IServiceDiscovery discovery = discovery(ImmutableMap.of("DNSServiceDiscovery.enabled", true));
        assertInstanceOf(DNSServiceDiscovery.class, discovery);
        assertTrue(locations(discovery.getAllInstances("localhost")).contains("127.0.0.1:7300"));
        assertEquals(7300, discovery.getSingleInstance("localhost", "grpc").getPort());
        // No port is set for type "status", so nothing is listed.
        assertTrue(discovery.getAllInstances("localhost", "status").isEmpty());
    }

    @Test
    void staticConfigurationIsTheFallback() {
        // Although a discovery server port is given, features.Columbo set to false leads to
        // ConfigurableServiceDiscovery. The vizportal properties then place col at hostS:7400.
        IServiceDiscovery discovery = discovery(ImmutableMap.of("features.Columbo", false,
                "worker0.tabadminagent.columbo.port", m_discoveryServer.getPort(),
                "vizportal.col.server.enabled", true, "vizportal.col.host", "hostS", "vizportal_0.col.port", 7400));
        assertInstanceOf(ConfigurableServiceDiscovery.class, discovery);
        assertEquals("hostS:7400", discovery.getSingleInstance("col", "grpc").toString());
        assertTrue(discovery.getAllInstances("other").isEmpty());
    }
}
