/*
 * Feeds player events into an AnalyticsPlugin session. startProcess builds the plugin from a
 * MediaAnalyticsConfig, sends ids and custom data, and opens a session with mPluginCallBacks. The
 * plugin polls these callbacks for position, length, URL, video size and live or playing state,
 * read from a player held only weakly. The handle methods forward events only while a plugin
 * exists. Completion, backgrounding and app close drop the plugin and reset mIsPlayedOnce, so the
 * next startProcess opens a new session.
 */
package jp.co.welnono.ulizaplayer.akamai;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.akamai.android.analytics.AnalyticsPlugin;
import com.akamai.android.analytics.EndReasonCodes;
import com.akamai.android.analytics.PluginCallBacks;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MediaAnalyticsAdapter extends PlayerControlListenerHelper {
	private static final String TAG = "MediaAnalytics";
	/**
	 * Text metrics the player cannot supply are reported as "-", numeric ones as 0.
	 */
	private static final String _PLUGIN_DEFAULT_VALUE_STRING = "-";
	private static final int _PLUGIN_DEFAULT_VALUE_INT = 0;

	private final MediaAnalyticsConfig mConfig;
	private final Context mContext;
	private AnalyticsPlugin mMediaAnalyticsPlugin;
	private final Object mMedianAnalyticsLock = new Object();

	private WeakReference<MoviePlayerInterface> mMoviePlayerRef = null;
	/**
	 * Marks whether the session's first play was sent; the first play goes out as handlePlay with
	 * contentLength, later plays as resume.
	 */
	private boolean mIsPlayedOnce = false; 
	// Cached once positive and cleared when a new session starts.
	private int duration = 0;

	/**
	 * Each callback falls back to its default when the player has been collected or reports a
	 * nonpositive value.
	 */
	private final PluginCallBacks mPluginCallBacks = new PluginCallBacks() {
		@Override public float streamHeadPosition() {
			float currentPosition = 0.0f;
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null){
				final int pos = player.getCurrentPosition();
				// Zero or negative positions are reported as 0.
				if(pos > 0) {
					currentPosition = pos;
				}
			}
			return currentPosition;
		}
		@Override public float streamLength() {
			float dur = 0.0f;
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null){
				// The player is queried only until it reports a positive length, which is then
				// cached; for example 0 during preparation is not cached, but a later 120000 is,
				// and getDuration is not called again.
				if(duration <= 0) {
					duration = player.getDuration();
				}
				if(duration > 0){
					dur = duration;
				}
			}
			return dur;
		}
		@Override public long bytesLoaded() { return _PLUGIN_DEFAULT_VALUE_INT; }
		@Override public float playBackRate() { return _PLUGIN_DEFAULT_VALUE_INT; }
		@Override public float getFps() { return _PLUGIN_DEFAULT_VALUE_INT; }
		@Override public int droppedFrames() { return _PLUGIN_DEFAULT_VALUE_INT; }
		@Override public String streamURL() {
			String path = _PLUGIN_DEFAULT_VALUE_STRING;
			final MoviePlayerInterface player = getMoviePlayer();
			if( player != null && player.getAsset() != null) {
				path = player.getAsset().getPath();
			}
			return path;
		}
		@Override public String serverIP() { return _PLUGIN_DEFAULT_VALUE_STRING; }
		@Override public String videoSize() {
			String vid_size =_PLUGIN_DEFAULT_VALUE_STRING;
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null){
				final Point videosize = player.getVideoSize();
				if(videosize != null && videosize.x > 0 && videosize.y > 0){
					// For example, a 1280 by 720 video gives "1280x720".
					vid_size = String.format("%dx%d", videosize.x, videosize.y);
				}
			}
			return vid_size;
		}

		@Override public boolean isLive() {
			boolean isLive = false;
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null){
				// Read live on each call, not from the cache, so a player that has not yet
				// reported a length counts as live.
				if (player.getDuration() <= 0){
					isLive = true;
				}
			}
			return isLive;
		}
		@Override public boolean isPlaying() {
			boolean isPlaying = false;
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null){
				isPlaying = player.isPlaying();
			}
			return isPlaying;
		}
		@Override public String viewSize() { return _PLUGIN_DEFAULT_VALUE_STRING; }
	};

	@SuppressWarnings("unused")
	private MediaAnalyticsAdapter() {
		throw new IllegalStateException("default constructor not supported");
	}

	/**
	 * A null context or config throws IllegalStateException.
	 */
	public MediaAnalyticsAdapter(final Context applicationContext, final MediaAnalyticsConfig config) {
		if(applicationContext != null){
			mContext = applicationContext;
		}else{
			throw new IllegalStateException("Context must not be null");
		}
		if(config != null){
			mConfig = config;
		}else{
			throw new IllegalStateException("config must not be null");
		}
	}

	private MoviePlayerInterface getMoviePlayer() {
		return mMoviePlayerRef != null? mMoviePlayerRef.get() : null;
	}

	/**
	 * An empty config path leaves the plugin null, so every handle method does nothing. A call
	 * made while a plugin exists only replaces the player reference and does not start a new
	 * session.
	 */
	public synchronized void startProcess(final MoviePlayerInterface player) {
		logEnter("startProcess");

		if(TextUtils.isEmpty(mConfig.getConfigPath())){
			logd("Cancel initializing AnalyticsPlugin since the configPath is empty");
			mMediaAnalyticsPlugin = null;
		} else {
			mMoviePlayerRef = new WeakReference<MoviePlayerInterface>(player);
			if(mMediaAnalyticsPlugin != null) {
				logd("Cancel initializing AnalyticsPlugin since initialized already");
			} else {	
				if(!TextUtils.isEmpty(mConfig.getViewerId())){
					logd("Set AnalyticsPlugin ViewerId: " + mConfig.getViewerId());
					// The viewer id is set on the AnalyticsPlugin class before the instance is
					// created.
					AnalyticsPlugin.setViewerId(mConfig.getViewerId());
				}

				logd("Init AnalyticsPlugin with configPath: " + mConfig.getConfigPath());
				mMediaAnalyticsPlugin = new AnalyticsPlugin(mContext, mConfig.getConfigPath());
				if(!mConfig.getCustomData().isEmpty()) {
					for (final String key : mConfig.getCustomData().keySet()){
						String value = mConfig.getCustomData().get(key);
						// Null or empty custom values are sent as "-".
						if(TextUtils.isEmpty(value)){
							value = "-";
						}
						logd("Set AnalyticsPlugin setData: key="+key + " value="+value);
						mMediaAnalyticsPlugin.setData(key, value);
					}
				}
				if(!TextUtils.isEmpty(mConfig.getPlayerId())){
					logd("Set AnalyticsPlugin PlayerId: " + mConfig.getPlayerId());
					mMediaAnalyticsPlugin.setData("playerId", mConfig.getPlayerId());
				}
				if(!TextUtils.isEmpty(mConfig.getUserAgent())){
					logd("Set AnalyticsPlugin Device: " + mConfig.getUserAgent());
					mMediaAnalyticsPlugin.setData("device", mConfig.getUserAgent());
				}
				// contentType is sent as the enum's full text, such as "HTTP Live Streaming".
				if(mConfig.getContentType() != MediaAnalyticsConfig.ContentType.UNKNOWN){
					logd("Set AnalyticsPlugin ContentType: " + mConfig.getContentType().toString());
					mMediaAnalyticsPlugin.setData("contentType", mConfig.getContentType().toString());
				}
				logd("Call AnalyticsPlugin handleSessionInit");
				// Clears the cached length so streamLength reads it fresh from the new player.
				duration = 0;
				mMediaAnalyticsPlugin.handleSessionInit(mPluginCallBacks, false);
			}
		}
	}

	/**
	 * Nothing is sent without both a plugin and a player, and mIsPlayedOnce stays false, so a
	 * later play still counts as the first. For example, a duration of 95000 is sent as
	 * contentLength "95000" before handlePlay.
	 */
	public synchronized void handlePlay() {
		logEnter("startProcess");
		if(mMediaAnalyticsPlugin != null) {
			final MoviePlayerInterface player = getMoviePlayer();
			if(player != null) {
				if(mIsPlayedOnce) {
					logd("Call AnalyticsPlugin handleResume");
					mMediaAnalyticsPlugin.handleResume(false);
				} else {
					// This local shadows the field and does not fill the streamLength cache.
					final int duration = player.getDuration();
					if(duration > 0){
						mMediaAnalyticsPlugin.setData("contentLength", Long.toString(duration));
					}
					logd("Call AnalyticsPlugin handlePlay");
					mMediaAnalyticsPlugin.handlePlay();
					mIsPlayedOnce = true;
				}
			}
		}
	}

	public synchronized void handlePause() {
		logd("Enter handlePause");
		logEnter("Enter startProcess");
		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handlePause");
			mMediaAnalyticsPlugin.handlePause();
		}
	}

	public synchronized void handleResume() {
		logd("Enter handleResume");
		logEnter("Enter startProcess");
		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handleResume");
			mMediaAnalyticsPlugin.handleResume(false);
		}
	}

	/**
	 * The static close call is made even when no plugin exists, and state is always cleared.
	 */
	public synchronized void handleStopByApplicationClosed() {
		logd("Enter handleStopByApplicationClosed");
		logd("Call AnalyticsPlugin handleApplicationClose");
		AnalyticsPlugin.handleApplicationClose();
		mMediaAnalyticsPlugin = null;
		mIsPlayedOnce = false;
	}

	/**
	 * Once the plugin is dropped, events after returning to the foreground are ignored until
	 * startProcess runs again.
	 */
	public synchronized void handleStopByApplicationEnteredBackground() {
		logd("Enter handleStopByApplicationEnteredBackground");
		logEnter("Enter startProcess");

		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handleEnterBackground");
			mMediaAnalyticsPlugin.handleEnterBackground();
			mMediaAnalyticsPlugin = null;
			mIsPlayedOnce = false;
		}
	}

	/**
	 * Reports the end of play with the Play_End_Detected reason, then clears the session state.
	 */
	public synchronized void handleCompletion() {
		logd("Enter handleCompletion");
		logEnter("Enter startProcess");
		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handlePlayEnd");
			mMediaAnalyticsPlugin.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
			mMediaAnalyticsPlugin = null;	
			mIsPlayedOnce = false;
		}
	}

	private void logd(final String message){
		Log.d(TAG, message);
	}

	private void logEnter(final String methodName){
		Log.enter(TAG, methodName, "");
	}

	/**
	 * Seek positions are passed to the plugin unchanged.
	 */
	public synchronized void handleSeekStart(final int seekFrom) {
		logd("Enter handleSeekStart: seekFrom=" + seekFrom);
		logEnter("Enter startProcess");
		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handleSeekStart: seekFrom=" + seekFrom);
			mMediaAnalyticsPlugin.handleSeekStart(seekFrom);
		}
	}

	public synchronized void handleSeekEnd(final int seekPosition) {
		logd("Enter handleSeekEnd: seekPosition=" + seekPosition);
		logEnter("Enter startProcess");
		if(mMediaAnalyticsPlugin != null) {
			logd("Call AnalyticsPlugin handleSeekEnd: seekPosition=" + seekPosition);
			mMediaAnalyticsPlugin.handleSeekEnd(seekPosition);
		}
	}
}
