/*
 * Calls a one-argument request method on a gRPC stub through reflection, building a new stub for
 * every attempt from a channel that subclasses choose through getChannel. The nested self-typed
 * Builder gathers the stub factory, channel cache, method name, deadline, close flags and service
 * name, and the constructor copies them and resolves the request method once by name. When a call
 * fails, closeChannelIfUnavailable may close the channel in the cache, and sendRequest then makes
 * one more attempt with a two-minute deadline.
 */
package com.vallalor.grpc.clientbuilder;

import com.google.common.base.Strings;
import com.vallalor.grpc.channels.ChannelCache;
import com.vallalor.grpc.status.StatusAttributeKey;
import com.vallalor.microservices.status.service.ServiceUnavailableException;

import io.grpc.Channel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AbstractRequestExecutor<ClientInterface> implements IRequestExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRequestExecutor.class);

    private final Class<ClientInterface> m_interfaceClass;
    private final StubFactory m_stubFactory;
    private final ChannelCache m_channelCache;
    /**
     * Resolved once at construction: the only public stub method with the configured name and
     * exactly one parameter.
     */
    private final Method m_requestMethod;
    /**
     * Null means getGrpcStub sets no deadline on the stub.
     */
    private final Duration m_deadlineDuration;
    /**
     * Master switch for closing channels; m_closeChannelOnDeadlineExceeded has an effect only when
     * this is true.
     */
    private final boolean m_closeChannelOnFailure;
    private final boolean m_closeChannelOnDeadlineExceeded;
    private final String m_serviceName;

    /**
     *	Abstract class for implementation of Builder class.
     *  Method implementations of this class does not have to regenerated for other Builder classes.
     */
    abstract static class Builder<InterfaceType, ConcreteBuilder extends Builder<InterfaceType, ConcreteBuilder>>
            implements IRequestExecutor.IBuilder<ConcreteBuilder> {
        /**
         * Fixed by the protected constructor; the other fields keep Java defaults (null or false)
         * unless set, and the executor constructor reads them directly.
         */
        private final Class<InterfaceType> m_interfaceClass;
        private StubFactory m_stubFactory;
        private ChannelCache m_channelCache;
        private String m_requestMethodName;
        private Duration m_deadlineDuration;
        private boolean m_closeChannelOnFailure;
        private boolean m_closeChannelOnDeadlineExceeded;
        private String m_serviceName;

        @Override
        public ConcreteBuilder setStubFactory(StubFactory stubFactory) {
            this.m_stubFactory = stubFactory;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setChannelCache(ChannelCache channelCache) {
            this.m_channelCache = channelCache;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setMethodName(String methodName) {
            this.m_requestMethodName = methodName;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setDeadlineDuration(Duration duration) {
            this.m_deadlineDuration = duration;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setCloseOnFailure(boolean shouldCloseOnFailure) {
            this.m_closeChannelOnFailure = shouldCloseOnFailure;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setCloseOnDeadlineExceeded(boolean closeOnDeadlineExceeded) {
            this.m_closeChannelOnDeadlineExceeded = closeOnDeadlineExceeded;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        @Override
        public ConcreteBuilder setServiceName(String serviceName) {
            this.m_serviceName = serviceName;

            //cast will work, because ConcreteBuilder extends Builder
            @SuppressWarnings("unchecked")
            final ConcreteBuilder builder = (ConcreteBuilder) this;
            return builder;
        }

        protected Builder(Class<InterfaceType> interfaceClass) {
            m_interfaceClass = interfaceClass;
        }
    }


    @Override
    public Class<?> getRequestClass() {
        // Index 0 always exists because findRequestMethod accepts only one-parameter methods.
        return m_requestMethod.getParameterTypes()[0];
    }

    @Override
    public Class<?> getRequestMethodReturnType() {
        // A blocking method returning Reply yields Reply; a method returning
        // ListenableFuture<Reply> is a Future, so its first type argument, Reply, is returned
        // instead.
        if (!Future.class.isAssignableFrom(m_requestMethod.getReturnType())) {
            return m_requestMethod.getReturnType();
        }
        return (Class<?>) ((ParameterizedType) m_requestMethod.getGenericReturnType()).getActualTypeArguments()[0];
    }

    @Override
    public Object sendRequest(Object request) throws Throwable {
        // Starts with one retry allowed and the configured deadline.
        return sendRequest(request, true, m_deadlineDuration);
    }

    private Object sendRequest(Object request, boolean retry, Duration deadlineDuration) throws Throwable {
        // Runs at most twice: the first pass returns, throws or sets retry to false, and the
        // second pass can only return or throw.
        while (true) {
            // Asked again on each pass, so the retry uses whatever channel getChannel yields after
            // the old one was closed.
            AbstractStub<?> stub = getGrpcStub(m_channelCache, deadlineDuration);

            try {
                // Exceptions thrown by the stub arrive wrapped in InvocationTargetException; other
                // reflection errors propagate unchanged.
                return m_requestMethod.invoke(stub, request);
            } catch (InvocationTargetException ite) {
                // Unwrapped so callers see the gRPC exception itself, not the reflection wrapper.
                Throwable cause = ite.getTargetException();

               // An exceeded deadline never leads to a retry, even when the channel was closed for
               // it.
               boolean deadlineUnavailable = cause instanceof StatusRuntimeException
                        && ((StatusRuntimeException) cause).getStatus().getCode().equals(Status.Code.DEADLINE_EXCEEDED);

                // closeChannelIfUnavailable is evaluated first so the channel is still closed on
                // DEADLINE_EXCEEDED; reversing the && would skip the close.
                boolean channelWasClosed = closeChannelIfUnavailable(stub.getChannel(), cause) && !deadlineUnavailable;

                //If the channel was closed for a reason other than an exceeded deadline, retry once
                //on the reopened channel with a 2-minute deadline.
                if (retry && channelWasClosed) {
                    LOGGER.info("RPC-retry after reopening gRPC-channel.");
                    // Example: the first call fails with UNAVAILABLE and close-on-failure is set,
                    // so the channel is closed, the deadline becomes 2 minutes and retry turns
                    // false; if the second call also fails, its cause is thrown.
                    deadlineDuration = Duration.ofMinutes(2);
                    retry = false;
                } else {
                    throw cause;
                }

            }
        }
    }

    protected AbstractRequestExecutor(Builder<ClientInterface, ?> builder) {
        final Class<ClientInterface> interfaceClass = builder.m_interfaceClass;

        // A builder without an interface class fails here, before any other field is copied.
        if (null == interfaceClass) {
            throw new IllegalStateException("ProxyClient was built with no interface class defined");
        }

        m_interfaceClass = interfaceClass;

        m_stubFactory = builder.m_stubFactory;

        m_channelCache = builder.m_channelCache;

        // Needs non-null stub factory and method name; a bad or ambiguous name fails construction
        // instead of the first request.
        m_requestMethod = findRequestMethod(interfaceClass, builder.m_stubFactory, builder.m_requestMethodName);

        m_deadlineDuration = builder.m_deadlineDuration;

        m_closeChannelOnFailure = builder.m_closeChannelOnFailure;
        m_closeChannelOnDeadlineExceeded = builder.m_closeChannelOnDeadlineExceeded;
        m_serviceName = builder.m_serviceName;
    }

    protected String getServiceName() {
        return m_serviceName;
    }

    protected String getInterfaceClassName() {
        return m_interfaceClass.getName();
    }

    /**
     * Called for every attempt through getGrpcStub and by closeChannelFromCache, so it decides
     * which cached channel both requests and closes use.
     */
    protected abstract Channel getChannel(ChannelCache channelCache);

    /**
     * Lets subclasses close the current channel for a failure they saw themselves; whether a close
     * happened is discarded.
     */
    protected void closeChannelFromCache(ChannelCache channelCache, Throwable status) {
        closeChannelIfUnavailable(getChannel(channelCache), status);
    }

    private Method findRequestMethod(Class<ClientInterface> clazz, StubFactory stubFactory, String requestName) {
        Class<?> stubClass = stubFactory.getStubClass();

        // getMethods includes inherited public methods; same-named overloads with other parameter
        // counts are dropped.
        List<Method> methods = Stream.of(stubClass.getMethods())
                .filter(m -> requestName.equals(m.getName()))
                .filter(m -> 1 == m.getParameterCount())
                .collect(Collectors.toList());
        // Exactly one match is required, because sendRequest passes exactly one argument.
        if (methods.isEmpty()) {
            throw new IllegalStateException("ProxyClient was used with class '" +
                    clazz.getName() + "', but failed to find the request method '" + requestName + "' on the service stub.");
        } else if (1 != methods.size()) {
            throw new IllegalStateException("ProxyClient was used with class '" +
                    clazz.getName() + "', but found multiple request methods '" + requestName + "' on the service stub.");
        }

        return methods.get(0);
    }

    private AbstractStub<?> getGrpcStub(ChannelCache channelCache, Duration deadlineDuration) {
        Channel channel = getChannel(channelCache);

        AbstractStub<?> stub = m_stubFactory.create(channel);

        // The deadline counts from stub creation, and a stub is built per attempt, so the retry
        // gets its full two minutes.
        if (null != deadlineDuration) {
            stub = stub.withDeadlineAfter(deadlineDuration.toMillis(), TimeUnit.MILLISECONDS);
        }

        return stub;
    }

    private boolean closeChannelIfUnavailable(Channel channel, Throwable status) {
        // Only StatusRuntimeException can close a channel; any other exception returns false.
        if (m_closeChannelOnFailure && status instanceof StatusRuntimeException) {
            StatusRuntimeException sre = (StatusRuntimeException) status;
            // Using Status.Code.INTERNAL with a ServiceUnavailableException cause to identify server closed client connection.
            boolean internalUnavailable = sre.getStatus().getCode() == Status.Code.INTERNAL &&
                    sre.getCause() instanceof ServiceUnavailableException;

            // DEADLINE_EXCEEDED counts as unavailable only when the builder enabled it.
            boolean deadlineUnavailable = m_closeChannelOnDeadlineExceeded && sre.getStatus().getCode() == Status.Code.DEADLINE_EXCEEDED;
            if (deadlineUnavailable) {
                LOGGER.info("Treat DEADLINE_EXCEEDED as UNAVAILABLE.");
            }

            // Three triggers: UNAVAILABLE, INTERNAL caused by ServiceUnavailableException, or the
            // opted-in deadline case.
            if (sre.getStatus().getCode() == Status.Code.UNAVAILABLE || internalUnavailable || deadlineUnavailable) {
                Metadata trailers = sre.getTrailers();
                // Trailers affect only a debug message for when the failure came from a different
                // downstream service named in them; the close happens either way.
                if (null != trailers) {
                    String calledServiceName = trailers.get(StatusAttributeKey.SERVICE_NAME);
                    if (!Strings.isNullOrEmpty(calledServiceName) && !calledServiceName.equals(m_serviceName)
                            && LOGGER.isDebugEnabled()) {
                        final String operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);

                        LOGGER.debug("UNAVAILABLE Status from {} for {} is transitive to the {} service called",
                                calledServiceName, operationName, m_serviceName);
                    }
                }

                LOGGER.info("Closing unavailable channel for '{}' through authority '{}'", m_serviceName, channel.authority());
                // Closes the exact channel the failed stub used, keyed by this executor's service
                // name.
                m_channelCache.closeChannel(m_serviceName, channel);
                return true;
            }
        }
        return false;
    }
}
