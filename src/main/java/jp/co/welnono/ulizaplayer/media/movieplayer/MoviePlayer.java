/*
 * Plays one MoviePlayerAsset through Android's MediaPlayer, routing every MediaPlayer callback,
 * timer and deferred step through one Handler so that they run in message order. The flow is
 * prepare(), then onPrepared, then a poll until a positive video size is known, then an optional
 * resume seek to the asset's start position, and finally the PREPARED notification. start(),
 * pause(), seekTo(), stop() and skip() act only while isInPlaybackState() holds. Seeks are split
 * into a pre-process that sends SEEK_START, a delayed MediaPlayer seek, and a post-process after
 * onSeekComplete that sends SEEK_END and restarts playback; rewinds are also checked by polling
 * the position. A one-second monitor reports progress, drives the rewind check and detects the end
 * of content, and release() must run before prepare() can be called again.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * Default player implementation which is used inner module. It encapsulates
 * Android SDKs MediaPlayer API, therefore you can simplify steps for playing
 * movie content by using the compliant API which supports performing user's
 * Seek operation.
 */
public class MoviePlayer implements MoviePlayerInterface,
MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener,
MediaPlayer.OnBufferingUpdateListener {

    private static final String TAG = MoviePlayer.class.getSimpleName();
    
    /** MediaPlayer */
    protected MediaPlayer mMediaPlayer = null;

    /**
     * Changed only through setState, which also hands the player to the asset after each change.
     */
    protected int mCurrentState = STATE_IDLE;

    /**
     * Last position in milliseconds read from MediaPlayer by getCurrentPosition; -1 until one is
     * read, and returned in place of a live read while the duration is not positive.
     */
    protected int mCurrentPosition = -1;

    /**
     * Cached duration in milliseconds; Integer.MIN_VALUE, the same value as DURATION_ILLEGAL,
     * until getDuration first obtains one, then a positive length or -1 for live content.
     */
    protected int mDuration = Integer.MIN_VALUE;

    /**
     * Set only from a MediaPlayer reporting positive width and height; while null,
     * isInPlaybackState() is false, so the public playback controls are ignored.
     */
    protected Point mVideoSize = null;
    
    /**
     * Supplies the path, start position, seek permissions, end margin and playback rate, and
     * receives state snapshots through updateStateFromPlayer.
     */
    private final MoviePlayerAsset mMoviePlayerAsset;

    /**
     * Resume position in milliseconds taken from the asset's start position in prepare(). A value
     * above zero makes preparation go through resume() before PREPARED is reported, and it is
     * reset to 0 once the resume ends or is cancelled.
     */
    protected int mSeekWhenPrepared = 0;

    /** Context */
    protected Context mContext;

    /**
     * Attached to the MediaPlayer only inside prepare(), so setSurfaceHolder must be called before
     * prepare() to take effect for that player.
     */
    protected SurfaceHolder mSurfaceHolder;

    /**
     * Single queue for callbacks, timers and deferred steps; release() and onError() clear it with
     * removeCallbacksAndMessages(null), which drops every pending step at once.
     */
    protected final Handler mHandler;

    /** seek operation in progress, or null */
    private IPlayerStateChangedListener.SeekOperation mCurrentSeekOperation;

    /**
     * Non-null while a rewind is being checked; monitorPlaying posts it on each tick while
     * playback runs, and it ends itself through onSeekCompletionBySelfCheck.
     */
    private Runnable mSeekCompletionRunner;

    /**
     * A position at least this far past the pre-seek position means the rewind did not take; a
     * third of it, 1000 ms, is the distance above the target still accepted as success.
     */
    private static final long BOUNDARY_PERIOD_DECIDE_SEEK_REWIND_FAILED = 3000L;

    /**
     * Tick of monitorPlaying; the rewind checker also aligns its re-polls to multiples of this
     * value.
     */
    private static final long PERIOD_MONITOR_PLAYING = 1000L;

    /**
     * Delay after onSeekComplete before seekPostProcess runs; further seek completions within it
     * do not queue a second run.
     */
    private static final long PERIOD_POSTPROCESS_SEEK_COMPLETE = 1000L;

    /**
     * Poll period while waiting for a positive video size after onPrepared.
     */
    private static final long PERIOD_WAITING_VIDEO_SIZE = 500L;
    
    /**
     * If no buffering-end or rendering-start info arrives within this time after buffering starts,
     * shouldStartSinceBufferingStart restarts a playing player.
     */
    private static final long PERIOD_SHOULD_START_AFTER_BUFFERING_START = 1500L;

    /**
     * Gap between pausing a playing player and issuing its seek in seekTo; a paused player seeks
     * with no delay.
     */
    private static final long DELAY_SEEK_OPERATION = 1000L;

    /**
     * 100 ms: the window before the duration that counts as the end of content, and the poll step
     * of the fine end monitor and the rewind checker.
     */
    private static final long PERIOD_MONITOR_POSITION_OVER_DURATION = 100L;

    /**
     * 5000 ms: the fine end monitor keeps polling only once the position is within this distance
     * of the duration.
     */
    private static final long BOUNDARY_POSITION_MONITOR_PLAYING_ACCURATE = PERIOD_MONITOR_POSITION_OVER_DURATION * 50L;

    /**
     * 100 ms between resume checks, and between retries of resume() while the duration is unknown.
     */
    private static final long INTERVAL_RESUME_COMPLETION_MONITOR = PERIOD_MONITOR_POSITION_OVER_DURATION;

    /**
     * Positive-position resume checks allowed before the resume is abandoned, about five seconds
     * at the 100 ms interval.
     */
    private static final int MAX_LOOPS_CHECK_RESUME_DONE = 50;

    /**
     * Number of observed forward position changes after which the rewind checker decides success
     * or failure.
     */
    private static final int COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION = 5;

    /**
     * Message codes handled by handleMessage; the values only need to be distinct from each other.
     */
    private static final int WHAT_SEND_TRACKING = 1;

    private static final int WHAT_MONITOR_PLAYING = 2;

    private static final int WHAT_POSTPROCESS_SEEK_COMPLETE = 3;

    private static final int WHAT_SHOULD_START_SINCE_BUFFERING_START = 4;

    private static final int WHAT_WAIT_VIDEO_SIZE_AVAILABLE = 5;

    private static final int WHAT_RESUME = 11;

    private static final int WHAT_SEEK_OPERATION = 6;

    private static final int WHAT_MONITOR_POSITION_OVER_DURATION = 7;

    private static final int WHAT_ON_VIDEO_SIZE_AVAILABLE = 8;

    private static final int WHAT_ON_RESUME_COMPLETED = 9;

    private static final int WHAT_WAIT_RESUME_COMPLETED = 10;

    /**
     * This numeric value indicates duration is illegal.
     */
    private static final int DURATION_ILLEGAL = Integer.MIN_VALUE;

    /** This numeric value indicates duration is not available (live content). */
    private static final int DURATION_NOT_AVAILABLE = -1;

    /** error listener */
    private WeakReference<MoviePlayerInterface.ErrorListener> mErrorListener;

    /** state change listener */
    private WeakReference<IPlayerStateChangedListener> mStateListener;

    /** tracking event listener */
    private WeakReference<IPlayerControlListener> mEventListener;

    /**
     * @param context
     * @param moviePlayerAsset
     */
    public MoviePlayer(Context context,
            MoviePlayerAsset moviePlayerAsset) {
        mMoviePlayerAsset = moviePlayerAsset;
        // MyHandler forwards each message to handleMessage below.
        mHandler = new MyHandler(this);
        mContext = context;
    }

    @Override
    public void release() {
        Log.enter(TAG, "release", "state="
                + mCurrentState + ", position=" + mCurrentPosition);
        
        // Pending messages and runnables go first so no queued monitor, seek or resume step runs
        // against the player being torn down.
        mHandler.removeCallbacksAndMessages(null);
        if (mMediaPlayer != null) {
            Log.d(TAG, "Release MediaPlayer for " + mMoviePlayerAsset.getPath());
            // stop() sends the stop tracking event and cancels the rewind checker while the player
            // still exists; clearSurface then resets the holder's format.
            stop();
            clearSurface();
            // IllegalStateException from reset or release is ignored so the teardown below always
            // completes.
            try {
                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException e) {
                // do nothing
            }
            mMediaPlayer = null;
        }
        // Every cached value returns to its initial state, so a following prepare() starts like a
        // fresh player; mSurfaceHolder is cleared too and has to be set again before that.
        setState(STATE_IDLE);
        mSurfaceHolder = null;
        mCurrentPosition = -1;
        mDuration = Integer.MIN_VALUE;
        mVideoSize = null;
        mCurrentSeekOperation = null;
        mSeekWhenPrepared = 0;
        mResumeCompletionMonitor = null;
    }

    // states 0 (idle), 1 (preparing) and 5 (completed) are not playback states
    protected boolean isInPlaybackState() {
        // The video size requirement means start, pause, seekTo, stop and skip all do nothing
        // until waitVideoSizeAvailable or onVideoSizeChanged has seen positive dimensions.
        return (mMediaPlayer != null && mVideoSize != null
                && mCurrentState != STATE_IDLE
                && mCurrentState != STATE_PREPARING
                && mCurrentState != STATE_PLAYBACK_COMPLETED);
    }

    @Override
    public void setPlayerStateListener(IPlayerStateChangedListener listener) {
        // Held weakly: if the caller keeps no other reference the listener can be collected, and
        // notifications then stop without error; null clears it.
        if (listener == null) {
            mStateListener = null;
        } else {
            mStateListener = new WeakReference<IPlayerStateChangedListener>(
                    listener);
        }
    }

    @Override
    public void setErrorListener(MoviePlayerInterface.ErrorListener listener) {
        // Same weak-reference rule as the state listener.
        if (listener == null) {
            mErrorListener = null;
        } else {
            mErrorListener = new WeakReference<MoviePlayerInterface.ErrorListener>(listener);
        }
    }

    @Override
    public void setMetaDataListener(MoviePlayerInterface.MetaDataListener listener) {
        // do nothing
    }

    @Override
    public void setResetPlaybackRateListener(MoviePlayerInterface.ResetPlaybackRateListener listener) {
        // do nothing
    }

    /**
     * Builds a PlayerStateInfo and calls the state listener synchronously; nothing happens when no
     * listener is set or it has been collected.
     */
    private void notifyStatus(int what, int arg1, Object obj) {
        if (mStateListener == null) {
            return;
        }
        IPlayerStateChangedListener listener = mStateListener.get();
        if (listener != null) {
            IPlayerStateChangedListener.PlayerStateInfo info = new IPlayerStateChangedListener.PlayerStateInfo(what, arg1, obj);
            listener.onStateChanged(this, info);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.enter(TAG, "onCompletion", "");
        // Stops the one-second monitor so no progress event follows completion.
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        int duration = 0;
        int position = mp.getCurrentPosition();
        if (position < 1) {
            duration = mp.getDuration();
        }
        // Completion can be reported both by MediaPlayer and by the end detection in
        // monitorPlaying and monitorPositionOverDuration; the state check makes only the first one
        // send tracking code 6.
        if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
            setState(STATE_PLAYBACK_COMPLETED);
            Log.d(TAG, "WHAT_SEND_TRACKING");
            // arg1 is the event code and arg2 the position multiplied by the asset playback rate,
            // e.g. 40000 ms at rate 1.5 becomes 60000.
            mHandler.obtainMessage(WHAT_SEND_TRACKING,
                    6,
                    (int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.enter(TAG, "onSeekComplete", "");
        Log.d(TAG, "mSeekWhenPrepared=" + mSeekWhenPrepared
                + ", mCurrentState=" + mCurrentState);
        // During a resume the seek is issued while the state is still PREPARING; playback is then
        // restarted so ResumeCompletionRunner can see the position move past the resume point.
        if (mSeekWhenPrepared > 0
                && mCurrentState == STATE_PREPARING) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mMediaPlayer != null) {
                        mMediaPlayer.start();
                    }
                }
            });
        } else if (!mHandler.hasMessages(WHAT_POSTPROCESS_SEEK_COMPLETE)) {
            mHandler.sendEmptyMessageDelayed(WHAT_POSTPROCESS_SEEK_COMPLETE,
                    PERIOD_POSTPROCESS_SEEK_COMPLETE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.enter(TAG, "onPrepared", "");
        // Preparation is not reported yet; the video size poll runs first and leads either to
        // PREPARED or to resume().
        mHandler.sendEmptyMessage(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);
    }

    protected void setState(int nextState) {
        // The asset is updated after the field changes, so it reads the new state.
        mCurrentState = nextState;
        if (mMoviePlayerAsset != null) {
            mMoviePlayerAsset.updateStateFromPlayer(this);
            Log.d(TAG, "Updated asset state: startPosition="
                    + mMoviePlayerAsset.getStartPosition()
                    + ", lastPlaybackPosition="
                    + mMoviePlayerAsset.getLastPlaybackPosition()
                    + ", lastPlaybackState="
                    + mMoviePlayerAsset.mLastPlaybackState);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.enter(TAG, "onInfo", "");
        // A watchdog is armed on buffering start, and a later start replaces it rather than adding
        // a second one.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            notifyStatus(IPlayerStateChangedListener.BUFFERING_START, 0, null);
            mHandler.removeMessages(WHAT_SHOULD_START_SINCE_BUFFERING_START);
            mHandler.sendEmptyMessageDelayed(WHAT_SHOULD_START_SINCE_BUFFERING_START,
                    PERIOD_SHOULD_START_AFTER_BUFFERING_START);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END
                || what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            // Rendering start is treated as the end of buffering too, and it cancels the watchdog.
            notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
            mHandler.removeMessages(WHAT_SHOULD_START_SINCE_BUFFERING_START);
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.enter(TAG, "onError", "");
        Log.e(TAG, "MediaPlayer occurred error: what=" + what + ", extra="
                + extra);
        // The error is handled at the front of the handler queue, ahead of pending seek or monitor
        // steps; returning true tells MediaPlayer the error was handled, so it does not go on to
        // call onCompletion.
        final MediaPlayerErrorException e = new MediaPlayerErrorException(what,
                extra);
        mHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                onError(e);
            }
        });
        return true;
    }

    protected void onError(Exception e) {
        // Clears every pending step and returns to IDLE before informing the error listener;
        // release() is still needed to free the MediaPlayer and allow another prepare().
        mHandler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
        MoviePlayerInterface.ErrorListener outsideErrorListener = null;
        if (mErrorListener != null) {
            outsideErrorListener = mErrorListener.get();
        }
        if (outsideErrorListener != null) {
            outsideErrorListener.onError(this, e);
        }
    }

    @Override
    public boolean canPause() {
        Log.enter(TAG, "canPause", "");
        // Pausing needs asset permission, or no asset, plus either a known positive duration or a
        // live asset.
        return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowPause())
                && (getDuration() > 0 || (mMoviePlayerAsset != null && mMoviePlayerAsset.isLive()));
    }

    @Override
    public boolean canSeekBackward() {
        Log.enter(TAG, "canSeekBackward", "");
        // Both seek checks need a positive duration, so live content (duration -1) and a duration
        // not yet known never allow seeking.
        boolean ret = (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowSeekRewind())
                && getDuration() > 0;
        return ret;
    }

    @Override
    public boolean canSeekForward() {
        Log.enter(TAG, "canSeekForward", "");
        return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowSeekForward())
                && getDuration() > 0;
    }

    @Override
    public int getBufferPercentage() {
        Log.enter(TAG, "getBufferPercentage", "");
        // Always 0; buffering updates from MediaPlayer are ignored.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        int ret = -1;
        // With no positive duration the player is not queried: the cached position is returned if
        // positive, else -1. With a positive duration the live position is read and cached, or the
        // cached value is returned when there is no player.
        if (getDuration() <= 0) {
            if (mCurrentPosition > 0) {
                ret = mCurrentPosition;
            }
        } else {
            if (mMediaPlayer != null) {
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
            }
            ret = mCurrentPosition;
        }
        return ret;
    }

    @Override
    public boolean isLive() {
        // Live means MediaPlayer reported -1 as the duration; an unknown duration
        // (Integer.MIN_VALUE) is not live.
        boolean result = (getDuration() == DURATION_NOT_AVAILABLE);
        return result;
    }

    // Is this DVR content?
    @Override
    public boolean isDVR() {
        return false;
    }

    @Override
    public int getDuration() {
        // Without a player, or while the player is neither in a playback state nor playing, only
        // the cached value is returned and MediaPlayer is not asked.
        int ret = DURATION_ILLEGAL;
        if (mMediaPlayer == null) {
            if (mDuration != DURATION_ILLEGAL) {
                ret = mDuration;
            }
        } else if (!isInPlaybackState() && !mMediaPlayer.isPlaying()) {
            if (mDuration != DURATION_ILLEGAL) {
                ret = mDuration;
            }
        } else {
            // A cached positive duration is final. Otherwise MediaPlayer is asked and only a
            // positive value or -1 is kept; DURATION_AVAILABLE goes out only on the first one,
            // e.g. MIN_VALUE to 120000 notifies, while a later query returning -1 on live content
            // stores -1 again without notifying.
            if (mDuration > 0) {
                ret = mDuration;
            } else {
                int duration = mMediaPlayer.getDuration();
                if (duration > 0 || duration == DURATION_NOT_AVAILABLE) {
                    Log.d(TAG, "duration available: " + duration);
                    if (mDuration == DURATION_ILLEGAL) {
                        notifyStatus(IPlayerStateChangedListener.DURATION_AVAILABLE,
                                0, null);
                    }
                    mDuration = duration;
                }
                // Values such as 0 are not stored, so the previous cached value is returned.
                ret = mDuration;
            }
        }
        return ret;
    }

    @Override
    public boolean isPlaying() {
        return (mMediaPlayer != null && isInPlaybackState() && mMediaPlayer
                .isPlaying());
    }

    @Override
    public void pause() {
        // The monitor is stopped even when nothing else happens, so progress events cease.
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isInPlaybackState()) {
            try {
                // Tracking code 3 and the MediaPlayer pause happen only on the transition into
                // PAUSED, while PAUSED is notified again on every call.
                if (mCurrentState != STATE_PAUSED) {
                    Log.d(TAG, "WHAT_SEND_TRACKING");
                    mHandler.obtainMessage(WHAT_SEND_TRACKING,
                            3,
                            (int)(getCurrentPosition() * getPlaybackRate())).sendToTarget();
                    mMediaPlayer.pause();
                }
                setState(STATE_PAUSED);
                notifyStatus(IPlayerStateChangedListener.PAUSED, 0, null);
            } catch (IllegalStateException e) {
                // A failure becomes an error report that clears all pending work.
                Log.d(TAG, "Failed to pause playback", e);
                onError(e);
            }
        }
    }

    @Override
    public void seekTo(int pos) {
        Log.enter(TAG, "seekTo", "pos=" + pos);
        // Only one seek runs at a time; a request during a seek is dropped, not queued.
        if (isSeeking()) {
            Log.d(TAG, "Seek operation is running");
            return;
        } else if (!(canSeekBackward() && canSeekForward())) {
            Log.d(TAG, "Unable to work backward/forward seeking");
            return;
        }
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isInPlaybackState()) {
            int seekPosition = pos;
            try {
                int duration = getDuration();
                int lastPlaybackPosition = getCurrentPosition();
                int rewindPeriodIfSeekEnd = mMoviePlayerAsset.getRewindPeriodIfSeekEnd();
                // Targets within the asset's end margin are pulled back; with duration 60000,
                // margin 3000 and rate 2.0, a request for 58000 becomes 60000 - 1500 = 58500,
                // while at rate 1.0 it becomes 57000.
                if (seekPosition >= duration - rewindPeriodIfSeekEnd) {
                    seekPosition = duration - (int)(rewindPeriodIfSeekEnd / mMoviePlayerAsset.getPlaybackRate());
                }
                IPlayerStateChangedListener.SeekOperation seekOperation = new IPlayerStateChangedListener.SeekOperation(
                        lastPlaybackPosition, seekPosition, false);
                // The seek is registered and SEEK_START sent before MediaPlayer is touched.
                seekPreProcess(seekOperation);
                Log.d(TAG, "WHAT_SEEK_OPERATION");
                Message message = mHandler.obtainMessage(
                        WHAT_SEEK_OPERATION, seekOperation);
                // A playing player is paused first and the seek is issued DELAY_SEEK_OPERATION
                // later; the actual seek call runs in seekWithMessage.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mHandler.sendMessageDelayed(message, DELAY_SEEK_OPERATION);
                } else {
                    mHandler.sendMessageDelayed(message, 0);
                }
            } catch (IllegalStateException e) {
                Log.d(TAG, "Failed to seek to " + seekPosition, e);
                // seekCancel drops only the rewind checker; onError then clears the rest.
                this.seekCancel();
                onError(e);
            }
        }
    }

    @Override
    public void start() {
        Log.enter(TAG, "start", "state=" + mCurrentState);
        if (isInPlaybackState()) {
            try {
                Log.d(TAG, "WHAT_SEND_TRACKING");
                // Tracking code 1 is sent on every call, even when already playing, before
                // MediaPlayer starts.
                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        1,
                        (int)(getCurrentPosition() * getPlaybackRate())).sendToTarget();

                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                setState(STATE_PLAYING);
                notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);
                // Starts the one-second monitor at once.
                mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
            } catch (IllegalStateException e) {
                Log.d(TAG, "Failed to start playback", e);
                onError(e);
            }
        }
    }

    @Override
    public void stop() {
        Log.enter(TAG, "stop", "");
        // The rewind checker is cancelled even when the player is not in a playback state.
        seekCancel();
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
            // No stop event (code 2) follows a completion event; the state goes to IDLE in either
            // case, so later controls are ignored until a new prepare().
            if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
                Log.d(TAG, "WHAT_SEND_TRACKING");
                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        2,
                        (int)(getCurrentPosition() * getPlaybackRate())).sendToTarget();
            }
            setState(STATE_IDLE);
        }
    }

    private void seekCancel() {
        // The field is cleared before removal so a running monitor tick no longer reposts the
        // checker.
        Runnable runner = mSeekCompletionRunner;
        mSeekCompletionRunner = null;
        mHandler.removeCallbacks(runner);
    }

    @Override
    public int prepare() throws Exception {
        Log.enter(TAG, "prepare", "asset=" + mMoviePlayerAsset);
        // A player can be prepared only once per release(); a second call without release throws.
        if (mMediaPlayer != null) {
            throw new IllegalStateException("MediaPlayer has not been released");
        }

        // A positive asset start position arms the resume path taken after the video size is
        // known.
        if (mMoviePlayerAsset.getStartPosition() > 0) {
            mSeekWhenPrepared = mMoviePlayerAsset.getStartPosition();
        }

        mMediaPlayer = new MediaPlayer();
        // Uses the holder set before this call; a null holder means no display is attached.
        mMediaPlayer.setDisplay(mSurfaceHolder);
        mMediaPlayer.setScreenOnWhilePlaying(true);

        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnVideoSizeChangedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.reset();
        mMediaPlayer.setDataSource(mContext,
                Uri.parse(mMoviePlayerAsset.getPath()));
        // Preparation continues asynchronously in onPrepared; the state stays PREPARING until the
        // video size and any resume are done.
        mMediaPlayer.prepareAsync();

        setState(STATE_PREPARING);
        notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);
        // Always returns 0; failures surface as exceptions from MediaPlayer here or later through
        // onError.
        return 0;
 
    }

    @Override
    public void seekWithOffset(int offset) {
        Log.enter(TAG, "seekWithOffset", "");
        // A zero offset does nothing; the sign picks which permission is checked.
        if (offset > 0 ? canSeekForward() : offset < 0 ? canSeekBackward()
                : false) {
            int pos = getCurrentPosition();
            int duration = getDuration();
            if (duration <= 0) {
                Log.d(TAG, "Could not Seek since duration is unavailable"
                        + " (maybe, live content)");
                return;
            }

            // The target is clamped to [0, duration], e.g. position 10000 with offset -15000 gives
            // 0, and position 58000 with offset 5000 on a 60000 duration gives 60000, which seekTo
            // then pulls back by the end margin.
            if (offset >= 0) {
                if (pos + offset >= duration) {
                    pos = duration;
                } else {
                    pos = pos + offset;
                }
            } else {
                if (pos + offset < 0) {
                    pos = 0;
                } else {
                    pos = pos + offset;
                }
            }
            seekTo(pos);
        }
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        Log.enter(TAG, "setVolume", "");
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }
    }

    @Override
    public int getCurrentState() {
        return mCurrentState;
    }

    protected void handleMessage(Message msg) {
        // Runs on the handler for every queued code; unknown codes are ignored.
        switch (msg.what) {
        case WHAT_SEND_TRACKING: {
                sendTrackingEvent(msg);
                break;
            } //WHAT_SEND_TRACKING
        case WHAT_MONITOR_PLAYING: {
                monitorPlaying();
                break;
            } //WHAT_MONITOR_PLAYING
        case WHAT_POSTPROCESS_SEEK_COMPLETE: {
                seekPostProcess();
                break;
            } //WHAT_POSTPROCESS_SEEK_COMPLETE
        case WHAT_SHOULD_START_SINCE_BUFFERING_START: {
                shouldStartSinceBufferingStart();
                break;
            } //WHAT_SHOULD_START_SINCE_BUFFERING_START
        case WHAT_WAIT_VIDEO_SIZE_AVAILABLE: {
                waitVideoSizeAvailable();
                break;
            } //WHAT_WAIT_VIDEO_SIZE_AVAILABLE
        case WHAT_SEEK_OPERATION: {
                seekWithMessage(msg);
                break;
            } //WHAT_SEEK_OPERATION
        case WHAT_MONITOR_POSITION_OVER_DURATION: {
                monitorPositionOverDuration();
                break;
            } //WHAT_MONITOR_POSITION_OVER_DURATION
        case WHAT_ON_VIDEO_SIZE_AVAILABLE: {
                onVideoSizeAvailable();
                break;
            } //WHAT_ON_VIDEO_SIZE_AVAILABLE
        case WHAT_ON_RESUME_COMPLETED: {
                onResumeCompleted();
                break;
            } //WHAT_ON_RESUME_COMPLETED
        case WHAT_WAIT_RESUME_COMPLETED: {
                waitResumeCompleted();
                break;
            } //WHAT_WAIT_RESUME_COMPLETED
        case WHAT_RESUME: {
                resume();
                break;
            } //WHAT_RESUME
        default: {
                // do nothing
                break;
            } //default
        } // switch (msg.what)
    }
    
    protected void sendTrackingEvent(Message msg) {
        IPlayerControlListener eventListener = mEventListener.get();
        if (eventListener != null) {
            // A prebuilt PlayerControlEvent in obj wins; otherwise one is built from arg1, the
            // event code, and arg2, the rate-scaled position.
            if (msg.obj != null && (msg.obj instanceof IPlayerControlListener.PlayerControlEvent)) {
                eventListener.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
            } else {
                eventListener.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
            }
        }
    }

    private void seekPreProcess(IPlayerStateChangedListener.SeekOperation seekOperation) {
        // Re-entry during an active seek changes nothing.
        if (isSeeking()) {
            return;
        }
        mCurrentSeekOperation = seekOperation;
        notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOperation);

        // Any queued run of a previous checker is removed, though the field itself is kept for the
        // forward-seek case below.
        if (mSeekCompletionRunner != null) {
            mHandler.removeCallbacks(mSeekCompletionRunner);
        }
        int positionBeforeSeek = seekOperation.from;
        int seekPosition = seekOperation.to;

        Log.d(TAG, "seekPreProcess: seekPosition=" + seekPosition
                + ", positionBeforeSeek=" + positionBeforeSeek);
        // A checker is kept only for rewinds from a known position, e.g. from 30000 to 10000. A
        // forward seek ends a previous rewind check as failed at its last sampled position, if it
        // had one, and clears it. When from is not positive or equals the target, the field keeps
        // whatever checker it had.
        if (positionBeforeSeek > 0) {
            if (positionBeforeSeek > seekPosition) {
                mSeekCompletionRunner = new RewindCompletionCheckRunner(
                        seekOperation);
            } else if (positionBeforeSeek < seekPosition) {
                if (mSeekCompletionRunner != null
                        && mSeekCompletionRunner instanceof RewindCompletionCheckRunner) {
                    RewindCompletionCheckRunner rewindCompleteChecker = (RewindCompletionCheckRunner)mSeekCompletionRunner;
                    int position = rewindCompleteChecker.mLastPlaybackPosition;
                    if (position > 0) {
                        onSeekCompletionBySelfCheck(false, position
                                , seekOperation);
                    }
                }
                mSeekCompletionRunner = null;
            }
        }
    }

    public void onSeekCompletionBySelfCheck(boolean success,
            int seekPosition, IPlayerStateChangedListener.SeekOperation seekOperation) {
        Log.enter(TAG, "onSeekCompletionBySelfCheck", "success=" + success);
        // The copy sent with SEEK_END is marked true in its third argument and carries the success
        // result.
        IPlayerStateChangedListener.SeekOperation notifySeekOperation = new IPlayerStateChangedListener.SeekOperation(
                seekOperation.from, seekOperation.to, true, success);
        // Cancels the checker first so it cannot report a second time.
        if (mSeekCompletionRunner != null) {
            Runnable seekCompletionRunner = mSeekCompletionRunner;
            mSeekCompletionRunner = null;
            mHandler.removeCallbacks(seekCompletionRunner);
        }
        mSeekCompletionRunner = null;
        Log.d(TAG, "WHAT_SEND_TRACKING");
        // Tracking code 5 uses the passed position: the target on success, the sampled position on
        // failure, or -1 when the checker had invalid positions.
        mHandler.obtainMessage(WHAT_SEND_TRACKING,
                5,
                (int) (seekPosition * getPlaybackRate())).sendToTarget();
        notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, notifySeekOperation);
    }

    private void seekPostProcess() {
        Log.enter(TAG, "seekPostProcess", "");
        // Without a player there is nothing to restart.
        if (mMediaPlayer == null) {
            return;
        }
        if (isSeeking()) {
            IPlayerStateChangedListener.SeekOperation seekOperation = mCurrentSeekOperation;
            mCurrentSeekOperation = null;
            // While a rewind checker still runs, SEEK_END goes out marked false and the checker
            // later sends the final SEEK_END; otherwise the seek counts as done and tracking code
            // 5 is sent with the current position.
            if (mSeekCompletionRunner != null) {
                IPlayerStateChangedListener.SeekOperation notifySeekOperation = new IPlayerStateChangedListener.SeekOperation(
                        seekOperation.from, seekOperation.to, false);
                notifyStatus(IPlayerStateChangedListener.SEEK_END, 0,
                        notifySeekOperation);
            } else {
                IPlayerStateChangedListener.SeekOperation notifySeekOperation = new IPlayerStateChangedListener.SeekOperation(
                        seekOperation.from, seekOperation.to, true);
                int lastPlaybackPosition = getCurrentPosition();
                Log.d(TAG, "WHAT_SEND_TRACKING");
                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        5,
                        (int)(lastPlaybackPosition*getPlaybackRate())).sendToTarget();
                notifyStatus(IPlayerStateChangedListener.SEEK_END, 0,
                        notifySeekOperation);
            }
        } else if (mCurrentState == STATE_PREPARED) {
            // With no seek tracked, a PREPARED player is moved to PLAYING since playback is
            // restarted below.
            setState(STATE_PLAYING);
        }

        try {
            // Playback resumes after a seek unless the user had paused, and the monitor restarts
            // at once; a failure here is only logged.
            if (mCurrentState != STATE_PAUSED) {
                mMediaPlayer.start();
                Log.d(TAG, "WHAT_MONITOR_PLAYING");
                mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
                Log.d(TAG, "Player started again from seekPostProcess");
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Failed to play after onSeekCompleted", e);
        }
    }

    @Override
    public boolean isSeeking() {
        return mCurrentSeekOperation != null ? true : false;
    }

    @Override
    public void seekToLivePosition(boolean sendEvent) {
        // do nothing
    }

    @Override
    public boolean isPlayingWithinLiveWindow() {
        return false;
    }

    @Override
    public boolean isPlayingWithinDurationToResetPlaybackRate() {
        return false;
    }

    protected void seekWithMessage(Message msg) {
        Log.enter(TAG, "seekWithMessage", "");
        // Without a positive duration the seek is skipped, but post-processing still clears the
        // seek state and restarts playback.
        if (getDuration() <= 0) {
            Log.d(TAG, "Ignore seek operation, duration is unavailable");
            seekPostProcess();
            return;
        }
        boolean seekStarted = false;
        if (msg.obj != null
                && (msg.obj instanceof IPlayerStateChangedListener.SeekOperation)) {
            try {
                IPlayerStateChangedListener.SeekOperation operation = (IPlayerStateChangedListener.SeekOperation)msg.obj;
                // Negative targets are not passed to MediaPlayer. Once seekTo is issued,
                // completion arrives through onSeekComplete.
                if (operation.to >= 0) {
                    mMediaPlayer.seekTo(operation.to);
                    seekStarted = true;
                }
            } catch (IllegalStateException ex) {
                return;
            } finally {
                // The finally block also runs after the return in the catch, so an
                // IllegalStateException or a negative target still leads to seekPostProcess.
                if (!seekStarted) {
                    this.seekPostProcess();
                }
            }
        } else {
            this.seekPostProcess();
        }
    }

    private boolean waitVideoSizeAvailable() {
        boolean result = false;
        Log.enter(TAG, "waitVideoSizeAvailable", "");
        // Removes any queued poll so only one poll is pending.
        mHandler.removeMessages(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);
        if (mMediaPlayer != null) {
            setVideoSize(mMediaPlayer);
            // Until a positive size is known, the player is started if idle and the poll repeats
            // every 500 ms; onVideoSizeChanged may fill in the size between polls.
            if (!isVideoSizeAvailable()) {
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                }
                Log.d(TAG, "WHAT_WAIT_VIDEO_SIZE_AVAILABLE");
                mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE,
                        PERIOD_WAITING_VIDEO_SIZE);
            } else {
                // Once the size is known playback is paused again, so the player is stopped when
                // PREPARED is reported or the resume step begins.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
                result = true;
            }
        }
        return result;
    }

    public void onVideoSizeAvailable() {
        Log.enter(TAG, "onVideoSizeAvailable", "");
        // A pending resume position sends the flow through resume(); otherwise preparation ends
        // right here.
        if (mSeekWhenPrepared > 0) {
            mHandler.sendEmptyMessage(WHAT_RESUME);
        } else {
            onPreparedAndVideoSizeAvailable();
        }
    }

    private void onPreparedAndVideoSizeAvailable() {
        Log.enter(TAG, "onPreparedAndVideoSizeAvailable", "");
        // The state moves only from PREPARING, while the PREPARED notification is sent on every
        // call.
        if (mCurrentState == STATE_PREPARING) {
            setState(STATE_PREPARED);
        }
        notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
    }

    private void shouldStartSinceBufferingStart() {
        Log.enter(TAG, "shouldStartSinceBufferingStart", "");
        // Runs 1500 ms after a buffering start with no matching end; a playing player is paused
        // and started again, and BUFFERING_END is reported in any playback state.
        if (isInPlaybackState()) {
            if (mCurrentState == STATE_PLAYING) {
                mMediaPlayer.pause();
                mMediaPlayer.start();
            }
            notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
        }
    }

    private void monitorPlaying() {
        if (mMediaPlayer == null) {
            return;
        }
        if (mMoviePlayerAsset != null) {
            // The asset receives a fresh snapshot every tick.
            mMoviePlayerAsset.updateStateFromPlayer(this);
        }

        // Any other queued tick is dropped so only one monitor chain exists.
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        // While a rewind is being checked, the checker runs in place of progress reporting and end
        // detection, and only while MediaPlayer reports playing.
        if (mSeekCompletionRunner != null) {
            if (mMediaPlayer.isPlaying()) {
                mHandler.post(mSeekCompletionRunner);
            }
            Log.d(TAG, "WHAT_MONITOR_PLAYING");
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING,
                    PERIOD_MONITOR_PLAYING);
        } else if (isInPlaybackState()) {
            int currentPosition = getCurrentPosition();
            int duration = getDuration();
            Log.v(TAG, "monitorPlaying: currentPosition=" + currentPosition
                    + ", duration=" + duration);
            if (isPlaying()) {
                // Reaching the end posts onCompletion and ends the chain: no further tick is
                // scheduled.
                if (isPositionReachEnd()) {
                    Log.d(TAG, "Play till the end of content");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.enter(TAG, "run", "");
                            if (mMediaPlayer != null) {
                                onCompletion(mMediaPlayer);
                            }
                        }
                    });
                    return;
                } else {
                    // Tracking code 4 reports progress once per tick while playing.
                    mHandler.obtainMessage(WHAT_SEND_TRACKING,
                            4,
                            (int)(currentPosition * getPlaybackRate())).sendToTarget();
                }
            }
            mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING,
                    PERIOD_MONITOR_PLAYING);
            // The fine end monitor is started only if it is not already scheduled.
            if (!mHandler.hasMessages(WHAT_MONITOR_POSITION_OVER_DURATION)) {
                monitorPositionOverDuration();
            }
        }
    }

    private void monitorPositionOverDuration() {
        mHandler.removeMessages(WHAT_MONITOR_POSITION_OVER_DURATION);
        if (isPositionReachEnd()) {
            Log.d(TAG, "Play till the end of content");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    if (mMediaPlayer != null) {
                        onCompletion(mMediaPlayer);
                    }
                }
            });
        } else if (mMediaPlayer != null) {
            int currentPosition = getCurrentPosition();
            int duration = getDuration();
            // Within 5000 ms of the end the check repeats at the next 100 ms boundary of the
            // position, e.g. at 57230 of 60000 the next check is in 70 ms; further back, or with
            // an unknown position or duration, it stops and the one-second monitor starts it again
            // later.
            if (currentPosition <= 0 || duration <= 0
                    || currentPosition < duration
                    - BOUNDARY_POSITION_MONITOR_PLAYING_ACCURATE) {
                // do nothing
            } else {
                long nextMonitorDelay = PERIOD_MONITOR_POSITION_OVER_DURATION
                        - (currentPosition % PERIOD_MONITOR_POSITION_OVER_DURATION);
                if (nextMonitorDelay == 0) {
                    nextMonitorDelay = PERIOD_MONITOR_POSITION_OVER_DURATION;
                }
                Log.d(TAG, "WHAT_MONITOR_POSITION_OVER_DURATION");
                mHandler.sendEmptyMessageDelayed(
                        WHAT_MONITOR_POSITION_OVER_DURATION, nextMonitorDelay);
            }
        }
    }

    private boolean isPositionReachEnd() {
        boolean result = false;
        if (mMediaPlayer != null) {
            int currentPosition = getCurrentPosition();
            int duration = getDuration();
            // The end is the last 100 ms: with duration 60000 a position of 59900 or more counts
            // and 59899 does not; unknown or non-positive values never count.
            if (duration <= 0 || currentPosition <= 0
                    || currentPosition < duration
                    - PERIOD_MONITOR_POSITION_OVER_DURATION) {
                // do nothing
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        // Only stored; it reaches MediaPlayer in the next prepare().
        mSurfaceHolder = holder;
    }

    @Override
    public void skip() {
        Log.enter(TAG, "skip", "");
        // Stops MediaPlayer and marks completion with tracking code 9 instead of 6, leaving the
        // state at PLAYBACK_COMPLETED rather than IDLE.
        mHandler.removeMessages(WHAT_MONITOR_PLAYING);
        if (isInPlaybackState()) {
            mMediaPlayer.stop();
            if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
                setState(STATE_PLAYBACK_COMPLETED);
                Log.d(TAG, "WHAT_SEND_TRACKING");
                mHandler.obtainMessage(WHAT_SEND_TRACKING,
                        9,
                        (int)(getCurrentPosition() * getPlaybackRate())).sendToTarget();
            }
        }
    }

    /**
     * Routes every message to the handleMessage of the player passed to the constructor, received
     * here as ref.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayer> {

        public MyHandler(MoviePlayer ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg,
                MoviePlayer ref) {
            ref.handleMessage(msg);
        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.enter(TAG, "onVideoSizeChanged", "width=" + mp.getVideoWidth()
                + ", height=" + mp.getVideoHeight());
        // The size is stored only when both dimensions are positive; waitVideoSizeAvailable picks
        // it up on its next poll.
        setVideoSize(mp);
    }

    protected boolean isVideoSizeAvailable() {
        return (mVideoSize != null && mVideoSize.x > 0 && mVideoSize.y > 0);
    }

    private void setVideoSize(MediaPlayer mp) {
        // Zero sizes are ignored, so an earlier positive size is kept; each positive report sends
        // VIDEO_SIZE_CHANGED.
        if (mp != null && mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
            mVideoSize = new Point(mp.getVideoWidth(), mp.getVideoHeight());
            notifyStatus(IPlayerStateChangedListener.VIDEO_SIZE_CHANGED, 0,
                    null);
        }
    }

    @Override
    public void setPlayerControlListener(IPlayerControlListener listener) {
        // Held weakly like the other listeners; sendTrackingEvent reads it when each tracking
        // message is handled.
        mEventListener = new WeakReference<IPlayerControlListener>(listener);
    }

    @Override
    public MoviePlayerAsset getAsset() {
        return mMoviePlayerAsset;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // do nothing
    }

    private void clearSurface() {
        Log.enter(TAG, "clearSurface", "");
        // Switches the holder's pixel format to transparent and back to opaque; any Throwable is
        // only logged so release() continues.
        if (mSurfaceHolder != null) {
            try {
                mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
                mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
            } catch (Throwable th) {
                Log.d(TAG, "Failed to reflesh holder", th);
            }
        }
    }

    /**
     * Decides whether a rewind took effect by sampling the position on monitor ticks, counting
     * forward moves near the target, and ending through onSeekCompletionBySelfCheck with success
     * or failure.
     */
    private class RewindCompletionCheckRunner implements Runnable {
        final int mPositionBeforeSeek;
        final int mSeekPosition;
        /**
         * Number of forward moves seen since the last reset.
         */
        int mLastPlaybackPositionUpdateCounter;
        /**
         * Last sampled position, -1 before the first sample; seekPreProcess reads it to report an
         * interrupted rewind.
         */
        int mLastPlaybackPosition;
        final IPlayerStateChangedListener.SeekOperation mSeekOperation;

        RewindCompletionCheckRunner(IPlayerStateChangedListener.SeekOperation seekOperation) {
            mPositionBeforeSeek = seekOperation.from;
            mSeekPosition = seekOperation.to;
            mLastPlaybackPositionUpdateCounter = 0;
            mLastPlaybackPosition = -1;
            mSeekOperation = new IPlayerStateChangedListener.SeekOperation(seekOperation);
        }

        private void logd(String message) {
            Log.enter(TAG, "logd", message);
        }

        @Override
        public void run() {
            Log.enter(TAG, "run", "");
            // Without a known start or a valid target the check fails at once, reporting -1.
            if (mPositionBeforeSeek <= 0 || mSeekPosition < 0) {
                onSeekCompletionBySelfCheck(false, -1, mSeekOperation);
                return;
            }
            // getCurrentPosition reads MediaPlayer only while the duration is positive.
            int currentPosition = getCurrentPosition();
            Log.d(TAG, "currentPosition=" + currentPosition
                    + " positionBeforeSeek=" + mPositionBeforeSeek
                    + " seekPosition=" + mSeekPosition
                    + " lastPlaybackPosition=" + mLastPlaybackPosition
                    + " lastPlaybackPositionUpdateCounter="
                    + mLastPlaybackPositionUpdateCounter);
            // Cases by the sample, e.g. rewinding from 30000 to 10000: negative or 0 samples are
            // skipped; 30000 or beyond fails once it reaches 33000 and is tracked below that;
            // below 10000 it is tracked; between 10000 and 30000 it succeeds if past the target
            // with at least one forward move already counted.
            if (currentPosition < 0) {
                // do nothing
            } else if (mPositionBeforeSeek <= currentPosition) {
                if (BOUNDARY_PERIOD_DECIDE_SEEK_REWIND_FAILED <= currentPosition
                        - mPositionBeforeSeek) {
                    onSeekCompletionBySelfCheck(false, currentPosition,
                            mSeekOperation);
                } else {
                    updatePositionAndCounter(currentPosition);
                }
            } else if (currentPosition == 0) {
                // do nothing
            } else if (currentPosition < mSeekPosition) {
                updatePositionAndCounter(currentPosition);
            } else {
                if (currentPosition > mSeekPosition
                        && mLastPlaybackPositionUpdateCounter >= 1) {
                    logd("COMPLETE because current position is greater than seek position");
                    onSeekCompletionBySelfCheck(true, mSeekPosition,
                            mSeekOperation);
                } else {
                    // A first sample at or past the target is recorded and counted, and the next
                    // check is aligned to the next whole second of position, e.g. 12340 gives a
                    // 660 ms delay.
                    mLastPlaybackPosition = currentPosition;
                    if (currentPosition > mSeekPosition) {
                        ++mLastPlaybackPositionUpdateCounter;
                    }
                    if (mLastPlaybackPositionUpdateCounter >= COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION) {
                        logd("COMPLETE but seek failed since counter is greater than "
                                + COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION);
                        onSeekCompletionBySelfCheck(false, currentPosition,
                                mSeekOperation);
                    } else {
                        callNextLoopDelay(((int)PERIOD_MONITOR_PLAYING - currentPosition
                                % (int)PERIOD_MONITOR_PLAYING));
                    }
                }
            }
        }

        private void updatePositionAndCounter(int currentPosition) {
            Log.enter(TAG, "updatePositionAndCounter", "currentPosition="
                    + currentPosition);
            // A first sample or a backward jump restarts counting from the new position; an
            // unchanged position is ignored; a forward move is counted.
            if (mLastPlaybackPosition <= 0
                    || mLastPlaybackPosition > currentPosition) {
                mLastPlaybackPosition = currentPosition;
                mLastPlaybackPositionUpdateCounter = 0;
                logd("RESET position and counter: position="
                        + mLastPlaybackPosition + " counter="
                        + mLastPlaybackPositionUpdateCounter);
                callNextLoopDelay(((int)PERIOD_MONITOR_PLAYING - currentPosition
                        % (int)PERIOD_MONITOR_PLAYING));
            } else if (mLastPlaybackPosition == currentPosition) {
                // do nothing since position is not updated
            } else {
                mLastPlaybackPosition = currentPosition;
                ++mLastPlaybackPositionUpdateCounter;
                logd("UPDATE position and counter: position="
                        + mLastPlaybackPosition + " counter="
                        + mLastPlaybackPositionUpdateCounter);
                // After five forward moves the rewind succeeds if the position is at most 1000 ms
                // past the target, e.g. target 20000 with 20800 succeeds and 21500 fails.
                if (mLastPlaybackPositionUpdateCounter >= COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION) {
                    logd("COMPLETE since counter is greater than " + COUNT_UPDATING_POSITION_FOR_REWIND_COMPLETION);
                    if (mLastPlaybackPosition <= mSeekPosition
                            + BOUNDARY_PERIOD_DECIDE_SEEK_REWIND_FAILED / 3) {
                        onSeekCompletionBySelfCheck(true, mSeekPosition,
                                mSeekOperation);
                    } else {
                        onSeekCompletionBySelfCheck(false, currentPosition,
                                mSeekOperation);
                    }
                }
                // While still below the target the next check comes after 100 ms instead of a full
                // second.
                if (mLastPlaybackPosition < mSeekPosition) {
                    callNextLoopDelay((int)PERIOD_MONITOR_POSITION_OVER_DURATION);
                }
            }
        }

        public void callNextLoopDelay(int delay) {
            // Only reschedules an already pending monitor tick; if none is queued the delay is not
            // applied.
            if (mHandler.hasMessages(WHAT_MONITOR_PLAYING)) {
                mHandler.removeMessages(WHAT_MONITOR_PLAYING);
                Log.d(TAG, "WHAT_MONITOR_PLAYING");
                mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, delay);
            }
        }
    } // RewindCompletionCheckRunner

    /**
     * Runs after the resume seek and either reports completion or hands back to
     * waitResumeCompleted for another check.
     */
    private class ResumeCompletionRunner implements Runnable {
        /**
         * Counts checks that saw a positive position; waitResumeCompleted gives up after 50.
         */
        private int monitoringCounts = 0;
        private final int resumePosition;

        ResumeCompletionRunner(int resumePos) {
            resumePosition = resumePos;
        }

        /**
         * To check the resume of playback position
         */
        @Override
        public void run() {
            Log.enter(TAG, "ResumeCompletionMonitor#run", "");
            if (mMediaPlayer == null) {
                return;
            }
            int currentPosition = getCurrentPosition();
            Log.d(TAG, "checking resume completed: resumePosition="
                    + resumePosition + ", currentPosition="
                    + currentPosition);
            // Done when playback is past the target or short of it by at most 100 ms times the
            // rate, e.g. resume 30000 at rate 1.0 accepts 29900 and above; an exact match is not
            // treated as done and is checked again.
            if (currentPosition != resumePosition) {
                if (currentPosition > resumePosition) {
                    Log.d(TAG, "check1: current Position is greater than"
                            + " resumePosition");
                    mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
                    return;
                }
                int relative = resumePosition - currentPosition;
                if (relative > 0
                        && relative
                        <= (int) (PERIOD_MONITOR_POSITION_OVER_DURATION * getPlaybackRate())) {
                    Log.d(TAG, "check2: current Position is greater than"
                            + " resumePosition");
                    mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
                    return;
                }
            }
            if (currentPosition > 0) {
                ++monitoringCounts;
            }
            // Each unfinished check schedules the next one through WHAT_WAIT_RESUME_COMPLETED.
            mHandler.sendEmptyMessage(WHAT_WAIT_RESUME_COMPLETED);
        }
    }

    @Override
    public boolean isPlaybackRateAvailable() {
        return false;
    }

    @Override
    public double getPlaybackRate() {
        // The rate comes from the asset; setPlaybackRate does not change it.
        return mMoviePlayerAsset.getPlaybackRate();
    }

    @Override
    public void setPlaybackRate(float playbackRate) {
    	//do nothing
    }

    /**
     * Created lazily by waitResumeCompleted and reused across checks so its count persists;
     * cleared by onResumeCompleted and release().
     */
    ResumeCompletionRunner mResumeCompletionMonitor;

    /**
     * Play from the previous position
     */
    protected void resume() {
        Log.enter(TAG, "resume", "");
        try {
            if (mMediaPlayer != null) {
                // While the state is PREPARING, getDuration() asks MediaPlayer only if it is
                // playing, so the player is started and resume() retried every 100 ms until a
                // duration is known.
                int duration = getDuration();
                if (duration == DURATION_ILLEGAL) {
                    Log.d(TAG, "Pending resume because duration is not"
                            + " available yet");
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    mHandler.sendEmptyMessageDelayed(WHAT_RESUME
                            , INTERVAL_RESUME_COMPLETION_MONITOR);
                    return;
                }
                // A live or zero duration, or a resume position beyond the duration, cancels the
                // resume, e.g. resume 90000 on a 60000 clip.
                if (duration <= 0) {
                    Log.d(TAG, "Resume cancelled because the duration is not"
                            + " positive value: duration=" + duration);
                    mSeekWhenPrepared = 0;
                } else if (mSeekWhenPrepared > duration) {
                    Log.d(TAG, "Resume Position is greater than duration:"
                            + " resumePos=" + mSeekWhenPrepared
                            + ", duration=" + duration);
                    mSeekWhenPrepared = 0;
                }
                if (mSeekWhenPrepared <= 0) {
                    // With no resume, a state equal to 1000 + 4 leads to start(); any other state
                    // finishes preparation.
                    if (mCurrentState == 1000 + 4) {
                        start();
                    } else {
                        onPreparedAndVideoSizeAvailable();
                    }
                } else {
                    // The resume seek runs as separate handler steps: start the player if idle,
                    // pause it on the next step, seek 10 ms later, then begin the completion
                    // checks; each step returns early if the player has been set to null.
                    final int resumePosition = mSeekWhenPrepared;
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(TAG, "RESUME: preprocess");
                            if (mMediaPlayer == null) {
                                Log.w(TAG, "RESUME: cancelled preprocess"
                                        + " since player is absent");
                                return;
                            }
                            mMediaPlayer.pause();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.w(TAG, "RESUME: execute seek");
                                    if (mMediaPlayer == null) {
                                        Log.w(TAG, "RESUME: cancelled execute seek"
                                                + " since player is absent");
                                        return;
                                    }
                                    mMediaPlayer.seekTo(resumePosition);
                                    Log.w(TAG, "RESUME: executed seek, position="
                                            + resumePosition);
                                    mHandler.sendEmptyMessage(WHAT_WAIT_RESUME_COMPLETED);
                                }
                            }, 10L);
                        }
                    });
                }
            }
        } catch (IllegalStateException e) {
            Log.d(TAG, "Failed to resume to " + mSeekWhenPrepared, e);
            // Failures become an error report that clears all pending work.
            onError(e);
        }
    }

    /**
     * Method to determine the completion of forwarding the playback position
     */
    private void waitResumeCompleted() {
        Log.enter(TAG, "waitResumeCompleted", "");
        // A cleared resume position ends preparation directly; otherwise one shared runner is
        // posted every 100 ms until it reports completion or has counted 50 positive samples.
        if (mSeekWhenPrepared <= 0) {
            Log.w(TAG, "Resume Posititon is not available. Not started the"
                    + " resume completion monitor");
            onPreparedAndVideoSizeAvailable();
        } else {
            if (mResumeCompletionMonitor == null) {
                mResumeCompletionMonitor = new ResumeCompletionRunner
                        (mSeekWhenPrepared);
            }

            if (mResumeCompletionMonitor.monitoringCounts
                    >= MAX_LOOPS_CHECK_RESUME_DONE) {
                Log.d(TAG, "monitoringCounts is over the max count,"
                        + " resume abandoned");
                mHandler.sendEmptyMessage(WHAT_ON_RESUME_COMPLETED);
            } else {
                mHandler.postDelayed(mResumeCompletionMonitor,
                        INTERVAL_RESUME_COMPLETION_MONITOR);
            }
        }
    }

    protected void onResumeCompleted() {
        Log.enter(TAG, "onResumeCompleted", "");
        // Playback is paused so the player waits at the resume point when PREPARED is reported;
        // the resume position and runner are then cleared so later seek completions take the
        // normal path.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
        mSeekWhenPrepared = 0;
        if (mResumeCompletionMonitor != null) {
            mHandler.removeCallbacks(mResumeCompletionMonitor);
            mResumeCompletionMonitor = null;
        }
        onPreparedAndVideoSizeAvailable();
    }

    @Override
    public Point getVideoSize() {
        // Null until a positive size has been seen; the stored Point instance itself is returned.
        return mVideoSize;
    }
}
