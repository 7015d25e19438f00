package com.aldevio.app.score.grpc.client;

import com.google.common.util.concurrent.ListenableFuture;
import com.aldevio.appscore.grpcdefinition.v1.MobileAppScorerServiceGrpc;
import com.aldevio.appscore.grpcdefinition.v1.ReadRequest;
import com.aldevio.appscore.grpcdefinition.v1.ReadResponse;
import com.aldevio.appscore.grpcdefinition.v1.WriteRequest;
import com.aldevio.appscore.grpcdefinition.v1.WriteResponse;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

import java.util.concurrent.TimeUnit;

/**
 * Client to interact with App Score gRPC service. Can be instantiated via factory method
 * provided below.
 */
public class AppScoreGrpcClient {

    private final long defaultTimeout;
    private final TimeUnit defaultTimeoutTimeUnit;
    private final ManagedChannel channel;
    private final MobileAppScorerServiceGrpc.MobileAppScorerServiceBlockingStub blockingStub;
    private final MobileAppScorerServiceGrpc.MobileAppScorerServiceStub asyncStub;
    private final MobileAppScorerServiceGrpc.MobileAppScorerServiceFutureStub futureStub;

    /**
     * All three stubs share the one channel. No deadline is set here, because a deadline fixed at
     * construction would already have expired for later calls.
     */
    AppScoreGrpcClient(ManagedChannel channel, long defaultTimeout, TimeUnit defaultTimeoutTimeUnit) {
        this.channel = channel;
        blockingStub = MobileAppScorerServiceGrpc.newBlockingStub(channel);
        futureStub = MobileAppScorerServiceGrpc.newFutureStub(channel);
        asyncStub = MobileAppScorerServiceGrpc.newStub(channel);
        this.defaultTimeout = defaultTimeout;
        this.defaultTimeoutTimeUnit = defaultTimeoutTimeUnit;
    }

    /**
     * Stubs are used exactly as given and are not derived from the channel. The channel is only
     * touched again by shutdownAndWait.
     */
    AppScoreGrpcClient(
            ManagedChannel channel,
            MobileAppScorerServiceGrpc.MobileAppScorerServiceBlockingStub blockingStub,
            MobileAppScorerServiceGrpc.MobileAppScorerServiceStub asyncStub,
            MobileAppScorerServiceGrpc.MobileAppScorerServiceFutureStub futureStub,
            long defaultTimeout, TimeUnit defaultTimeoutTimeUnit
    ) {
        this.channel = channel;
        this.blockingStub = blockingStub;
        this.asyncStub = asyncStub;
        this.futureStub = futureStub;
        this.defaultTimeout = defaultTimeout;
        this.defaultTimeoutTimeUnit = defaultTimeoutTimeUnit;
    }

    /**
     * Creates App Score gRPC client to interact with App Score gRPC service
     *
     * @param address       address of gRPC service
     * @param port          port of gRPC service
     * @param clientOptions options used to create client
     * @return App Score gRPC client
     */
    public static AppScoreGrpcClient create(String address,
                                            int port,
                                            AppScoreGrpcClientOptions clientOptions) {
        ManagedChannelBuilder<?> managedChannelBuilder = ManagedChannelBuilder
                .forAddress(address, port);

        // Plaintext turns off TLS. The options default it to true, so TLS is only used when a
        // caller sets it to false.
        if (clientOptions.isUsePlainText()) {
            managedChannelBuilder.usePlaintext();
        }

        AppScoreGrpcClient client = new AppScoreGrpcClient(
                managedChannelBuilder.build(),
                clientOptions.getTimeout(),
                clientOptions.getTimeoutTimeUnit());

        // Warm-up runs before the client is returned, so create blocks. With the default 90000 ms
        // timeout and 3 attempts, it can block for up to 270 s. If warm-up fails, it shuts the
        // channel down, since the caller gets no client to release it with, and throws
        // AppScoreGrpcClientException.
        if (clientOptions.isUseWarmUp()) {
            try {
                warmUpClient(client);
            } catch (AppScoreGrpcClientException e) {
                client.channel.shutdownNow();
                throw e;
            }
        }

        return client;
    }

