/*
 * Routes player state changes to per-kind hooks. onStateChanged switches on info.what, logs the
 * kind's name, and passes the same player and info to the matching protected method. Ten kinds are
 * routed; any other kind only logs an empty label. Every hook is empty, so a subclass overrides
 * only the kinds it cares about and the rest are dropped silently.
 */
package jp.co.welnono.ulizaplayer.media;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Helper class for IPlayerStateChangedListener
 *
 */
public abstract class PlayerStateChangedListenerHelper implements IPlayerStateChangedListener {
    
    private static final String TAG = PlayerStateChangedListenerHelper.class.getSimpleName();

    @Override
    public void onStateChanged(MoviePlayerInterface player, PlayerStateInfo info) {
        // info.what is an enum, so a null value makes this switch throw NullPointerException
        // before any branch or log runs.
        switch (info.what) {
            case BUFFERING_START:
                Log.enter(TAG, "onStateChanged", "BUFFERING_START");
                onBufferingStarted(player, info);
                break;
            // The END kinds are delivered to hooks named Completed (onBufferingCompleted,
            // onSeekCompleted), so a subclass must override those names to see them.
            case BUFFERING_END:
                Log.enter(TAG, "onStateChanged", "BUFFERING_END");
                onBufferingCompleted(player, info);
                break;
            case PREPARING:
                Log.enter(TAG, "onStateChanged", "PREPARING");
                onPreparing(player, info);
                break;
            case PREPARED:
                Log.enter(TAG, "onStateChanged", "PREPARED");
                onPrepared(player, info);
                break;
            case SEEK_START:
                Log.enter(TAG, "onStateChanged", "SEEK_START");
                onSeekStarted(player, info);
                break;
            case SEEK_END:
                Log.enter(TAG, "onStateChanged", "SEEK_END");
                onSeekCompleted(player, info);
                break;
            case STARTED:
                Log.enter(TAG, "onStateChanged", "STARTED");
                onStarted(player, info);
                break;
            case PAUSED:
                Log.enter(TAG, "onStateChanged", "PAUSED");
                onPaused(player, info);
                break;
            case VIDEO_SIZE_CHANGED:
                Log.enter(TAG, "onStateChanged", "VIDEO_SIZE_CHANGED");
                onVideoSizeChanged(player, info);
                break;
            case DURATION_AVAILABLE:
                Log.enter(TAG, "onStateChanged", "DURATION_AVAILABLE");
                onDurationAvailable(player, info);
                break;
            // Kinds missing from this switch fall through here, so adding a new kind also needs a
            // new case and hook, or it is swallowed.
            default:
                Log.enter(TAG, "onStateChanged", "");
                // no-op
                break;
        }
    }

    /**
     * Each hook below is a no-op, so calling super from an override is harmless but adds nothing.
     */
    protected void onDurationAvailable(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onPreparing(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onPrepared(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onBufferingStarted(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onBufferingCompleted(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onSeekStarted(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onSeekCompleted(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }    

    protected void onStarted(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onPaused(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }

    protected void onVideoSizeChanged(MoviePlayerInterface player, PlayerStateInfo info) {
        // no-op
    }
}
