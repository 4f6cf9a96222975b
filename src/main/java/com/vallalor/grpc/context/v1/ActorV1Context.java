/*
 * Keeps the calling Actor in the gRPC Context in two forms, the parsed protobuf for lookups and
 * its serialized bytes for forwarding. Inbound, readFromHeaders parses the binary header into a
 * child context. Outbound, writeToHeaders copies the stored bytes back out. Code can also install
 * an actor with with(), and read it through the get overloads, which wrap it in a ProtobufActor or
 * return null. Headers are written only if with or readFromHeaders ran first and the call runs
 * inside the context they return.
 */
package com.vallalor.grpc.context.v1;

import com.google.protobuf.Message;
import com.vallalor.grpc.interceptors.context.IContextProvider;
import com.vallalor.grpc.interceptors.context.RequestContextLookup;
import com.vallalor.microservices.common.v1.Actor;

import io.grpc.Context;
import io.grpc.Metadata;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ActorV1Context implements IContextProvider {
    private static final Context.Key<Actor> ACTOR_KEY = Context.key("actor-v1");
    /**
     * The raw bytes are stored next to the parsed Actor so that writeToHeaders can forward them
     * without serializing again.
     */
    private static final Context.Key<byte[]> SERIALIZED_ACTOR_KEY = Context.key("actor-v1-serialized");

    /**
     * gRPC requires binary header names to end in "-bin", and this marshaller passes the bytes
     * through unchanged.
     */
    private static final Metadata.Key<byte[]> HEADER_KEY =
            Metadata.Key.of("tableau-actor-v1-bin", Metadata.BINARY_BYTE_MARSHALLER);

    private static final Logger LOGGER = LoggerFactory.getLogger(ActorV1Context.class);

    public static ProtobufActor get(Message message) {
        return get(RequestContextLookup.get(message));
    }

    public static ProtobufActor get(Context context) {
        if (null != context) {
            Actor actor = ACTOR_KEY.get(context);
            if (null != actor) {
                return new ProtobufActor(actor);
            }
        }
        return null;
    }

    public static ProtobufActor get() {
        return get(Context.current());
    }

    public static ProtobufActor get(Metadata headers) {
        byte[] serializedActor = headers.get(HEADER_KEY);
        if (null != serializedActor){
            try {
                Actor actor = Actor.parseFrom(serializedActor);
                return new ProtobufActor(actor);
            } catch (IOException ioe) {
                LOGGER.error("Exception parsing actor from headers", ioe);
                return null;
            }
        }
        return null;
    }

    public static Context with(ProtobufActor protobufActor){
        // Start from the current context
        Context context = Context.current();

        // And add in the actor bits
        Actor actor = protobufActor.getWireFormat();
        // Returns a new child context that the caller must attach, because the current one is not
        // changed.
        return context.withValues(ACTOR_KEY, actor, SERIALIZED_ACTOR_KEY, actor.toByteArray());
    }

    @Override
    public Context readFromHeaders(Metadata headers, Context parentContext) throws IOException {
        byte[] serializedActor = headers.get(HEADER_KEY);
        if (null != serializedActor){
            Actor actor = Actor.parseFrom(serializedActor);
            return parentContext.withValues(ACTOR_KEY, actor, SERIALIZED_ACTOR_KEY, serializedActor);
        }

        return parentContext;
    }

    @Override
    public void writeToHeaders(Metadata headers) {
        // The no-argument key lookup reads Context.current().
        byte[] serializedActor = SERIALIZED_ACTOR_KEY.get();
        if (null != serializedActor) {
            headers.put(HEADER_KEY, serializedActor);
        }
    }
}
