/*
 * Routes player control events to per-action hooks. onEvent switches on the integer event.what,
 * logs the action label for every routed code except 4, and calls the matching protected method
 * with the same event. Codes 1 to 6, 8 and 9 each have a hook; 7 and any other value only log an
 * empty label. Every hook is empty, so a subclass overrides just the actions it needs and the rest
 * are dropped.
 */
package jp.co.welnono.ulizaplayer.media;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Helper class for IPlayerControlListener
 *
 */
public abstract class PlayerControlListenerHelper implements IPlayerControlListener {

    private static final String TAG = PlayerControlListenerHelper.class.getSimpleName();

    @Override
    public void onEvent(PlayerControlEvent event) {
        // Any code not listed here, including 7, reaches only the default branch, where no hook
        // runs.
        switch (event.what) {
            case 1:
                Log.enter(TAG, "onEvent", "ACTION_START");
                onStart(event);
                break;
            case 2:
                Log.enter(TAG, "onEvent", "ACTION_STOP");
                onStop(event);
                break;
            case 3:
                Log.enter(TAG, "onEvent", "ACTION_PAUSE");
                onPause(event);
                break;
            // Unlike the other branches, this one writes no enter log before calling its hook.
            case 4:
                onPlaying(event);
                break;
            case 5:
                Log.enter(TAG, "onEvent", "ACTION_SEEK");
                onSeek(event);
                break;
            case 6:
                Log.enter(TAG, "onEvent", "ACTION_COMPLETION");
                onCompletion(event);
                break;
            case 8:
                Log.enter(TAG, "onEvent", "ACTION_RESUME");
                onResume(event);
                break;
            case 9:
                Log.enter(TAG, "onEvent", "ACTION_SKIP");
                onSkip(event);
                break;
            default:
                Log.enter(TAG, "onEvent", "");
                // no-op
                break;
        }
    }

    /**
     * Each hook below does nothing, so an event whose hook is not overridden has no effect beyond
     * the log line.
     */
    protected void onStart(PlayerControlEvent event) {
        // no-op
    }

    protected void onStop(PlayerControlEvent event) {
        // no-op
    }

    protected void onSkip(PlayerControlEvent event) {
        // no-op
    }
    
    protected void onPause(PlayerControlEvent event) {
        // no-op
    }

    protected void onPlaying(PlayerControlEvent event) {
        // no-op
    }

    protected void onSeek(PlayerControlEvent event) {
        // no-op
    }

    protected void onResume(PlayerControlEvent event) {
        // no-op
    }

    protected void onCompletion(PlayerControlEvent event) {
        // no-op
    }
}
