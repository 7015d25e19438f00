/*
 * Immutable builder-made settings for plaintext transport, startup warm-up and per-call deadlines.
 */
package com.aldevio.app.score.grpc.client;

import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AppScoreGrpcClientOptions {

    @Builder.Default
    boolean usePlainText = true;

    @Builder.Default
    boolean useWarmUp = true;

    /**
     * Together with the unit below, this gives a 90-second default deadline.
     */
    @Builder.Default
    long timeout = 90000L;

    @Builder.Default
    TimeUnit timeoutTimeUnit = TimeUnit.MILLISECONDS;
}
