package com.vallalor.grpc.interceptors.context;

import io.grpc.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The contexts of the requests in progress, keyed by their request message, so that code handling a request
 * outside of its gRPC context can find the context from the message.
 */
public final class RequestContextLookup {
    private static final Map<ID, Context> s_contexts = new ConcurrentHashMap<>();

    private RequestContextLookup() {
    }

    public static void put(ID id, Context context) {
        s_contexts.put(id, context);
    }

    public static void remove(ID id) {
        s_contexts.remove(id);
    }

    /**
     * @param requestMessage a request message being handled
     * @return the context of its request, or null if it is not a message of a request in progress
     */
    public static Context get(Object requestMessage) {
        return s_contexts.get(new ID(requestMessage));
    }

    /**
     * Identifies a request message by identity, not by value: equal messages of two requests stay apart.
     */
    public static final class ID {
        private final Object m_requestMessage;

        public ID(Object requestMessage) {
            m_requestMessage = requestMessage;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ID && ((ID) other).m_requestMessage == m_requestMessage;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(m_requestMessage);
        }
    }
}
