/*
 * Builds client method wrappers whose channels come from a ChannelCache and are decorated with
 * per-method interceptors. The createMethod overloads that take only a service name use the
 * cache's native channel. The createStickyMethod overloads use getOrCreateChannel(serviceName,
 * false). Both then go through the Channel-taking overrides, which wrap the channel in
 * addChannelInterceptors before delegating to ChannelGrpcMethodFactory. That interceptor chain
 * fills in a configured deadline when the caller set none. It can also remove the channel from the
 * cache when the called service reports it is unavailable. Stubs are created through
 * ErrorHandlingStubGrpcMethodFactory by default.
 */
package com.vallalor.grpc.methods;

import com.google.common.base.Strings;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.methods.configuration.IRequestDeadlineConfiguration;
import com.vallalor.grpc.status.StatusAttributeKey;
import com.vallalor.grpc.utils.Deadlines;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.ClientInterceptors;
import io.grpc.ForwardingClientCall;
import io.grpc.ForwardingClientCallListener;
import io.grpc.Metadata;
import io.grpc.MethodDescriptor;
import io.grpc.Status;
import io.grpc.stub.AbstractStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory to create grpc calls from servers.
 */
public class ChannelCacheGrpcMethodFactory extends ChannelGrpcMethodFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ChannelCacheGrpcMethodFactory.class);
    private final ChannelCache m_channelCache;
    private final IRequestDeadlineConfiguration m_deadlineMapper;
    /**
     * When false, addChannelInterceptors leaves out CloseChannelOnUnavailableClientInterceptor, so
     * failing channels stay in the cache; the package-private constructor sets it to true.
     */
    private final boolean m_shouldCloseChannelOnFailure;

    ChannelCacheGrpcMethodFactory(ChannelCache channelCache, IRequestDeadlineConfiguration deadlineMapper)
    {
        this(channelCache, deadlineMapper, true);
    }

    public ChannelCacheGrpcMethodFactory(ChannelCache channelCache,
                                         IRequestDeadlineConfiguration deadlineMapper,
                                         boolean shouldCloseChannelOnFailure)
    {
        m_channelCache = channelCache;
        m_deadlineMapper = deadlineMapper;
        m_shouldCloseChannelOnFailure = shouldCloseChannelOnFailure;
    }

    /** {@inheritDoc} */
    @Override
    protected StubGrpcMethodFactory getDefaultStubGrpcMethodFactory()
    {
        // Supplying this default means StatusRuntimeExceptions raised by the created stubs are
        // translated through StatusClientFactory rather than reaching callers raw.
        return new ErrorHandlingStubGrpcMethodFactory();
    }


    /**
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodFunction)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> createMethod(String serviceName,
                                                                                               IStubProvider<S> stubCreator,
                                                                                               IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        // The channel is resolved once, when the method is created, and is then bound into the
        // method through the Channel-taking overload.
        Channel serviceChannel = m_channelCache.getNativeChannel(serviceName);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /**
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodStreamResponse)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> createMethod(String serviceName,
                                                                                                        IStubProvider<S> stubCreator,
                                                                                                        IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        Channel serviceChannel = m_channelCache.getNativeChannel(serviceName);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /**
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodBidi)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> createMethod(String serviceName,
                                                                                           IStubProvider<S> stubCreator,
                                                                                           IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        Channel serviceChannel = m_channelCache.getNativeChannel(serviceName);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /**
     * Create a method using a sticky load balancer.
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodFunction)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> createStickyMethod(String serviceName,
                                                                                                     IStubProvider<S> stubCreator,
                                                                                                     IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        // This differs from createMethod only in the channel source: the cache's
        // getOrCreateChannel with false instead of getNativeChannel.
        Channel serviceChannel = m_channelCache.getOrCreateChannel(serviceName, false);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /**
     * Create a method using a sticky load balancer.
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodStreamResponse)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> createStickyMethod(String serviceName,
                                                                                                              IStubProvider<S> stubCreator,
                                                                                                              IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        Channel serviceChannel = m_channelCache.getOrCreateChannel(serviceName, false);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /**
     * Create a method using a sticky load balancer.
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodBidi)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> createStickyMethod(String serviceName,
                                                                                                 IStubProvider<S> stubCreator,
                                                                                                 IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        Channel serviceChannel = m_channelCache.getOrCreateChannel(serviceName, false);
        return createMethod(serviceName, serviceChannel, stubCreator, method);
    }

    /** {@inheritDoc} */
    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> createMethod(String serviceName,
                                                                                               Channel serviceChannel,
                                                                                               IStubProvider<S> stubCreator,
                                                                                               IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        // Each created method gets its own interceptor instances, bound to this service name,
        // wrapped around the given channel.
        Channel channelWithInterceptors = addChannelInterceptors(serviceName, serviceChannel);
        return super.createMethod(serviceName, channelWithInterceptors, stubCreator, method);
    }

    /** {@inheritDoc} */
    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> createMethod(String serviceName,
                                                                                                        Channel serviceChannel,
                                                                                                        IStubProvider<S> stubCreator,
                                                                                                        IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        Channel channelWithInterceptors = addChannelInterceptors(serviceName, serviceChannel);
        return super.createMethod(serviceName, channelWithInterceptors, stubCreator, method);
    }

    /** {@inheritDoc} */
    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> createMethod(String serviceName,
                                                                                           Channel serviceChannel,
                                                                                           IStubProvider<S> stubCreator,
                                                                                           IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        Channel channelWithInterceptors = addChannelInterceptors(serviceName, serviceChannel);
        return super.createMethod(serviceName, channelWithInterceptors, stubCreator, method);
    }

    private Channel addChannelInterceptors(String serviceName, Channel serviceChannel)
    {
        // Order matters: ClientInterceptors.intercept runs the last interceptor first. The
        // deadline interceptor therefore sets call options first, and the close interceptor, being
        // first in the list, receives the original serviceChannel as its next channel.
        List<ClientInterceptor> interceptors = new ArrayList<>();

        if (m_shouldCloseChannelOnFailure)
        {
            interceptors.add(new CloseChannelOnUnavailableClientInterceptor(serviceName, m_channelCache));
        }

        // Always added, whatever the close-on-failure flag; it only acts when the caller supplied
        // no deadline.
        interceptors.add(new ConfiguredMethodDeadlineInterceptor(serviceName, m_deadlineMapper));

        return ClientInterceptors.intercept(serviceChannel, interceptors);
    }

    /**
     * ClientInterceptor to add method-specific deadlines to calls using the provided IRequestDeadlineConfiguration
     */
    private static final class ConfiguredMethodDeadlineInterceptor implements ClientInterceptor
    {
        private final String m_serviceName;
        private final IRequestDeadlineConfiguration m_deadlineMapper;

        private ConfiguredMethodDeadlineInterceptor(String serviceName, IRequestDeadlineConfiguration deadlineMapper)
        {
            m_serviceName = serviceName;
            m_deadlineMapper = deadlineMapper;
        }

        /** {@inheritDoc} */
        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method,
                                                                   CallOptions callOptions,
                                                                   Channel next)
        {
            // A deadline already present in the CallOptions, for example one set on the stub by
            // the caller, is left untouched.
            if (callOptions.getDeadline() != null)
            {
                // Take the deadline specified by the caller, do not override it
                return next.newCall(method, callOptions);
            }

            // No deadline has been specified, so set a deadline using the configuration
            String methodName = NamedGrpcMethod.extractMethodName(method.getFullMethodName());
            // Example: full name "pkg.Orders/GetOrder" gives method "GetOrder", looked up together
            // with the factory's service name; a full name with no service part makes
            // extractMethodName return null, which is passed on as the method name.
            Duration timeout = m_deadlineMapper.getDeadlineDurationForMethod(m_serviceName, methodName);
            // The deadline is fixed relative to the moment the call is created, so the configured
            // duration counts from now.
            return next.newCall(method, callOptions.withDeadline(Deadlines.afterDuration(timeout)));
        }
    }

    /**
     * ClientInterceptor to remove stale and invalid channels from the ChannelCache if the corresponding service is called and responds with
     * Status.UNAVAILABLE
     */
    private static final class CloseChannelOnUnavailableClientInterceptor implements ClientInterceptor
    {
        /**
         * This logger shadows the outer class's LOGGER inside this nested class, so its messages
         * are attributed to the interceptor.
         */
        private static final Logger LOGGER = LoggerFactory.getLogger(CloseChannelOnUnavailableClientInterceptor.class);
        private final String m_serviceName;
        private final ChannelCache m_channelCache;

        /**
         * Wraps the given channel with a CloseChannelOnUnavailableClientInterceptor.
         */
        public static Channel applyToChannel(String serviceName, ChannelCache channelCache, Channel channel)
        {
            // Wraps a channel with this interceptor alone, without the deadline interceptor that
            // addChannelInterceptors also adds.
            ClientInterceptor closeOnUnavailableInterceptor = new CloseChannelOnUnavailableClientInterceptor(serviceName, channelCache);
            return ClientInterceptors.intercept(channel, closeOnUnavailableInterceptor);
        }

        private CloseChannelOnUnavailableClientInterceptor(String serviceName, ChannelCache channelCache)
        {
            m_serviceName = serviceName;
            m_channelCache = channelCache;
        }

        /**
         * Intercept the call, and track the returned status.
         *
         * @param method client method descriptor of the call.
         * @param callOptions call options.
         * @param next       next channel.
         * @param <ReqT>     Type of the request.
         * @param <RespT>    Type of the response.
         * @return call object for the client to use.
         */
        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(final MethodDescriptor<ReqT, RespT> method,
                                                                   final CallOptions callOptions,
                                                                   final Channel next)
        {
            // The call is wrapped only so that start() can substitute a listener; every other
            // method forwards unchanged.
            return new ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(next.newCall(method, callOptions))
            {
                @Override
                public void start(Listener<RespT> responseListener, Metadata headers)
                {
                    // next is captured as the channel to close; under addChannelInterceptors it is
                    // the original cached channel, which is the instance closeChannel hands back
                    // to the cache.
                    super.start(createSimpleForwardingClientCallListener(responseListener, next), headers);
                }
            };
        }

        private <T> ForwardingClientCallListener.SimpleForwardingClientCallListener<T> createSimpleForwardingClientCallListener(ClientCall.Listener<T> responseListener, Channel channelToClose)
        {
            return new ForwardingClientCallListener.SimpleForwardingClientCallListener<T>(responseListener)
            {
                @Override
                public void onClose(Status status, Metadata trailers)
                {
                    // Closing is triggered by a direct UNAVAILABLE status, or by an INTERNAL
                    // status whose cause is a ServiceUnavailableException; all other codes,
                    // including DEADLINE_EXCEEDED, leave the channel alone.
                    if (status.getCode().equals(Status.Code.UNAVAILABLE) ||
                            (status.getCode().equals(Status.Code.INTERNAL) && status.getCause() instanceof ServiceUnavailableException))
                    {
                        closeChannel(trailers, channelToClose);
                    }
                    // The close is always forwarded after any channel removal, so the caller still
                    // sees the original status and trailers.
                    super.onClose(status, trailers);
                }
            };
        }

        private void closeChannel(Metadata trailers, Channel channel)
        {
            // With null trailers there is no way to tell where the failure came from, so the
            // channel is closed.
            if (trailers != null)
            {
                String calledServiceName = trailers.get(StatusAttributeKey.SERVICE_NAME);

                // Example: when calling "orders", a trailer naming "inventory" means the failure
                // came from a further hop, so the method returns without closing; a trailer naming
                // "orders", or an empty or absent name, falls through to closing.
                if (!Strings.isNullOrEmpty(calledServiceName) && !calledServiceName.equals(m_serviceName))
                {
                    // We only shut down the channel between this service and the specified service if the source of the UNAVAILABLE
                    // code is not one or more transitive hops beyond the service m_serviceName.
                    if (LOGGER.isDebugEnabled())
                    {
                        String operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);
                        LOGGER.debug("UNAVAILABLE Status from {} for {} is transitive to the {} service called", calledServiceName,
                                     operationName, m_serviceName);
                    }
                    return;
                }
            }

            LOGGER.info("Closing unavailable channel for '{}' through authority '{}'", m_serviceName, channel.authority());
            // The specific channel instance is passed along with the service name, so the cache
            // can identify which channel to drop.
            m_channelCache.closeChannel(m_serviceName, channel);
        }
    }
}
