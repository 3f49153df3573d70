/*
 * Adapts an ExoPlayer SimpleExoPlayer to MoviePlayerInterface and keeps its own state machine in
 * mCurrentState alongside ExoPlayer's playback state. A caller sets the surface holder and
 * listeners, then calls prepare. prepare builds the player once, picks a DASH, HLS or extractor
 * source for local downloaded or remote content, and moves to PREPARING. Video-size and
 * player-state callbacks then post handler messages that lead to PREPARED, to seek completion and
 * to completion. Every message goes through mHandler, which also runs a monitor aligned to whole
 * seconds. That monitor sends tracking events to the control listener and updates the asset from
 * the player.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlaybackControlView;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.DownloadVersion;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedHlsDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.exoplayer.source.download.DownloadedManifestDataSourceFactory;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

/**
 * Besides the player interface, it is the ID3 metadata output registered in prepare and a
 * control-view visibility listener whose callback does nothing.
 */
public class MoviePlayerBasedExoPlayer implements MoviePlayerInterface,PlaybackControlView.VisibilityListener, MetadataRenderer.Output{

	private static final String TAG = MoviePlayerBasedExoPlayer.class.getSimpleName();

	public static final long DEFAULT_ALLOWED_VIDEO_JOINING_TIME_MS = 5 * 1000;

	/**
	 * These values match ExoPlayer's content-type codes returned by Util.inferContentType. Any
	 * other code, such as Smooth Streaming's 1, reaches the default branch of buildMediaSource and
	 * throws.
	 */
	public static final int TYPE_DASH = 0;
	public static final int TYPE_HLS = 2;
	public static final int TYPE_OTHER = 3;

	/**
	 * One cookie store shared by every instance, accepting cookies only from the server that
	 * served the request; the constructor installs it as the process-wide default when none
	 * exists.
	 */
	private static final CookieManager defaultCookieManager;
	/**
	 * Shared by all instances and handed to adaptive track selection and the HTTP sources, so
	 * bitrate estimates carry over between players.
	 */
	private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

	static {
		defaultCookieManager = new CookieManager();
		defaultCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
	}

	/**
	 * Moves through IDLE, PREPARING, PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED only via
	 * setState, so the asset sees every transition.
	 */
	protected int mCurrentState = STATE_IDLE;
	/**
	 * Last position read; returned as is while no player exists, and reset to -1 by release.
	 */
	protected int mCurrentPosition = -1;
	/**
	 * DURATION_ILLEGAL means no duration is known yet; DURATION_NOT_AVAILABLE (-1) marks a dynamic
	 * window shorter than three minutes, which is what isLive tests.
	 */
	private static final int DURATION_ILLEGAL = Integer.MIN_VALUE;
	private static final int DURATION_NOT_AVAILABLE = -1;
	protected int mDuration = DURATION_ILLEGAL;
	private static final int LIVE_DURATION = -1;
	/**
	 * Set only from a callback with positive width and height; while null, isInPlaybackState is
	 * false and getDuration stays DURATION_ILLEGAL.
	 */
	protected Point mVideoSize = null;
	protected SurfaceHolder mSurfaceHolder;
	protected int mSeekWhenPrepared = 0;
	protected Context mContext;
    private MoviePlayerAsset mMoviePlayerAsset = null;
	/**
	 * -1 means no rate was set on this player, so getPlaybackRate falls back to the asset's rate.
	 */
	private float playbackRate = -1f;
    /**
     * A pitch of 1 keeps pitch unchanged when setPlaybackRate changes speed.
     */
    private float pitch = 1f;

    private SimpleExoPlayer player;
    private MappingTrackSelector trackSelector;
    /**
     * True after the player is built or after an error, telling the next prepare to build and load
     * a new media source.
     */
    private boolean playerNeedsPrepare;

    @SuppressWarnings("unused")
    private SubtitleView subtitleLayout;
    private EventLogger eventLogger;

    /**
     * Rebuilt by every prepare; createDashSource replaces it with a downloaded-content factory for
     * local DASH so chunks are read from disk.
     */
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * Null when the two-argument constructor is used; handed to DefaultRenderersFactory.
     */
    private final DrmSessionManager mDrmSessionManager;
    /**
     * The single queue for state messages, tracking events and listener callbacks; onError and
     * release clear it wholesale.
     */
    protected final Handler mHandler;

	// All events
	private final static int WHAT_SEND_TRACKING = 1;
	/**
	 * Tracking messages carry an event code in arg1 and a position in arg2: 1 start, 2 stop, 3
	 * pause, 4 periodic, 5 seek end, 6 completion, 9 skip.
	 */
	private final static int WHAT_MONITOR_PLAYING = 2;
	private final static int WHAT_SHOULD_START_SINCE_BUFFERING_START = 4;
	private final static int WHAT_WAIT_VIDEO_SIZE_AVAILABLE = 5;
	private final static int WHAT_ON_VIDEO_SIZE_AVAILABLE = 8;
	private final static int WHAT_ON_COMPLETION = 131313;
	private final static int WHAT_ON_SEEK_COMPLETION = 12112;
	/**
	 * Interval in milliseconds between retries while waiting for a video size or for ExoPlayer to
	 * reach READY.
	 */
	private static final long PERIOD_WAITING_VIDEO_SIZE = 500;
	/**
	 * The monitor tick; monitorPlaying and onSeekCompletion shorten it to land on the next whole
	 * second.
	 */
	private static final long PERIOD_MONITOR_PLAYING = 1000;

	// All listeners
	private WeakReference<IPlayerStateChangedListener> mStateListener;
	/**
	 * All listeners are weak references, so the player never keeps them alive; a collected
	 * listener just stops getting calls.
	 */
	private WeakReference<MoviePlayerInterface.ErrorListener> mErrorListener;
	private WeakReference<MoviePlayerInterface.MetaDataListener> mMetaDataListener;
	private WeakReference<IPlayerControlListener> mEventListener;
	private WeakReference<ResetPlaybackRateListener> mResetplaybackRateListener;
	/**
	 * Non-null from seek start until the READY callback completes it; while set, further seeks and
	 * monitor ticks are skipped.
	 */
	private IPlayerStateChangedListener.SeekOperation mSeekOperation = null;

