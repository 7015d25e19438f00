/*
 * Tests the score client end to end against Netty servers in the same JVM on loopback: each test
 * starts a server on a free port, creates a client against it, and stop() tears both down
 * afterwards. The server is either a fresh in-memory score service or CountingStub, which counts
 * the writes that reach it so the warm-up done during creation and its three-attempt limit can be
 * checked. Further tests cover the three call styles, calls after shutdown, a TLS mismatch and a
 * deadline that has already passed.
 */
package com.aldevio.app.score.grpc.client;

import com.aldevio.app.score.grpc.client.example.AppScoreClientExample.ResponseFuture;
import com.aldevio.appscore.grpcdefinition.v1.ReadRequest;
import com.aldevio.appscore.grpcdefinition.v1.ReadResponse;
import com.aldevio.appscore.grpcdefinition.v1.WriteRequest;
import com.aldevio.appscore.grpcdefinition.v1.WriteResponse;
import com.aldevio.appscore.stub.AppScoreStubServer;

import io.grpc.BindableService;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppScoreGrpcClientTest {

    /**
     * Both requests use the app id "maps", so a read after WRITE returns its score, 4.5.
     */
    private static final WriteRequest WRITE = WriteRequest.newBuilder().setAppId("maps").setScore(4.5).build();
    private static final ReadRequest READ = ReadRequest.newBuilder().setAppId("maps").build();

    private Server server;
    private AppScoreGrpcClient client;

    /**
     * The client is shut down first, then the server is stopped at once; the null checks cover
     * tests whose create call throws before a field is set, such as the warm-up and TLS failures.
     */
    @AfterEach
    void stop() throws InterruptedException {
        if (client != null) {
            client.shutdownAndWait(5, TimeUnit.SECONDS);
        }
        if (server != null) {
            server.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
        }
    }

    private int start(BindableService service) throws IOException {
        // Port 0 lets the system pick a free loopback port, and getPort returns the one actually
        // bound.
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
                .addService(service).build().start();
        return server.getPort();
    }

    private AppScoreGrpcClient create(AppScoreGrpcClientOptions options) throws IOException {
        // Assigning the field here is what lets stop() shut this client down.
        client = AppScoreGrpcClient.create("localhost", start(new AppScoreStubServer()), options);
        return client;
    }

    @Test
    void createWarmsUpWithOneWrite() throws IOException {
        CountingStub service = new CountingStub(false);
        client = AppScoreGrpcClient.create("localhost", start(service), AppScoreGrpcClientOptions.builder().build());
        // With default options, creating the client must send exactly one write.
        assertEquals(1, service.writes.get());
    }

    @Test
    void writeThenReadBlocking() throws IOException {
        create(AppScoreGrpcClientOptions.builder().build());
        client.processWriteRequest(WRITE);
        assertEquals(4.5, client.processReadRequests(READ).getScore());
    }

    @Test
    void writeThenReadWithStreamObservers() throws Exception {
        create(AppScoreGrpcClientOptions.builder().build());
        ResponseFuture<WriteResponse> written = new ResponseFuture<>();
        client.processWriteRequest(WRITE, written);
        written.get(5, TimeUnit.SECONDS);
        ResponseFuture<ReadResponse> read = new ResponseFuture<>();
        client.processReadRequests(READ, read);
        assertEquals(4.5, read.get(5, TimeUnit.SECONDS).getScore());
    }

    @Test
    void writeThenReadWithListenableFutures() throws Exception {
        create(AppScoreGrpcClientOptions.builder().build());
        client.writeRequestListenableFuture(WRITE).get(5, TimeUnit.SECONDS);
        assertEquals(4.5, client.readRequestListenableFuture(READ).get(5, TimeUnit.SECONDS).getScore());
    }

    @Test
    void callsFailAfterShutdown() throws Exception {
        create(AppScoreGrpcClientOptions.builder().build()).shutdownAndWait(5, TimeUnit.SECONDS);
        assertThrows(AppScoreGrpcClientException.class, () -> client.processReadRequests(READ));
    }

    @Test
    void warmUpGivesUpAfterThreeAttempts() throws IOException {
        int port;
        // The socket is closed when the try ends, leaving a port with nothing listening, so every
        // connection attempt fails as UNAVAILABLE.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        AppScoreGrpcClientException e = assertThrows(AppScoreGrpcClientException.class,
                () -> AppScoreGrpcClient.create("localhost", port, AppScoreGrpcClientOptions.builder().build()));
        assertTrue(e.getMessage().contains("after 3 attempts"), e.getMessage());
        // The last failure sits two causes down: the client exception wraps a cause that in turn
        // wraps the StatusRuntimeException.
        StatusRuntimeException last = assertInstanceOf(StatusRuntimeException.class, e.getCause().getCause());
        assertEquals(Status.Code.UNAVAILABLE, last.getStatus().getCode());

        // A service whose writes fail is tried exactly three times.
        CountingStub failing = new CountingStub(true);
        int failingPort = start(failing);
        assertThrows(AppScoreGrpcClientException.class,
                () -> AppScoreGrpcClient.create("localhost", failingPort, AppScoreGrpcClientOptions.builder().build()));
        // Each attempt is counted before the write fails, so a count of three means no fourth
        // attempt was made.
        assertEquals(3, failing.writes.get());
    }

    @Test
    void tlsAgainstPlaintextServiceFailsWarmUp() {
        assertThrows(AppScoreGrpcClientException.class,
                () -> create(AppScoreGrpcClientOptions.builder().usePlainText(false).build()));
    }

    @Test
    void passedDeadlineFailsEachKindOfCall() throws Exception {
        // Warm-up is turned off because with a 1-nanosecond timeout it would already fail inside
        // create; the deadline has passed before any call reaches the server.
        create(AppScoreGrpcClientOptions.builder().useWarmUp(false)
                .timeout(1).timeoutTimeUnit(TimeUnit.NANOSECONDS).build());

        AppScoreGrpcClientException thrown = assertThrows(AppScoreGrpcClientException.class,
                () -> client.processWriteRequest(WRITE));
        // Status.fromThrowable searches the cause chain for a gRPC status, so this checks the
        // status wrapped inside the blocking call's exception.
        assertEquals(Status.Code.DEADLINE_EXCEEDED, Status.fromThrowable(thrown.getCause()).getCode());

        // The future style reports the failure through get as an ExecutionException rather than as
        // the client exception.
        ExecutionException failed = assertThrows(ExecutionException.class,
                () -> client.readRequestListenableFuture(READ).get(5, TimeUnit.SECONDS));
        assertEquals(Status.Code.DEADLINE_EXCEEDED, Status.fromThrowable(failed.getCause()).getCode());

        ResponseFuture<ReadResponse> observed = new ResponseFuture<>();
        client.processReadRequests(READ, observed);
        // onError reaches ResponseFuture.completeExceptionally, so the observer style also
        // surfaces as an ExecutionException from get.
        ExecutionException onError = assertThrows(ExecutionException.class, () -> observed.get(5, TimeUnit.SECONDS));
        assertEquals(Status.Code.DEADLINE_EXCEEDED, Status.fromThrowable(onError.getCause()).getCode());
    }

    /** The stand-in, counting the writes that reach it, and failing them all where asked. */
    private static class CountingStub extends AppScoreStubServer {
        /**
         * An AtomicInteger because the server runs calls on its own threads while the test thread
         * reads the count.
         */
        final AtomicInteger writes = new AtomicInteger();
        private final boolean failWrites;

        CountingStub(boolean failWrites) {
            this.failWrites = failWrites;
        }

        @Override
        public void processWriteRequest(WriteRequest request, StreamObserver<WriteResponse> observer) {
            writes.incrementAndGet();
            if (failWrites) {
                observer.onError(Status.INTERNAL.asRuntimeException());
            } else {
                super.processWriteRequest(request, observer);
            }
        }
    }
}
