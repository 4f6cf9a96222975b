package com.vallalor.grpc.methods;

import io.grpc.stub.AbstractStub;
import io.grpc.stub.StreamObserver;

/**
 * An async stub method that takes a request and streams the responses to an observer, e.g. {@code FooStub::listFoos}.
 */
@FunctionalInterface
public interface IStubGrpcMethodStreamResponse<S extends AbstractStub<S>, TReq, TRes> {
    void apply(S stub, TReq request, StreamObserver<TRes> responses);
}
