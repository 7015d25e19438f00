/*
 * Drives the score client from the command line: one client is built from the host and port
 * arguments, every write is waited on before the next starts, then each app id is read back with
 * all three read styles before the client is shut down. ResponseFuture turns a callback-style call
 * into something get() can block on.
 */
package com.aldevio.app.score.grpc.client.example;

import com.aldevio.app.score.grpc.client.AppScoreGrpcClient;
import com.aldevio.app.score.grpc.client.AppScoreGrpcClientOptions;
import com.aldevio.appscore.grpcdefinition.v1.ReadRequest;
import com.aldevio.appscore.grpcdefinition.v1.ReadResponse;
import com.aldevio.appscore.grpcdefinition.v1.WriteRequest;
import com.aldevio.appscore.grpcdefinition.v1.WriteResponse;

import io.grpc.stub.StreamObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Writes the scores given as appId=score, in turn blocking, with a StreamObserver and as a
 * ListenableFuture, then reads every app back with each of the three read calls.
 * Arguments: host port appId=score ...
 */
public class AppScoreClientExample {

    public static void main(String[] args) throws Exception {
        AppScoreGrpcClient client = AppScoreGrpcClient.create(args[0], Integer.parseInt(args[1]),
                AppScoreGrpcClientOptions.builder().build());

        List<String> appIds = new ArrayList<>();
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any further '=' inside the score text, which parseDouble then
            // rejects; an argument with no '=' has no pair[1] and throws
            // ArrayIndexOutOfBoundsException.
            String[] pair = args[i].split("=", 2);
            appIds.add(pair[0]);
            WriteRequest request = WriteRequest.newBuilder()
                    .setAppId(pair[0]).setScore(Double.parseDouble(pair[1])).build();
            // Arguments rotate through the write styles by index: args 2, 3 and 4 go blocking,
            // observer and future, and arg 5 starts again with blocking.
            if (i % 3 == 2) {
                client.processWriteRequest(request);
            } else if (i % 3 == 0) {
                ResponseFuture<WriteResponse> written = new ResponseFuture<>();
                client.processWriteRequest(request, written);
                written.get();
            } else {
                client.writeRequestListenableFuture(request).get();
            }
        }

        for (String appId : appIds) {
            ReadRequest request = ReadRequest.newBuilder().setAppId(appId).build();
            ResponseFuture<ReadResponse> observed = new ResponseFuture<>();
            // The observer read is started before the blocking one, and the string is built left
            // to right, so observed.get() is only reached after the blocking read has returned.
            client.processReadRequests(request, observed);
            System.out.println(appId
                    + ": blocking=" + client.processReadRequests(request).getScore()
                    + ", observer=" + observed.get().getScore()
                    + ", future=" + client.readRequestListenableFuture(request).get().getScore());
        }

        client.shutdownAndWait(5, TimeUnit.SECONDS);
    }

    /** Completes with the one response of a call, or with its error. */
    public static class ResponseFuture<T> extends CompletableFuture<T> implements StreamObserver<T> {
        @Override
        public void onNext(T value) {
            // The first value settles the future; a later onNext finds it already done and changes
            // nothing.
            complete(value);
        }

        @Override
        public void onError(Throwable t) {
            completeExceptionally(t);
        }

        @Override
        public void onCompleted() {
        }
    }
}
