/*
 * Stand-in for ExoPlayer 2.6's DefaultExtractorsFactory, part of the ExoPlayer stand-in (a player
 * engine): the stand-in reads the MP4 container only (see ExtractorMediaSource).
 */
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
    public DefaultExtractorsFactory() {
    }
}
