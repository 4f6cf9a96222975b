/*
 * Test helpers for the gRPC channel tests. They start the "simple" test service on loopback behind
 * StatusExceptionServerInterceptor. They also build the properties that let
 * ConfigurableServiceDiscovery locate that server, and a Spring context holding discovery, port
 * configuration and the channel factories. Callers use them in that order: startServer, then
 * serviceProperties(server), then context(props). All three RPC shapes answer through one shared
 * method, answer.
 */
package com.vallalor.grpc;

import com.vallalor.grpc.channels.IManagedChannelPairFactory;
import com.vallalor.grpc.channels.monolithforked.ConfigurableServiceDiscovery;
import com.vallalor.grpc.channels.monolithforked.PortConfiguration;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.grpc.interceptors.status.StatusExceptionServerInterceptor;
import com.vallalor.microservices.status.service.ResourceNotFoundException;

import io.grpc.Context;
import io.grpc.Server;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleResponse;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * The "simple" service on loopback, and the Spring context that the channels read their configuration and service
 * discovery from.
 */
public final class GrpcTestSupport {
    /**
     * Used as the service name in the property keys and by the server interceptor.
     */
    public static final String SERVICE = "simple";

    private GrpcTestSupport() {}

    /** Answers "hello <message>"; "missing..." is not found, "slow" waits until the call is cancelled. */
    static SimpleResponse answer(SimpleRequest request) {
        // Messages starting with "missing" throw ResourceNotFoundException out of the handler, for
        // the interceptor installed in startServer to deal with.
        String message = request.getRequestMessage();
        if (message.startsWith("missing")) {
            throw new ResourceNotFoundException.Builder<>().withResourceId("r1").withMessage("no r1").build();
        }
        // Only "slow" enters the loop: at most 100 sleeps of 50 ms, so about 5 s, ending early
        // once the call's Context is cancelled.
        for (int i = 0; "slow".equals(message) && i < 100 && !Context.current().isCancelled(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Re-sets the interrupt flag; while it is set each later sleep throws at once, so
                // the remaining iterations finish quickly.
                Thread.currentThread().interrupt();
            }
        }
        return SimpleResponse.newBuilder().setResponseMessage("hello " + message).build();
    }

    private static final class SimpleService extends SimpleServiceGrpc.SimpleServiceImplBase {
        @Override
        public void unaryRpc(SimpleRequest request, StreamObserver<SimpleResponse> responses) {
            responses.onNext(answer(request));
            responses.onCompleted();
        }

        @Override
        public void serverStreamingRpc(SimpleRequest request, StreamObserver<SimpleResponse> responses) {
            // Answers three times with the numbers appended: "x" yields "hello x1", "hello x2",
            // "hello x3".
            for (int i = 1; i <= 3; i++) {
                responses.onNext(answer(SimpleRequest.newBuilder().setRequestMessage(request.getRequestMessage() + i).build()));
            }
            responses.onCompleted();
        }

        @Override
        public StreamObserver<SimpleRequest> bidiStreamingRpc(StreamObserver<SimpleResponse> responses) {
            // Each incoming request is answered at once, and the response stream completes when
            // the client completes its side.
            return new StreamObserver<SimpleRequest>() {
                @Override
                public void onNext(SimpleRequest request) {
                    responses.onNext(answer(request));
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    responses.onCompleted();
                }
            };
        }
    }

    /** Starts the service on 127.0.0.1, at a free port. */
    public static Server startServer() throws IOException {
        // Port 0 picks a free port, which serviceProperties reads back from the server.
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", 0))
                .addService(ServerInterceptors.intercept(new SimpleService(), new StatusExceptionServerInterceptor(SERVICE)))
                .build()
                .start();
    }

    /** Returns the properties that make ConfigurableServiceDiscovery find the service at the server. */
    public static Map<String, Object> serviceProperties(Server server) {
        Map<String, Object> props = new HashMap<>();
        // Values are strings, as they would be in a properties file; the port key uses the
        // vizportal_0.microservice prefix.
        props.put("vizportal." + SERVICE + ".server.enabled", "true");
        props.put("vizportal." + SERVICE + ".host", "127.0.0.1");
        props.put("vizportal_0.microservice." + SERVICE + ".port", String.valueOf(server.getPort()));
        return props;
    }

    /**
     * Starts a context holding the properties, the channel factory and, for ServiceDiscoveryProvider, a
     * ConfigurableServiceDiscovery.
     */
    public static AnnotationConfigApplicationContext context(Map<String, Object> props) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Added before refresh so that beans see these properties when they are created.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", props));
        context.register(ServiceDiscoveryProvider.class, PortConfiguration.class, ConfigurableServiceDiscovery.class);
        // false turns off the default component filters, so the scan registers only
        // IManagedChannelPairFactory implementations under the channels package.
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context, false);
        scanner.addIncludeFilter(new AssignableTypeFilter(IManagedChannelPairFactory.class));
        scanner.scan("com.vallalor.grpc.channels");
        // Must follow register and scan; beans added after refresh would not be created.
        context.refresh();
        return context;
    }
}
