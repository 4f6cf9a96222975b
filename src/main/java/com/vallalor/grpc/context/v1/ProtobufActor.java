/*
 * Adapts the Actor protobuf message to the IActor interface, with each getter reading the matching
 * field of the wrapped message. The nested builder fills an Actor.Builder, and build wraps the
 * resulting message in a new ProtobufActor. getWireFormat returns that same message so it can be
 * sent in the header.
 */
package com.vallalor.grpc.context.v1;

import com.vallalor.microservices.common.v1.Actor;
import com.vallalor.microservices.context.v1.IActor;

/**
 * An {@link IActor} backed by the {@link Actor} message sent in the actor header.
 */
public final class ProtobufActor implements IActor {
    private final Actor m_actor;

    public ProtobufActor(Actor actor) {
        m_actor = actor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Returns the wrapped message itself; protobuf messages are immutable, so callers cannot
     * change this actor through it.
     */
    public Actor getWireFormat() {
        return m_actor;
    }

    @Override
    public int getUserId() {
        // Protobuf getters never return null; an unset field reads as its proto default, for
        // example 0 for the ids.
        return m_actor.getUserId();
    }

    @Override
    public String getUserLuid() {
        return m_actor.getUserLuid();
    }

    @Override
    public int getSiteId() {
        return m_actor.getSiteId();
    }

    @Override
    public String getSiteLuid() {
        return m_actor.getSiteLuid();
    }

    @Override
    public String getUsername() {
        return m_actor.getUsername();
    }

    @Override
    public String getSessionId() {
        return m_actor.getSessionId();
    }

    /** Builds the wrapped message. */
    public static final class Builder {
        /**
         * A single Actor.Builder accumulates fields across setter calls, and each build produces a
         * new message from its current contents.
         */
        private final Actor.Builder m_builder = Actor.newBuilder();

        private Builder() {
        }

        public Builder setUserId(int userId) {
            m_builder.setUserId(userId);
            return this;
        }

        public Builder setUserLuid(String userLuid) {
            // Generated protobuf setters throw NullPointerException on null strings, so every
            // string setter here rejects null.
            m_builder.setUserLuid(userLuid);
            return this;
        }

        public Builder setSiteId(int siteId) {
            m_builder.setSiteId(siteId);
            return this;
        }

        public Builder setSiteLuid(String siteLuid) {
            m_builder.setSiteLuid(siteLuid);
            return this;
        }

        public Builder setUsername(String username) {
            m_builder.setUsername(username);
            return this;
        }

        public Builder setSessionId(String sessionId) {
            m_builder.setSessionId(sessionId);
            return this;
        }

        public ProtobufActor build() {
            // Building the message here freezes its values, so later setter calls on this builder
            // do not change the returned actor.
            return new ProtobufActor(m_builder.build());
        }
    }
}
