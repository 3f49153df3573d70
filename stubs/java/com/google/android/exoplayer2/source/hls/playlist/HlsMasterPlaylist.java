/*
 * Stand-in for ExoPlayer 2.6's HlsMasterPlaylist, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    /** A variant stream: its URI as written in the playlist and its format. */
    public static final class HlsUrl {
        public final String url;
        public final Format format;

        public HlsUrl(String url, Format format) {
            this.url = url;
            this.format = format;
        }
    }

    public final List<HlsUrl> variants;

    public HlsMasterPlaylist(String baseUri, List<HlsUrl> variants) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
    }
}
