package com.vallalor.grpc.methods;

import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

/**
 * Creates a grpc client stub on a channel, e.g. {@code FooGrpc::newBlockingStub}.
 *
 * @param <S> Stub Type
 */
@FunctionalInterface
public interface IStubProvider<S extends AbstractStub<S>> {
    S newStub(Channel channel);
}
