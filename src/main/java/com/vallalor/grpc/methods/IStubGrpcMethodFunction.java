package com.vallalor.grpc.methods;

import io.grpc.stub.AbstractStub;

/**
 * A stub method that takes a request and returns a response (or a future or iterator of responses),
 * e.g. {@code FooBlockingStub::getFoo}.
 */
@FunctionalInterface
public interface IStubGrpcMethodFunction<S extends AbstractStub<S>, TReq, TRes> {
    TRes apply(S stub, TReq request);
}
