/*
 * Stand-in for ExoPlayer 2.6's DashMediaSource, part of the ExoPlayer stand-in (a player engine):
 * it loads and parses the MPD through the manifest data source. The window lasts the presentation
 * (a dynamic MPD: its time-shift buffer, starting the suggested presentation delay, or 30 s,
 * before the live edge); the first video representation gives the video size, and its DRM data
 * is handed to the player, which opens a session for it.
 */
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.io.InputStream;

public final class DashMediaSource implements MediaSource {
    private static final long DEFAULT_LIVE_PRESENTATION_DELAY_MS = 30000;

    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final AdaptiveMediaSourceEventListener.EventDispatcher eventDispatcher;

    /**
     * The chunk source factory is ignored, since this stub reads no chunks.
     */
    public DashMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            DashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.eventDispatcher = new AdaptiveMediaSourceEventListener.EventDispatcher(eventHandler, eventListener);
    }

    @Override
    public Info load() throws IOException {
        // The manifest is loaded once, so a dynamic MPD is never refreshed, unlike ExoPlayer,
        // which reloads live manifests.
        DataSpec dataSpec = new DataSpec(manifestUri);
        long startMs = SystemClock.elapsedRealtime();
        DashManifest manifest;
        InputStream input = new DataSourceInputStream(manifestDataSourceFactory.createDataSource(), dataSpec);
        try {
            manifest = new DashManifestParser().parse(manifestUri, input);
            // The bytes loaded are always reported as 0 here.
            eventDispatcher.manifestLoaded(dataSpec, startMs, 0);
        } catch (IOException e) {
            eventDispatcher.manifestError(dataSpec, startMs, e);
            throw e;
        } finally {
            input.close();
        }
        Info info = new Info();
        info.manifest = manifest;
        info.dynamic = manifest.dynamic;
        long duration = manifest.duration != C.TIME_UNSET ? manifest.duration : manifest.timeShiftBufferDepth;
        info.durationMs = duration == C.TIME_UNSET ? 0 : duration;
        if (manifest.dynamic) {
            long delay = manifest.suggestedPresentationDelay != C.TIME_UNSET
                    ? manifest.suggestedPresentationDelay : DEFAULT_LIVE_PRESENTATION_DELAY_MS;
            info.defaultPositionMs = Math.max(0, info.durationMs - delay);
        }
        if (manifest.getPeriodCount() > 0) {
            for (AdaptationSet adaptationSet : manifest.getPeriod(0).adaptationSets) {
                if (adaptationSet.type == C.TRACK_TYPE_VIDEO && !adaptationSet.representations.isEmpty()) {
                    Representation representation = adaptationSet.representations.get(0);
                    info.width = representation.format.width;
                    info.height = representation.format.height;
                    info.drmInitData = representation.format.drmInitData;
                    break;
                }
            }
        }
        return info;
    }
}
