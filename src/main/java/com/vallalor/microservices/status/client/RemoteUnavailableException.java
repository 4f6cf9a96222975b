/*
 * A RemoteStatusException subtype built through its nested Builder, whose build() hands the
 * builder to the protected constructor and so on to the superclass.
 */
package com.vallalor.microservices.status.client;

public class RemoteUnavailableException extends RemoteStatusException {
    protected RemoteUnavailableException(Builder builder) {
        super(builder);
    }

    /**
     * Gives itself as the type argument of the inherited builder.
     */
    public static class Builder extends RemoteStatusException.Builder<Builder> {
        @Override
        public RemoteUnavailableException build() {
            return new RemoteUnavailableException(this);
        }
    }
}
