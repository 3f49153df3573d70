/*
 * Connects a movie player to the Akamai media analytics plugin. startProcess builds an
 * AnalyticsPlugin from MediaAnalyticsConfig and opens a session, and the handle methods pass
 * player events to it: play, pause, resume, seek, end, background and app close. The plugin reads
 * position, duration, URL and video size back through mPluginCallBacks, which reaches the player
 * through a weak reference. Event methods do nothing while no plugin exists. Completion and
 * backgrounding drop the plugin and reset the first-play flag, and app close does so as well, so
 * events are reported again only after the next startProcess.
 */
package jp.co.welnono.ulizaplayer.analytics;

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

public class MediaAnalyticsAdapter extends PlayerControlListenerHelper
{
	private static final String TAG = "MediaAnalytics";

	private static final int _PLUGIN_DEFAULT_VALUE_INT = 0;
	private static final String _PLUGIN_DEFAULT_VALUE_STRING = "-";

	private final Object mMedianAnalyticsLock = new Object();

	private AnalyticsPlugin mMediaAnalyticsPlugin;
	private final Context mContext;
	private final MediaAnalyticsConfig mConfig;
	/**
	 * Null until startProcess runs with a non-empty config path.
	 */
	private WeakReference<MoviePlayerInterface> mMoviePlayerRef = null;
	/**
	 * Decides whether handlePlay sends a play or a resume; cleared whenever the plugin is dropped.
	 */
	private boolean mIsPlayedOnce = false;
	// Cached from the first positive duration of a session and cleared when a new session
	// starts. A zero or negative value is queried again on each call.
	private int duration=0;

	/**
	 * Throws so that every instance gets a context and config through the public constructor.
	 */
	private MediaAnalyticsAdapter() {
		throw new IllegalStateException("default constructor not supported");
	}

	public MediaAnalyticsAdapter(Context applicationContext,
			MediaAnalyticsConfig config) {
		// Checked up front so later code can use mContext and mConfig without null checks.
		if (null == applicationContext) {
			throw new IllegalStateException("Context must not be null");
		}
		if (null == config) {
			throw new IllegalStateException("config must not be null");
		}

		this.mContext = applicationContext;
		this.mConfig = config;
	}

	/**
	 * MoviePlayerを返します<br>
	 * {@link MediaAnalyticsAdapter#startProcess(MoviePlayerInterface)} で指定した {@link MoviePlayerInterface} を返します
	 * @return {@link MoviePlayerInterface} 設定済みの{@link MoviePlayerInterface}
	 */
	private MoviePlayerInterface getMoviePlayer() {
		// Null both before startProcess sets a reference and after the player has been collected,
		// so every caller checks.
		MoviePlayerInterface result = null;
		if(null != mMoviePlayerRef) {
			result = mMoviePlayerRef.get();
		}
		return result;
	}


	/**
	 * The plugin calls these to read player state; each one falls back to 0 or "-" when there is
	 * no player.
	 */
	private final PluginCallBacks mPluginCallBacks = new PluginCallBacks() {


		@Override
		public float streamHeadPosition() {
			float result = 0;
			MoviePlayerInterface player = getMoviePlayer();

			if(null != player) {

				int currentPositionMillis = player.getCurrentPosition();
				// Zero or negative positions are reported as 0.
				if(currentPositionMillis > 0) {
					result = currentPositionMillis;
				}
			}
			return result;
		}

		@Override
		public float streamLength() {
			float result = 0;
			MoviePlayerInterface player = getMoviePlayer();
			if(null != player) {
				// The player is queried only while the cached value is not positive; if it first
				// gives -1 the result is 0 and the next call asks again, and once it gives 120000
				// that value is reused until startProcess resets it.
				if(0 >= duration)
				{
					duration = player.getDuration();
				}
				if(0 < duration) {
					result = duration;
				}
			}
			return result;
		}

		// Values this adapter does not measure are reported as the plugin defaults 0 or "-".
		@Override
		public float getFps() {
			return _PLUGIN_DEFAULT_VALUE_INT;
		}

		@Override
		public String streamURL() {
			MoviePlayerInterface player = getMoviePlayer();
			if(null != player && null != player.getAsset()) {
				return player.getAsset().getPath();
			}
			return _PLUGIN_DEFAULT_VALUE_STRING;
		}

		@Override
		public boolean isLive() {
			MoviePlayerInterface player = getMoviePlayer();
			// Returns true only when a player exists and reports no positive duration.
			if(null == player || 0 < player.getDuration()) {
				return false;
			}
			return true;
		}

		@Override
		public String videoSize() {
			MoviePlayerInterface player = getMoviePlayer();
			if(null == player) {
				return _PLUGIN_DEFAULT_VALUE_STRING;
			}

			Point videoSize = player.getVideoSize();
			// Missing or non-positive dimensions give "-"; a 1280 by 720 video gives "1280x720".
			if(null == videoSize || 0 >= videoSize.x || 0 >= videoSize.y) {
				return _PLUGIN_DEFAULT_VALUE_STRING;
			}
			else
			{
				return String.format("%dx%d", videoSize.x, videoSize.y);
			}
		}

		@Override
		public String viewSize() {
			return _PLUGIN_DEFAULT_VALUE_STRING;
		}

		@Override
		public long bytesLoaded() {
			return _PLUGIN_DEFAULT_VALUE_INT;
		}

		@Override
		public String serverIP() {
			return _PLUGIN_DEFAULT_VALUE_STRING;
		}

		@Override
		public float playBackRate() {
			return _PLUGIN_DEFAULT_VALUE_INT;
		}

		@Override
		public int droppedFrames() {
			return _PLUGIN_DEFAULT_VALUE_INT;
		}

		@Override
		public boolean isPlaying() {
			MoviePlayerInterface player = getMoviePlayer();
			if(null == player) {
				return false;
			}
			return player.isPlaying();
		}
	};

