package jp.co.welnono.ulizaplayer.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Player fragment that turns key events into player actions, reacts to local broadcasts and saves
 * the resume position of local content.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    public interface PlayerFragmentCallback {

        /**
         * Called when preparing contents completed
         */
        void onPrepare();

        /**
         * Called when playback was completed
         */
        void onCompletePlayback();

        /**
         * Called when replaying after playback completed
         */
        void onReplayPlayback();

        /**
         * Called with a callback event from the overlay web view
         */
        void onCallbackEvent(OverlayWebViewJSBuilder jsBuilder);
    }

    //--------------------------------------------------------
    // Interfaces for communicating between fragments/activities
    //--------------------------------------------------------

    public interface PlayerFragmentControlInterface {

        void showExternalView(String movie_path);

        void togglePlayerFullscreen(boolean isFullScreen);

        boolean isPlayerFullscreenMode();
    }

    public interface OverlayWebViewFragmentControlInterface {

        void setOverlayWebViewVisibility(boolean value);

        boolean isOverlayWebViewAvailable();

        boolean isShowingOverlayWebView();

        boolean getOverlayWebViewVisibility();
    }

    protected class LocaleChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.enter(TAG, "onReceive", "");

            // only while the player runs in background
            if (mPlayer != null && allowBackgroundFunc() && isInBackground()) {

                // Update background controller
                toggleBackgroundController(true);
            }
        }
    }

    /**
     * Forwards messages, including the 100000 key messages, to the fragment's handleMessage
     * through WeakReferenceHandler.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }

    private EmbeddedAlertView mAlertView;
    private Context mContext;
    private Handler mHandler;
    private MovieControllerView mMovieControllerView;
    private MoviePlayerInterface mPlayer;
    private MovieThumbnailData mMovieThumbnailData = null;
    private boolean mShouldAutoPlay = true;

    /*
     * Values saving into files for restarting each content
     */
    private MoviePlayerAsset mContentVideoAsset;
    private long mLastSaveTimestamp = 0;

    /**
     * Reacts only to the tracking-send-failed broadcast that carries both request_url and
     * status_code.
     */
    protected class TrackingFailedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.enter(TAG, "onReceive", "");

            if (intent == null
                || TextUtils.isEmpty(intent.getAction())
                || !"jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED".equals(intent.getAction())) {
                // Does nothing if the local broadcast is not tracking event
                return;
            }

            if (!intent.hasExtra("request_url")
                || !intent.hasExtra("status_code")) {
                Log.d(TAG, "missing any data: " + intent.toString());
                return;
            }

            // 1000 is returned only if status_code is not stored as an int. It is not 401, so
            // nothing happens.
            int status = intent.getIntExtra("status_code", 1000);

            // Only 401 stops playback. All other statuses are ignored.
            if (status == 401) {

                if (allowBackgroundFunc()) {
                    // Update background controller
                    toggleBackgroundController(false);
                }

                // The player is released before the alert is shown, so playback cannot continue
                // behind it.
                releasePlayer();

                // show a alert view
                EmbeddedAlertView.Param alertViewParam;
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12004)
                    .build();
                performErrorAction(alertViewParam);
            }
        }
    }

    /**
     * Closes the player on a matching intent sent with the custom scheme from the main activity.
     */
    protected class ControlPlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.enter(TAG, "onReceive", "");

            if (intent == null || intent.getData() == null) {
                return;
            }

            Uri uri = intent.getData();
            if (!uri.getScheme().equals("scheme_from_main_activity")) {
                return;
            }

            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return;
            }

            // substring(1) drops the leading "/" of the URI path. The player closes only when the
            // path and the action query both match.
            if ((path.substring(1)
                .equals("mainactivity2movieplayerfragment")) &&
                (uri.getQueryParameter("movie_player_key_action")
                    .equals("action_close_player"))) {

                closePlayer();
            }
        }
    }

    // Keys handled by DefaultMediaKeyDispatcher
    private static final int[] DISPATCH_KEY_EVENT = {
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
        KeyEvent.KEYCODE_MEDIA_REWIND,
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_STOP,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS
    };

    class DefaultMediaKeyDispatcher {
        private boolean isLongPressed = false;

        /**
         * Press kinds sent as arg2 of message 100000. Only LONG_PRESSING is sent on each key
         * repeat; the other three are sent once per key release.
         */
        private static final int LONG_PRESSING = -1;
        private static final int LONG_PRESS_FINISHED = 0;
        private static final int MULTI_TIMES_PRESS = 1;
        private static final int SINGLE_PRESS = 2;
        /**
         * The watchdog delay after the last seek step, in milliseconds.
         */
        private static final int TIMEOUT_PENDING_SEEK_MSEC = 10000;

        /**
         * dispatchKeyEvent
         * Posts the key press kind (message 100000) to the handler for configured keys.
         * @param keyEvent KeyEvent
         * @return true if the key down/up event was handled
         */
        public boolean dispatchKeyEvent(KeyEvent keyEvent) {
            int keyCode = keyEvent.getKeyCode();
            int keyAction = keyEvent.getAction();
            int repeatCount = keyEvent.getRepeatCount();
            boolean isLongPress = keyEvent.isLongPress();
            boolean activityHandled = false;

            boolean isConfigured = false;
            for (int i = 0; i < DISPATCH_KEY_EVENT.length; i++) {
                if (DISPATCH_KEY_EVENT[i] == keyCode) {
                    isConfigured = true;
                    break;
                }
            }

            // ignore the event unless configured keys
            if (!isConfigured) {
                return activityHandled;
            }

            if (keyAction == KeyEvent.ACTION_DOWN) {
                if (isLongPress) {
                    isLongPressed = true;
                }
                // Every auto-repeat of a held key sends LONG_PRESSING ahead of any queued message,
                // so seeking follows the held key without waiting.
                if (repeatCount > 0) {
                    Message msg = mHandler.obtainMessage(100000, keyCode, LONG_PRESSING);
                    mHandler.sendMessageAtFrontOfQueue(msg);
                }
                // handled in activity
                activityHandled = true;

            } else if (keyAction == KeyEvent.ACTION_UP) {
                // Set only once the event reports isLongPress, so a release after a few repeats
                // that never reached that point falls through to the single/multi branches.
                if (isLongPressed) {
                    isLongPressed = false;
                    Message msg = mHandler.obtainMessage(100000, keyCode, LONG_PRESS_FINISHED);
                    mHandler.sendMessageAtFrontOfQueue(msg);

                } else if (mHandler.hasMessages(100000)) {
                    // A release within 300 ms of the previous one finds its delayed SINGLE_PRESS
                    // still queued, so both become one MULTI_TIMES_PRESS. removeMessages drops
                    // every queued 100000 message, whatever key it was for.
                    mHandler.removeMessages(100000);
                    Message msg = mHandler.obtainMessage(100000, keyCode, MULTI_TIMES_PRESS);
                    mHandler.sendMessageAtFrontOfQueue(msg);

                } else {
                    // Delayed 300 ms so that a second release can turn it into a MULTI_TIMES_PRESS
                    // before it is handled.
                    Message msg = mHandler.obtainMessage(100000, keyCode, SINGLE_PRESS);
                    mHandler.sendMessageDelayed(msg, 300L);
                }
                // handled in activity
                activityHandled = true;
            }
            return activityHandled;
        }

        public boolean isSeekPending() {
            // True while an offset step is queued or a seek target is waiting to be confirmed.
            return mPendingSeekRunner != null || mPendingSeekRunnerUpdater != null;
        }

        /**
         * Clears the updater, the target and the watchdog so that none of them can run later.
         */
        public void cancelPendingSeek() {
            if (mPendingSeekRunnerUpdater != null) {
                mHandler.removeCallbacks(mPendingSeekRunnerUpdater);
                mPendingSeekRunnerUpdater = null;
            }
            if (mPendingSeekRunner != null) {
                mHandler.removeCallbacks(mPendingSeekRunner);
                mPendingSeekRunner = null;
            }
            if (mPendingSeekWatchDog != null) {
                mHandler.removeCallbacks(mPendingSeekWatchDog);
                mPendingSeekWatchDog = null;
            }
        }

        private class PendingSeekRunner implements Runnable {
            int seekPosition = -1;

            @Override
            public void run() {
                // Rechecked at run time because the player may have started seeking or an alert
                // may have appeared after posting. seekPosition stays -1 if update never ran.
                if (canSeekNow()) {
                    if (seekPosition >= 0) {
                        mPlayer.seekTo(seekPosition);
                        mMovieControllerView.hideThumbnail();
                    }
                }
            }

            /**
             * Called only on mPendingSeekRunner. The first step starts from the current position
             * and later steps add to the stored target. The target is clamped to [0, duration].
             * Example: duration 600000, position 595000, offset +6000 gives 601000, clamped to
             * 600000.
             */
            void update(int offset) {
                MoviePlayerInterface player = mPlayer;
                if (player == null) {
                    mPendingSeekRunner = null;
                    return;
                }
                if (mPendingSeekRunner.seekPosition == -1) {
                    mPendingSeekRunner.seekPosition = player.getCurrentPosition() + offset;
                } else {
                    mPendingSeekRunner.seekPosition += offset;
                }
                if (seekPosition < 0) {
                    mPendingSeekRunner.seekPosition = 0;
                } else if (seekPosition > player.getDuration()) {
                    mPendingSeekRunner.seekPosition = player.getDuration();
                }
                updateTimeLabel(mPendingSeekRunner.seekPosition, player.getDuration());
                mMovieControllerView.setSeekBarProgress(mPendingSeekRunner.seekPosition, player.getDuration());
                // Fraction of the duration used to pick the thumbnail. Example: 30000 / 600000 =
                // 0.05.
                final float progress = (float) mPendingSeekRunner.seekPosition / player.getDuration();
                if (mMovieThumbnailData != null) {
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(progress), progress);
                }
                // Every step restarts the 10 s watchdog, so an unconfirmed seek target is dropped
                // 10 s after the last step.
                postPendingSeekCancelWatchDog();
            }

            private void postPendingSeekCancelWatchDog() {
                if (mPendingSeekRunner != null) {
                    if (mPendingSeekWatchDog != null) {
                        mHandler.removeCallbacks(mPendingSeekWatchDog);
                    }
                    mPendingSeekWatchDog = new Runnable() {
                        @Override
                        public void run() {
                            // Checked because cancelPendingSeek nulls the field, and a run that
                            // was already dequeued must then do nothing.
                            if (mPendingSeekWatchDog != null) {
                                cancelPendingSeek();
                                hideMovieController();
                            }
                        }
                    };
                    mHandler.postDelayed(mPendingSeekWatchDog, TIMEOUT_PENDING_SEEK_MSEC);
                }
            }
        }

        private PendingSeekRunner mPendingSeekRunner = null;

        private Runnable mPendingSeekRunnerUpdater = null;

        private Runnable mPendingSeekWatchDog = null;

        /**
         * Ignores zero offsets and directions the player cannot seek. While an updater is queued,
         * further offsets are dropped rather than added, so at most one step is applied per queue
         * pass.
         */
        private void seekWithOffset(final int offset) {
            if (canSeekNow()
                && offset != 0
                && (offset >= 0 || mPlayer.canSeekBackward())
                && (offset <= 0 || mPlayer.canSeekForward())) {
                // immediately update view state to remove stop timer.
                showMovieController(-1);
                // MUST post to update the pending seek runner in the UI thread
                if (mPendingSeekRunnerUpdater == null) {
                    mPendingSeekRunnerUpdater = new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingSeekRunnerUpdater != null) {
                                if (mPendingSeekRunner == null) {
                                    mPendingSeekRunner = new PendingSeekRunner();
                                }
                                mPendingSeekRunner.update(offset);
                                mPendingSeekRunnerUpdater = null;
                            }
                        }
                    };
                    mHandler.post(mPendingSeekRunnerUpdater);
                }
            }
        }

        /**
         * Seeking is refused while a seek is running, while an alert is showing, or outside the
         * playing/paused state.
         */
        private boolean canSeekNow() {
            return mPlayer != null
                && !mPlayer.isSeeking()
                && (mAlertView == null || !mAlertView.isShowing())
                && isPlayInPlayingOrPauseState();
        }

        public void onHandleKeyEvent(int keyCode, int press) {
            Log.enter(TAG, "onHandleKeyEvent", "keyCode=" + keyCode + " press=" + press);

            // True for every kind except LONG_PRESSING, so the toggles below run once per release
            // and not once per repeat.
            boolean multiPressed = (press != LONG_PRESSING);

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (multiPressed) {
                        if (isOverlayWebViewAvailable()) {
                            if (!isShowingOverlayWebView()) {
                                cancelPendingSeek();
                                hideMovieController();
                                setOverlayWebViewVisibility(true);
                            }
                        } else if (isPlayingContentVideo()) {
                            if (!isMovieControllerVisible()) {
                                showMovieController();
                            }
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (multiPressed) {
                        if (isPlayingContentVideo()
                            && !isMovieControllerVisible()) {
                            showMovieController();
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    if (mAlertView != null
                        && mAlertView.isShowing()) {
                        // Move to the runnable thread rather than NOW
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertView != null) {
                                    mAlertView.selectPositive();
                                }
                            }
                        });
                    } else if (mPendingSeekRunner != null) {
                        // Take a snapshot just now
                        Runnable doSeek = mPendingSeekRunner;
                        // Must come after the snapshot because it nulls mPendingSeekRunner. The
                        // target is applied only here, on confirm. Otherwise the watchdog discards
                        // it.
                        cancelPendingSeek();
                        // MUST post to kick seekTo() in main thread.
                        mHandler.post(doSeek);
                    } else {
                        if (isPlayingAdvertisement()) {
                            if (multiPressed) {
                                if (isSkipButtonFocused()) {
                                    skipCurrentMedia();
                                } else if (isMovieControllerVisible()) {
                                    hideMovieController();
                                } else {
                                    showMovieController();
                                }
                            }
                            break;
                        }
                        if (multiPressed) {
                            if (isMovieControllerVisible()) {
                                hideMovieController();
                                if (!isShowingOverlayWebView()) {
                                    setOverlayWebViewVisibility(true);
                                }
                            } else {
                                showMovieController();
                            }
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                    if (multiPressed && mPlayer != null) {
                        if (mPlayer.isPlaying() && mPlayer.canPause()) {
                            mPlayer.pause();
                        } else {
                            mShouldAutoPlay = true; // just in case
                            // Parsed as isLive() || (isDVR() && !isPlayingWithinLiveWindow()):
                            // live streams, and DVR streams outside the live window, jump to the
                            // live edge before start.
                            if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                                mPlayer.seekToLivePosition(false);
                            }
                            mPlayer.start();
                        }
                    }
                    // Checked for every press kind, not only when multiPressed.
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PLAY: {
                    if (multiPressed && mPlayer != null) {
                        mShouldAutoPlay = true; // just in case
                        if (mPlayer.isLive() || mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow()) {
                            mPlayer.seekToLivePosition(false);
                        }
                        mPlayer.start();
                    }
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_PAUSE: {
                    if (multiPressed && mPlayer != null && mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_STOP: {
                    // Runs for every press kind, including each LONG_PRESSING repeat.
                    finishPlaybackImmediately();
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT: {
                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }
                        // Only held repeats and single releases step. A double press and the
                        // long-press release do not seek.
                        if (press == LONG_PRESSING || press == SINGLE_PRESS) {
                            // One step is 1% of the duration. Example: 600000 ms gives -6000 ms. A
                            // duration of 0 gives offset 0, which seekWithOffset ignores.
                            final int offset = mPlayer.getDuration() > 0
                                ? -(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(offset);
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT: {
                    if (isPlayingAdvertisement()) {
                        // During an ad, a double press skips the ad and a single press only
                        // focuses the skip button.
                        if (press == MULTI_TIMES_PRESS) {
                            skipCurrentMedia();
                        } else if (press == SINGLE_PRESS) {
                            focusSkipButton();
                        }
                    } else if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }
                        if (press == LONG_PRESSING || press == SINGLE_PRESS) {
                            final int offset = mPlayer.getDuration() > 0
                                ? mPlayer.getDuration() / 100 : 0;
                            seekWithOffset(offset);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Saves nothing when there is no asset or the content video has already completed.
     */
    private void saveCurrentPosLocalPlayback(int msec, String event) {

        Log.enter(TAG, "saveCurrentPosLocalPlayback", "msec=" + msec);

        if (mContentVideoAsset != null && !isContentVideoCompleted()) {
            // Whole seconds with truncation. Example: 90500 ms is saved as 90.
            int sec = msec / 1000;
            String contentUrl = mContentVideoAsset.getPath();
            MediaType.MediaContentType contentType = mContentVideoAsset.getContentType();

            boolean isSuccess = LocalPlaybackInfoFile.savePlaybackInfoFile(contentUrl, contentType, sec, mContext, event);
            // The timestamp moves only when the file write succeeds.
            if (isSuccess) {
                updateLastSaveTimeStampWhenDownloadPlayback();
            }
        }
    }

    private void updateLastSaveTimeStampWhenDownloadPlayback() {
        mLastSaveTimestamp = System.currentTimeMillis();
    }
}
