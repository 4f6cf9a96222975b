package com.vallalor.grpc.methods;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.ClientCall;
import io.grpc.ClientInterceptor;
import io.grpc.MethodDescriptor;
import io.grpc.stub.AbstractStub;

/**
 * <p>Factory for creating grpc client stub method wrappers</p>
 *
 * <p>wraps client calls with MethodDescriptorInterceptor to extract the
 *    full method name</p>
 *
 */
public class StubGrpcMethodFactory {

    /**
     * Creates a method wrapper around the IStubGrpcMethodFunction
     * @param serviceName Name of the service that contains this method
     * @param stub Grpc Client Stub
     * @param method Method that takes in the request and return a response
     * @param <S> Stub Type
     * @param <TReq> Request Type
     * @param <TRes> Response Type
     */
    public <S extends AbstractStub<S>, TReq, TRes>
    GrpcMethodFunction<TReq, TRes> createMethod(
            String serviceName,
            S stub,
            final IStubGrpcMethodFunction<S, TReq, TRes> method) {

        // Add a client interceptor that caches the method descriptor
        // allowing for retrieving the full method name from the GrpcMethod
        final NamedGrpcMethodStub<S> preparedStub = new NamedGrpcMethodStub<>(serviceName, stub);
        // The lambda must call through the named stub, not the raw stub, or the interceptor never
        // sees the call and getFullMethodName stays null.
        return new GrpcMethodFunction<>(
                preparedStub,
                (req) -> method.apply(preparedStub.getNamedStub(), req)
        );
    }

    /**
     * Creates a method wrapper around the IStubGrpcMethodStreamResponse
     * @param serviceName Name of the service that contains this method
     * @param stub Grpc Client Stub
     * @param method Method that takes in the request and return a stream of responses
     * @param <S> Stub Type
     * @param <TReq> Request Type
     * @param <TRes> Response Type
     */
    public <S extends AbstractStub<S>, TReq, TRes>
    GrpcMethodStreamingResponse<TReq, TRes> createMethod(
            String serviceName,
            S stub,
            final IStubGrpcMethodStreamResponse<S, TReq, TRes> method) {

        // Add a client interceptor that caches the method descriptor
        // allowing for retrieving the full method name from the GrpcMethod
        final NamedGrpcMethodStub<S> namedRequestStub = new NamedGrpcMethodStub<>(serviceName, stub);
        return new GrpcMethodStreamingResponse<>(
                namedRequestStub,
                (request, responses) -> method.apply(namedRequestStub.getNamedStub(), request, responses)
        );
    }

    /**
     * Creates a method wrapper around the IStubGrpcMethodBidi
     * @param serviceName Name of the service that contains this method
     * @param stub Grpc Client Stub
     * @param method Method that takes in the request stream and return a stream of responses
     * @param <S> Stub Type
     * @param <TReq> Request Type
     * @param <TRes> Response Type
     */
    public <S extends AbstractStub<S>, TReq, TRes>
    GrpcMethodBidi<TReq, TRes> createMethod(
            String serviceName,
            S stub,
            final IStubGrpcMethodBidi<S, TReq, TRes> method) {

        // Add a client interceptor that caches the method descriptor
        // allowing for retrieving the full method name from the GrpcMethod
        final NamedGrpcMethodStub<S> namedStub = new NamedGrpcMethodStub<>(serviceName, stub);
        return new GrpcMethodBidi<>(namedStub, (responses) -> method.apply(namedStub.getNamedStub(), responses));
    }

    /**
     * Records the descriptor of the most recent call made through the wrapped stub; it is null
     * until the first call.
     */
    private static final class MethodDescriptorInterceptor implements ClientInterceptor {
        private MethodDescriptor<?, ?> m_lastCalledMethodDescriptor;

        public MethodDescriptor<?, ?> getMethodDescriptor() { return m_lastCalledMethodDescriptor; }
        @Override
        public <ReqT, RespT> ClientCall<ReqT, RespT> interceptCall(MethodDescriptor<ReqT, RespT> method, CallOptions callOptions, Channel next) {
            m_lastCalledMethodDescriptor = method;
            // The call must be forwarded with the same method and options, or it never reaches the
            // channel.
            return next.newCall(method, callOptions);
        }
    }

    private static final class NamedGrpcMethodStub<S extends AbstractStub<S>> extends NamedGrpcMethod {
        private final S m_namedStub;
        private final MethodDescriptorInterceptor m_methodDescriptorInterceptor = new MethodDescriptorInterceptor();
        private NamedGrpcMethodStub(String serviceName, S stub) {
            // The full method name is not known here; getFullMethodName below takes it from the
            // intercepted call instead.
            super(serviceName, null);
            // withInterceptors returns a new stub, so only calls made through m_namedStub are
            // recorded, not calls on the stub passed in.
            m_namedStub = stub.withInterceptors(m_methodDescriptorInterceptor);
        }
        public S getNamedStub() { return m_namedStub; }
        @Override
        public String getFullMethodName() {
            // Null until at least one call has gone through the named stub.
            if (null == m_methodDescriptorInterceptor.getMethodDescriptor()) {
                return null;
            }
            return m_methodDescriptorInterceptor.getMethodDescriptor().getFullMethodName();
        }
    }
}
