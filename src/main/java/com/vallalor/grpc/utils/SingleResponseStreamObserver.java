package com.vallalor.grpc.utils;

import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.ListenableFuture;

import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;

import jakarta.annotation.Nullable;

/**
 * <p>This StreamObserver is given to the grpcService async method as a mechanism for handling the call response.</p> 
 * <p>This will provide a future that is set once the call completes with a response, or an error is received.</p>
 *
 * <p>Note: The future fails if there are no responses received, or if multiple responses are received.</p>
 */
public class SingleResponseStreamObserver<T> implements ClientResponseObserver<Object, T> {
    // Cached future that is set once the call has completed
    private final StreamObserverFuture<T> m_futureResponse = new StreamObserverFuture<>();

    // Flag to track if a response has been received
    private boolean m_receivedResponse = false;
    // Cached the return value (is only needed to set the future to complete)
    private T m_responseValue = null;

    @Override
    public void onNext(T value) {
        // The first value is only cached. The future completes in onCompleted, because a second
        // response or an error may still arrive.
        if (!m_receivedResponse) {
            m_receivedResponse = true;
            m_responseValue = value;
        } else {
            // A second response fails the future at once; the later set in onCompleted then has no
            // effect, since a future completes only once.
            final Exception e = new IllegalStateException("The response has already been set. Only one response is expected");
            // Set the exception to the future. Attempting to re-set the error will be ignored since it is already set
            m_futureResponse.setException(e);
        }
    }

    @Override
    public void onError(Throwable t) {
        m_futureResponse.setException(t);
    }

    @Override
    public void onCompleted() {
        // A stream that completes with no response fails the future instead of completing with
        // null.
        if (m_receivedResponse) {
            m_futureResponse.set(m_responseValue);
        } else {
            m_futureResponse.setException(new IllegalStateException("Did not receive a response."));
        }
    }

    /**
     * Gets the future to the user request
     */
    public ListenableFuture<T> getResponse() { return m_futureResponse; }

    @Override
    public void beforeStart(ClientCallStreamObserver requestStream) {
        // gRPC calls this before the call starts, giving the future a handle to cancel the call.
        m_futureResponse.setClientObserver(requestStream);
    }

    /**
     * Future that cancels the underlying grpc call when it is cancelled with interruption.
     */
    public static final class StreamObserverFuture<T> extends AbstractFuture<T> {
        private ClientCallStreamObserver<?> m_clientObserver;

        /**
         * Give the grpc observer so that it can be canceled by the future
         */
        private void setClientObserver(ClientCallStreamObserver<?> responseObserver) {
            m_clientObserver = responseObserver;
        }

        /**
         * Runs only when the future is cancelled with interruption; cancel(false) leaves the call
         * running.
         */
        @Override
        public void interruptTask() {
            // Null if the future is cancelled before beforeStart has run, in which case there is
            // no call to cancel.
            if (null != m_clientObserver) {
                m_clientObserver.cancel(
                        "SingleResponseStreamObserver was cancelled",
                        null
                );
            }
        }

        /**
         * These overrides let the enclosing observer call set and setException, which are
         * protected in AbstractFuture.
         */
        @Override
        protected boolean set(@Nullable T resp) {
            return super.set(resp);
        }
        @Override
        protected boolean setException(Throwable throwable) {
            return super.setException(throwable);
        }
    }
}
