/*
 * Stand-in for ExoPlayer 2.6's SimpleExoPlayer (a player engine with its renderers). It decodes
 * nothing: prepare() loads the source's description on a loading thread (playlist, manifest or MP4
 * header through the real data sources), then the player reports the timeline and the video size
 * and becomes ready. While it plays, the position follows the clock at the playback speed, timed
 * metadata is output when the position passes it, and a non-dynamic window ends at its duration.
 * Load failures and DRM session failures reach the listeners as ExoPlaybackException. All
 * callbacks run on the looper of the thread that built the player.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Position is computed from the system clock: positionMs plus elapsed time since baseRealtimeMs
 * times speed, folded in by rebase() before each change. The real player takes its position from
 * the audio renderer's clock or a standalone media clock.
 */
public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler;
    private final DrmSessionManager<FrameworkMediaCrypto> drmSessionManager;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<MetadataRenderer.Output> metadataOutputs = new CopyOnWriteArraySet<>();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private float speed = 1f;
    private MediaSource.Info info;
    private Timeline timeline = Timeline.EMPTY;
    private DrmSession<FrameworkMediaCrypto> drmSession;
    private SurfaceHolder surfaceHolder;
    /** The position at baseRealtimeMs; TIME_UNSET means the window's default position. */
    private long positionMs = C.TIME_UNSET;
    private long baseRealtimeMs;
    private int nextMetadataIndex;
    /** Counts prepare/release calls, so that a late load result of an older one is dropped. */
    private int generation;
    /** A seek made while no timeline is known: it is kept through prepare and applied on load. */
    private boolean pendingInitialSeek;

    protected SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector,
            LoadControl loadControl) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        drmSessionManager = renderersFactory instanceof DefaultRenderersFactory
                ? ((DefaultRenderersFactory) renderersFactory).drmSessionManager : null;
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(VideoListener listener) {
        videoListeners.remove(listener);
    }

    public void addMetadataOutput(MetadataRenderer.Output output) {
        metadataOutputs.add(output);
    }

    /**
     * Only stores the holder, which later decides whether onRenderedFirstFrame fires; the real
     * player hands the holder's surface to its video renderer and follows the holder's callbacks.
     */
    public void setVideoSurfaceHolder(SurfaceHolder holder) {
        surfaceHolder = holder;
    }

    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int thisGeneration = ++generation;
        releaseDrmSession();
        info = null;
        if (resetPosition && !pendingInitialSeek) {
            positionMs = C.TIME_UNSET;
        }
        if (resetState) {
            timeline = Timeline.EMPTY;
            for (EventListener listener : listeners) {
                listener.onTimelineChanged(timeline, null);
            }
        }
        setState(STATE_BUFFERING);
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(true);
        }
        // Each prepare starts a new loading thread, where the real player does its work on a
        // single playback thread; the generation check in post drops results from superseded
        // prepares.
        new Thread("ExoPlayerStandIn:Loader") {
            @Override
            public void run() {
                try {
                    final MediaSource.Info loaded = mediaSource.load();
                    post(thisGeneration, new Runnable() {
                        @Override
                        public void run() {
                            onLoaded(loaded);
                        }
                    });
                } catch (final IOException e) {
                    post(thisGeneration, new Runnable() {
                        @Override
                        public void run() {
                            fail(ExoPlaybackException.createForSource(e));
                        }
                    });
                } catch (final RuntimeException e) {
                    post(thisGeneration, new Runnable() {
                        @Override
                        public void run() {
                            fail(ExoPlaybackException.createForUnexpected(e));
                        }
                    });
                }
            }
        }.start();
    }

    private void post(final int thisGeneration, final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (thisGeneration == generation) {
                    runnable.run();
                }
            }
        });
    }

    private void onLoaded(MediaSource.Info loaded) {
        if (loaded.drmInitData != null) {
            Exception drmError = null;
            if (drmSessionManager == null || !drmSessionManager.canAcquireSession(loaded.drmInitData)) {
                drmError = new IllegalStateException("The media is protected and no DRM session can be acquired");
            } else {
                drmSession = drmSessionManager.acquireSession(handler.getLooper(), loaded.drmInitData);
                if (drmSession.getState() == DrmSession.STATE_ERROR) {
                    drmError = drmSession.getError();
                }
            }
            if (drmError != null) {
                // Always reports renderer index 0; the real player gives the index of the renderer
                // whose DRM session failed.
                fail(ExoPlaybackException.createForRenderer(drmError, 0));
                return;
            }
        }
        info = loaded;
        pendingInitialSeek = false;
        timeline = new SinglePeriodTimeline(loaded.durationMs, loaded.defaultPositionMs, loaded.dynamic);
        if (positionMs == C.TIME_UNSET) {
            positionMs = loaded.defaultPositionMs;
        }
        positionMs = clamp(positionMs);
        baseRealtimeMs = SystemClock.elapsedRealtime();
        nextMetadataIndex = firstMetadataAtOrAfter(positionMs);
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, loaded.manifest);
            // Reports no track groups and an empty selection, where the real player reports the
            // media's actual tracks and the selections made for them.
            listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
            listener.onLoadingChanged(false);
        }
        if (loaded.width > 0 && loaded.height > 0) {
            for (VideoListener listener : videoListeners) {
                // Rotation is always 0 and the pixel ratio always 1 here; the real player takes
                // both from the video format.
                listener.onVideoSizeChanged(loaded.width, loaded.height, 0, 1f);
            }
        }
        setState(STATE_READY);
        if (surfaceHolder != null) {
            for (VideoListener listener : videoListeners) {
                // Fires as soon as a holder is set, with no frame drawn; the real player fires
                // only after the first frame reaches the surface.
                listener.onRenderedFirstFrame();
            }
        }
    }

    private void fail(ExoPlaybackException error) {
        positionMs = currentPosition();
        handler.removeCallbacks(tick);
        releaseDrmSession();
        info = null;
        setState(STATE_IDLE);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
        schedule();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        rebase();
        this.positionMs = clamp(Math.max(0, positionMs));
        if (info == null) {
            pendingInitialSeek = timeline.isEmpty();
            return;
        }
        nextMetadataIndex = firstMetadataAtOrAfter(this.positionMs);
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_IDLE) {
            return;
        }
        // The seek buffers first, and the player becomes ready again on the next loop.
        setState(STATE_BUFFERING);
        final int thisGeneration = generation;
        post(thisGeneration, new Runnable() {
            @Override
            public void run() {
                if (state == STATE_BUFFERING && info != null) {
                    setState(STATE_READY);
                }
            }
        });
    }

    public void seekToDefaultPosition() {
        if (info == null) {
            positionMs = C.TIME_UNSET;
        } else {
            seekTo(info.defaultPositionMs);
        }
    }

    public long getCurrentPosition() {
        long position = currentPosition();
        return position == C.TIME_UNSET ? 0 : position;
    }

    public long getDuration() {
        return info == null ? C.TIME_UNSET : info.durationMs;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    /**
     * Window and period indexes are fixed at 0 in this stub, which builds only single-window
     * timelines; the real player tracks the current index across multi-window timelines.
     */
    public int getCurrentPeriodIndex() {
        return 0;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowDynamic() {
        return info != null && info.dynamic;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        rebase();
        speed = playbackParameters == null ? 1f : playbackParameters.speed;
        PlaybackParameters applied = playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        for (EventListener listener : listeners) {
            listener.onPlaybackParametersChanged(applied);
        }
        schedule();
    }

    public void release() {
        generation++;
        handler.removeCallbacksAndMessages(null);
        releaseDrmSession();
        listeners.clear();
        videoListeners.clear();
        metadataOutputs.clear();
        info = null;
        timeline = Timeline.EMPTY;
        surfaceHolder = null;
        state = STATE_IDLE;
    }

    private void releaseDrmSession() {
        if (drmSession != null) {
            drmSessionManager.releaseSession(drmSession);
            drmSession = null;
        }
    }

    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        rebase();
        state = newState;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, newState);
        }
        schedule();
    }

    private boolean isAdvancing() {
        return state == STATE_READY && playWhenReady && info != null;
    }

    private long currentPosition() {
        if (positionMs == C.TIME_UNSET || !isAdvancing()) {
            return positionMs;
        }
        long elapsed = SystemClock.elapsedRealtime() - baseRealtimeMs;
        return clamp(positionMs + (long) (elapsed * speed));
    }

    private long clamp(long position) {
        if (info == null || info.dynamic || position == C.TIME_UNSET) {
            return position;
        }
        return Math.min(position, info.durationMs);
    }

    private void rebase() {
        positionMs = currentPosition();
        baseRealtimeMs = SystemClock.elapsedRealtime();
    }

    private int firstMetadataAtOrAfter(long position) {
        int index = 0;
        while (info != null && index < info.metadataTimesMs.size()
                && info.metadataTimesMs.get(index) < position) {
            index++;
        }
        return index;
    }

    /** Arms the next tick at the next metadata time or at the end of a non-dynamic window. */
    private void schedule() {
        handler.removeCallbacks(tick);
        if (!isAdvancing()) {
            return;
        }
        long position = currentPosition();
        long next = Long.MAX_VALUE;
        if (nextMetadataIndex < info.metadataTimesMs.size()) {
            next = info.metadataTimesMs.get(nextMetadataIndex);
        }
        if (!info.dynamic) {
            next = Math.min(next, info.durationMs);
        }
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(tick, Math.max(0, (long) Math.ceil((next - position) / speed)));
        }
    }

    private void onTick() {
        rebase();
        while (info != null && nextMetadataIndex < info.metadataTimesMs.size()
                && info.metadataTimesMs.get(nextMetadataIndex) <= positionMs) {
            for (MetadataRenderer.Output output : metadataOutputs) {
                output.onMetadata(info.metadata.get(nextMetadataIndex));
            }
            nextMetadataIndex++;
        }
        if (info != null && !info.dynamic && positionMs >= info.durationMs) {
            setState(STATE_ENDED);
        } else {
            schedule();
        }
    }
}