	public synchronized void startProcess(MoviePlayerInterface player) {
		logEnter("startProcess");
		// 未初期化状態以外はなにもしない
		if(TextUtils.isEmpty(this.mConfig.getConfigPath())) {
			// With no config path the plugin is cleared, so every event method becomes a no-op,
			// and the player reference is left as it was.
			logd(("Cancel initializing AnalyticsPlugin since the configPath is empty"));
			// 未設定の場合は、 nullにセット
			this.mMediaAnalyticsPlugin = null;
		}
		else {
			// Replaced on every call with a config path, even when a plugin already exists.
			mMoviePlayerRef = new WeakReference<MoviePlayerInterface>(player);
			// An existing plugin is kept, so repeated calls do not open a second session.
			if(null == this.mMediaAnalyticsPlugin) {
				if (!TextUtils.isEmpty(this.mConfig.getViewerId())) {
					logd("Set AnalyticsPlugin ViewerId: " + this.mConfig.getViewerId());
					// The viewer ID is set statically before the plugin is constructed.
					AnalyticsPlugin.setViewerId(this.mConfig.getViewerId());
				}

				logd("Init AnalyticsPlugin with configPath: " + this.mConfig.getConfigPath());
				this.mMediaAnalyticsPlugin = new AnalyticsPlugin(this.mContext,
						this.mConfig.getConfigPath());

				// カスタムデータを設定
				if (!this.mConfig.getCustomData().isEmpty()) {
					// Empty or null values are sent as "-".
					for (String key : this.mConfig.getCustomData().keySet()) {
						String value = this.mConfig.getCustomData().get(key);
						if (TextUtils.isEmpty(value)) {
							value = _PLUGIN_DEFAULT_VALUE_STRING;
						}
						logd("Set AnalyticsPlugin setData: key=" + key + " value=" + value);
						this.mMediaAnalyticsPlugin.setData(key, value);
					}
				}
				if (!TextUtils.isEmpty(this.mConfig.getPlayerId())) {
					logd("Set AnalyticsPlugin PlayerId: " + this.mConfig.getPlayerId());
					this.mMediaAnalyticsPlugin.setData("playerId", this.mConfig.getPlayerId());
				}
				if (!TextUtils.isEmpty(this.mConfig.getUserAgent())) {
					logd("Set AnalyticsPlugin Device: " + this.mConfig.getUserAgent());
					this.mMediaAnalyticsPlugin.setData("device", this.mConfig.getUserAgent());
				}
				if (this.mConfig.getContentType() != MediaAnalyticsConfig.ContentType.UNKNOWN) {
					logd("Set AnalyticsPlugin ContentType: " + this.mConfig.getContentType().toString());
					this.mMediaAnalyticsPlugin.setData("contentType", this.mConfig.getContentType().toString());
				}

				logd("Call AnalyticsPlugin handleSessionInit");
				// Cleared before the session starts so streamLength queries the new player instead
				// of reusing the last session's duration.
				duration = 0;
				this.mMediaAnalyticsPlugin.handleSessionInit(mPluginCallBacks, false);
			}
			else {
				logd("Cancel initializing AnalyticsPlugin since initialized already");
			}
		}
	}

