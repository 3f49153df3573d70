/*
 * Stand-in for ExoPlayer 2.6's TrackSelectionArray, part of the ExoPlayer stand-in (a player
 * engine).
 */
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
    public final int length = 0;
}
