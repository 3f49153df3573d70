/*
 * Stand-in for ExoPlayer 2.6's DefaultLoadControl, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl {
    public DefaultLoadControl() {
    }
}
