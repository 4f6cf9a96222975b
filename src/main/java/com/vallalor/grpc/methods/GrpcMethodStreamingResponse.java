package com.vallalor.grpc.methods;

import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;
import io.grpc.stub.StreamObserver;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A named grpc method that takes a request and streams its responses to an observer.
 *
 * @param <TReq> Request Type
 * @param <TRes> Response Type
 */
public class GrpcMethodStreamingResponse<TReq, TRes> extends NamedGrpcMethod
{
    private final BiConsumer<TReq, StreamObserver<TRes>> m_method;

    /**
     * Ctor
     * @param namedMethod the name of the method
     * @param method the call itself
     */
    public GrpcMethodStreamingResponse(NamedGrpcMethod namedMethod, BiConsumer<TReq, StreamObserver<TRes>> method)
    {
        super(namedMethod);
        m_method = method;
    }

    /**
     * Calls the method.
     * @param request the request
     * @param responses observer of the responses
     */
    public void call(TReq request, StreamObserver<TRes> responses)
    {
        m_method.accept(request, responses);
    }

    /**
     * Returns this method with the errors given to its response observers passed through the transform.
     */
    public GrpcMethodStreamingResponse<TReq, TRes> withResponseErrorTransform(Function<Throwable, ? extends Throwable> errorTransform)
    {
        return new GrpcMethodStreamingResponse<>(this,
                (request, responses) -> call(request, transformErrors(responses, errorTransform)));
    }

    /**
     * Wraps the observer so that the errors given to it are passed through the transform.
     */
    static <T> StreamObserver<T> transformErrors(StreamObserver<T> observer, Function<Throwable, ? extends Throwable> errorTransform)
    {
        return new ErrorTransformStreamObserver<>(observer, errorTransform);
    }

    /**
     * Observer that transforms errors. It passes beforeStart on, so that a {@link ClientResponseObserver} keeps control
     * of the call.
     */
    private static final class ErrorTransformStreamObserver<T> implements ClientResponseObserver<Object, T>
    {
        private final StreamObserver<T> m_observer;
        private final Function<Throwable, ? extends Throwable> m_errorTransform;

        private ErrorTransformStreamObserver(StreamObserver<T> observer, Function<Throwable, ? extends Throwable> errorTransform)
        {
            m_observer = observer;
            m_errorTransform = errorTransform;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void beforeStart(ClientCallStreamObserver<Object> requestStream)
        {
            if (m_observer instanceof ClientResponseObserver)
            {
                ((ClientResponseObserver<Object, T>) m_observer).beforeStart(requestStream);
            }
        }

        @Override
        public void onNext(T value)
        {
            m_observer.onNext(value);
        }

        @Override
        public void onError(Throwable t)
        {
            m_observer.onError(m_errorTransform.apply(t));
        }

        @Override
        public void onCompleted()
        {
            m_observer.onCompleted();
        }
    }
}
