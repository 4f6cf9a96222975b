package com.vallalor.credentials;

import com.google.protobuf.Empty;
import com.vallalor.credentials.v1.CredentialsServiceGrpc;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf;
import com.vallalor.grpc.clientbuilder.GrpcRemotableMethod;
import com.vallalor.grpc.clientbuilder.GrpcRemotableService;

/**
 * gRPC interface for credentials.service
 */
@GrpcRemotableService(serviceName = "credentials_service",
        grpcServiceClass = CredentialsServiceGrpc.class)
public interface ICredentialsServiceGrpc {

    /**
     * Creates a credential.
     *
     * @param credentialMessage - CredentialMessage
     * @return CredentialId - luid of newly created credential
     */
    @GrpcRemotableMethod(requestName = "createCredential")
    CredentialsServiceProtobuf.CredentialId createCredential(CredentialsServiceProtobuf.CredentialMessage credentialMessage);

    /**
     * Update credential values for a given credential
     *
     * @param updateCredentialRequest - UpdateCredentialRequest
     *                                  The UpdateCredentialRequest that contains a luid and the fields to be updated in Credential Data
     * @return EmptyProtobuf with no data in it.
     */
    @GrpcRemotableMethod(requestName = "updateCredential")
    Empty updateCredential(CredentialsServiceProtobuf.UpdateCredentialRequest updateCredentialRequest);
    
    /**
     * Deletes a credential set.
     *
     * @param credentialId luid of the credential to delete
     */
    @GrpcRemotableMethod(requestName = "deleteCredential")
    Empty deleteCredential(CredentialsServiceProtobuf.CredentialId credentialId);

    /**
     * List available credentials
     *
     * @param listCredentialsRequest - ListCredentialsRequest
     *                                  - filters key is the name of the field to filter on, value is the list of values
     *                                    of that field to filter on
     * @return ListCredentialsResponse - a list of credential models
     */
    @GrpcRemotableMethod(requestName = "listCredentials")
    CredentialsServiceProtobuf.ListCredentialsResponse listCredentials(CredentialsServiceProtobuf.ListCredentialsRequest listCredentialsRequest);

    /**
     * Get a stored credentials
     *
     * @param credentialLuid - credential LUID
     * @return CredentialMessage
     */
    @GrpcRemotableMethod(requestName = "getCredential")
    CredentialsServiceProtobuf.CredentialMessage getCredential(CredentialsServiceProtobuf.CredentialId credentialLuid);

    /**
     * Get the credential model for a credential set
     *
     * @param credentialLuid - credential LUID
     * @return CredentialModel - credential metadata
     */
    @GrpcRemotableMethod(requestName = "getCredentialModel")
    CredentialsServiceProtobuf.CredentialModel getCredentialModel(CredentialsServiceProtobuf.CredentialId credentialLuid);
}
