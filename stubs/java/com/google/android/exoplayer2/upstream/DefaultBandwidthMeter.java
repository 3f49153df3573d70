/*
 * Stand-in for ExoPlayer 2.6's DefaultBandwidthMeter, part of the ExoPlayer stand-in (a player
 * engine): estimates the bandwidth from all bytes and transfer time seen so far.
 */
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
    private int openTransfers;
    private long transferStartMs;
    private long totalBytes;
    private long totalElapsedMs;

    public DefaultBandwidthMeter() {
    }

    @Override
    public synchronized long getBitrateEstimate() {
        return totalElapsedMs <= 0 ? NO_ESTIMATE : totalBytes * 8000 / totalElapsedMs;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        if (openTransfers++ == 0) {
            transferStartMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        totalBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        if (openTransfers > 0 && --openTransfers == 0) {
            totalElapsedMs += SystemClock.elapsedRealtime() - transferStartMs;
        }
    }
}
