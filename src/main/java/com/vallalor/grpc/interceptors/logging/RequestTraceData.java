package com.vallalor.grpc.interceptors.logging;

/**
 * The trace of a request a server handles.
 */
final class RequestTraceData {
    /** The id this server gave the request. */
    final String m_localTraceId;
    /** The id of the whole request chain. */
    final String m_globalTraceId;
    /** The id the caller gave its call. */
    final String m_parentTraceId;
    /** The calling service. */
    final String m_clientName;

    RequestTraceData(String localTraceId, String globalTraceId, String parentTraceId, String clientName) {
        m_localTraceId = localTraceId;
        m_globalTraceId = globalTraceId;
        m_parentTraceId = parentTraceId;
        m_clientName = clientName;
    }
}