	public synchronized void handlePlay() {
		logEnter("startProcess");
		if (null != this.mMediaAnalyticsPlugin) {
			MoviePlayerInterface player = getMoviePlayer();
			if(null == player) {
				// Without a player nothing is reported and mIsPlayedOnce stays false, so the next
				// call still sends a first play.
				return;
			}

			// Only the first play of a session sends handlePlay with contentLength; later plays
			// send handleResume.
			if(mIsPlayedOnce) {
				logd(("Call AnalyticsPlugin handleResume"));
				this.mMediaAnalyticsPlugin.handleResume(false);
			} else {
				// This local shadows the cached field and is read fresh from the player; only a
				// positive value is sent, e.g. 90000 becomes "90000".
				int duration = player.getDuration();
				if(duration>0) {
					this.mMediaAnalyticsPlugin.setData("contentLength", Long.toString(duration));
				}
				logd(("Call AnalyticsPlugin handlePlay"));
				this.mMediaAnalyticsPlugin.handlePlay();
				this.mIsPlayedOnce = true;
			}
		} // else do nothing
	}

	public synchronized void handlePause() {
		logd("Enter handlePause");

		logEnter("Enter startProcess");

		if (this.mMediaAnalyticsPlugin != null) {
			logd(("Call AnalyticsPlugin handlePause"));
			this.mMediaAnalyticsPlugin.handlePause();
		}
	}

	public synchronized void handleResume() {
		logd("Enter handleResume");

		logEnter("Enter startProcess");
		if (this.mMediaAnalyticsPlugin != null ) {

			logd(("Call AnalyticsPlugin handleResume"));
			this.mMediaAnalyticsPlugin.handleResume(false);
		}
	}

	public synchronized void handleStopByApplicationClosed() {
		logd("Enter handleStopByApplicationClosed");
		{
			logd(("Call AnalyticsPlugin handleApplicationClose"));
			// Called even when no plugin exists, since the call is static.
			AnalyticsPlugin.handleApplicationClose();

			this.mMediaAnalyticsPlugin = null;
			mIsPlayedOnce = false;
		}
	}

	public synchronized void handleStopByApplicationEnteredBackground() {
		logd("Enter handleStopByApplicationEnteredBackground");

		logEnter("Enter startProcess");
		//保持しているPluginがnullの場合は何もしない
		if (null != this.mMediaAnalyticsPlugin) {

			logd(("Call AnalyticsPlugin handleEnterBackground"));
			// The plugin is dropped after backgrounding, so returning to the foreground needs a
			// new startProcess.
			this.mMediaAnalyticsPlugin.handleEnterBackground();

			this.mMediaAnalyticsPlugin = null;
			mIsPlayedOnce = false;
		}
	}

	public synchronized void handleCompletion() {
		logd("Enter handleCompletion");

		logEnter("Enter startProcess");
		if (null != this.mMediaAnalyticsPlugin) {
			logd(("Call AnalyticsPlugin handlePlayEnd"));
			// Ends the session with the Play_End_Detected reason, after which the plugin is
			// dropped.
			this.mMediaAnalyticsPlugin
					.handlePlayEnd(EndReasonCodes.Play_End_Detected.toString());
			this.mMediaAnalyticsPlugin = null;
			mIsPlayedOnce = false;
		}
	}

	/**
	 * @param message ログに出力するメッセージ
	 * Log#d(String, String)のラッパーメソッド
	 */
	private void logd(String message) {
		Log.d(TAG, message);
	}

	/**
	 * @param methodName メソッド名
	 * Log.enterのラッパーメソッド
	 */
	private void logEnter(String methodName) {
		Log.enter(TAG, methodName, "");
	}

	public synchronized void handleSeekStart(int seekFrom) {
		logd("Enter handleSeekStart: seekFrom=" + seekFrom);

		logEnter("Enter startProcess");
		if (this.mMediaAnalyticsPlugin != null) {

			logd(("Call AnalyticsPlugin handleSeekStart: seekFrom=" +  seekFrom));
			// seekFrom is passed on unchanged.
			this.mMediaAnalyticsPlugin.handleSeekStart(seekFrom);
		}
	}

	public synchronized void handleSeekEnd(int seekPosition) {
		logd("Enter handleSeekEnd: seekPosition=" + seekPosition);

		logEnter("Enter startProcess");
		if (this.mMediaAnalyticsPlugin != null) {

			logd(("Call AnalyticsPlugin handleSeekEnd: seekPosition=" +  seekPosition));
			this.mMediaAnalyticsPlugin.handleSeekEnd(seekPosition);
		}
	}
}
