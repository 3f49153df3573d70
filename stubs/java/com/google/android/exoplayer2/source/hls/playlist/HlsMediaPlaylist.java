/*
 * Stand-in for ExoPlayer 2.6's HlsMediaPlaylist, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final class Segment {
        /** The segment URI as written in the playlist. */
        public final String url;
        public final long durationUs;
        public final long relativeStartTimeUs;
        public final boolean isEncrypted;
        /** The key URI as written in the playlist, or null. */
        public final String encryptionKeyUri;
        /** The IV as written in the playlist (hex), or null when the media sequence number is the IV. */
        public final String encryptionIV;
        public final long mediaSequence;

        public Segment(String url, long durationUs, long relativeStartTimeUs, String encryptionKeyUri,
                String encryptionIV, long mediaSequence) {
            this.url = url;
            this.durationUs = durationUs;
            this.relativeStartTimeUs = relativeStartTimeUs;
            this.isEncrypted = encryptionKeyUri != null;
            this.encryptionKeyUri = encryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.mediaSequence = mediaSequence;
        }
    }

    public final long mediaSequence;
    public final long targetDurationUs;
    public final boolean hasEndTag;
    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, long mediaSequence, long targetDurationUs,
            boolean hasEndTag, List<Segment> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.targetDurationUs = targetDurationUs;
        this.hasEndTag = hasEndTag;
        this.segments = Collections.unmodifiableList(segments);
        Segment last = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        this.durationUs = last == null ? 0 : last.relativeStartTimeUs + last.durationUs;
    }
}
