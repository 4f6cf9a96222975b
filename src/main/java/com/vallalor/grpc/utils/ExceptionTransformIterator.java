/*
 * Wraps an iterator so that any RuntimeException from its hasNext or next is replaced by the
 * transform's result. Values and Errors pass through unchanged.
 */
package com.vallalor.grpc.utils;

import java.util.Iterator;
import java.util.function.Function;

/**
 * Iterator that passes the runtime exceptions of the iterator it wraps through a transform before rethrowing them.
 */
final class ExceptionTransformIterator<T> implements Iterator<T> {
  private final Iterator<T> m_iterator;
  private final Function<? super RuntimeException, ? extends RuntimeException> m_errorTransform;

  ExceptionTransformIterator(Iterator<T> iterator,
                             Function<? super RuntimeException, ? extends RuntimeException> errorTransform) {
    m_iterator = iterator;
    m_errorTransform = errorTransform;
  }

  @Override
  public boolean hasNext() {
    try {
      return m_iterator.hasNext();
    } catch (RuntimeException e) {
      throw m_errorTransform.apply(e);
    }
  }

  @Override
  public T next() {
    try {
      // Reading past the end throws NoSuchElementException, which is a RuntimeException, so the
      // caller gets the transformed exception.
      return m_iterator.next();
    } catch (RuntimeException e) {
      throw m_errorTransform.apply(e);
    }
  }
}
