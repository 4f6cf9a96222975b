package com.vallalor.grpc.channels;

import com.google.common.annotations.VisibleForTesting;
import com.vallalor.grpc.discovery.IServiceDiscovery;
import com.vallalor.grpc.discovery.IServiceLocation;
import com.vallalor.grpc.discovery.ServiceDiscoveryProvider;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.NameResolverRegistry;
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.DigestInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.PropertyResolver;

/**
 * Provides a sane default mechanism for building a channel using TLS
 */
public class EncryptedChannelConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(EncryptedChannelConfigurer.class);

    private static final String KEYSTORE_TYPE = "pkcs12";
    private static final Path GRPC_KEYSTORE_PATH = Paths.get("/etc/pki/tolkien");
    private static final String GRPC_KEYSTORE_NAME = "roots.p12";
    private static final String GRPC_KEYSTORE_PASS = "changeit";
    //Algorithm used for checksum
    private static final String DIGEST_TYPE = "SHA-256";
    /* CONSTANTS FOR CONFIGS */
    //Determines whether whole application is encryption enabled
    private static final String IS_ENCRYPTION_REQUIRED = "security.client.encrypted_channel_required";
    // Determines whether particular application is encryption disabled
    private static final String APP_TLS_DISABLED_PREFIX = "security.client.";
    private static final String APP_TLS_DISABLED_SUFFIX = ".encrypted_channel_disabled";
    //Determines whether hostname validation of certs is required
    private static final String IS_HOSTNAME_VALIDATION = "security.client.tls_hostname_validation";

    private final NettyChannelBuilder m_channelBuilder;
    private final String m_serviceName;
    private final String m_scheme;
    private SslContext m_sslContext;
    @Nullable
    private IServiceDiscovery m_serviceDiscovery;
    @Nullable
    private String m_portName;

    /**
     * Constructs an EncryptedChannelConfigurer
     *
     * @param channelBuilder a channel builder for a specific service to aid in configuring encryption for the channel.
     * @param serviceName a service name for which a channel is being configured.
     */
    public EncryptedChannelConfigurer(
        final NettyChannelBuilder channelBuilder,
        final String serviceName,
        final String scheme) {

        m_channelBuilder = channelBuilder;
        m_serviceName = serviceName;
        m_scheme = scheme;
    }

    /**
     * Allows the caller to specify the sslContext to use when encryption
     * is not required by configuration. If not provided in that case,
     * plaintext is used instead.
     */
    public EncryptedChannelConfigurer sslContext(SslContext sslContext) {
        // This context is applied only when configuration does not require encryption. On the TLS
        // path, a new context is created from the keystore instead.
        m_sslContext = sslContext;
        return this;
    }

    public EncryptedChannelConfigurer portName(final String portName) {
        // Null is accepted and means no port name, so discovery lookups use the service name
        // alone. Only an empty string is rejected.
        if(null != portName && portName.isEmpty()) {
            throw new IllegalStateException("Port name cannot be empty");
        }
        m_portName = portName;
        return this;
    }

    // For Unit tests
    @VisibleForTesting
    String getPortName() {
      return m_portName;
    }

    @VisibleForTesting
    IServiceDiscovery getServiceDiscovery() {
        return m_serviceDiscovery;
    }

    // For Unit tests
    @VisibleForTesting
    SslContext getSslContext() {
        return m_sslContext;
    }

    /**
     * Keepalive settings are applied before any encryption decision, so they take effect on every
     * path, including plaintext.
     */
    public NettyChannelBuilder build() throws IOException {
      // Add configurable default keepalives to the channel (values can be overridden)
      addKeepaliveFromConfig(m_channelBuilder);
      // Fetches the environment from the config properties
      PropertyResolver environment = ServiceDiscoveryProvider.getPropertyResolver();
      /////////////////////////////////////////////////////////////////////////
      //This is the main setting for TLS to be turned on for all connections.
      boolean isClientEncryptionRequired = environment.getProperty(IS_ENCRYPTION_REQUIRED, Boolean.class, false);

      // This path never asks discovery for an instance, so build succeeds even when the service
      // currently has none. The resolver gets host type ANY.
      if (!isClientEncryptionRequired) {
        //Add-Without Registering a grpc scheme can't be provided while creating a channel
        NameResolverRegistry.getDefaultRegistry().register(
            new ServiceDiscoveryBasedNameResolverProvider(ServiceDiscoveryBasedNameResolver.Args.newBuilder()
                .setScheme(m_scheme)
                .setServiceDiscovery(m_serviceDiscovery)
                .setHostType(ServiceDiscoveryHostType.ANY)
                .setPortName(m_portName)
                .build()));

        // Provided by caller
        if (null != m_sslContext) {
          LOGGER.debug("Using client provided sslContext");
          m_channelBuilder.useTransportSecurity().sslContext(m_sslContext);
        } else { // use config
            LOGGER.debug("Using Plaintext based on configuration ");
            m_channelBuilder.usePlaintext();
        }
        return m_channelBuilder;
      }
      // All TLS config requires calls to serviceDiscovery, so we get them up-front
      /////////////////////////////////////////////////////////////////////////
      //Determine whether the host is localhost or remote
      boolean isLocalHost = isLocalHost();
      // One discovery lookup decides both the resolver host type and whether TLS is skipped below.
      final ServiceDiscoveryHostType hostType = isLocalHost ? ServiceDiscoveryHostType.LOCAL
              : ServiceDiscoveryHostType.REMOTE;
      // Add- Without Registering a grpc scheme can't be provided while creating a channel
      NameResolverRegistry.getDefaultRegistry().register(
            new ServiceDiscoveryBasedNameResolverProvider(ServiceDiscoveryBasedNameResolver.Args.newBuilder()
                .setScheme(m_scheme)
                .setServiceDiscovery(m_serviceDiscovery)
                .setHostType(hostType)
                .setPortName(m_portName)
                .build()));

      // A loopback host gets plaintext even when encryption is required, and the per-application
      // switch is never read.
      if (isLocalHost) {
        //If it is localhost turn off tls - doesn't need it
        LOGGER.debug("Using Plaintext for localhost");
        m_channelBuilder.usePlaintext();
        return m_channelBuilder;
      }

        //Application based TLS override - These should be set to false by default. Applications should set to true to disable TLS
        String appTlsKey = APP_TLS_DISABLED_PREFIX + m_serviceName+ APP_TLS_DISABLED_SUFFIX;
        LOGGER.info("appTlsKey : " +appTlsKey);
        // For service name "orders" the key is
        // "security.client.orders.encrypted_channel_disabled". It defaults to false, so TLS stays
        // on unless an application sets it.
        boolean isAppEncryptionDisabled = environment.getProperty(appTlsKey, Boolean.class, false);

      // The global flag is always true on this path, so only the per-application flag changes the
      // outcome.
      if (isClientEncryptionRequired && !isAppEncryptionDisabled) {
        // create new SSL context
          LOGGER.debug("creating new sslContext ");
        // The keystore file is read and hashed on every build that reaches this line.
        m_channelBuilder.useTransportSecurity().sslContext(createSSLContext());

        // hostname validation, enabled unless configured otherwise
        boolean isHostNameValidationEnabled = environment.getProperty(IS_HOSTNAME_VALIDATION, Boolean.class, true);
        // Validation defaults to true, so the authority is overridden only when the property is
        // explicitly false.
        if (!isHostNameValidationEnabled) {
          /**
           * Disables the check of the hostname against the server certificate.
           * Though authenticated, a server can provide service from a different endpoint not belonging to the expected service/subject,
           * hijack traffic, or communicate with untrusted peers.
           */
          m_channelBuilder.overrideAuthority("no-hostname-validation.internal");
        }
      } else { // use config if configured or tls is disabled for the app
          LOGGER.debug("Using Plaintext based on configuration ");
          m_channelBuilder.usePlaintext();
      }
      return m_channelBuilder;
    }

  /**
   * This uses the discovery from ServiceDiscoveryProvider, not the one passed to
   * serviceDiscovery(), and checks only the single instance it returns. Host name resolution can
   * throw UnknownHostException, which leaves build as an IOException.
   */
  private boolean isLocalHost() throws UnknownHostException {

    final IServiceDiscovery serviceDiscovery = ServiceDiscoveryProvider.getServiceDiscovery();
    final IServiceLocation serviceLocation;

    if(null != m_portName) {
        serviceLocation = serviceDiscovery.getSingleInstance(m_serviceName, m_portName);
    } else {
        serviceLocation = serviceDiscovery.getSingleInstance(m_serviceName);
    }

      if(null == serviceLocation) {
        LOGGER.warn("No addresses available while building a channel for service {}", m_serviceName);
        // When there is no instance, build fails with ServiceUnavailableException instead of
        // producing a channel.
        throw new ServiceUnavailableException.Builder()
            .withMessage("No addresses available while building a channel for service " + m_serviceName)
            .build();
      }

      // Can check for remaining addresses and make decisions
      return InetAddress.getByName(serviceLocation.getHost()).isLoopbackAddress();
    }

    /**
     * Creates an SSL context for a grpc client
     * Since GRPC loads the root certificates for signing chain CAs using a keystore at a specific location,
     * The cert is for the server and may be explicilty set as a truststore for default with StorageService, or programatically with a grpc client
     *
     * @return SslContext
     */
    @VisibleForTesting
    SslContext createSSLContext() throws IOException {
        TrustManagerFactory tmFactory = null;

        try {
            File certStoreFile = GRPC_KEYSTORE_PATH.resolve(GRPC_KEYSTORE_NAME).toFile();
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            MessageDigest digest = MessageDigest.getInstance(DIGEST_TYPE);

            // The hash is printed after both streams are closed, so the digest covers every byte
            // the keystore load read.
            try (FileInputStream certStream = new FileInputStream(certStoreFile);
                 DigestInputStream dis = new DigestInputStream(certStream, digest)) {
                // For Java keystore, the cert store password is the same as the key store
                keyStore.load(dis, GRPC_KEYSTORE_PASS.toCharArray());
                tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmFactory.init(keyStore);
            }

            /*
             * The important note here is that DigestInputStream copies every byte it reads into the digest,
             * so you have to finish reading from it before calling digest().
             */
            LOGGER.info("TOLKIEN_CA_HASH: {}", DatatypeConverter.printHexBinary(digest.digest()));

            // The same PKCS12 file and password supply both the client key material and the trust
            // roots.
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmFactory.init(keyStore, GRPC_KEYSTORE_PASS.toCharArray());
            // Only TLS 1.2 is offered, so a server that accepts only other versions fails the
            // handshake.
            return GrpcSslContexts.forClient()
                    .protocols("TLSv1.2")
                    .keyManager(kmFactory)
                    .trustManager(tmFactory)
                    .build();
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | UnrecoverableKeyException loadException) {
            // Every checked failure, including a missing keystore file, surfaces as a single
            // IOException with the cause kept.
            throw new IOException("Failed to create SSL context.", loadException);
        }
    }

    @Nonnull
    private static NettyChannelBuilder addKeepaliveFromConfig(@Nonnull NettyChannelBuilder channelBuilder) {
        // Config keys for keepalive, mirroring NettyChannelBuilder API names
        Long l = getKeepalivePropertyIfPresent("grpc.client.keepAliveTimeMs", Long.class);
        // Each setting is applied only when its key is present, so absent keys keep the builder
        // defaults. Values are in milliseconds: grpc.client.keepAliveTimeMs=30000 gives a 30
        // second keepalive time.
        if (null != l) {
            channelBuilder.keepAliveTime(l, TimeUnit.MILLISECONDS);
        }

        l = getKeepalivePropertyIfPresent("grpc.client.keepAliveTimeoutMs", Long.class);
        if (null != l) {
            channelBuilder.keepAliveTimeout(l, TimeUnit.MILLISECONDS);
        }

        l = getKeepalivePropertyIfPresent("grpc.client.idleTimeoutMs", Long.class);
        if (null != l) {
            channelBuilder.idleTimeout(l, TimeUnit.MILLISECONDS);
        }

        Boolean b = getKeepalivePropertyIfPresent("grpc.client.keepAliveWithoutCalls", Boolean.class);
        if (null != b) {
            channelBuilder.keepAliveWithoutCalls(b);
        }

        return channelBuilder;
    }

    private static <T> T getKeepalivePropertyIfPresent(String key, Class<T> targetType) {
        // Fetches the environment from the config properties
        final PropertyResolver environment = ServiceDiscoveryProvider.getPropertyResolver();
        // A missing resolver or missing key yields null, which the callers treat as not
        // configured.
        if (null != environment && environment.containsProperty(key)) {
            T value = environment.getProperty(key, targetType);
            LOGGER.info("{}: {}", key, value);

            return value;
        }

        return null;
    }

    public EncryptedChannelConfigurer serviceDiscovery(@Nullable IServiceDiscovery serviceDiscovery) {
        // Null is accepted and passed unchanged into the resolver arguments built by build().
        m_serviceDiscovery = serviceDiscovery;

        return this;
    }
}