	public MoviePlayerBasedExoPlayer(Context context, MoviePlayerAsset moviePlayerAsset,
                                     DrmSessionManager drmSessionManager) {
		mMoviePlayerAsset = moviePlayerAsset;

		// MyHandler forwards every message to this instance's handleMessage.
		mHandler = new MyHandler(this);

		mContext = context;
        mDrmSessionManager = drmSessionManager;

		// install the shared cookie manager unless one is already set
		CookieHandler currentHandler = CookieHandler.getDefault();
		if (currentHandler == null) {
			CookieHandler.setDefault(defaultCookieManager);
		}
	}

	/**
	 * No DRM session manager is used.
	 */
	public MoviePlayerBasedExoPlayer(Context context, MoviePlayerAsset moviePlayerAsset) {
        this(context, moviePlayerAsset, null);
    }

	/**
	 * Gates start, pause, seek and skip: a player must exist, a positive video size must be known,
	 * and the state must be past preparing and not completed. Content that never reports a
	 * positive video size therefore never passes.
	 */
	protected boolean isInPlaybackState() {
		return (player != null && mVideoSize !=null &&
				mCurrentState != STATE_IDLE &&
				mCurrentState != STATE_PREPARING &&
				mCurrentState != STATE_PLAYBACK_COMPLETED);
	}

	/**
	 * Send event when a state is changed.
	 * @param listener
	 */
	@Override
	public void setPlayerStateListener(IPlayerStateChangedListener listener) {
		mStateListener = new WeakReference<>(listener);
	}

	/**
	 * Listen errors occurred within the MediaPlayer
	 * @param listener
	 */
	@Override
	public void setErrorListener(MoviePlayerInterface.ErrorListener listener) {
		mErrorListener = new WeakReference<>(listener);
	}

	/**
	 * setPlayerStateListener must be called before anything notifies, since the reference field is
	 * read directly.
	 */
	private void notifyStatus(int event, int reason, Object extra) {
		IPlayerStateChangedListener aListener = mStateListener.get();
		if (aListener != null) {
			aListener.onStateChanged(this, new IPlayerStateChangedListener.PlayerStateInfo(event, reason, extra));
		}
	}

	/**
	 * Runs both for ExoPlayer's ENDED state and for the monitor seeing position reach duration;
	 * the state check lets only the first one send tracking event 6.
	 */
	protected void onCompletion() {
		Log.enter(TAG, "onCompletion", "");
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		if (mCurrentState != STATE_PLAYBACK_COMPLETED) {
			setState(STATE_PLAYBACK_COMPLETED);
			Log.d(TAG, "WHAT_SEND_TRACKING");
			int pos;
			if(mMoviePlayerAsset.isPlayListContents()) {
				// Playlist positions are scaled by rate, e.g. 10000 ms at rate 1.5 is reported as
				// 15000.
				pos = (int) (getCurrentPosition() * getPlaybackRate());
			}else{
				pos = getCurrentPosition();
			}
			mHandler.obtainMessage(WHAT_SEND_TRACKING, 6, pos).sendToTarget();
		}
	}

	/**
	 * The asset copies start position, last position and state from this player on every
	 * transition.
	 */
	protected void setState(int nextState) {
		mCurrentState = nextState;

		if (mMoviePlayerAsset != null) {
			mMoviePlayerAsset.updateStateFromPlayer(this);
			Log.d(TAG, "Updated asset state: startPosition=" + mMoviePlayerAsset.getStartPosition()
					+", lastPlaybackPosition=" + mMoviePlayerAsset.getLastPlaybackPosition()
					+", lastPlaybackState=" + mMoviePlayerAsset.getLastPlaybackState()
			);
		}
	}


