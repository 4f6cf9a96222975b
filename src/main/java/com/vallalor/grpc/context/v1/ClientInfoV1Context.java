/*
 * Takes the client name from the RequestTrace binary header and records it as the calling service
 * name in a ClientInfo under CLIENT_INFO_KEY. Callers read it back with get(), which returns null
 * when no context or value exists. writeToHeaders adds nothing, so this provider never passes the
 * value on to outgoing calls.
 */
package com.vallalor.grpc.context.v1;

import com.vallalor.grpc.context.ClientInfo;
import com.vallalor.grpc.interceptors.context.IContextProvider;
import com.vallalor.grpc.interceptors.logging.RequestTraceClientInterceptor;
import com.vallalor.microservices.common.v1.RequestTrace;
import com.vallalor.microservices.context.IClientInfo;

import io.grpc.Context;
import io.grpc.Metadata;

import java.io.IOException;

import org.springframework.stereotype.Component;

/**
 * Exposes the client name that is defined in the RequestTrace header.
 */
@Component
public class ClientInfoV1Context implements IContextProvider {
    public static final Context.Key<ClientInfo> CLIENT_INFO_KEY = Context.key("client-info-v1");

    public static IClientInfo get(Context context) {
        if (context != null) {
            return CLIENT_INFO_KEY.get(context);
        }
        return null;
    }

    public static IClientInfo get() {
        return get(Context.current());
    }

    @Override
    public Context readFromHeaders(Metadata headers, Context parentContext) throws IOException {
        // With no trace header, the parent context is returned unchanged.
        byte[] serializedRequestTrace = headers.get(RequestTraceClientInterceptor.REQUEST_HEADER);
        if (serializedRequestTrace != null) {
            RequestTrace requestTrace = RequestTrace.parseFrom(serializedRequestTrace);
            // A ClientInfo already present in the parent wins, so an earlier provider's value is
            // not overwritten. The header is still parsed first, so malformed bytes throw even in
            // that case.
            if (CLIENT_INFO_KEY.get(parentContext) == null) {
                ClientInfo.Builder builder = ClientInfo.newBuilder().setCallingServiceName(requestTrace.getClientName());
                return parentContext.withValue(CLIENT_INFO_KEY, builder.build());
            }
        }
        return parentContext;
    }

    @Override
    public void writeToHeaders(Metadata headers) {

    }

}
