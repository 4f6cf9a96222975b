package com.vallalor.grpc.methods;

import io.grpc.stub.StreamObserver;

import java.util.function.Function;

/**
 * A named grpc method that streams requests and responses.
 *
 * @param <TReq> Request Type
 * @param <TRes> Response Type
 */
public class GrpcMethodBidi<TReq, TRes> extends NamedGrpcMethod
{
    private final Function<StreamObserver<TRes>, StreamObserver<TReq>> m_method;

    /**
     * Ctor
     * @param namedMethod the name of the method
     * @param method the call itself: takes the response observer and returns the request observer
     */
    public GrpcMethodBidi(NamedGrpcMethod namedMethod, Function<StreamObserver<TRes>, StreamObserver<TReq>> method)
    {
        super(namedMethod);
        m_method = method;
    }

    /**
     * Calls the method.
     * @param responses observer of the responses
     * @return observer to send the requests to
     */
    public StreamObserver<TReq> call(StreamObserver<TRes> responses)
    {
        return m_method.apply(responses);
    }

    /**
     * Returns this method with the errors that the caller sends through its request observers passed through the
     * transform.
     */
    public GrpcMethodBidi<TReq, TRes> withRequestErrorTransform(Function<Throwable, ? extends Throwable> errorTransform)
    {
        return new GrpcMethodBidi<>(this,
                responses -> GrpcMethodStreamingResponse.transformErrors(call(responses), errorTransform));
    }

    /**
     * Returns this method with the errors given to its response observers passed through the transform.
     */
    public GrpcMethodBidi<TReq, TRes> withResponseErrorTransform(Function<Throwable, ? extends Throwable> errorTransform)
    {
        return new GrpcMethodBidi<>(this,
                responses -> call(GrpcMethodStreamingResponse.transformErrors(responses, errorTransform)));
    }
}
