/*
 * Stand-in for ExoPlayer 2.6's Representation, part of the ExoPlayer stand-in (a player engine): a
 * single-segment representation (BaseURL with an optional SegmentBase index range).
 */
package com.google.android.exoplayer2.source.dash.manifest;

import com.google.android.exoplayer2.Format;

public class Representation {
    public final Format format;
    /** The representation's BaseURL, resolved against the manifest's. */
    public final String baseUrl;
    private final RangedUri indexUri;

    public Representation(Format format, String baseUrl, RangedUri indexUri) {
        this.format = format;
        this.baseUrl = baseUrl;
        this.indexUri = indexUri;
    }

    /** Returns the segment index (SegmentBase@indexRange) of the media, or null when none is given. */
    public RangedUri getIndexUri() {
        return indexUri;
    }
}
