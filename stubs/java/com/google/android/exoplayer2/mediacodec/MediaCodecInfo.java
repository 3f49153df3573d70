/*
 * Stand-in for ExoPlayer 2.6's MediaCodecInfo, part of the ExoPlayer stand-in (a player engine):
 * a decoder's name and the platform capabilities (read by the app through reflection).
 */
package com.google.android.exoplayer2.mediacodec;

import android.media.MediaCodecInfo.CodecCapabilities;

public final class MediaCodecInfo {
    public final String name;
    private final CodecCapabilities capabilities;

    public MediaCodecInfo(String name, CodecCapabilities capabilities) {
        this.name = name;
        this.capabilities = capabilities;
    }
}
