/*
 * Stand-in for ExoPlayer 2.6's BandwidthMeter, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
    long NO_ESTIMATE = -1;

    /** Returns the estimated bandwidth in bits per second, or NO_ESTIMATE. */
    long getBitrateEstimate();
}
