/*
 * Builds a gRPC Context that carries the given actor in ProtobufActor form, reusing the actor
 * object when it already is one.
 */
package com.vallalor.credentials.grpc;

import com.vallalor.grpc.context.v1.ActorV1Context;
import com.vallalor.grpc.context.v1.ProtobufActor;
import com.vallalor.microservices.context.v1.IActor;

import io.grpc.Context;

import java.util.Objects;

public class ActorHelper {
    public static Context withActor(IActor actor) {
        // A null actor fails here with a clear message instead of later, partway through the copy.
        Objects.requireNonNull(actor, "actor must not be null");

        // Any other IActor type is copied field by field, and only these six fields carry over.
        return ActorV1Context.with(actor instanceof ProtobufActor ?
                (ProtobufActor)actor :
                ProtobufActor.newBuilder()
                        .setUserId(actor.getUserId())
                        .setUserLuid(actor.getUserLuid())
                        .setSiteId(actor.getSiteId())
                        .setSiteLuid(actor.getSiteLuid())
                        .setUsername(actor.getUsername())
                        .setSessionId(actor.getSessionId())
                        .build());
    }
}
