/*
 * Stand-in for ExoPlayer 2.6's TextInformationFrame, part of the ExoPlayer stand-in (a player
 * engine): an ID3 text frame (T*** or TXXX with its description).
 */
package com.google.android.exoplayer2.metadata.id3;

public final class TextInformationFrame extends Id3Frame {
    public final String description;
    public final String value;

    public TextInformationFrame(String id, String description, String value) {
        super(id);
        this.description = description;
        this.value = value;
    }
}
