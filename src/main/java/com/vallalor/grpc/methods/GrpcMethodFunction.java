package com.vallalor.grpc.methods;

import java.util.function.Function;

/**
 * A named grpc method that takes a request and returns a response (or a future or iterator of responses).
 *
 * @param <TReq> Request Type
 * @param <TRes> Response Type
 */
public class GrpcMethodFunction<TReq, TRes> extends NamedGrpcMethod
{
    private final Function<TReq, TRes> m_function;

    /**
     * Ctor
     * @param namedMethod the name of the method
     * @param function the call itself
     */
    public GrpcMethodFunction(NamedGrpcMethod namedMethod, Function<TReq, TRes> function)
    {
        super(namedMethod);
        m_function = function;
    }

    /**
     * Ctor that decorates another method of the same types.
     * @param method the decorated method, which also names this one
     * @param function the call itself
     */
    public GrpcMethodFunction(GrpcMethodFunction<TReq, TRes> method, Function<TReq, TRes> function)
    {
        this((NamedGrpcMethod) method, function);
    }

    /**
     * Calls the method.
     */
    public TRes call(TReq request)
    {
        return m_function.apply(request);
    }

    /**
     * Returns this method with its responses passed through the transform, which must keep their type.
     */
    @SuppressWarnings("unchecked")
    public GrpcMethodFunction<TReq, TRes> withResponseTransform(Function<? super TRes, ?> transform)
    {
        return new GrpcMethodFunction<>(this, request -> (TRes) transform.apply(call(request)));
    }
}
