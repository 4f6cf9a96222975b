/*
 * Splits an input stream into ByteString chunks that are read on demand. hasNext reads one chunk
 * ahead and caches it, and next hands that chunk out and clears the cache. The stream is never
 * closed here.
 */
package com.vallalor.grpc.utils;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over an input stream in ByteString chunks of the chunk size (the last one may be shorter).
 */
final class ByteStringIterator implements Iterator<ByteString> {
  private final InputStream m_inputStream;
  private final int m_chunkSize;
  private ByteString m_next;

  ByteStringIterator(InputStream inputStream, int chunkSize) {
    m_inputStream = inputStream;
    m_chunkSize = chunkSize;
  }

  @Override
  public boolean hasNext() {
    if (null == m_next) {
      try {
        // readNBytes blocks until the chunk is full or the stream ends. For example, 10 bytes in
        // chunks of 4 give 4, 4, 2, and then an empty read ends iteration.
        byte[] chunk = m_inputStream.readNBytes(m_chunkSize);
        m_next = 0 == chunk.length ? null : ByteString.copyFrom(chunk);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return null != m_next;
  }

  @Override
  public ByteString next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    ByteString chunk = m_next;
    m_next = null;
    return chunk;
  }
}
