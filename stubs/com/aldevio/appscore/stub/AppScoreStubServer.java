/*
 * Stand-in for the App Score gRPC service, which can't be had here: it keeps the scores written
 * to it in memory, for the tests and the example. It is not part of the library.
 */
package com.aldevio.appscore.stub;

import com.aldevio.appscore.grpcdefinition.v1.MobileAppScorerServiceGrpc;
import com.aldevio.appscore.grpcdefinition.v1.ReadRequest;
import com.aldevio.appscore.grpcdefinition.v1.ReadResponse;
import com.aldevio.appscore.grpcdefinition.v1.WriteRequest;
import com.aldevio.appscore.grpcdefinition.v1.WriteResponse;

import io.grpc.Server;
import io.grpc.ServerBuilder;
import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppScoreStubServer extends MobileAppScorerServiceGrpc.MobileAppScorerServiceImplBase {

    private final Map<String, Double> scores = new ConcurrentHashMap<>();

    @Override
    public void processWriteRequest(WriteRequest request, StreamObserver<WriteResponse> responseObserver) {
        scores.put(request.getAppId(), request.getScore());
        responseObserver.onNext(WriteResponse.getDefaultInstance());
        responseObserver.onCompleted();
    }

    @Override
    public void processReadRequest(ReadRequest request, StreamObserver<ReadResponse> responseObserver) {
        double score = scores.getOrDefault(request.getAppId(), 0.0);
        responseObserver.onNext(ReadResponse.newBuilder().setScore(score).build());
        responseObserver.onCompleted();
    }

    public static void main(String[] args) throws Exception {
        Server server = ServerBuilder.forPort(Integer.parseInt(args[0]))
                .addService(new AppScoreStubServer())
                .build()
                .start();
        System.out.println("App Score stand-in listening on port " + server.getPort());
        server.awaitTermination();
    }
}