    /**
     * Sends a write request
     *
     * @param request request to send
     * @return write response
     */
    public WriteResponse processWriteRequest(final WriteRequest request) {
        return processWriteRequest(request, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a write request
     *
     * @param request           request to send
     * @param deadlineAfterTime time after which request should fail
     * @param timeUnit          deadline after time unit
     * @return write response
     */
    private WriteResponse processWriteRequest(final WriteRequest request, long deadlineAfterTime, TimeUnit timeUnit) {
        try {
            // withDeadlineAfter returns a new stub whose deadline starts counting now. Calling it
            // per request gives every call its own full timeout.
            return blockingStub.withDeadlineAfter(deadlineAfterTime, timeUnit)
                    .processWriteRequest(request);
        } catch (Exception e) {
            // Every failure is rethrown as the unchecked AppScoreGrpcClientException, including
            // gRPC status errors such as an exceeded deadline.
            throw new AppScoreGrpcClientException(e);
        }
    }

    /**
     * Sends a write request asynchronously.
     *
     * @param request request to send
     * @param writeRequestStreamObserver async stream observer
     */
    public void processWriteRequest(final WriteRequest request, final StreamObserver<WriteResponse> writeRequestStreamObserver) {
        processWriteRequest(request, writeRequestStreamObserver, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a write request asynchronously.
     *
     * @param request                   request to send
     * @param writeRequestStreamObserver async stream observer
     * @param deadlineAfterTime         time after which requests should fail
     * @param timeUnit                  deadline after time unit
     */
    private void processWriteRequest(final WriteRequest request, final StreamObserver<WriteResponse> writeRequestStreamObserver,
                                    long deadlineAfterTime, TimeUnit timeUnit) {
        try {
            // The catch only covers failures while starting the call. Server errors and timeouts
            // reach the observer's onError instead.
            asyncStub.withDeadlineAfter(deadlineAfterTime, timeUnit).processWriteRequest(request, writeRequestStreamObserver);
        } catch (Exception e) {
            throw new AppScoreGrpcClientException(e);
        }
    }

    /**
     * Sends a write request asynchronously.
     *
     * @param request request to send
     * @return ListenableFuture
     */
    public ListenableFuture<WriteResponse> writeRequestListenableFuture(final WriteRequest request) {
        return writeRequestListenableFuture(request, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a write request asynchronously.
     *
     * @param request           request to send
     * @param deadlineAfterTime time after which requests should fail
     * @param timeUnit          deadline after time unit
     * @return ListenableFuture
     */
    private ListenableFuture<WriteResponse> writeRequestListenableFuture(final WriteRequest request, long deadlineAfterTime, TimeUnit timeUnit) {
        // There is no try/catch here. Failures, including the deadline, arrive through the
        // returned future rather than being thrown.
        return futureStub.withDeadlineAfter(deadlineAfterTime, timeUnit).processWriteRequest(request);
    }

    /**
     * Sends a read request
     *
     * @param readRequest request to send
     * @return read response
     */
    public ReadResponse processReadRequests(final ReadRequest readRequest) {
        return processReadRequests(readRequest, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a read request
     *
     * @param readRequest       request to send
     * @param deadlineAfterTime time after which requests should fail
     * @param timeUnit          deadline after time unit
     * @return read response
     */
    private ReadResponse processReadRequests(final ReadRequest readRequest, long deadlineAfterTime, TimeUnit timeUnit) {
        try {
            return blockingStub.withDeadlineAfter(deadlineAfterTime, timeUnit).processReadRequest(readRequest);
        } catch (Exception e) {
            throw new AppScoreGrpcClientException(e);
        }
    }

    /**
     * Sends a read request asynchronously.
     *
     * @param readRequest request to send
     * @param readRequestStreamObserver async stream observer
     */
    public void processReadRequests(final ReadRequest readRequest, final StreamObserver<ReadResponse> readRequestStreamObserver) {
        processReadRequests(readRequest, readRequestStreamObserver, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a read request asynchronously.
     *
     * @param readRequest               request to send
     * @param readRequestStreamObserver async stream observer
     * @param deadlineAfterTime         time after which requests should fail
     * @param timeUnit                  deadline after time unit
     */
    private void processReadRequests(final ReadRequest readRequest, final StreamObserver<ReadResponse> readRequestStreamObserver,
                                     long deadlineAfterTime, TimeUnit timeUnit) {
        try {
            // As with writes, errors after the call has started go to the observer, not to this
            // catch.
            asyncStub.withDeadlineAfter(deadlineAfterTime, timeUnit).processReadRequest(readRequest, readRequestStreamObserver);
        } catch (Exception e) {
            throw new AppScoreGrpcClientException(e);
        }
    }

    /**
     * Sends a read request asynchronously.
     *
     * @param readRequest request to send
     * @return ListenableFuture
     */
    public ListenableFuture<ReadResponse> readRequestListenableFuture(final ReadRequest readRequest) {
        return readRequestListenableFuture(readRequest, defaultTimeout, defaultTimeoutTimeUnit);
    }

    /**
     * Sends a read request asynchronously.
     *
     * @param readRequest       request to send
     * @param deadlineAfterTime time after which requests should fail
     * @param timeUnit          deadline after time unit
     * @return ListenableFuture
     */
    private ListenableFuture<ReadResponse> readRequestListenableFuture(final ReadRequest readRequest,
                                                                  long deadlineAfterTime, TimeUnit timeUnit) {
        // Read failures complete the future exceptionally instead of being thrown.
        return futureStub.withDeadlineAfter(deadlineAfterTime, timeUnit).processReadRequest(readRequest);
    }

    /**
     * Shuts down client and waits for termination for specified amount of time
     *
     * @param timeout  max time to wait for termination
     * @param timeUnit time unit
     */
    public void shutdownAndWait(long timeout, TimeUnit timeUnit) throws InterruptedException {
        // shutdownNow cancels calls still in flight. The boolean from awaitTermination is
        // discarded, so this returns after at most the timeout whether or not the channel has
        // terminated.
        channel.shutdownNow().awaitTermination(timeout, timeUnit);
    }

    /**
     * An empty WriteRequest with every field at its default. It is sent as a real write to
     * exercise the connection.
     */
    private static WriteRequest getWarmUpRequest() {
        return WriteRequest.newBuilder().build();
    }

    private static void warmUpClient(AppScoreGrpcClient client) {
        int maxTryCounter = 3;
        int tryCounter = 0;

        while (true) {
            try {
                // This uses the default timeout. Each failed attempt is already wrapped in
                // AppScoreGrpcClientException and is caught here as Exception.
                client.processWriteRequest(getWarmUpRequest());
                break;
            } catch (Exception e) {
                tryCounter++;
                if (tryCounter == maxTryCounter) {
                    // The last attempt's failure is kept as the cause.
                    throw new AppScoreGrpcClientException("Unable to warm up App score service after " + maxTryCounter + " attempts: ", e);
                }
            }
        }
    }
}
