/*
 * A concrete RemoteStatusException without fields of its own. Its non-generic Builder fixes T to
 * itself, so with calls chain and build returns this exact type, with no cast needed.
 */
package com.vallalor.microservices.status.client;

public class RemoteOperationPermissionDeniedException extends RemoteStatusException {
    protected RemoteOperationPermissionDeniedException(Builder builder) {
        super(builder);
    }

    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteOperationPermissionDeniedException build() {
            return new RemoteOperationPermissionDeniedException(this);
        }
    }
}
