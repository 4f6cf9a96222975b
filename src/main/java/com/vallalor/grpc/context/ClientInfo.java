/*
 * Immutable record of the calling service's name and authentication as seen by the server. It can
 * only be created through its builder, and any field the builder never set stays null.
 */
package com.vallalor.grpc.context;

import com.vallalor.microservices.context.IClientInfo;

/**
 * The calling service of a request, as the server found it.
 */
public final class ClientInfo implements IClientInfo {
    private final String m_callingServiceName;
    private final String m_callerAuthentication;

    /**
     * Copies the builder's current values, so later setter calls on the same builder do not affect
     * instances already built.
     */
    private ClientInfo(Builder builder) {
        m_callingServiceName = builder.m_callingServiceName;
        m_callerAuthentication = builder.m_callerAuthentication;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getCallingServiceName() {
        return m_callingServiceName;
    }

    @Override
    public String getCallerAuthentication() {
        return m_callerAuthentication;
    }

    /**
     * A builder can be reused; each build call snapshots the values held at that moment.
     */
    public static final class Builder {
        private String m_callingServiceName;
        private String m_callerAuthentication;

        private Builder() {
        }

        public Builder setCallingServiceName(String callingServiceName) {
            m_callingServiceName = callingServiceName;
            return this;
        }

        public Builder setCallerAuthentication(String callerAuthentication) {
            m_callerAuthentication = callerAuthentication;
            return this;
        }

        public ClientInfo build() {
            return new ClientInfo(this);
        }
    }
}
