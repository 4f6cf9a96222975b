package com.vallalor.grpc.utils;

import com.google.common.collect.Iterators;
import com.google.protobuf.ByteString;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Shared helper utilities for handling ByteString Iterators
 */
public final class ByteStringIterators {

  private ByteStringIterators() {}

  /**
   * Converts an iterator of ByteString to an InputStream
   * @param byteStrings Iterator of ByteStrings
   */
  public static InputStream toInputStream(Iterator<ByteString> byteStrings) {
    // Iterators.transform is lazy, so each chunk's stream is opened only when SequenceInputStream
    // reaches it. The source iterator is consumed as bytes are read, and an empty iterator gives a
    // stream that is at end at once.
    final Enumeration<InputStream> responseStreams = Iterators.asEnumeration(
      Iterators.transform(
        byteStrings,
        (byteString) -> byteString.newInput()));
    return new SequenceInputStream(responseStreams);
  }

  /**
   * Converts an input stream into an iterator of byte strings
   * @param inputStream input stream
   * @param chunkSize chunk size of the byte string
   */
  public static Iterator<ByteString> fromInputString(
    final InputStream inputStream,
    final int chunkSize
  ) {
    return new ByteStringIterator(inputStream, chunkSize);
  }

  /**
   * Modifies an iterator of T and Transforms any runtime exceptions
   * @param iterator Iterator input
   * @param errorTransform Function to modify the runtime exception
   */
  public static <T> Iterator<T> transformIteratorException(
    Iterator<T> iterator,
    Function<? super RuntimeException, ? extends RuntimeException> errorTransform
  ) {
    return new ExceptionTransformIterator<>(
        iterator,
        errorTransform);
  }

  /**
   * Modifies an iterator of T and Transforms any specific runtime exceptions
   * @param iterator Iterator input
   * @param exceptionClass Exception class that will be transformed
   * @param errorTransform Function to modify the runtime exception
   */
  public static <T, E extends RuntimeException>
      Iterator<T> transformIteratorException(
      Iterator<T> iterator,
      Class<E> exceptionClass,
      Function<E, ? extends RuntimeException> errorTransform) {
      // Only exceptions of exceptionClass reach errorTransform; all others are rethrown unchanged.
      return transformIteratorException(iterator, runIfInputIsInstanceOf(exceptionClass, errorTransform));
  }

  /**
   * Function that only calls the transform if the input is an instance of the filter class,
   * otherwise the input is returned unchanged
   * @param filterClass Class to test the input value against
   * @param transform If the input value is an instance of then the
   *                  transform will be called
   */
  public static <R, T extends R, TFilter extends T>
    Function<T, ? extends R> runIfInputIsInstanceOf(
      final Class<TFilter> filterClass,
      final Function<? super TFilter, ? extends R> transform
  ) {
    return (req) -> {
      // A null filterClass or transform turns this into the identity function instead of throwing.
      if (null != filterClass && null != transform && filterClass.isInstance(req)) {
        // The unchecked cast is guarded by the isInstance test above.
        return transform.apply((TFilter) req);
      }
      return req;
    };
  }
}
