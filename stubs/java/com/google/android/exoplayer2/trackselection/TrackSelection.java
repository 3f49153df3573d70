/*
 * Stand-in for ExoPlayer 2.6's TrackSelection, part of the ExoPlayer stand-in (a player engine):
 * the stand-in player plays one rendition and selects no tracks.
 */
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
