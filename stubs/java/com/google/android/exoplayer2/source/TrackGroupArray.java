/*
 * Stand-in for ExoPlayer 2.6's TrackGroupArray, part of the ExoPlayer stand-in (a player engine):
 * the stand-in player exposes no tracks.
 */
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray();

    public final int length = 0;
}
