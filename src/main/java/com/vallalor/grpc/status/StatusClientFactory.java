/*
 * Turns a gRPC StatusRuntimeException from a remote call into one of the typed status exceptions
 * from the client or service status packages. The public entry method reads the service name,
 * operation name and error source from the status trailers. It fills any gaps from the service
 * name given to the constructor and the operation name passed by the caller. It then hands off to
 * one of three private switch-based builders: one for a Client error source, one for any other
 * known source, and one when the source is missing or unknown. The only shared state is the final
 * called-service name and a static lookup table, filled once at class load, that maps trailer text
 * to ErrorSource constants.
 */
package com.vallalor.grpc.status;

import com.vallalor.microservices.status.client.RemoteDataLossException;
import com.vallalor.microservices.status.client.RemoteDeadlineExceededException;
import com.vallalor.microservices.status.client.RemoteInternalErrorException;
import com.vallalor.microservices.status.client.RemoteOperationAbortedException;
import com.vallalor.microservices.status.client.RemoteOperationArgumentInvalidException;
import com.vallalor.microservices.status.client.RemoteOperationArgumentOutOfRangeException;
import com.vallalor.microservices.status.client.RemoteOperationCancelledException;
import com.vallalor.microservices.status.client.RemoteOperationNotImplementedException;
import com.vallalor.microservices.status.client.RemoteOperationPermissionDeniedException;
import com.vallalor.microservices.status.client.RemoteOperationPreconditionFailedException;
import com.vallalor.microservices.status.client.RemoteOperationUnauthenticatedException;
import com.vallalor.microservices.status.client.RemoteResourceAlreadyExistsException;
import com.vallalor.microservices.status.client.RemoteResourceExhaustedException;
import com.vallalor.microservices.status.client.RemoteResourceNotFoundException;
import com.vallalor.microservices.status.client.RemoteUnavailableException;
import com.vallalor.microservices.status.client.RemoteUnknownErrorException;
import com.vallalor.microservices.status.service.ErrorSource;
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

import io.grpc.Metadata;
import io.grpc.StatusRuntimeException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one called-service name per instance and has no mutable fields, so one instance can serve
 * many calls to the same service. Each conversion reads only its own StatusRuntimeException and
 * arguments.
 */
public class StatusClientFactory
{
   /**
    * Used only when a trailer carries an error source that matches no ErrorSource constant, so
    * that value is logged before it falls back to NeedsClassification.
    */
   private static final Logger LOGGER = LoggerFactory.getLogger(StatusClientFactory.class);

   /**
    * Fallback service name for failures whose trailers give none. It is also compared against the
    * trailer's service name to decide whether the caller's operation name may fill a missing one.
    */
   private final String m_calledServiceName;

   /**
    * Stores the name as given, without checking it. A null here means the fallback in the public
    * method can leave the service name null.
    */
   public StatusClientFactory(String calledServiceName)
   {
      m_calledServiceName = calledServiceName;
   }

