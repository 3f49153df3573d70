/*
 * Writes one log line for each player and extractor-source callback, so that timeline, track,
 * loading, state, repeat-mode and playback-parameter changes, position jumps and errors can be
 * followed in the log. Each callback only formats its arguments and passes them to the app's Log
 * helper. Errors go out through Log.e with their exception, and every other event goes through
 * Log.d. No callback changes the player or its selections.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Logs the player's events and the extractor source's load errors.
 */
public class EventLogger implements Player.EventListener, ExtractorMediaSource.EventListener {

    private static final String TAG = EventLogger.class.getSimpleName();

    private final MappingTrackSelector trackSelector;

    public EventLogger(MappingTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Only whether the timeline is empty is logged; the manifest argument is ignored.
        Log.d(TAG, "timelineChanged: empty=" + timeline.isEmpty());
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.d(TAG, "tracksChanged: groups=" + trackGroups.length);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playbackState is logged as the raw Player state int, not as a name; for example,
        // playWhenReady true in Player.STATE_READY logs "state [true, 3]".
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
        Log.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        Log.e(TAG, "playerFailed", e);
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "positionDiscontinuity");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "playbackParameters " + playbackParameters);
    }

    @Override
    public void onLoadError(IOException error) {
        // Load failures of an ExtractorMediaSource reach this method through that source's own
        // listener, not through Player.EventListener.
        Log.e(TAG, "internalError [loadError]", error);
    }
}
