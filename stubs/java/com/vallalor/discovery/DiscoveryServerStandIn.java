// Stand-in for the discovery server (Columbo) that com.vallalor.grpc.discovery.GrpcDiscoveryServerClient calls,
// which can't be had. A gRPC DiscoveryService on 127.0.0.1 that answers ListServiceInstances from a file holding a
// ListServiceInstancesResponse in protobuf JSON, read again on each call:
//   {"serviceInstances": [{"uri": "services/foo/service_instances/foo:0", "host": "localhost",
//                          "portMapping": [{"type": "grpc", "port": 5000}]}]}
// Run: java -cp <classpath> com.vallalor.discovery.DiscoveryServerStandIn <port> <instances.json>
package com.vallalor.discovery;

import com.google.protobuf.util.JsonFormat;
import com.vallalor.discovery.v5.DiscoveryServiceGrpc;
import com.vallalor.discovery.v5.ListServiceInstancesRequest;
import com.vallalor.discovery.v5.ListServiceInstancesResponse;
import com.vallalor.discovery.v5.ServiceInstance;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the instances of a service from a file.
 */
public final class DiscoveryServerStandIn extends DiscoveryServiceGrpc.DiscoveryServiceImplBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryServerStandIn.class);

    private final Path m_instancesFile;

    private DiscoveryServerStandIn(Path instancesFile) {
        m_instancesFile = instancesFile;
    }

    /**
     * Starts the server on 127.0.0.1.
     * @param port the port, 0 for any free one
     * @param instancesFile the file of the instances
     */
    public static Server start(int port, Path instancesFile) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .addService(new DiscoveryServerStandIn(instancesFile))
                .build()
                .start();
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        LOGGER.info("Discovery server stand-in listening on port {}", server.getPort());
        server.awaitTermination();
    }

    @Override
    public void listServiceInstances(ListServiceInstancesRequest request,
                                     StreamObserver<ListServiceInstancesResponse> responseObserver) {
        ListServiceInstancesResponse.Builder all = ListServiceInstancesResponse.newBuilder();
        try {
            JsonFormat.parser().merge(Files.readString(m_instancesFile), all);
        } catch (IOException e) {
            responseObserver.onError(Status.UNAVAILABLE.withDescription("Cannot read " + m_instancesFile + ": " + e)
                    .asRuntimeException());
            return;
        }
        String prefix = request.getServiceUri() + "/service_instances/";
        ListServiceInstancesResponse.Builder found = ListServiceInstancesResponse.newBuilder();
        for (ServiceInstance instance : all.getServiceInstancesList()) {
            if (instance.getUri().startsWith(prefix)) {
                found.addServiceInstances(instance);
            }
        }
        responseObserver.onNext(found.build());
        responseObserver.onCompleted();
    }
}