   /**
    * Returns the exception rather than throwing it, so the caller decides whether to throw. The
    * result depends on the gRPC status code and the resolved error source. A Client source gives a
    * client-package exception without names. Any other known source gives a service-package
    * exception carrying the names and the source. A missing or unknown source gives a mix chosen
    * by code, with no source attached. calledOperationName is used only when the trailers do not
    * supply the operation name.
    */
   public RuntimeException getTableauException(StatusRuntimeException status,
                                               String calledOperationName)
   {
      // These defaults apply when the status has no trailers at all. The service name then comes
      // from the instance field and the source stays NeedsClassification, which leads to the
      // fallback builder.
      String serviceName = null;
      String operationName = null;
      ErrorSource errorSource = ErrorSource.NeedsClassification;
      // Trailers can be null, for example when the failure arose before the server sent any. Every
      // trailer read below, and in the builders, is guarded against that.
      Metadata trailers = status.getTrailers();
      if (null != trailers)
      {
         
         // These reads may return null when the server did not set the keys. The null and empty
         // checks below treat both cases the same way.
         serviceName = trailers.get(StatusAttributeKey.SERVICE_NAME);
         operationName = trailers.get(StatusAttributeKey.OPERATION_NAME);

         // An empty error-source value is treated like an absent one and keeps the
         // NeedsClassification default, instead of being looked up and logged as unknown.
         String errorSourceFromTrailer = trailers.get(StatusAttributeKey.ERROR_SOURCE); 
         if (null != errorSourceFromTrailer && !errorSourceFromTrailer.isEmpty())
         {
            // Matching ignores case. Text that matches no constant also gives NeedsClassification,
            // after a warning is logged.
            errorSource = getErrorSourceFromTrailerValue(errorSourceFromTrailer);
         }
      }

      // With no service name from the trailers, the pair is replaced as a unit. Any operation name
      // the trailers did send is discarded in favour of the caller's. For example, trailers with
      // an operation name but no service name give the instance's service name and
      // calledOperationName.
      if (null == serviceName || serviceName.isEmpty())
      {
         serviceName = m_calledServiceName;
         // The else-if below fills only the operation name, and only when the trailer names this
         // same service. If the trailer names a different service, its operation name is kept even
         // when null, because the caller's operation name would describe the wrong service.
         operationName = calledOperationName;
      }
      else if (serviceName.equals(m_calledServiceName) &&
               (null == operationName || operationName.isEmpty()))
      {
         /*
          * Handle the case where the serviceName was set but the operationName wasn't
          * sent across the wire
          */
         
         operationName = calledOperationName;
      }
      // The lookup helper never returns null, so in practice this test turns on
      // NeedsClassification alone. That value, whether defaulted or returned for unknown text, is
      // sent to the fallback builder.
      if (null != errorSource && ErrorSource.NeedsClassification != errorSource)
      {
         if (ErrorSource.Client == errorSource)
         {
         // Client-sourced failures pass neither service nor operation name. The client builder
         // builds only client-package exceptions, which take no names.
         return this.getTableauClientException(status, ErrorSource.Client);
         }
         else
         {
            // Reached for every known source other than Client and NeedsClassification. The
            // resolved names and the source itself are carried into the service-package exception.
            return this.getTableauServiceException(status, serviceName, operationName, errorSource);

         }
      }
      else
      {
         // No error source is attached on this path. The fallback builder decides from the status
         // code alone whether the result is a client-package or a service-package exception.
         return this.getTableauExceptionWithoutErrorSource(status, serviceName, operationName);
      }

   }

   /**
    * Splits by status code when the source is unknown. Codes that describe the request or resource
    * (aborted, invalid argument, out of range, cancelled, unimplemented, permission denied, failed
    * precondition, unauthenticated, already exists, resource exhausted, not found) give
    * client-package exceptions without names. Data loss, deadline exceeded, internal, unavailable,
    * unknown and the default case give service-package exceptions with the service and operation
    * names. None of the results has an error source set.
    */
   private RuntimeException getTableauExceptionWithoutErrorSource(StatusRuntimeException status,
                                                                  String serviceName,
                                                                  String operationName)
   {
      // set the cause of the exception
      Throwable cause = null != status.getCause() ? status.getCause() : status;

      // The trailers are read again from the status rather than passed in. They may be null here
      // for the same reason as in the public method. The cause above is the status's own cause
      // when it has one, otherwise the status itself, so the original gRPC error always stays in
      // the chain.
      Metadata trailers = status.getTrailers();

      // render the proper ocss exception
      switch (status.getStatus().getCode())
      {
         // The description may be null when the server sent none, and it is passed on unchanged as
         // the message. Each builder receives the message and cause before any trailer details are
         // added.
         case ABORTED:
            RemoteOperationAbortedException.Builder abortedExceptionBuilder = new RemoteOperationAbortedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);
            // Without trailers the resource id is simply never set on the builder. That differs
            // from setting it explicitly to null only if the builder treats the two differently.
            if (null != trailers)
            {
               abortedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return abortedExceptionBuilder.build();
         // Invalid-argument failures take three trailer details: which attribute failed, which
         // resource it belongs to, and a validation code. Any of them may be absent and read as
         // null.
         case INVALID_ARGUMENT:
            RemoteOperationArgumentInvalidException.Builder argumentInvalidExceptionBuilder = new RemoteOperationArgumentInvalidException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               argumentInvalidExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                              .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                              .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return argumentInvalidExceptionBuilder.build();
         // Out-of-range failures also carry the allowed bounds as read from the trailer keys. The
         // max is set before the min, but each is an independent setter, so the order has no
         // effect.
         case OUT_OF_RANGE:
            RemoteOperationArgumentOutOfRangeException.Builder argumentOutOfRangeExceptionBuilder = new RemoteOperationArgumentOutOfRangeException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               argumentOutOfRangeExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                                 .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
                                                 .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
                                                 .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return argumentOutOfRangeExceptionBuilder.build();
         // Cancelled takes only the resource id, like aborted, already exists and not found.
         case CANCELLED:
            RemoteOperationCancelledException.Builder cancelledExceptionBuilder = new RemoteOperationCancelledException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               cancelledExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }
            return cancelledExceptionBuilder.build();
         // Unimplemented, permission denied, unauthenticated and resource exhausted read nothing
         // from the trailers. Only the description and cause reach these exceptions.
         case UNIMPLEMENTED:
            return new RemoteOperationNotImplementedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case PERMISSION_DENIED:
            return new RemoteOperationPermissionDeniedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         // Failed precondition adds the resource id and the validation code, but no attribute
         // name.
         case FAILED_PRECONDITION:
            RemoteOperationPreconditionFailedException.Builder preconditionFailedExceptionBuilder = new RemoteOperationPreconditionFailedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               preconditionFailedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                                 .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return preconditionFailedExceptionBuilder.build();
         case UNAUTHENTICATED:
            return new RemoteOperationUnauthenticatedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case ALREADY_EXISTS:
            RemoteResourceAlreadyExistsException.Builder alreadyExistsExceptionBuilder = new RemoteResourceAlreadyExistsException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               alreadyExistsExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return alreadyExistsExceptionBuilder.build();
         case RESOURCE_EXHAUSTED:
            return new RemoteResourceExhaustedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case NOT_FOUND:
            RemoteResourceNotFoundException.Builder notFoundExceptionBuilder = new RemoteResourceNotFoundException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);

