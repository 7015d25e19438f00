/*
 * Unchecked wrapper the client throws when a call or warm-up fails, keeping the underlying failure
 * as cause.
 */
package com.aldevio.app.score.grpc.client;

public class AppScoreGrpcClientException extends RuntimeException {

    public AppScoreGrpcClientException(Throwable cause) {
        super(cause);
    }

    public AppScoreGrpcClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
