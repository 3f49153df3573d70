/*
 * Stand-in for ExoPlayer 2.6's DashChunkSource, part of the ExoPlayer stand-in (a player engine):
 * the stand-in player reads no chunks, so only the factory type is here.
 */
package com.google.android.exoplayer2.source.dash;

public interface DashChunkSource {
    interface Factory {
    }
}
