/*
 * Converts a failure thrown while serving a call into the StatusRuntimeException that ends the
 * call. A StatusException gets its gRPC code from a table keyed by class, and its attributes go
 * into fresh trailers under the StatusAttributeKey names. Any other throwable keeps whatever
 * status and trailers gRPC finds on it. The service name is fixed per instance and the operation
 * name is passed per call. Each is sent only when the exception names none of its own.
 */
package com.vallalor.grpc.status;

import com.vallalor.microservices.status.service.OperationAbortedException;
import com.vallalor.microservices.status.service.OperationArgumentInvalidException;
import com.vallalor.microservices.status.service.OperationArgumentOutOfRangeException;
import com.vallalor.microservices.status.service.OperationCancelledException;
import com.vallalor.microservices.status.service.OperationNotImplementedException;
import com.vallalor.microservices.status.service.OperationPermissionDeniedException;
import com.vallalor.microservices.status.service.OperationPreconditionFailedException;
import com.vallalor.microservices.status.service.OperationUnauthenticatedException;
import com.vallalor.microservices.status.service.ResourceAlreadyExistsException;
import com.vallalor.microservices.status.service.ResourceExhaustedException;
import com.vallalor.microservices.status.service.ResourceNotFoundException;
import com.vallalor.microservices.status.service.ServiceDataLossException;
import com.vallalor.microservices.status.service.ServiceDeadlineExceededException;
import com.vallalor.microservices.status.service.ServiceInternalErrorException;
import com.vallalor.microservices.status.service.ServiceUnavailableException;
import com.vallalor.microservices.status.service.ServiceUnknownErrorException;
import com.vallalor.microservices.status.service.StatusException;

import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Map;

/**
 * Turns the exceptions a service throws into the gRPC status and trailers that {@link StatusClientFactory}
 * turns back into exceptions on the calling side.
 */
public class StatusServerFactory
{
   /**
    * The lookup below uses getClass(), so a code comes from the exception's own entry and never
    * from a superclass entry. Map.ofEntries makes the map immutable and rejects duplicate keys
    * when the class loads.
    */
   private static final Map<Class<?>, Status.Code> CODES = Map.ofEntries(
      Map.entry(OperationAbortedException.class, Status.Code.ABORTED),
      Map.entry(OperationArgumentInvalidException.class, Status.Code.INVALID_ARGUMENT),
      Map.entry(OperationArgumentOutOfRangeException.class, Status.Code.OUT_OF_RANGE),
      Map.entry(OperationCancelledException.class, Status.Code.CANCELLED),
      Map.entry(OperationNotImplementedException.class, Status.Code.UNIMPLEMENTED),
      Map.entry(OperationPermissionDeniedException.class, Status.Code.PERMISSION_DENIED),
      Map.entry(OperationPreconditionFailedException.class, Status.Code.FAILED_PRECONDITION),
      Map.entry(OperationUnauthenticatedException.class, Status.Code.UNAUTHENTICATED),
      Map.entry(ResourceAlreadyExistsException.class, Status.Code.ALREADY_EXISTS),
      Map.entry(ResourceExhaustedException.class, Status.Code.RESOURCE_EXHAUSTED),
      Map.entry(ResourceNotFoundException.class, Status.Code.NOT_FOUND),
      Map.entry(ServiceDataLossException.class, Status.Code.DATA_LOSS),
      Map.entry(ServiceDeadlineExceededException.class, Status.Code.DEADLINE_EXCEEDED),
      Map.entry(ServiceInternalErrorException.class, Status.Code.INTERNAL),
      Map.entry(ServiceUnavailableException.class, Status.Code.UNAVAILABLE),
      Map.entry(ServiceUnknownErrorException.class, Status.Code.UNKNOWN));

   /**
    * Fallback service name, fixed for the life of this factory.
    */
   private final String m_serviceName;

   /**
    * @param serviceName the name of the serving service, sent when an exception names no service
    */
   public StatusServerFactory(String serviceName)
   {
      m_serviceName = serviceName;
   }

   /**
    * Builds the status exception to end a call with.
    *
    * @param operationName the called operation, sent when the exception names none
    * @param throwable the failure; a {@link StatusException} keeps its kind and attributes, anything else
    *     keeps the status it carries (UNKNOWN if none)
    * @return the exception whose status and trailers to close the call with
    */
   public StatusRuntimeException getProtoException(String operationName, Throwable throwable)
   {
      // For anything else, Status.fromThrowable walks the cause chain for a gRPC status, giving
      // UNKNOWN if it finds none. trailersFromThrowable takes the trailers found the same way, so
      // a gRPC failure from a downstream call keeps its code.
      if (!(throwable instanceof StatusException))
      {
         return Status.fromThrowable(throwable).asRuntimeException(Status.trailersFromThrowable(throwable));
      }

      StatusException exception = (StatusException) throwable;
      // A fresh Metadata for each call, so Metadata.put, which appends rather than replaces, adds
      // each key at most once.
      Metadata trailers = new Metadata();
      // Falls back to this factory's name. For example, an exception that names no service, thrown
      // in a factory built with "orders", sends "orders".
      putIfPresent(trailers, StatusAttributeKey.SERVICE_NAME,
                   null != exception.getServiceName() ? exception.getServiceName() : m_serviceName);
      putIfPresent(trailers, StatusAttributeKey.OPERATION_NAME,
                   null != exception.getOperationName() ? exception.getOperationName() : operationName);
      // Both ErrorSource header values are non-empty, so this trailer is sent for whichever source
      // is returned.
      putIfPresent(trailers, StatusAttributeKey.ERROR_SOURCE, exception.getErrorSource().getHeaderValue());
      // The remaining attributes are optional and are left out when null or empty.
      putIfPresent(trailers, StatusAttributeKey.RESOURCE_ID, exception.getResourceId());
      putIfPresent(trailers, StatusAttributeKey.ATTRIBUTE_NAME, exception.getAttributeName());
      putIfPresent(trailers, StatusAttributeKey.VALIDATION_CODE, exception.getValidationCode());
      putIfPresent(trailers, StatusAttributeKey.RANGE_MIN, exception.getRangeMin());
      putIfPresent(trailers, StatusAttributeKey.RANGE_MAX, exception.getRangeMax());

      // The message becomes the status description and the exception becomes the cause. gRPC does
      // not send the cause, so the caller sees only the code, the description and the trailers.
      return Status.fromCode(CODES.get(exception.getClass()))
                   .withDescription(exception.getMessage())
                   .withCause(exception)
                   .asRuntimeException(trailers);
   }

   private static void putIfPresent(Metadata trailers, Metadata.Key<String> key, String value)
   {
      // Null and empty are both skipped, so the caller cannot tell an empty attribute from a
      // missing one.
      if (null != value && !value.isEmpty())
      {
         trailers.put(key, value);
      }
   }
}