	@Override
	public boolean canPause() {
		Log.enter(TAG, "canPause", "");
		// Pausing needs the asset's permission (or no asset) plus either a positive duration or an
		// asset marked live.
		return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowPause())
				&& (getDuration() > 0 || (mMoviePlayerAsset != null && mMoviePlayerAsset.isLive()));
	}

	@Override
	public boolean canSeekBackward() {
		Log.enter(TAG, "canSeekBackward", "");
		// A short live window (duration -1) or an unknown duration forbids seeking in both
		// directions.
		return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowSeekRewind()) && getDuration() > 0;
	}

	@Override
	public boolean canSeekForward() {
		Log.enter(TAG, "canSeekForward", "");
		return (mMoviePlayerAsset == null || mMoviePlayerAsset.isAllowSeekForward()) && getDuration() > 0;
	}

	@Override
	public int getBufferPercentage() {
		Log.enter(TAG, "getBufferPercentage", "");
		int bufferPercentage = 0;
		return bufferPercentage;
	}

	/**
	 * Fills mCurrentPosition from the player when one exists; getDuration is called here and can
	 * itself fire DURATION_AVAILABLE.
	 */
	@Override
	public int getCurrentPosition() {
		if(player == null){
			return mCurrentPosition;
		}else {
			long position = player.getCurrentPosition();
			Timeline currentTimeline = player.getCurrentTimeline();
			// short live windows report the position relative to the default (live) position
			if(!currentTimeline.isEmpty() &&
					player.isCurrentWindowDynamic() &&
					getDuration() < 180*1000 /* _MSEC */) {
				Timeline.Period currentPeriod = currentTimeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period());
				Timeline.Window currentWindow = currentTimeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
				// Example: player position 25000 with the period starting 0 ms into the window and
				// a default position of 20000 gives 5000. Positions before the live edge come out
				// negative.
				position -= currentPeriod.getPositionInWindowMs() + currentWindow.getDefaultPositionMs();
			}
			mCurrentPosition = (int) position;
			return mCurrentPosition;
		}
	}

	@Override
	/**
	 * In live case, this always returns -1.
	 */
	public int getDuration() {
		if (player == null || !isVideoSizeAvailable()) {
			mDuration = DURATION_ILLEGAL;
		} else if (mDuration > 0 && !player.isCurrentWindowDynamic()){
			// Duration is known
		}else{
			int duration = player.isCurrentWindowDynamic() && (int)player.getDuration() < 180 * 1000 /* _MSEC */ ? DURATION_NOT_AVAILABLE : (int)player.getDuration();
			if(duration > 0 || duration == DURATION_NOT_AVAILABLE){
				if(mDuration == DURATION_ILLEGAL) {
					// notify only the first time a duration becomes known
					notifyStatus(IPlayerStateChangedListener.DURATION_AVAILABLE, 0, null);
				}
				mDuration = duration;
			}
		}
		return mDuration;
	}

	@Override
	public boolean isPlaying() {
		// Buffering counts as playing as long as playback is requested.
		return (player != null
				&& player.getPlayWhenReady()
                && (player.getPlaybackState() == Player.STATE_READY
				|| player.getPlaybackState() == Player.STATE_BUFFERING));
	}

	@Override
	public void pause() {
		// The monitor is stopped even if the pause is then ignored.
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		boolean isInPlaybackState = isInPlaybackState();
		try {
			if (isInPlaybackState) {
				// A repeated pause skips the tracking event and the player call but still sets
				// PAUSED and notifies again.
				if (mCurrentState != STATE_PAUSED) {
					Log.d(TAG, "WHAT_SEND_TRACKING");
					int pos;
					if(mMoviePlayerAsset.isPlayListContents()) {
						pos = (int) (getCurrentPosition() * getPlaybackRate());
					}else{
						pos = getCurrentPosition();
					}
					mHandler.obtainMessage(WHAT_SEND_TRACKING, 3, pos).sendToTarget();
					player.setPlayWhenReady(false);
				}
				setState(STATE_PAUSED);
				notifyStatus(IPlayerStateChangedListener.PAUSED, 0, null);
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to pause playback", e);
			setState(STATE_IDLE);
			onError(e);
		}

	}

	@Override
	public void seekTo(int pos) {
		Log.enter(TAG, "seekTo", "pos=" + pos);

		// Guards run in order. A running seek wins. Both seek directions must be allowed whatever
		// the target is. A non-positive target while the position is also non-positive is ignored
		// except on DVR.
		if (isSeeking()) {
			// seek is running. Ignore this request.
			Log.d(TAG, "Seek operation is running");
			return;
		}
		else if (!canSeekBackward() || !canSeekForward()) {
			Log.d(TAG, "Unable to work backward/forward seeking");
			return;
		}
		else if (pos <= 0 && getCurrentPosition() <= 0 && !isDVR()) {
			Log.d(TAG, "Can not seek in current position =" + getCurrentPosition());
			return;
		}

		// Stopping the monitor here relies on onSeekCompletion restarting it; a call outside
		// playback state leaves the monitor stopped.
		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		if (isInPlaybackState()) {
			int _pos = pos;
			try {
				int duration = getDuration();
				int currentPosition = getCurrentPosition();

				int rewindPeriodIfSeekEnd = (mMoviePlayerAsset.getRewindPeriodIfSeekEnd());
	            Timeline timeline = player.getCurrentTimeline();
				Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
                // Dynamic windows clamp any target at or past the live edge to the default
                // position. Static content clamps targets near the end: with duration 600000,
                // rewind period 5000, rate 2.0 and target 598000, the result is 600000 - 2500 =
                // 597500.
                if(player.isCurrentWindowDynamic() && _pos >= window.getDefaultPositionMs()){
					_pos = (int) window.getDefaultPositionMs();
                }else if (_pos >= duration - rewindPeriodIfSeekEnd ) {
					_pos = duration - (int) (rewindPeriodIfSeekEnd / mMoviePlayerAsset.getPlaybackRate());
				}

				IPlayerStateChangedListener.SeekOperation seekOp = new IPlayerStateChangedListener.SeekOperation(currentPosition, _pos, false);
				notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOp);
				// Stored before player.seekTo so the READY callback that follows sees isSeeking
				// and completes the seek.
				mSeekOperation = seekOp;

				Log.d(TAG, "WHAT_SEEK_OPERATION");
				player.seekTo(_pos);

			} catch (IllegalStateException e) {
				Log.d(TAG, "Failed to seek to " + _pos, e);
				mSeekOperation = null;
				setState(STATE_IDLE);
				onError(e);
			}

		}
	}

	/**
	 * Reached from a READY callback while a seek is pending; a missing operation means it was
	 * already completed or cleared.
	 */
	private void onSeekCompletion() {
		Log.enter(TAG, "onSeekCompletion", "");

		if (mSeekOperation == null) {
			Log.w(TAG, "SeekOperation has been released already");
			return;
		}

		int currentPosition = getCurrentPosition();
		Log.d(TAG, "Seek completely: currentPosition=" + currentPosition);

		mMoviePlayerAsset.updateStateFromPlayer(this);

		IPlayerStateChangedListener.SeekOperation seekOpOrigin = mSeekOperation;
		// Clearing before notifying lets a listener start another seek from within SEEK_END.
		mSeekOperation = null; // once seek is done, seek operation should be returned to null.

		// The listener receives a copy of the original from and to marked as finished.
		IPlayerStateChangedListener.SeekOperation seekOp = new IPlayerStateChangedListener.SeekOperation(seekOpOrigin.from, seekOpOrigin.to, true);

		int pos;
		if(mMoviePlayerAsset.isPlayListContents()){
			pos = (int) (getCurrentPosition() * getPlaybackRate());
		}else{
			pos = getCurrentPosition();
		}
		mHandler.obtainMessage(WHAT_SEND_TRACKING, 5, pos).sendToTarget();
		notifyStatus(IPlayerStateChangedListener.SEEK_END, 0, seekOp);

		// Resume monitoring, which is suspended while seeking
		if(player != null && player.getPlayWhenReady()){
			mHandler.removeMessages(WHAT_MONITOR_PLAYING);
			long delay = PERIOD_MONITOR_PLAYING;
			// Realigns the monitor to whole seconds: at 12300 ms the next tick comes after 700 ms;
			// at an exact multiple it waits the full second.
			if (currentPosition > 0 && currentPosition % 1000 != 0) {
				delay = (PERIOD_MONITOR_PLAYING - (currentPosition % 1000));
			}
			mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, delay);
		}
	}

	@Override
	public boolean isSeeking() {
		return (mSeekOperation != null);
  }

	@Override
	public void start() {
		Log.enter(TAG, "start", "state=" + mCurrentState);
		boolean isInPlaybackState = isInPlaybackState();
		try {
			if (isInPlaybackState) {
				Log.d(TAG, "WHAT_SEND_TRACKING");
				int pos;
				if(mMoviePlayerAsset.isPlayListContents()){
					pos = (int) (getCurrentPosition() * getPlaybackRate());
				}else{
					pos = getCurrentPosition();
				}
				mHandler.obtainMessage(WHAT_SEND_TRACKING, 1, pos).sendToTarget();
				if(!isPlaying()) {
					player.setPlayWhenReady(true);
				}
				setState(STATE_PLAYING);
				notifyStatus(IPlayerStateChangedListener.STARTED, 0, null);
				mHandler.sendEmptyMessage(WHAT_MONITOR_PLAYING);
			}
		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to start playback", e);
			setState(STATE_IDLE);
			onError(e);
		}

	}

	@Override
	public void stop() {
		Log.enter(TAG, "stop", "");
		// Acts only when ExoPlayer is not IDLE; playback is halted by clearing playWhenReady
		// rather than stopping the player.
		if (player != null &&
                    player.getPlaybackState() != Player.STATE_IDLE) {
			player.setPlayWhenReady(false);
			clearSurface();
			if (mCurrentState != STATE_IDLE && mCurrentState != STATE_PLAYBACK_COMPLETED) {
				// The state becomes IDLE before the position is read, and completed or idle
				// players send no tracking event.
				setState(STATE_IDLE);
				Log.d(TAG, "WHAT_SEND_TRACKING");
				int pos;
				if(mMoviePlayerAsset.isPlayListContents()){
					pos = (int) (getCurrentPosition() * getPlaybackRate());
				}else{
					pos = getCurrentPosition();
				}
				mHandler.obtainMessage(WHAT_SEND_TRACKING, 2, pos).sendToTarget();

			}
		}
	}

	@Override
	public void seekWithOffset(int offset) {

		Log.enter(TAG, "seekWithOffset", "");
		if (offset > 0) {
			if (!canSeekForward()) {
				return;
			}
		}
		else if (offset < 0) {
			if (!canSeekBackward()) {
				return;
			}
		}
		else {
			return;
		}

		int pos = getCurrentPosition();
		int duration = getDuration();
		if(duration <= 0) {
			Log.d(TAG,"Could not Seek since duration is unavailable (maybe, live content)");
			return;
		}

		if(offset >= 0){
			if (pos + offset >= duration) {
				pos = duration;
			} else {
				pos += offset;
			}

		}else{
			if (pos + offset < 0) {
				pos = 0;
			} else {
				pos += offset;
			}
		}
		seekTo(pos);
	}

	/**
	 * Not used; the volume is left unchanged.
	 */
	@Override
	public void setVolume(float left, float right) {
		Log.enter(TAG, "setVolume", "");
	}

	@Override
	public int getCurrentState() {
		return mCurrentState;
	}

	@Override
	public boolean isLive() {
       // True only for a dynamic window under three minutes, since that is the sole case where
       // getDuration yields -1.
       return getDuration() == -1;
	}

    @Override
    public boolean isDVR() {
        return (player != null && player.isCurrentWindowDynamic() && getDuration() > 180 * 1000);

    }

	private static class MyHandler extends WeakReferenceHandler<MoviePlayerBasedExoPlayer>{

		public MyHandler(MoviePlayerBasedExoPlayer ref) {
			super(ref);
		}

		@Override
		protected void handleMessage(Message msg, MoviePlayerBasedExoPlayer ref) {
			ref.handleMessage(msg);
		}
	}

	/**
	 * Runs every queued step on the handler's thread; unknown codes are ignored.
	 */
	protected void handleMessage(Message msg) {
		switch(msg.what) {
		case WHAT_MONITOR_PLAYING:
			monitorPlaying();
			break;
		case WHAT_WAIT_VIDEO_SIZE_AVAILABLE:
			waitVideoSizeAvailable();
			break;
		case WHAT_ON_VIDEO_SIZE_AVAILABLE:
			onVideoSizeAvailable();
			break;
		case WHAT_SEND_TRACKING:
			sendTrackingEvent(msg);
			break;
		case WHAT_ON_COMPLETION:
			onCompletion();
			break;
		case WHAT_ON_SEEK_COMPLETION:
			onSeekCompletion();
			break;
		case WHAT_SHOULD_START_SINCE_BUFFERING_START:
			shouldStartSinceBufferingStart();
			break;
		}
	}

	/**
	 * setPlayerControlListener must be called before any tracking message is handled. A ready-made
	 * PlayerControlEvent in obj is passed through; otherwise the event is built from arg1 and
	 * arg2.
	 */
	protected void sendTrackingEvent(Message msg) {
		IPlayerControlListener aListener = mEventListener.get();
		if(aListener != null){
			if(msg.obj != null && msg.obj instanceof IPlayerControlListener.PlayerControlEvent) {
				aListener.onEvent((IPlayerControlListener.PlayerControlEvent) msg.obj);
			} else {
				aListener.onEvent(new IPlayerControlListener.PlayerControlEvent(msg.arg1, msg.arg2));
			}
		}
	}

	/**
	 * Checks whether the video size is known, polling again later if not.
	 * @return true or false
	 */
	private boolean waitVideoSizeAvailable() {
		Log.enter(TAG, "waitVideoSizeAvailable", "");
		mHandler.removeMessages(WHAT_WAIT_VIDEO_SIZE_AVAILABLE);

		boolean isAvailable = false;

		if (player != null) {
			if (isVideoSizeAvailable()) {
				mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
				isAvailable = true;
			} else {
				Log.d(TAG, "WHAT_WAIT_VIDEO_SIZE_AVAILABLE");
				mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_WAITING_VIDEO_SIZE);
			}
		}
		return isAvailable;
	}

	/**
	 * Leads to PREPARED only from a state not yet prepared, playing or paused, so a later size
	 * change does not report PREPARED again. If ExoPlayer is not READY yet, the wait loop is
	 * re-entered.
	 */
	public void onVideoSizeAvailable() {
		Log.enter(TAG, "onVideoSizeAvailable", "getPlaybackState="+player.getPlaybackState()+" mCurrentState="+mCurrentState);

		if (mCurrentState != STATE_PREPARED &&
				mCurrentState != STATE_PLAYING &&
				mCurrentState != STATE_PAUSED) {
			if (player.getPlaybackState() == Player.STATE_READY) {
				onPreparedAndVideoSizeAvailable();
			}else{
				mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, PERIOD_WAITING_VIDEO_SIZE);
			}
		} else {
			Log.d(TAG, "do not notify when come back from BG playback to FG playback");
        }
	}

	/**
	 * Only PREPARING moves to PREPARED, but PREPARED is notified whenever this runs.
	 */
	private void onPreparedAndVideoSizeAvailable() {
		Log.enter(TAG, "onPreparedAndVideoSizeAvailable", "");

		if (mCurrentState == STATE_PREPARING) {
			setState(STATE_PREPARED);
		}

		notifyStatus(IPlayerStateChangedListener.PREPARED, 0, null);
	}

	/**
	 * While playing, toggling playWhenReady off and on re-requests playback before BUFFERING_END
	 * is reported.
	 */
	private void shouldStartSinceBufferingStart() {
		Log.enter(TAG, "shouldStartSinceBufferingStart", "");
		if (isInPlaybackState()) {
			if (mCurrentState == STATE_PLAYING) {
				player.setPlayWhenReady(false);
				player.setPlayWhenReady(true);
			}
			notifyStatus(IPlayerStateChangedListener.BUFFERING_END, 0, null);
		}
	}

	/**
	 * Each tick refreshes the asset, then skips work while seeking. It completes static content
	 * whose position reached its duration, asks for a rate reset near DVR edges, and reports
	 * tracking event 4. It reschedules only while playing, so start() restarts the chain.
	 */
	private void monitorPlaying() {
		if (player == null) {
			return;
		}

		if (mMoviePlayerAsset != null) {
			mMoviePlayerAsset.updateStateFromPlayer(this);
		}

		mHandler.removeMessages(WHAT_MONITOR_PLAYING);
		if (isSeeking()) {
			return;
		}

        if(isInPlaybackState()){

            int currentPos = this.getCurrentPosition();
            int duration = getDuration();
            long delay = PERIOD_MONITOR_PLAYING;
            Log.v(TAG, "monitorPlaying: currentPosition=" + currentPos +", duration=" + duration);
            if (currentPos > 0) {
                if (duration > 0 && (currentPos >= duration) && !(player.isCurrentWindowDynamic()))
                {
                    Log.v(TAG, "monitorPlaying: currentPosition over duration");
                    mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);
                }
            }

	        if (this.getCurrentState() == STATE_PLAYING
			        && getPlaybackRate() != 1.0f) {
		        if (isPlayingWithinDurationToResetPlaybackRate()) {
			        // Posting makes the listener run after this tick instead of inside it.
			        mHandler.post(new Runnable() {
				        @Override
				        public void run() {
                            ResetPlaybackRateListener aListener = null;
					        if (mResetplaybackRateListener != null) {
                                aListener = mResetplaybackRateListener.get();
					        }
							if(aListener != null) {
								aListener.onResetPlaybackRate();
							}
				        }
			        });
		        }
	        }

            if (isPlaying()) {
                // Periodic positions are always scaled by rate, unlike the other tracking events,
                // which scale only playlist content.
                mHandler.obtainMessage(WHAT_SEND_TRACKING, 4,
                        (int) (currentPos * getPlaybackRate())).sendToTarget();

                // Ticks land on whole seconds or on the end: 12300 of 600000 waits 700 ms, and
                // 599400 of 600000 waits 600 ms.
                if(currentPos > 0 && duration > 0) {
                    if(duration - currentPos < 1000) {
                        delay = duration - currentPos;
                    }else {
                        delay = 1000 - currentPos % 1000;
                    }
                }
                mHandler.sendEmptyMessageDelayed(WHAT_MONITOR_PLAYING, delay);
            }
        }
    }

	@Override
	public void setSurfaceHolder(SurfaceHolder sh) {
		// Must be set before prepare, which reports an error and returns without preparing if it
		// is missing.
		mSurfaceHolder = sh;
	}

	@Override
	public void skip() {
		Log.enter(TAG, "skip", "");
		if (isInPlaybackState()) {
			player.setPlayWhenReady(false);
			clearSurface();
			if (mCurrentState != STATE_IDLE && mCurrentState != STATE_PLAYBACK_COMPLETED) {
				setState(STATE_PLAYBACK_COMPLETED);
				Log.d(TAG, "WHAT_SEND_TRACKING");
				mHandler.obtainMessage(WHAT_SEND_TRACKING, 9, (int) (getCurrentPosition() * getPlaybackRate())).sendToTarget();
			}
		}
	}

	protected boolean isVideoSizeAvailable() {
		return (mVideoSize != null && mVideoSize.x > 0 && mVideoSize.y > 0);
	}

	@Override
	public void setPlayerControlListener(IPlayerControlListener listener) {
		mEventListener = new WeakReference<>(listener);
	}

	@Override
	public void setMetaDataListener(MoviePlayerInterface.MetaDataListener listener) {
		mMetaDataListener = new WeakReference<>(listener);
	}

	@Override
	public void setResetPlaybackRateListener(ResetPlaybackRateListener listener) {
		mResetplaybackRateListener = new WeakReference<>(listener);
	}

	@Override
	public MoviePlayerAsset getAsset() {
		return mMoviePlayerAsset;
	}

	/**
	 * Only below API 17 does this act: toggling the holder's pixel format refreshes the surface.
	 * Any failure is only logged.
	 */
	private void clearSurface() {
		Log.enter(TAG, "clearSurface", "");
		if (mSurfaceHolder != null) {
			try {
				if (Build.VERSION.SDK_INT < 17) {
					Log.d(TAG, "clearSurface root2");
					mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
					mSurfaceHolder.setFormat(PixelFormat.OPAQUE);
				}
			} catch (Throwable t) {
				Log.d(TAG, "Failed to reflesh holder", t);
			}
		}
	}

	@Override
	public Point getVideoSize() {
		return mVideoSize;
	}

	@Override
	public double getPlaybackRate() {
		// Falls back to the asset's rate until setPlaybackRate has been called.
		return playbackRate == -1 ? mMoviePlayerAsset.getPlaybackRate() : playbackRate;
	}

	@Override
	public void setPlaybackRate(float value) {
		Log.enter(TAG, "setPlaybackRate", "playbackRate="+value);
		PlaybackParameters playbackParameters = new PlaybackParameters(value, pitch);
		player.setPlaybackParameters(playbackParameters);
		playbackRate = value;
	}

	@Override
	public boolean isPlaybackRateAvailable() {
		return Build.VERSION.SDK_INT  >= 16;
	}


	@Override
	public int prepare() throws Exception {
		Log.enter(TAG, "prepare", "asset=" + mMoviePlayerAsset);

		if (mSurfaceHolder == null) {
			Log.e(TAG, "SurfaceHolder was not set yet");
			onError(new IllegalStateException("SurfaceHolder was not set"));
			return 0;
		}

        mediaDataSourceFactory = buildDataSourceFactory(true);
        Boolean preferExtensionDecoders = false;
        if (player == null) {
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            RenderersFactory renderersFactory =
                    new DefaultRenderersFactory(mContext, mDrmSessionManager);
            player = new SimpleExoPlayer(renderersFactory,trackSelector,new DefaultLoadControl()) {};
            player.addVideoListener(videoListener);

            // The asset's start position is requested before the source is prepared.
            if (mMoviePlayerAsset.getStartPosition() > 0) {
                player.seekTo(mMoviePlayerAsset.getStartPosition());
            }
            playerNeedsPrepare = true;

            eventLogger = new EventLogger(trackSelector);
            player.addListener(eventLogger);
            player.addListener(exoPlayerEventListener);
            // Registering this instance delivers ID3 frames to onMetadata.
            player.addMetadataOutput(this);
        }
        if (playerNeedsPrepare) {
            Uri uri = Uri.parse(mMoviePlayerAsset.getPath());
            MediaSource mediaSource = buildMediaSource(uri, null);
            player.prepare(mediaSource, true, true);
            playerNeedsPrepare = false;
        }
        player.setVideoSurfaceHolder(mSurfaceHolder);
        player.setPlayWhenReady(false);

        setState(STATE_PREPARING);
        notifyStatus(IPlayerStateChangedListener.PREPARING, 0, null);

        return 0;
	}

	/**
	 * The type comes from the extension or the last path segment: .m3u8 selects HLS, .mpd selects
	 * DASH, and other files go to the extractor source. The download version is checked first, so
	 * rejected local content throws before any source is built.
	 */
	private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        Log.enter(TAG, "buildMediaSource", "uri="+uri+" overrideExtension="+overrideExtension);

		int type = com.google.android.exoplayer2.util.Util.inferContentType(
				!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
						: uri.getLastPathSegment());

        checkDownloadVersion(uri, type);
		switch (type) {
			case TYPE_DASH:
				return createDashSource(uri);
			case TYPE_HLS:
				return createHlsSource(uri);
			case TYPE_OTHER:
				return new ExtractorMediaSource(uri, mediaDataSourceFactory,
						new DefaultExtractorsFactory(), mHandler,
						eventLogger);
			default:
				throw new IllegalStateException("Unsupported type: " + type);
		}
	}

    /**
     * Only local content (no scheme or file:) is checked; download versions above 3 throw, and
     * remote URIs pass unchecked.
     */
    private void checkDownloadVersion(Uri uri, int type) {
        Log.enter(TAG, "checkDownloadVersion", "type="+type + " uri="+uri);
        int version = 0;

        if(TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            version = DownloadVersion.getDownloadVersion(uri.getPath(), MediaType.judgeMediaContentTypeFromUri(uri.getPath()));
            Log.d(TAG, " version="+version);
            if(version > 3) {
                throw new IllegalStateException("Unsupported Download Version ");
            }
        }
    }

    /**
     * Local playlists read through the downloaded HLS factory; remote ones use the factory prepare
     * built.
     */
    private HlsMediaSource createHlsSource(Uri uri) {
        HlsMediaSource source;

        if(TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            // Strips the last segment, e.g. /data/movie/master.m3u8 becomes /data/movie/, and is
            // used only for logging here.
            String dirPath = uri.getPath().substring(0, uri.getPath().length() - uri.getLastPathSegment().length());
            Log.d(TAG, "Will load source from local: dirPath=" + dirPath);

            source = new HlsMediaSource(uri, buildDownloadedHlsDataSourceFactory(true, uri), mHandler,
                    new MediaSourceEventListener());
        }else{
            Log.d(TAG, "buildDataSourceFactory: Path=" + uri.getPath());
            source = new HlsMediaSource(uri, mediaDataSourceFactory, mHandler, new MediaSourceEventListener());
        }

        return source;
	}

    private DataSource.Factory buildDownloadedHlsDataSourceFactory(boolean useBandwidthMeter,
                                                                   Uri uri) {
        // Key and IV are read as Base64 strings from default shared preferences and handed,
        // decoded, to the downloaded HLS factory with the URI.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        byte[] mKey = Base64.decode(sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_Key), null), Base64.DEFAULT);
        byte[] mIv = Base64.decode(sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_IV), null), Base64.DEFAULT);

		return new DownloadedHlsDataSourceFactory(mContext,
				useBandwidthMeter ? BANDWIDTH_METER : null, buildHttpDataSourceFactory(useBandwidthMeter), uri, mKey, mIv);
	}

	private DashMediaSource createDashSource(Uri uri) {
        DashMediaSource source;
        // Local content swaps mediaDataSourceFactory for a downloaded-content factory, which feeds
        // the chunk source; the manifest loads from the content's directory.
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")){
            String dirPath = uri.getPath().substring(0, uri.getPath().length() - uri.getLastPathSegment().length());
            Log.d(TAG, "Will load source from local: dirPath=" + dirPath);

            mediaDataSourceFactory = buildDownloadedDataSourceFactory(true, uri);

            /*
             * Downloaded contents read their manifest through a
             * DataSourceFactory based on the local directory.
             */

		    source = new DashMediaSource(uri, buildDownloadedTrackDataSourceFactory(dirPath, null),
                    new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mHandler, new MediaSourceEventListener());
        }else{
            Log.d(TAG, "buildDataSourceFactory: Path=" + uri.getPath());

            // The manifest factory is built without the bandwidth meter, so manifest transfers are
            // not reported to it; chunks still go through the metered mediaDataSourceFactory.
            DataSource.Factory manifestDataSourceFactory = buildDataSourceFactory(false);
            source = new DashMediaSource(uri, manifestDataSourceFactory,
                    new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mHandler, new MediaSourceEventListener());
        }

        return source;
	}

	private DataSource.Factory buildDownloadedDataSourceFactory(boolean useBandwidthMeter, Uri uri) {
		return new DownloadedDataSourceFactory(mContext, useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter), uri);
	}
	/**
	 * DefaultDataSourceFactory serves file, asset and content URIs itself and hands http(s) to the
	 * HTTP factory built below.
	 */
	private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter){
		return new DefaultDataSourceFactory(mContext, useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
	}

	/**
	 * The bandwidth meter is optional; when it is given, transfers feed the shared estimate.
	 */
	private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        String userAgent = HttpTraffic.makeUserAgent(null);
        return new DefaultHttpDataSourceFactory(userAgent, useBandwidthMeter ? BANDWIDTH_METER : null );
	}

	private DownloadedManifestDataSourceFactory buildDownloadedTrackDataSourceFactory(String baseDirUri,
                                                                                      TransferListener listener) {
        Log.d(TAG, "buildDownloadedTrackDataSourceFactory");
        return new DownloadedManifestDataSourceFactory(baseDirUri, listener);
    }

	  @Override
      public void release() {
		Log.enter(TAG, "release",
                "state=" + mCurrentState + ", position=" + mCurrentPosition);
        mHandler.removeCallbacksAndMessages(null);

        if (player != null) {
            player.removeVideoListener(videoListener);
            player.removeListener(exoPlayerEventListener);
            if (eventLogger != null) {
                player.removeListener(eventLogger);
            }
            stop();
            player.release();
            player = null;
        }

        if (eventLogger != null) {
            eventLogger = null;
        }
        setState(STATE_IDLE);
        mSurfaceHolder = null;
        mCurrentPosition = -1;
        mDuration = DURATION_ILLEGAL;
        mVideoSize = null;

    }
    /**
     * Clears every queued message, including monitor ticks and pending tracking events, then drops
     * to IDLE. It flags the source for rebuild on the next prepare. The listener is called through
     * a post, so it never runs inside the player callback or method that failed.
     */
    protected void onError(final Exception e) {
        Log.enter(TAG, "onError", "error=" + e);
        mHandler.removeCallbacksAndMessages(null);
        setState(STATE_IDLE);
        playerNeedsPrepare = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                MoviePlayerInterface.ErrorListener aListener = null;
                if (mErrorListener != null) {
                    aListener = mErrorListener.get();
                }
                if(aListener != null) {
                    aListener.onError(MoviePlayerBasedExoPlayer.this, e);
                }
            }
        });
    }
    private static int inferContentType(Uri uri, String fileExtension) {
        String lastPathSegment = !TextUtils.isEmpty(fileExtension) ? "." + fileExtension
                : uri.getLastPathSegment();
        if (lastPathSegment == null){
            return TYPE_OTHER;
        }else if (lastPathSegment.endsWith(EXT_DASH)) {
            return TYPE_DASH;
        } else if (lastPathSegment.endsWith(EXT_HLS)) {
            return TYPE_HLS;
        } else {
            return TYPE_OTHER;
        }
    }
    private static final String EXT_DASH = ".mpd";
    private static final String EXT_HLS = ".m3u8";

    /**
     * Stores only positive sizes, so a zero-size report keeps the previous one. Then it either
     * triggers the prepared path at once or retries after a second.
     */
    private SimpleExoPlayer.VideoListener videoListener = new SimpleExoPlayer.VideoListener() {


        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                       float pixelWidthHeightRatio) {
            Log.enter(TAG, "onVideoSizeChanged", "width=" + width + ", height=" + height);

            if(width > 0 && height > 0){
                mVideoSize = new Point(width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyStatus(IPlayerStateChangedListener.VIDEO_SIZE_CHANGED, 0, null);
                    }
                });

            }

            if(isVideoSizeAvailable() == false) {
                mHandler.sendEmptyMessageDelayed(WHAT_WAIT_VIDEO_SIZE_AVAILABLE, 1000);
            }else{
                mHandler.sendEmptyMessage(WHAT_ON_VIDEO_SIZE_AVAILABLE);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            Log.enter(TAG, "onRenderedFirstFrame");
        }
    };
    /**
     * ENDED always leads to completion. During a seek, the first READY queues seek completion, and
     * the pending-message check stops repeated READY callbacks from queueing it twice.
     */
    private final Player.EventListener exoPlayerEventListener = new Player.EventListener() {

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.enter(TAG, "onLoadingChanged", "isLoading="+isLoading);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.enter(TAG, "onPlayerStateChanged", "playWhenReady=" + playWhenReady + " playbackState=" + playbackState);

			if (playbackState == Player.STATE_ENDED) {
                mHandler.sendEmptyMessage(WHAT_ON_COMPLETION);

			} else if (isSeeking()) {
				if (playbackState == Player.STATE_READY
						&& !mHandler.hasMessages(WHAT_ON_SEEK_COMPLETION)) {
					mHandler.sendEmptyMessage(WHAT_ON_SEEK_COMPLETION);
                }
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
                    && playbackState == Player.STATE_READY && !isVideoSizeAvailable()
                    && playWhenReady == false) {
				player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            Log.enter(TAG, "onRepeatModeChanged", "repeatMode=" + repeatMode);
        }

		@Override
		public void onTimelineChanged(Timeline timeline, Object manifest) {
			Log.enter(TAG, "onTimelineChanged");
		}

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.enter(TAG, "onTracksChanged");
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            Log.enter(TAG, "onPlayerError");
            // Playback errors go through onError, which drops to IDLE and marks the source for
            // rebuild.
            onError(e);
        }

        @Override
        public void onPositionDiscontinuity() {
            Log.enter(TAG, "onPositionDiscontinuity");
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.enter(TAG, "onPlaybackParametersChanged", "playbackParameters" + playbackParameters);
        }

    };

    @Override
    public void onVisibilityChange(int visibility) {

    }
  @Override
  public void seekToLivePosition(boolean isSendEvent){
	  if(player == null){
		  return;
	  }
        if (isSeeking()){
            // seek is running. Ignore this request.
            Log.d(TAG, "Seek operation is running");
            return;
        }
        if (isInPlaybackState())
        try {
			if (isSendEvent) {
				Timeline timeline = player.getCurrentTimeline();
				Timeline.Window window = timeline.getWindow(player.getCurrentWindowIndex(), new Timeline.Window());
				int _pos = (int) window.getDefaultPositionMs();
				IPlayerStateChangedListener.SeekOperation seekOp = new IPlayerStateChangedListener.SeekOperation(getCurrentPosition(), _pos, false);
				notifyStatus(IPlayerStateChangedListener.SEEK_START, 0, seekOp);
				mSeekOperation = seekOp;
				Log.d(TAG, "WHAT_SEEK_OPERATION");
			}
			player.seekToDefaultPosition();
		} catch (IllegalStateException e) {
			Log.d(TAG, "Failed to seek to default position", e);
			mSeekOperation = null;
			setState(STATE_IDLE);
			onError(e);
		}
    }

	@Override
	public boolean isPlayingWithinLiveWindow() {
		// Uses ExoPlayer's raw position, not the live-edge-relative value from getCurrentPosition.
		return (player != null && (isLive() || isDVR()) && player.getCurrentPosition() > 0);
	}

	@Override
	public boolean isPlayingWithinDurationToResetPlaybackRate() {
		if(player != null && isDVR() && isPlaybackRateAvailable()) {
			long currentPosition = player.getCurrentPosition();
			final long PLAYING_TIME_LIMIT_FOR_FLOOR_PLAYBACk_RATE = 30 * 1000; /* msec */
			final int PLAYING_DURATION_TIME = getDuration() - 30 * 1000;
			if (currentPosition < PLAYING_TIME_LIMIT_FOR_FLOOR_PLAYBACk_RATE || (PLAYING_DURATION_TIME < currentPosition)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Receives adaptive source load and format events and only logs them.
	 */
	private class MediaSourceEventListener implements AdaptiveMediaSourceEventListener {

		@Override
		public void onLoadStarted(DataSpec dataSpec,
                                  int dataType, int trackType,
                                  Format trackFormat, int trackSelectionReason,
                                  Object trackSelectionData,
                                  long mediaStartTimeMs,
                                  long mediaEndTimeMs, long elapsedRealtimeMs) {
            Log.enter(TAG, "onLoadStarted", "dataType=" + dataType + " dataSpec=" + dataSpec);
		}

		@Override
        public void onLoadCompleted(DataSpec dataSpec,
                                    int dataType, int trackType, Format trackFormat,
                                    int trackSelectionReason, Object trackSelectionData,
                                    long mediaStartTimeMs,
                                    long mediaEndTimeMs, long elapsedRealtimeMs,
                                    long loadDurationMs, long bytesLoaded) {
            Log.enter(TAG, "onLoadCompleted", "dataType=" + dataType + " uri="+dataSpec.uri);
		}

		@Override
        public void onLoadCanceled(DataSpec dataSpec,
                                   int dataType, int trackType, Format trackFormat,
                                   int trackSelectionReason, Object trackSelectionData,
                                   long mediaStartTimeMs,
                                   long mediaEndTimeMs, long elapsedRealtimeMs,
                                   long loadDurationMs, long bytesLoaded) {
            Log.enter(TAG, "onLoadCanceled", "dataType=" + dataType + " uri=" + dataSpec.uri);
		}

		@Override
        public void onLoadError(DataSpec dataSpec,
                                int dataType, int trackType, Format trackFormat,
                                int trackSelectionReason, Object trackSelectionData,
                                long mediaStartTimeMs,
                                long mediaEndTimeMs, long elapsedRealtimeMs,
                                long loadDurationMs, long bytesLoaded, IOException error,
                                boolean wasCanceled) {
            Log.enter(TAG, "onLoadError", "dataType=" + dataType + " uri="+dataSpec.uri);
		}

		@Override
		public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
            Log.enter(TAG, "onUpstreamDiscarded", "trackType=" + trackType);
		}

		@Override
        public void onDownstreamFormatChanged(int trackType, Format trackFormat,
                                              int trackSelectionReason, Object trackSelectionData,
                                              long mediaTimeMs) {
            Log.enter(TAG, "onDownstreamFormatChanged", "trackType=" + trackType);
		}
	}

  /**
   * Each ID3 text information frame becomes its own single-entry map from description to value,
   * posted to the listener; other entry types are ignored. The position passed is read when the
   * post runs, not when the frame arrived.
   */
  @Override
  public void onMetadata(Metadata metadata) {
	  Log.d(TAG,"onMetadata");
	  if(metadata == null){
		  return;
	  }
	  for (int i = 0; i < metadata.length(); i++) {
		  Metadata.Entry entry = metadata.get(i);
		  if (entry instanceof TextInformationFrame) {
			  TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
				  Log.d(TAG, "Metadata id=" + textInformationFrame.id
						  + ", description=" + textInformationFrame.description
						  + ", value=" + textInformationFrame.value);
				  final Map<String,String> txxx = new HashMap<>();
				  txxx.clear();
				  txxx.put(textInformationFrame.description, textInformationFrame.value);
				  mHandler.post(new Runnable() {
					  @Override
					  public void run() {
                          MoviePlayerInterface.MetaDataListener aListener = null;
						  if(mMetaDataListener != null){
                              aListener = mMetaDataListener.get();
						  }
						  if(aListener != null) {
							  aListener.onUserDefinedMetaData(txxx, getCurrentPosition());
						  }
					  }
				  });
		  }
	  }
  }
}
