/*
 * Stand-in for ExoPlayer 2.6's ExtractorsFactory, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
