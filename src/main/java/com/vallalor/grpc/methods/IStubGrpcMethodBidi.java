package com.vallalor.grpc.methods;

import io.grpc.stub.AbstractStub;
import io.grpc.stub.StreamObserver;

/**
 * An async stub method that streams requests and responses, e.g. {@code FooStub::chat}.
 */
@FunctionalInterface
public interface IStubGrpcMethodBidi<S extends AbstractStub<S>, TReq, TRes> {
    StreamObserver<TReq> apply(S stub, StreamObserver<TRes> responses);
}
