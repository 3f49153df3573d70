/*
 * Stand-in for ExoPlayer 2.6's ExoMediaCrypto, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.drm;

public interface ExoMediaCrypto {
}