            if (null != trailers)
            {
               notFoundExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return notFoundExceptionBuilder.build();

         // From here on the switch moves from the client-package types to the service package.
         // These codes are reported against the named service, with the resolved service and
         // operation names attached.
         case DATA_LOSS:
            return new ServiceDataLossException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();

         case DEADLINE_EXCEEDED:
            return new ServiceDeadlineExceededException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case INTERNAL:
            return new ServiceInternalErrorException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case UNAVAILABLE:
            return new ServiceUnavailableException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         case UNKNOWN:
            return new ServiceUnknownErrorException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .build();
         // Of the gRPC status codes, only OK is not listed above, so this branch gives an OK
         // status, or any code added later, the same unknown-error treatment as UNKNOWN.
         default:
            ServiceUnknownErrorException.Builder builder = new ServiceUnknownErrorException.Builder()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause);
            return builder.build();
      }
   }

   /**
    * Mirrors the code-by-code layout of the fallback builder, but every code, including data loss,
    * deadline exceeded, internal, unavailable and unknown, maps to a client-package exception.
    * Every result also carries the given error source. No service or operation name is attached,
    * so those resolved values are not used on this path.
    */
   private RuntimeException getTableauClientException(StatusRuntimeException status,
                                                      ErrorSource errorSource)
   {
      // set the cause of the exception
      Throwable cause = null != status.getCause() ? status.getCause() : status;

      // The cause above follows the same rule as in the fallback builder: the status's own cause
      // when present, else the status.
      Metadata trailers = status.getTrailers();

      // render the proper ocss exception
      switch (status.getStatus().getCode())
      {
         // Each case sets the message, then the cause, then the error source. Trailer details are
         // added only afterwards, and only when trailers exist.
         case ABORTED:
            RemoteOperationAbortedException.Builder abortedExceptionBuilder = new RemoteOperationAbortedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);
            if (null != trailers)
            {
               abortedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return abortedExceptionBuilder.build();
         // The trailer keys read here are the same as in the fallback builder's invalid-argument
         // case, so changes to which details are copied need making in all three builders.
         case INVALID_ARGUMENT:
            RemoteOperationArgumentInvalidException.Builder argumentInvalidExceptionBuilder = new RemoteOperationArgumentInvalidException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               argumentInvalidExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                              .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                              .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return argumentInvalidExceptionBuilder.build();
         // Range bounds come straight from the trailers. Nothing here checks that the min is at or
         // below the max.
         case OUT_OF_RANGE:
            RemoteOperationArgumentOutOfRangeException.Builder argumentOutOfRangeExceptionBuilder = new RemoteOperationArgumentOutOfRangeException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               argumentOutOfRangeExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                                 .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
                                                 .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
                                                 .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return argumentOutOfRangeExceptionBuilder.build();
         case CANCELLED:
            RemoteOperationCancelledException.Builder cancelledExceptionBuilder = new RemoteOperationCancelledException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               cancelledExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }
            return cancelledExceptionBuilder.build();
         // These four codes carry only the message, cause and error source, with no trailer data.
         case UNIMPLEMENTED:
            return new RemoteOperationNotImplementedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case PERMISSION_DENIED:
            return new RemoteOperationPermissionDeniedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case FAILED_PRECONDITION:
            RemoteOperationPreconditionFailedException.Builder preconditionFailedExceptionBuilder = new RemoteOperationPreconditionFailedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               preconditionFailedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                                 .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return preconditionFailedExceptionBuilder.build();
         case UNAUTHENTICATED:
            return new RemoteOperationUnauthenticatedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case ALREADY_EXISTS:
            RemoteResourceAlreadyExistsException.Builder alreadyExistsExceptionBuilder = new RemoteResourceAlreadyExistsException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               alreadyExistsExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return alreadyExistsExceptionBuilder.build();
         case RESOURCE_EXHAUSTED:
            return new RemoteResourceExhaustedException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case NOT_FOUND:
            RemoteResourceNotFoundException.Builder notFoundExceptionBuilder = new RemoteResourceNotFoundException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               notFoundExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return notFoundExceptionBuilder.build();

         // Unlike the fallback builder, these server-side codes stay in the client package here,
         // because the error source says the client is at fault.
         case DATA_LOSS:
            return new RemoteDataLossException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();

         case DEADLINE_EXCEEDED:
            return new RemoteDeadlineExceededException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case INTERNAL:
            return new RemoteInternalErrorException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case UNAVAILABLE:
            return new RemoteUnavailableException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case UNKNOWN:
            return new RemoteUnknownErrorException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         // Covers OK and any code not listed, giving the client-package unknown-error type with
         // the given source.
         default:
            RemoteUnknownErrorException.Builder builder = new RemoteUnknownErrorException.Builder()
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);
            return builder.build();
      }
   }

   /**
    * Builds service-package exceptions for every code. Each one carries the resolved service name,
    * operation name, message, cause and error source, plus the same trailer details per code as
    * the other two builders. The builders here are generic, so each is declared with a wildcard
    * type argument and created with the diamond operator.
    */
   private RuntimeException getTableauServiceException(StatusRuntimeException status,
                                                      String serviceName,
                                                      String operationName,
                                                      ErrorSource errorSource)
   {
      // set the cause of the exception
      Throwable cause = null != status.getCause() ? status.getCause() : status;

      // Trailers are read again from the status and may be null. The cause above falls back to the
      // status itself when it has no underlying cause.
      Metadata trailers = status.getTrailers();

      // render the proper ocss exception
      switch (status.getStatus().getCode())
      {
         // Names and the source are set before the message and cause. Each is its own setter, so
         // the order of these calls does not change the built exception.
         case ABORTED:
            OperationAbortedException.Builder<?> abortedExceptionBuilder = new OperationAbortedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);
            if (null != trailers)
            {
               abortedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return abortedExceptionBuilder.build();
         // Attribute name, resource id and validation code are copied only when trailers exist.
         // Any key the server omitted arrives as null.
         case INVALID_ARGUMENT:
            OperationArgumentInvalidException.Builder<?> argumentInvalidExceptionBuilder = new OperationArgumentInvalidException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               argumentInvalidExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                              .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                              .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return argumentInvalidExceptionBuilder.build();
         // The same four out-of-range details as the other builders are copied here.
         case OUT_OF_RANGE:
            OperationArgumentOutOfRangeException.Builder<?> argumentOutOfRangeExceptionBuilder = new OperationArgumentOutOfRangeException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               argumentOutOfRangeExceptionBuilder.withAttributeName(trailers.get(StatusAttributeKey.ATTRIBUTE_NAME))
                                                 .withRangeMax(trailers.get(StatusAttributeKey.RANGE_MAX))
                                                 .withRangeMin(trailers.get(StatusAttributeKey.RANGE_MIN))
                                                 .withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return argumentOutOfRangeExceptionBuilder.build();
         case CANCELLED:
            OperationCancelledException.Builder<?> cancelledExceptionBuilder = new OperationCancelledException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               cancelledExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }
            return cancelledExceptionBuilder.build();
         // Unimplemented, permission denied, unauthenticated and resource exhausted again read no
         // trailer details.
         case UNIMPLEMENTED:
            return new OperationNotImplementedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case PERMISSION_DENIED:
            return new OperationPermissionDeniedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         // Failed precondition copies the resource id and validation code only.
         case FAILED_PRECONDITION:
            OperationPreconditionFailedException.Builder<?> preconditionFailedExceptionBuilder = new OperationPreconditionFailedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               preconditionFailedExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID))
                                                 .withValidationCode(trailers.get(StatusAttributeKey.VALIDATION_CODE));
            }

            return preconditionFailedExceptionBuilder.build();
         case UNAUTHENTICATED:
            return new OperationUnauthenticatedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case ALREADY_EXISTS:
            ResourceAlreadyExistsException.Builder<?> alreadyExistsExceptionBuilder = new ResourceAlreadyExistsException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               alreadyExistsExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return alreadyExistsExceptionBuilder.build();
         case RESOURCE_EXHAUSTED:
            return new ResourceExhaustedException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case NOT_FOUND:
            ResourceNotFoundException.Builder<?> notFoundExceptionBuilder = new ResourceNotFoundException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);

            if (null != trailers)
            {
               notFoundExceptionBuilder.withResourceId(trailers.get(StatusAttributeKey.RESOURCE_ID));
            }

            return notFoundExceptionBuilder.build();

         // These server-side codes use the same exception types as the fallback builder. Here,
         // though, the error source is set as well.
         case DATA_LOSS:
            return new ServiceDataLossException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();

         case DEADLINE_EXCEEDED:
            return new ServiceDeadlineExceededException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case INTERNAL:
            return new ServiceInternalErrorException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case UNAVAILABLE:
            return new ServiceUnavailableException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         case UNKNOWN:
            return new ServiceUnknownErrorException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource)
               .build();
         // OK and any code not listed become an unknown error against the named service, carrying
         // the given source.
         default:
            ServiceUnknownErrorException.Builder<?> builder = new ServiceUnknownErrorException.Builder<>()
               .withServiceName(serviceName)
               .withOperationName(operationName)
               .withMessage(status.getStatus().getDescription())
               .withCause(cause)
               .withErrorSource(errorSource);
            return builder.build();
      }
   }

   /**
    * Keyed by each constant's header value in lower case, so trailer text can be matched without
    * regard to case. It is filled once in the static block below and only read afterwards.
    */
   private static final Map<String, ErrorSource> ERROR_SOURCE_MAP = new HashMap<>();
   static
   {
      // Every ErrorSource constant is registered, NeedsClassification included, so a trailer that
      // names it explicitly resolves to it without a warning.
      for (ErrorSource errorSource : ErrorSource.values())
      {
         // Locale.ROOT keeps lower-casing independent of the default locale, so keys and lookups
         // use the same rules on any machine. If two constants share a header value apart from
         // case, the later constant overwrites the earlier one.
         ERROR_SOURCE_MAP.put(errorSource.getHeaderValue().toLowerCase(Locale.ROOT), errorSource);
      }
   }

   /**
    * Called only with non-null, non-empty text, which the public method checks first. It never
    * returns null: an unknown value gives NeedsClassification.
    */
   private static ErrorSource getErrorSourceFromTrailerValue(String errorSourceString)
   {
      // The input is lower-cased with the same locale rule as the keys. For example, text whose
      // letters differ only in case from a header value finds that value's constant.
      String errorSourceLowerString = errorSourceString.toLowerCase(Locale.ROOT);

      if (!ERROR_SOURCE_MAP.containsKey(errorSourceLowerString))
      {
         // Logs the text as received, not lower-cased, so the warning shows what the server
         // actually sent.
         LOGGER.warn("Tried to convert unknown Error Source: {}", errorSourceString);
         return ErrorSource.NeedsClassification;
      }

      // The containsKey check above means this get always finds an entry, so no null can be
      // returned.
      return ERROR_SOURCE_MAP.get(errorSourceLowerString);
   }

}
