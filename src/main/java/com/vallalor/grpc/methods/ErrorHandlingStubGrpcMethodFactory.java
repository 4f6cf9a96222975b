/*
 * Decorates method creation so that gRPC StatusRuntimeExceptions surface as the exceptions
 * produced by StatusClientFactory. Each createMethod overload first obtains the plain method from
 * the wrapped factory, or from the base StubGrpcMethodFactory when none was given, then adds
 * translation on top. Unary functions catch exceptions from the synchronous call and also rewrite
 * futures and iterators returned as responses, where errors appear later. Streaming and bidi
 * methods get an error transform on the response side. Bidi methods also convert request-side
 * errors through StatusServerFactory. The handlers take the service name and the Java-style method
 * name from the method itself.
 */
package com.vallalor.grpc.methods;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.vallalor.grpc.status.StatusClientFactory;
import com.vallalor.grpc.status.StatusServerFactory;
import com.vallalor.grpc.utils.ByteStringIterators;

import io.grpc.StatusRuntimeException;
import io.grpc.stub.AbstractStub;

import java.util.Iterator;
import java.util.function.Function;

/**
 * <p>
 * A {@link StubGrpcMethodFactory} that enables error handling.
 * </p>
 *
 * <p>
 * Also a useful decorator for other factories.
 * </p>
 */
public class ErrorHandlingStubGrpcMethodFactory extends StubGrpcMethodFactory
{
    /**
     * When null, each superCreateMethod falls back to the base StubGrpcMethodFactory
     * implementation instead of delegating.
     */
    private final StubGrpcMethodFactory m_stubFactory; // could be null

    /**
     * Default constructor
     */
    public ErrorHandlingStubGrpcMethodFactory()
    {
        this(null);
    }

    /**
     * Ctor
     *
     * @param stubFactory stubFactory
     */
    public ErrorHandlingStubGrpcMethodFactory(StubGrpcMethodFactory stubFactory)
    {
        m_stubFactory = stubFactory;
    }

    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> createMethod(final String serviceName,
                                                                                               final S stub,
                                                                                               final IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        GrpcMethodFunction<TReq, TRes> superMethod = superCreateMethod(serviceName, stub, method);
        // The handler is built once per created method and shared by the synchronous path and both
        // async response paths below.
        Function<StatusRuntimeException, RuntimeException> exceptionHandler = createExceptionHandler(superMethod);

        return new GrpcMethodFunction<>(superMethod, request -> {
            try
            {
                return superMethod.call(request);
            }
            catch (StatusRuntimeException sre)
            {
                // The translated exception replaces the StatusRuntimeException; other runtime
                // exceptions pass through untouched.
                throw exceptionHandler.apply(sre);
            }
        }).withResponseTransform(response -> {
            // A call can return before the RPC finishes, so errors held in a future or an iterator
            // would bypass the catch above and need their own translation.
            if (response instanceof ListenableFuture)
            {
                // With a direct executor, the fallback runs on the thread that completes the
                // future; throwing from it fails the returned future with the translated
                // exception.
                return Futures.catching((ListenableFuture<?>) response, StatusRuntimeException.class, status -> {
                    // Rethrow as the translated exception.
                    throw exceptionHandler.apply(status);
                }, MoreExecutors.directExecutor());
            }
            else if (response instanceof Iterator<?>)
            {
                Iterator<?> iterator = (Iterator<?>) response;
                // Iterator errors surface only when the caller advances it, so the iterator is
                // wrapped and the handler is applied at that point.
                return ByteStringIterators.transformIteratorException(iterator, StatusRuntimeException.class, exceptionHandler);
            }
            else
            {
                // Any other response type is returned as is; only the synchronous catch above
                // covers it.
                return response;
            }
        });
    }

    private <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> superCreateMethod(final String serviceName,
                                                                                                     final S stub,
                                                                                                     final IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        // The same choice between a wrapped factory and the base implementation is repeated for
        // each method shape below.
        if (null == m_stubFactory)
        {
            return super.createMethod(serviceName, stub, method);
        }

        return m_stubFactory.createMethod(serviceName, stub, method);
    }

    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> createMethod(final String serviceName,
                                                                                                        final S stub,
                                                                                                        final IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        GrpcMethodStreamingResponse<TReq, TRes> superMethod = superCreateMethod(serviceName, stub, method);
        return superMethod.withResponseErrorTransform(createThrowableHandler(superMethod));
    }

    private <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> superCreateMethod(final String serviceName,
                                                                                                               final S stub,
                                                                                                               final IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        if (null == m_stubFactory)
        {
            return super.createMethod(serviceName, stub, method);
        }

        return m_stubFactory.createMethod(serviceName, stub, method);
    }

    @Override
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> createMethod(final String serviceName,
                                                                                           final S stub,
                                                                                           final IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        GrpcMethodBidi<TReq, TRes> superMethod = superCreateMethod(serviceName, stub, method);
        return superMethod
                .withRequestErrorTransform(t -> new StatusServerFactory(serviceName).getProtoException(null, t))
                .withResponseErrorTransform(createThrowableHandler(superMethod));
    }

    private <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> superCreateMethod(final String serviceName,
                                                                                                 final S stub,
                                                                                                 final IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        if (null == m_stubFactory)
        {
            return super.createMethod(serviceName, stub, method);
        }

        return m_stubFactory.createMethod(serviceName, stub, method);
    }

    private static Function<StatusRuntimeException, RuntimeException> createExceptionHandler(NamedGrpcMethod namedMethod)
    {
        // The factory and operation name are resolved when an error occurs, not when the method is
        // created; getJavaMethodName lower-cases the first letter, so "GetOrder" is reported as
        // "getOrder".
        return status -> {
            StatusClientFactory statusClientFactory = new StatusClientFactory(namedMethod.getServiceName());
            String operationName = namedMethod.getJavaMethodName();
            return statusClientFactory.getTableauException(status, operationName);
        };
    }

    private static Function<Throwable, ? extends Throwable> createThrowableHandler(NamedGrpcMethod namedMethod)
    {
        // The StatusRuntimeException handler is wrapped into a Throwable-typed function via
        // runIfInputIsInstanceOf, the form the streaming and bidi error transforms accept.
        return ByteStringIterators.runIfInputIsInstanceOf(StatusRuntimeException.class, createExceptionHandler(namedMethod));
    }
}
