/*
 * Stand-in for ExoPlayer 2.6's HlsPlaylist, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.source.hls.playlist;

public abstract class HlsPlaylist {
    /** The URI the playlist was loaded from; relative URIs in it resolve against this. */
    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
