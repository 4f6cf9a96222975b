package com.vallalor.grpc.interceptors.context;

import io.grpc.Context;
import io.grpc.Metadata;

import java.io.IOException;

/**
 * Carries one kind of request context between the gRPC {@link Context} of a caller and the headers of its calls.
 */
public interface IContextProvider {
    /**
     * Reads this provider's context from the headers of a received call.
     *
     * @param headers the request headers
     * @param parentContext the context to add to
     * @return the parent context with this provider's values, or the parent context if the headers hold none
     * @throws IOException if the header cannot be parsed
     */
    Context readFromHeaders(Metadata headers, Context parentContext) throws IOException;

    /**
     * Writes this provider's values of the current context into the headers of an outgoing call.
     *
     * @param headers the request headers
     */
    void writeToHeaders(Metadata headers);
}
