/*
 * Server interceptor that checks the request secret on incoming calls. It hands its SecurityHelper
 * to the parent class, and for each call it returns the value computed by the inherited validate
 * method.
 */
package com.vallalor.grpc.interceptors.authentication;

import io.grpc.ServerCall;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Refuses calls that do not carry the request secret, when one is configured.
 */
@Component
public class ValidateClientRequestHeadersServerInterceptor extends AbstractRequestValidatorInterceptor {
    @Inject
    public ValidateClientRequestHeadersServerInterceptor(final SecurityHelper securityHelper) {
        super(securityHelper);
    }

    @Override
    protected <ReqT, RespT> ISharedSecret.ValidationType computeValidationType(final ServerCall<ReqT, RespT> call,
            final String submittedPassword) {
        return validate(call, submittedPassword);
    }
}
