/*
 * Stand-in for ExoPlayer 2.6's LoadControl, part of the ExoPlayer stand-in (a player engine):
 * the stand-in player buffers nothing, so the type carries no members.
 */
package com.google.android.exoplayer2;

public interface LoadControl {
}
