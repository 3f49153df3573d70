/*
 * Stand-in for ExoPlayer 2.6's AdaptiveMediaSourceEventListener, part of the ExoPlayer stand-in (a
 * player engine). The stand-in's HLS and DASH sources report manifest load errors to it.
 */
package com.google.android.exoplayer2.source;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public interface AdaptiveMediaSourceEventListener {
    void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs);

    void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded);

    void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
            int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
            long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
            IOException error, boolean wasCanceled);

    void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);

    void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason,
            Object trackSelectionData, long mediaTimeMs);

    /** Reports a manifest load on the listener's handler, as the stand-in sources do. */
    final class EventDispatcher {
        private final Handler handler;
        private final AdaptiveMediaSourceEventListener listener;

        public EventDispatcher(Handler handler, AdaptiveMediaSourceEventListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Only completion and error are dispatched, so listeners never get onLoadStarted for a
         * manifest, unlike ExoPlayer's sources, which report the start of a load before it runs.
         */
        public void manifestLoaded(final DataSpec dataSpec, final long startMs, final long bytes) {
            if (handler == null || listener == null) {
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadCompleted(dataSpec, C.DATA_TYPE_MANIFEST,
                            C.TRACK_TYPE_UNKNOWN, null, 0, null,
                            C.TIME_UNSET, C.TIME_UNSET,
                            now, now - startMs, bytes);
                }
            });
        }

        public void manifestError(final DataSpec dataSpec, final long startMs, final IOException error) {
            if (handler == null || listener == null) {
                return;
            }
            final long now = SystemClock.elapsedRealtime();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadError(dataSpec, C.DATA_TYPE_MANIFEST,
                            C.TRACK_TYPE_UNKNOWN, null, 0, null,
                            C.TIME_UNSET, C.TIME_UNSET,
                            now, now - startMs, 0, error, false);
                }
            });
        }
    }
}
