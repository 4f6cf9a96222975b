// Stand-in for the remote Credentials gRPC service (credentials_service), which can't be had here:
// its CredentialsService, keeping credentials in memory. CredentialsServiceStandIn serves it.
package com.vallalor.credentials.standin;

import com.google.protobuf.Empty;
import com.google.protobuf.Timestamp;
import com.vallalor.credentials.v1.CredentialsServiceGrpc;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialId;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialMessage;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.CredentialModel;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ListCredentialsResponse;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.UpdateCredentialRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ValidateOAuthConfigSecretsRequest;
import com.vallalor.credentials.v1.CredentialsServiceProtobuf.ValidateOAuthConfigSecretsResponse;

import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Credentials kept in memory by luid. Unknown luids answer NOT_FOUND; list keeps the credentials whose
 * fields hold one of the values of every filter.
 */
public class InMemoryCredentialsService extends CredentialsServiceGrpc.CredentialsServiceImplBase {

    // The filter names the client sends, and the model field each one reads.
    private static final Map<String, Function<CredentialModel, String>> s_filterFields = Map.of(
            "class", m -> m.getCredentialTarget().getTargetClass(),
            "username", m -> m.getCredentialTarget().getTargetUsername(),
            "instanceUrl", m -> m.getCredentialTarget().getTargetAuthorizationEndpoint(),
            "role", m -> m.getCredentialTarget().getTargetUserRole(),
            "oauthConfigId", m -> m.getCredentialTarget().getTargetOauthConfigId(),
            "subclass", m -> m.getCredentialTarget().getTargetSubclass(),
            "port", m -> Integer.toString(m.getCredentialTarget().getTargetPort()),
            "session", CredentialModel::getSessionId);

    private final Map<String, CredentialMessage> m_credentials = new LinkedHashMap<>();

    @Override
    public synchronized void createCredential(CredentialMessage request, StreamObserver<CredentialId> observer) {
        String luid = UUID.randomUUID().toString();
        Timestamp now = now();
        CredentialModel model = request.getModel().toBuilder().setLuid(luid).setCreatedAt(now).setUpdatedAt(now).build();
        m_credentials.put(luid, request.toBuilder().setModel(model).build());
        reply(observer, CredentialId.newBuilder().setLuid(luid).build());
    }

    @Override
    public synchronized void updateCredential(UpdateCredentialRequest request, StreamObserver<Empty> observer) {
        CredentialMessage credential = find(request.getLuid(), observer);
        if (credential != null) {
            m_credentials.put(request.getLuid(), credential.toBuilder().setData(request.getData())
                    .setModel(credential.getModel().toBuilder().setUpdatedAt(now())).build());
            reply(observer, Empty.getDefaultInstance());
        }
    }

    @Override
    public synchronized void deleteCredential(CredentialId request, StreamObserver<Empty> observer) {
        if (find(request.getLuid(), observer) != null) {
            m_credentials.remove(request.getLuid());
            reply(observer, Empty.getDefaultInstance());
        }
    }

    @Override
    public synchronized void getCredential(CredentialId request, StreamObserver<CredentialMessage> observer) {
        CredentialMessage credential = find(request.getLuid(), observer);
        if (credential != null) {
            reply(observer, credential);
        }
    }

    @Override
    public synchronized void getCredentialModel(CredentialId request, StreamObserver<CredentialModel> observer) {
        CredentialMessage credential = find(request.getLuid(), observer);
        if (credential != null) {
            reply(observer, credential.getModel());
        }
    }

    @Override
    public synchronized void listCredentials(ListCredentialsRequest request,
                                             StreamObserver<ListCredentialsResponse> observer) {
        for (String filter : request.getFiltersMap().keySet()) {
            if (!s_filterFields.containsKey(filter)) {
                observer.onError(Status.INVALID_ARGUMENT.withDescription("Unknown filter " + filter).asRuntimeException());
                return;
            }
        }
        ListCredentialsResponse.Builder response = ListCredentialsResponse.newBuilder();
        m_credentials.values().stream()
                .map(CredentialMessage::getModel)
                .filter(model -> request.getFiltersMap().entrySet().stream().allMatch(
                        f -> f.getValue().getDataList().contains(s_filterFields.get(f.getKey()).apply(model))))
                .forEach(response::addModels);
        reply(observer, response.build());
    }

    /** The secrets of every credential made for an OAuth config must be a keychain document. */
    @Override
    public synchronized void validateOAuthConfigSecrets(ValidateOAuthConfigSecretsRequest request,
                                                        StreamObserver<ValidateOAuthConfigSecretsResponse> observer) {
        for (CredentialMessage credential : m_credentials.values()) {
            if (!credential.getModel().getCredentialTarget().getTargetOauthConfigId().isEmpty()
                    && !isKeychain(credential.getData())) {
                observer.onError(Status.FAILED_PRECONDITION
                        .withDescription("Secrets of credential " + credential.getModel().getLuid() + " are not a keychain")
                        .asRuntimeException());
                return;
            }
        }
        reply(observer, ValidateOAuthConfigSecretsResponse.getDefaultInstance());
    }

    private static boolean isKeychain(String data) {
        try {
            return "keychain".equals(DocumentHelper.parseText(data).getRootElement().getName());
        } catch (DocumentException e) {
            return false;
        }
    }

    private CredentialMessage find(String luid, StreamObserver<?> observer) {
        CredentialMessage credential = m_credentials.get(luid);
        if (credential == null) {
            observer.onError(Status.NOT_FOUND.withDescription("No credential " + luid).asRuntimeException());
        }
        return credential;
    }

    private static Timestamp now() {
        Instant now = Instant.now();
        return Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()).build();
    }

    private static <T> void reply(StreamObserver<T> observer, T response) {
        observer.onNext(response);
        observer.onCompleted();
    }
}
