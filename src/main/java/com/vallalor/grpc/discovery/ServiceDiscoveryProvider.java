/*
 * Keeps the latest Spring ApplicationContext in a static atomic reference, so static callers can
 * fetch the IServiceDiscovery and PropertyResolver beans from it. A context arrives either through
 * ApplicationContextAware injection or through the ApplicationContextInitializedEvent listener,
 * and both go through setApplicationContext. That method compares each replacement with the
 * previous context, classifies it as first, sibling, parent, child or unrelated, and logs the
 * result. Loading the class also routes java.util.logging output to SLF4J.
 */
package com.vallalor.grpc.discovery;

import jakarta.annotation.Nonnull;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;
import org.springframework.boot.context.event.ApplicationContextInitializedEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.core.env.PropertyResolver;
import org.springframework.stereotype.Component;

/**
 * Expose ServiceDiscovery internals to gRPC Services to be injected.
 * @deprecated Do not use.
 */

@Deprecated
@Component
public final class ServiceDiscoveryProvider implements ApplicationContextAware,
        ApplicationListener<ApplicationContextInitializedEvent>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoveryProvider.class);
    /**
     * This is static, so one context is shared by all instances in the JVM, and it stays null
     * until setApplicationContext first runs.
     */
    private static final AtomicReference<ApplicationContext> ATOMIC_CONTEXT = new AtomicReference<>();

    static
    {
        // Removing the root logger's existing handlers before installing the bridge stops JUL
        // records from being printed both by those handlers and through SLF4J.
        SLF4JBridgeHandler.removeHandlersForRootLogger();
        SLF4JBridgeHandler.install();
    }

    private ServiceDiscoveryProvider() { }

    @Deprecated
    public static IServiceDiscovery getServiceDiscovery() { return getBean(IServiceDiscovery.class); }

    @Deprecated
    public static PropertyResolver getPropertyResolver() { return getBean(PropertyResolver.class);}

    @Deprecated
    private static <T> T getBean(final Class<T> beanClass)
    {
        // Calling either static accessor before any context is set dereferences null and throws
        // NullPointerException.
        return ATOMIC_CONTEXT.get().getBean(beanClass);
    }

    private static boolean isSameNonNullContext(final ApplicationContext c1, final ApplicationContext c2)
    {
        return null != c1 && c1 == c2;
    }

    @Override
    public void setApplicationContext(@Nonnull ApplicationContext newContext)
    {
        LOGGER.info(" New_Context_to_be : {}",newContext);
        ApplicationContext currentCtxToBeChanged = ATOMIC_CONTEXT.get();
        LOGGER.info(" current_Context_to_be_changed : {}",currentCtxToBeChanged);

        // getAndSet swaps atomically, so oldContext is exactly the context this call replaced,
        // whatever the surrounding get calls observe.
        final ApplicationContext oldContext = ATOMIC_CONTEXT.getAndSet(newContext);
        LOGGER.info(" old_Context : {}",oldContext);
        ApplicationContext newContextAvailable = ATOMIC_CONTEXT.get();
        LOGGER.info(" New_Context : {}",newContextAvailable);

        LOGGER.info(" ServiceDiscoveryProvider_Object : {}",this);

        // Setting the same context again matches neither branch, so nothing further is logged.
        if (null == oldContext)
        {
            LOGGER.info("ApplicationContext initialized");
        }
        else if (oldContext != newContext)
        {
            final ApplicationContext newParent = newContext.getParent();
            final ApplicationContext oldParent = oldContext.getParent();
            // For example, two children of one parent count as siblings. A new context that is the
            // old one's parent counts as parent, and an old context that is the new one's parent
            // counts as child. Null parents never match, so two root contexts fall through to the
            // unrelated warning.
            if (isSameNonNullContext(newParent, oldParent))
            {
                LOGGER.debug("ApplicationContext changed to sibling");
            }
            else if (isSameNonNullContext(newContext, oldParent))
            {
                LOGGER.debug("ApplicationContext changed to parent");
            }
            else if (isSameNonNullContext(oldContext, newParent))
            {
                LOGGER.debug("ApplicationContext changed to child");
            }
            else
            {
                LOGGER.warn("ApplicationContext changed to unrelated context, possible Bean leak. Run this application in a separate Java VM.");
            }
        }
    }

    @Override
    public void onApplicationEvent(ApplicationContextInitializedEvent event)
    {
        LOGGER.warn("onApplicationEvent called with {}.", event.getApplicationContext());
        // The event's context is handled exactly like an injected one, so whichever arrives later
        // replaces the stored context.
        ServiceDiscoveryProvider.this.setApplicationContext(event.getApplicationContext());
    }
}
