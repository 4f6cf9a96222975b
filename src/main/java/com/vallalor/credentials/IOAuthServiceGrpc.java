/*
 * Declares, as a Java interface, four OAuth calls against the gRPC service registered as
 * "credentials_service", each taking and returning message types from OAuthServiceProto; the
 * annotations tie the interface to OAuthServiceGrpc and each method to a request name.
 */
package com.vallalor.credentials;

import com.vallalor.connect.oauthservice.OAuthServiceGrpc;
import com.vallalor.connect.oauthservice.OAuthServiceProto;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;

@GrpcRemotableService(
        serviceName = "credentials_service",
        grpcServiceClass = OAuthServiceGrpc.class
)
public interface IOAuthServiceGrpc {

    /**
     * The requestName string is separate from the Java method name; in every method here the two
     * are spelled the same.
     */
    @GrpcRemotableMethod(requestName = "validateOrRefreshAccessToken")
    public OAuthServiceProto.ValidateOrRefreshTokenResponse
        validateOrRefreshAccessToken(OAuthServiceProto.ValidateOrRefreshTokenRequest request);

    @GrpcRemotableMethod(requestName = "getAuthorizationCodeRequestUrl")
    OAuthServiceProto.AuthorizationCodeRequestUrlResponse getAuthorizationCodeRequestUrl(
            OAuthServiceProto.AuthorizationCodeRequestUrlRequest request);

    @GrpcRemotableMethod(requestName = "getOAuthTokensFromAuthCode")
    OAuthServiceProto.OAuthAttrsResponse getOAuthTokensFromAuthCode(
            OAuthServiceProto.OAuthTokenRequest request);

    @GrpcRemotableMethod(requestName = "validateCustomOAuthConfig")
    OAuthServiceProto.ValidateCustomOAuthConfigResponse validateCustomOAuthConfig(
            OAuthServiceProto.ValidateCustomOAuthConfigRequest request);
}
