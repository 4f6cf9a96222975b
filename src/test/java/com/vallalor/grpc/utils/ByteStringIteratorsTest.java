/*
 * Covers ByteStringIterators in both directions between an InputStream and an iterator of
 * ByteString chunks. It also checks how read failures surface and how transformIteratorException
 * remaps them. Finally it checks SingleResponseStreamObserver, which collects the response of a
 * real local gRPC call into a future.
 */
package com.vallalor.grpc.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.protobuf.ByteString;
import com.vallalor.grpc.GrpcTestSupport;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Server;
import io.grpc.testing.protobuf.SimpleRequest;
import io.grpc.testing.protobuf.SimpleResponse;
import io.grpc.testing.protobuf.SimpleServiceGrpc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ByteStringIteratorsTest {
    @Test
    void inputStreamIsSplitIntoChunksAndJoinedAgain() throws IOException {
        byte[] data = "0123456789".getBytes();
        List<ByteString> chunks = new ArrayList<>();
        // A chunk size of 4 over 10 bytes gives chunks of 4, 4 and 2; joining them through
        // toInputStream must give back the original bytes.
        ByteStringIterators.fromInputString(new ByteArrayInputStream(data), 4).forEachRemaining(chunks::add);
        assertEquals(List.of(4, 4, 2), chunks.stream().map(ByteString::size).toList());
        assertArrayEquals(data, ByteStringIterators.toInputStream(chunks.iterator()).readAllBytes());
    }

    @Test
    void readFailureAndTransformedExceptions() {
        InputStream broken = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("broken");
            }
        };
        // The read happens lazily, in hasNext, and its IOException comes out wrapped in an
        // UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> ByteStringIterators.fromInputString(broken, 4).hasNext());

        // An exception of the named type thrown by the inner iterator is replaced by the result of
        // the mapper.
        Iterator<ByteString> failing = ByteStringIterators.transformIteratorException(
                ByteStringIterators.fromInputString(broken, 4), UncheckedIOException.class, e -> new IllegalStateException(e));
        assertThrows(IllegalStateException.class, failing::hasNext);
        Iterator<ByteString> empty = ByteStringIterators.transformIteratorException(
                Collections.emptyIterator(), UncheckedIOException.class, e -> new IllegalStateException(e));
        // Exceptions of other types pass through unchanged, so an empty iterator still throws
        // NoSuchElementException from next.
        assertThrows(NoSuchElementException.class, empty::next);
    }

    @Test
    void singleResponseStreamObserverCompletesWithTheOneResponse() throws Exception {
        Server server = GrpcTestSupport.startServer();
        ManagedChannel channel = ManagedChannelBuilder.forAddress("127.0.0.1", server.getPort()).usePlaintext().build();
        try {
            SingleResponseStreamObserver<SimpleResponse> observer = new SingleResponseStreamObserver<>();
            SimpleServiceGrpc.newStub(channel).unaryRpc(SimpleRequest.newBuilder().setRequestMessage("one").build(), observer);
            assertEquals("hello one", observer.getResponse().get(5, TimeUnit.SECONDS).getResponseMessage());

            SingleResponseStreamObserver<SimpleResponse> several = new SingleResponseStreamObserver<>();
            // This call streams several responses, so the future fails; the IllegalStateException
            // appears as the cause of the ExecutionException.
            SimpleServiceGrpc.newStub(channel).serverStreamingRpc(SimpleRequest.newBuilder().setRequestMessage("n").build(), several);
            ExecutionException e = assertThrows(ExecutionException.class, () -> several.getResponse().get(5, TimeUnit.SECONDS));
            assertInstanceOf(IllegalStateException.class, e.getCause());
        } finally {
            // The finally block shuts down the channel and the server even when an assertion
            // fails, so the test leaves nothing running.
            channel.shutdownNow();
            server.shutdownNow();
        }
    }
}
