/*
 * Stand-in for ExoPlayer 2.6's FrameworkMediaCrypto, part of the ExoPlayer stand-in (a player
 * engine): wraps the platform MediaCrypto.
 */
package com.google.android.exoplayer2.drm;

import android.media.MediaCrypto;

public final class FrameworkMediaCrypto implements ExoMediaCrypto {
    private final MediaCrypto mediaCrypto;

    public FrameworkMediaCrypto(MediaCrypto mediaCrypto) {
        this.mediaCrypto = mediaCrypto;
    }

    public MediaCrypto getWrappedMediaCrypto() {
        return mediaCrypto;
    }
}
