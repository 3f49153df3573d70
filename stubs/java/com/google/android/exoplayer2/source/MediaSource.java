/*
 * Stand-in for ExoPlayer 2.6's MediaSource, part of the ExoPlayer stand-in (a player engine). A
 * source loads its media's description (manifest or file header) on the player's loading thread.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.metadata.Metadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface MediaSource {

    /** What the stand-in player plays: one window, its video size and its timed metadata. */
    final class Info {
        public long durationMs;
        public long defaultPositionMs;
        public boolean dynamic;
        public int width;
        public int height;
        public DrmInitData drmInitData;
        public Object manifest;
        public final List<Long> metadataTimesMs = new ArrayList<>();
        public final List<Metadata> metadata = new ArrayList<>();
    }

    Info load() throws IOException;
}
