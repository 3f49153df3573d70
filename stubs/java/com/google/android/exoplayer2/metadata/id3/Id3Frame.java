/*
 * Stand-in for ExoPlayer 2.6's Id3Frame, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

public abstract class Id3Frame implements Metadata.Entry {
    public final String id;

    public Id3Frame(String id) {
        this.id = id;
    }
}
