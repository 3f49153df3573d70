/*
 * Stand-in for ExoPlayer 2.6's TrackSelector, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
