package com.vallalor.grpc.interceptors.authentication;

import io.grpc.ServerCall;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Checks the request secret of health checks: probes that send none are answered without the response secret,
 * those that send one must send a valid one.
 */
@Component
public class HealthCheckRequestHeadersServerInterceptor extends AbstractRequestValidatorInterceptor {
    @Inject
    public HealthCheckRequestHeadersServerInterceptor(final SecurityHelper securityHelper) {
        super(securityHelper);
    }

    @Override
    protected <ReqT, RespT> ISharedSecret.ValidationType computeValidationType(final ServerCall<ReqT, RespT> call,
            final String submittedPassword) {
        if (null == submittedPassword) {
            return ISharedSecret.ValidationType.NOSECRET;
        }
        return validate(call, submittedPassword);
    }
}
