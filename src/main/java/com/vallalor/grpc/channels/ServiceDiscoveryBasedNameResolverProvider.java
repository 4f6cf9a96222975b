/*
 * Plugs the resolver into gRPC's provider lookup: it advertises the scheme from its Args and
 * creates a new resolver for each target. Every resolver it creates shares the same Args.
 */
package com.vallalor.grpc.channels;

import com.google.common.base.Preconditions;

import io.grpc.NameResolver;
import io.grpc.NameResolverProvider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceDiscoveryBasedNameResolverProvider extends NameResolverProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryBasedNameResolverProvider.class);

    private final ServiceDiscoveryBasedNameResolver.Args m_serviceDiscoveryArgs;

    public ServiceDiscoveryBasedNameResolverProvider(ServiceDiscoveryBasedNameResolver.Args serviceDiscoveryArgs) {
        m_serviceDiscoveryArgs = serviceDiscoveryArgs;
        LOGGER.debug("Service Discovery args = " + serviceDiscoveryArgs);
    }

    @Override
    @Nullable
    public NameResolver newNameResolver(
        @Nonnull URI targetUri,
        @Nonnull NameResolver.Args gRPCNameResolverArgs
    ) {
        Preconditions.checkNotNull(targetUri, "targetUri is NULL");
        // URI.getPath returns null for opaque URIs such as "svc:orders", and the resolver
        // constructor calls replaceAll on the path.
        Preconditions.checkNotNull(targetUri.getPath(), String.format("Null path in targetUri: %s", targetUri));

        return new ServiceDiscoveryBasedNameResolver(targetUri, m_serviceDiscoveryArgs, gRPCNameResolverArgs);
    }

    @Override
    protected int priority() {
        // gRPC ranks providers from 0 to 10 and prefers higher values; 5 is the usual default
        // level.
        return 5;
    }

    @Override
    protected boolean isAvailable() {
        return true;
    }

    @Override
    public String getDefaultScheme() {
        return m_serviceDiscoveryArgs.getScheme();
    }
}
