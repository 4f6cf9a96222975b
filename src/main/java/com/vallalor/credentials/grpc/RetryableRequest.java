/*
 * Runs one Callable under a Failsafe retry policy, with every attempt, retries included, executed
 * inside a gRPC Context that carries the given actor.
 */
package com.vallalor.credentials.grpc;

import com.vallalor.microservices.context.v1.IActor;

import java.util.concurrent.Callable;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.FailsafeException;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryableRequest<V> {
    private final Logger m_logger = LoggerFactory.getLogger(getClass());
    private IActor m_actor;
    private RetryPolicy m_policy;
    private Callable<V> m_call;

    public RetryableRequest(final IActor actor,
                            final RetryPolicy policy,
                            final Callable<V> call) {
        m_actor = actor;
        m_policy = policy;
        m_call = call;
    }

    public V call() {
        try {
            return Failsafe.with(m_policy)
                    .onRetry(e -> m_logger.debug("CredentialsServiceGrpcClient retrying because of {}", e.getClass()))
                    .get(this::callImpl);
        } catch (FailsafeException fse) {
            // Checked exceptions from the call arrive wrapped in FailsafeException; wrapAndThrow
            // rethrows the cause, passing runtime exceptions and errors through unchanged and
            // wrapping checked ones.
            ExceptionUtils.wrapAndThrow(fse.getCause());
            // Never reached; it only satisfies the compiler, which cannot tell that wrapAndThrow
            // always throws.
            return null;
        }
    }

    private V callImpl() throws Exception {
        return ActorHelper.withActor(m_actor).call(m_call);
    }
}
