/*
 * Stand-in for ExoPlayer 2.6's Format, part of the ExoPlayer stand-in (a player engine): the
 * description of one track as the HLS and DASH parsers read it.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.drm.DrmInitData;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String containerMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final DrmInitData drmInitData;

    public Format(String id, String containerMimeType, String codecs, int bitrate, int width,
            int height, DrmInitData drmInitData) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.drmInitData = drmInitData;
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + containerMimeType + ", " + codecs + ", " + bitrate + ", "
                + width + "x" + height + ")";
    }
}
