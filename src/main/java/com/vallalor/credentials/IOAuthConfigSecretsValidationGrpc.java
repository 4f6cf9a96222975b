/*
 * Exposes a single RPC of the credentials service, which checks stored OAuth config secrets, as a
 * separate proxy interface.
 */
package com.vallalor.credentials;

import com.vallalor.credentials.v1.CredentialsServiceGrpc;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;

/**
 * Uses the same service name and gRPC class as ICredentialsServiceGrpc, so calls reach the same
 * remote service.
 */
@GrpcRemotableService(serviceName = "credentials_service", grpcServiceClass = CredentialsServiceGrpc.class)
public interface IOAuthConfigSecretsValidationGrpc {
    // Asks credentials.service to validate the OAuth config secrets
    @GrpcRemotableMethod(requestName = "validateOAuthConfigSecrets")
    CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse validateOAuthConfigSecrets(CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest request);
}
