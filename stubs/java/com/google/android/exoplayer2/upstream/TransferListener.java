/*
 * Stand-in for ExoPlayer 2.6's TransferListener, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
