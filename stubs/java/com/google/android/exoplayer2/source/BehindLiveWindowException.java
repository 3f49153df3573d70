/*
 * Stand-in for ExoPlayer 2.6's BehindLiveWindowException, part of the ExoPlayer stand-in (a player
 * engine).
 */
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {
        super();
    }
}
