package com.vallalor.grpc.methods;

import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

/**
 * A factory to create grpc method wrappers on a channel.
 */
public class ChannelGrpcMethodFactory
{
    /**
     * Returns the factory that wraps the stub methods.
     */
    protected StubGrpcMethodFactory getDefaultStubGrpcMethodFactory()
    {
        return new StubGrpcMethodFactory();
    }

    /**
     * Creates a method wrapper around the IStubGrpcMethodFunction of a stub on the channel.
     * @param serviceName Name of the service that contains this method
     * @param serviceChannel Channel to the service
     * @param stubCreator Creates the stub on the channel
     * @param method Method that takes in the request and return a response
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodFunction<TReq, TRes> createMethod(String serviceName,
                                                                                               Channel serviceChannel,
                                                                                               IStubProvider<S> stubCreator,
                                                                                               IStubGrpcMethodFunction<S, TReq, TRes> method)
    {
        return getDefaultStubGrpcMethodFactory().createMethod(serviceName, stubCreator.newStub(serviceChannel), method);
    }

    /**
     * Creates a method wrapper around the IStubGrpcMethodStreamResponse of a stub on the channel.
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodFunction)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodStreamingResponse<TReq, TRes> createMethod(String serviceName,
                                                                                                        Channel serviceChannel,
                                                                                                        IStubProvider<S> stubCreator,
                                                                                                        IStubGrpcMethodStreamResponse<S, TReq, TRes> method)
    {
        return getDefaultStubGrpcMethodFactory().createMethod(serviceName, stubCreator.newStub(serviceChannel), method);
    }

    /**
     * Creates a method wrapper around the IStubGrpcMethodBidi of a stub on the channel.
     * @see #createMethod(String, Channel, IStubProvider, IStubGrpcMethodFunction)
     */
    public <S extends AbstractStub<S>, TReq, TRes> GrpcMethodBidi<TReq, TRes> createMethod(String serviceName,
                                                                                           Channel serviceChannel,
                                                                                           IStubProvider<S> stubCreator,
                                                                                           IStubGrpcMethodBidi<S, TReq, TRes> method)
    {
        return getDefaultStubGrpcMethodFactory().createMethod(serviceName, stubCreator.newStub(serviceChannel), method);
    }
}
