/*
 * Base for server interceptors that check the request secret header. interceptCall reads the
 * header, asks the subclass's computeValidationType for a ValidationType, and runs the rest of the
 * call inside a gRPC Context that carries that value under VALIDATION_TYPE_KEY. Subclasses can use
 * validate, which checks the submitted password against the SecurityHelper's request secret. If
 * that check throws a runtime exception, validate closes the call as unauthenticated and then
 * throws.
 */
package com.vallalor.grpc.interceptors.authentication;

import com.vallalor.grpc.interceptors.status.StatusExceptionHelper;
import com.vallalor.microservices.status.service.OperationUnauthenticatedException;

import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.StatusRuntimeException;

import jakarta.annotation.Nonnull;

/**
 * Intercepts an appropriate request in order to validate the request security.
 */
public abstract class AbstractRequestValidatorInterceptor
        implements ServerInterceptor
{
    /**
     * AppendIdentifyingHeadersServerInterceptor reads this key when response headers are sent,
     * which picks the response secret to return.
     */
    public static final Context.Key<ISharedSecret.ValidationType> VALIDATION_TYPE_KEY = Context.key("validationType");

    private final SecurityHelper m_securityHelper;

    protected AbstractRequestValidatorInterceptor(@Nonnull final SecurityHelper securityHelper)
    {
        m_securityHelper = securityHelper;
    }

    protected final <ReqT, RespT> ISharedSecret.ValidationType validate(
            final ServerCall<ReqT, RespT> call, final String submittedPassword)
    {
        try
        {
            final ISharedSecret requestSecret = m_securityHelper.getRequestSecret();
            return requestSecret.validate(submittedPassword);
        }
        catch (final RuntimeException ex)
        {
            final OperationUnauthenticatedException operationUnauthenticatedException =
                    StatusExceptionHelper.buildOperationUnauthenticatedException(ex);

            // close the call with the unauthenticated status before rethrowing
            final StatusRuntimeException statusRuntimeException =
                    StatusExceptionHelper.getStatusRuntimeException(
                            call.getMethodDescriptor().getFullMethodName(), operationUnauthenticatedException);
            // A missing trailer set is replaced with empty Metadata, so close always receives
            // non-null metadata.
            Metadata metadata = statusRuntimeException.getTrailers();
            if (null == metadata)
            {
                metadata = new Metadata();
            }

            // The call is closed here so the client gets the unauthenticated status even though an
            // exception still propagates, and the caller should not close it again.
            call.close(statusRuntimeException.getStatus(), metadata);

            throw operationUnauthenticatedException;
        }
    }

    @Override
    public final <ReqT, RespT> ServerCall.Listener<ReqT> interceptCall(final ServerCall<ReqT, RespT> call,
                                       final Metadata requestHeaders, final ServerCallHandler<ReqT, RespT> next) {

        // When the header is absent, submittedPassword is null, and computeValidationType has to
        // handle that.
        final String submittedPassword = requestHeaders.get(ServiceCredentialConstants.REQUEST_SECRET_HEADER);

        final ISharedSecret.ValidationType validationType = computeValidationType(call, submittedPassword);

        // Contexts.interceptCall attaches this derived Context around startCall and each listener
        // callback, so later interceptors and the handler can read the validation type.
        Context contextWithValidation = Context.current().withValue(VALIDATION_TYPE_KEY, validationType);
        return Contexts.interceptCall(contextWithValidation, call, requestHeaders, next);
    }

    protected abstract <ReqT, RespT> ISharedSecret.ValidationType computeValidationType(final ServerCall<ReqT, RespT> call,
            final String submittedPassword);
}
