/*
 * Stand-in for ExoPlayer 2.6's Metadata, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.metadata;

import java.util.List;

public final class Metadata {

    public interface Entry {
    }

    private final Entry[] entries;

    public Metadata(Entry... entries) {
        this.entries = entries == null ? new Entry[0] : entries;
    }

    public Metadata(List<? extends Entry> entries) {
        this.entries = entries.toArray(new Entry[0]);
    }

    public int length() {
        return entries.length;
    }

    public Entry get(int index) {
        return entries[index];
    }
}
