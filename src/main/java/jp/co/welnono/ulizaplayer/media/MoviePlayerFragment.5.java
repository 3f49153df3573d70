package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.ViewGroup;
import android.widget.ImageButton;
import java.io.StringReader;
import java.security.cert.Extension;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;

/**
 * Hosts the movie player and forwards ad and content playback events to the trackers, to analytics
 * and to the JS callback. It also acts as the companion ad slot.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
	
	protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

	private MoviePlayerParam mMoviePlayerParam;

    private AnalyticsGA mAnalyticsGA;
    private MoviePlayerInterface mPlayer;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;
    private MediaAnalyticsAdapter mMediaAnalytics;
    private ClickThroughHandler mClickThroughHandler;
    private VideoTracker mCurrentMediaTracker;
    private ContentVideoTracker mContentVideoTracker;
    
    private CompanionAdTrackerAdapter mCompanionAdTracker;
    
    private AdControllerManagerInterface mAdControllerManager;
    private AdManagerInterface mAdManager;
    
    private Handler mHandler;
    
    // MovieControllerViewの表示中フラグ
    private boolean mIsMovieControllerVisible = false;
    private MovieControllerView mMovieControllerView;
    
	/**
	 * -1 means no playback rate has been set yet.
	 */
	private float currentPlaybackRate = -1;
	
    /**
     * Receives events for both ads and content. isPlayingContentVideo() decides which path each
     * event takes.
     */
    AdEventListener mAdEventListener = new AdEventListener() {

    	private String TAG_AdEventListener = "AdEventListener";
    	
        @Override
        public void onStart(IPlayerControlListener.PlayerControlEvent event) {
        	Log.enter(TAG_AdEventListener, "onStart", "");
        	
			// 本編動画であればハンドリング
			if (isPlayingContentVideo()) {
				if(mMediaAnalytics != null) {
					mMediaAnalytics.handlePlay();
				}
			}
			if(mCurrentMediaTracker != null){
				mCurrentMediaTracker.sendStartEvent(event.msec);
			}
			
        	if (mAnalyticsGA != null) {
        		mAnalyticsGA.mIsPlaying = false;
        	}
        	
        	if (mPlayerFragmentCallback != null) {
				if (isPlayingContentVideo()) {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
				} else {
					// For ad playback, "play" is reported only when the position is not 0. A
					// resumed ad is reported this way, but the first start of an ad is not.
					if (mPlayer != null && mPlayer.getCurrentPosition() != 0) {
						mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
					}
				}
        	}
			
        	// MediaController表示
            showMovieController();
        }


        @Override
        public void onStop(IPlayerControlListener.PlayerControlEvent event) {
        	
			Log.enter(TAG_AdEventListener, "onStop", "");
			
    		if (mCurrentMediaTracker != null) {
                // When the player is closing, a stop is sent to the tracker. Otherwise it counts
                // as a pause, and the JS side is told "pause".
                if (isPlayerClosing()) {
                	mCurrentMediaTracker.sendStopEvent(event.msec);
                }else{
                	mCurrentMediaTracker.sendPauseEvent(event.msec);
                	
                	if (mPlayerFragmentCallback != null) {
                		mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                	}
                }

                // If an ad is playing while the player closes, the content tracker also gets a
                // stop at the last content position. This happens only if the content has played
                // at least once.
                if(isPlayerClosing() && mContentVideoTracker != null &&
                	mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce()) {
                	mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
				
            }
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event) {
        	
        	Log.enter(TAG_AdEventListener, "onCompletion", "");
        	
        	// 本編動画に対してハンドリング
        	if (mCurrentMoviePlayerAsset == mContentVideoAsset && mMediaAnalytics != null) {
        		mMediaAnalytics.handleCompletion();
        	}
			if (mCurrentMediaTracker != null) {
				mCurrentMediaTracker.sendCompleteEvent(event.msec);
			}

	        if (mAnalyticsGA != null) {
        		mAnalyticsGA.mIsPlaying = true;
        	}

	        // ContentVideo再生終了
			if (mPlayerFragmentCallback != null) {
				if (isPlayingContentVideo()) {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
					if (mContentVideoAsset != null) {
						// After the content finishes, its stored video size is reset to 0x0.
						mContentVideoAsset.setVideoSize(new Point(0, 0));
					}
				} else {
					mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
				}
			}
			
            // The player is released before the next ad query, so the next playback starts from a
            // released player.
            releasePlayer();
			queryAd();
        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG_AdEventListener, "onSkip", "");
        	
			if(mCurrentMediaTracker != null){
				mCurrentMediaTracker.sendSkipEvent(event.msec);
			}
			
        	if (mAnalyticsGA != null) {
        		mAnalyticsGA.mIsPlaying = true;
        	}
        	
	        // Playerの解放
            releasePlayer();
            // As with completion, a skip releases the player before querying for the next ad.
            queryAd();
        }

        @Override
        public void onPause(IPlayerControlListener.PlayerControlEvent event) {
			Log.enter(TAG_AdEventListener, "onPause", "");
			// MovieControllerViewをタイムアウトなしで表示
			showMovieController(-1);
			
			// The IMA branch dereferences mMovieControllerView without a null check, so the
			// controller view must exist before an IMA ad can pause.
			if(mAdManager != null && mAdManager.isIMA()){
				// IMAの広告動画再生時は[Play]ボタンを表示する
				mMovieControllerView.togglePlayPauseButtonImage(false);
				mMovieControllerView.togglePlayPauseButtonVisibility(true);
				mIsMovieControllerVisible = true;
				// [Play][Pause]ボタンを最前面に表示
				ImageButton playPauseButton = mMovieControllerView.getPlayPauseButton();
		        // The button must be detached first, because Android refuses to add a view that
		        // already has a parent. Re-adding it at the last index draws it above its
		        // siblings.
		        ViewGroup parent = (ViewGroup) playPauseButton.getParent();
		        if (parent != null) {
		            parent.removeView(playPauseButton);
		        }
		        mMovieControllerView.addView(playPauseButton, mMovieControllerView.getChildCount());
			}
			
        	if (isPlayingContentVideo()) {
				if (mContentVideoTracker != null) {
					mContentVideoTracker.sendPauseEvent(event.msec);
				}
			}
            
            if (mPlayerFragmentCallback != null) {
            	mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
        }
        
        @Override
        public void error() {
        	Log.enter(TAG_AdEventListener, "error", "");
            
        	handleNextPlayback();
        }

        @Override
        public void loaded(Ad ad) {
			Log.enter(TAG_AdEventListener, "loaded", "" + ad);

			// Ads that arrive while the fragment is not resumed are not pulled.
			if (isResumed()) {
				pullAd(ad);
			}
        }

		@Override
		public void pauseContent() {
			Log.enter(TAG_AdEventListener, "pauseContent", "");
			
			// Content is paused for IMA only while it has not completed and a player exists.
			if(!isContentVideoCompleted() && mAdManager != null && mAdManager.isIMA() && mPlayer != null){
				// IMA広告の再生が開始したらContentを一時停止する
				mPlayer.pause();
				// [Loading]を表示
				toggleProgressDialog(true);
				// MovieControllerViewは非表示にする
				hideMovieController();
			}
		}

		@Override
		public void resumeContent() {
			Log.enter(TAG_AdEventListener, "resumeContent", "");
			
			handleNextPlayback();
		}
		
		@Override
		public void completionAllAd() {
			Log.enter(TAG_AdEventListener, "completionAllAd", "");
			// 次のPlaybackを再生
			handleNextPlayback();
		}
		
		@Override
		public void error(int errorType, Extension e) {
			Log.enter(TAG_AdEventListener, "error:" + e, "");
			
			switch (errorType) {
			// 広告動画再生時のPlayerエラー
			case 1:
				if(mPlayer == null || mPlayer.getAsset() == null){
					// Playerのリソースが解放済みの場合は再生準備(WHAT_PREPARE_PLAYER)をやり直す
					if(!mHandler.hasMessages(3)){
						Log.d(TAG, "WHAT_PREPARE_PLAYER 6");
						mHandler.sendEmptyMessage(3);
					}
				}else{
					if(mPlayer.getCurrentState() == 4){
						// 一時停止中のPlayerは明示的にstart()を実行する
						mPlayer.start();
					}
					
				}
				break;
			default:
				break;
			}
		}

		@Override
		public boolean isResumedFragment() {
			return isResumed();
		}
		
		@Override
		public ViewGroup getCompanionView() {
			Log.enter(TAG_AdEventListener, "getCompanionView", "");
			
			ViewGroup companionView = null;
			if (mMoviePlayerParam != null) {
				// In fullscreen mode no companion view is offered, so companions are not shown.
				companionView = mMoviePlayerParam.isFullscreenMode() ? null : mAdControllerManager.getCompanionAdView();
			}
			return companionView;
		}
		@Override
		public void showCompanionByIMA(int companionWidth, int companionHeight){
			Log.enter(TAG_AdEventListener, "showCompanionByIMA", "");
			if(mMoviePlayerParam != null && !mMoviePlayerParam.isFullscreenMode()){
				mAdControllerManager.showCompanionByIMA(companionWidth, companionHeight);
			}
		}

		@Override
		public void onTapped() {
			if (mMovieControllerView != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				boolean isShowNavigation = mMovieControllerView.isShowNavigation();
				Log.d(TAG_AdEventListener, "onTapped isShowNavigation:" + isShowNavigation);
				mMovieControllerView.setNavVisibility(!isShowNavigation);
			}
		}
    };

	private final CompanionImageView.CompanionListener mCompanionListener = new CompanionImageView.CompanionListener() {
		@Override
		public void onCompanionDraw(CompanionImageView view, Companion companion){
			Log.enter(TAG, "onCompanionDraw", "");
		
			// The companion start is tracked only when the view is actually on screen.
			if(mCompanionAdTracker != null && view.isShown()){
				mCompanionAdTracker.onStart();
			}
		}
		@Override
		public void onCompanionClicked(CompanionImageView view, Companion companion){
			Log.enter(TAG, "onCompanionClicked", "");

			// Clicks on a companion without a click-through URL are ignored. The tracker is
			// notified before the URL is opened.
			if(mCompanionAdTracker != null && !TextUtils.isEmpty(companion.getClickThroughUrl())){
				mCompanionAdTracker.onOpenClickThroughUrl();
				if(mClickThroughHandler != null){
					mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
				}
				
			}
			
		}
	};

	private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
		@Override
		public void onCastConfigLoaded() {
			Log.enter(TAG, "onCastConfigLoaded");
			startCast();
		}

		@Override
		public void onStartCastResult(int result) {
			Log.enter(TAG, "onStartCastResult", "resut=" + result);
			Activity activity = getActivity();
			// If the fragment is no longer attached to an activity, the cast result is dropped.
			if(activity != null){
				afterCastStart(result);
			}
		}
	};

	/**
	 * MetaDataListener
	 */
	private MoviePlayerInterface.MetaDataListener mMetaDataListener = new MoviePlayerInterface.MetaDataListener() {
		/**
		 * ユーザー定義メタデータを受け取る
		 */
		@Override
		public void onUserDefinedMetaData(Map<String, String> userDefinedMetadata, long position) {
			Log.d(TAG, "onUserDefinedMetaData");
			// Only the "suvt" key is looked at. A null or empty map, or one without that key, is
			// ignored.
			if (userDefinedMetadata == null || userDefinedMetadata.isEmpty() || !userDefinedMetadata.containsKey("suvt")) {
				return;
			}
			UserDefinedMetaData suvtMetaData = parseUserDefinedMetaData(userDefinedMetadata.get("suvt"), position);
			if (suvtMetaData != null) {
				if (suvtMetaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {
					Log.d(TAG, "metaData is live midroll");
					// IMA使用時はtimedMetadataは無効とする
					if(!RemoteEnv.isUseIMA()){
						if(allowBackgroundFunc()){
							Log.d(TAG, "Can not play live midroll in background");
						}else{
							((AdManager)mAdManager).addLiveAdBreak(suvtMetaData);
						}
					}
				}else if(suvtMetaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.CUETONE) {
					Log.d(TAG, "metaData is cuetone");
					if(mPlayerFragmentCallback != null) {
						mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("cuetone").setCuetone(suvtMetaData.getCuetoneStr()));
					}
				}
			}
		}
		// Parses the "suvt" value into either a cuetone or a live midroll. It returns null for
		// empty input, for input it cannot use, or when the parse fails.
		public UserDefinedMetaData parseUserDefinedMetaData(final String jsonString, final long position) {
			Log.enter(TAG, "parseUserDefinedMetaData", "position=" + position);
			if (TextUtils.isEmpty(jsonString)) {
				return null;
			}
			UserDefinedMetaData liveMidrollMetaData = null;
			try {
				JsonReader reader = new JsonReader(new StringReader(jsonString));
				// Only a top-level JSON object is parsed. Any other first token gives null.
				if (reader != null && reader.peek() == JsonToken.BEGIN_OBJECT) {
					int midrollOffset = -1;
					List<String> urls = new ArrayList<>();
					reader.beginObject();
					while (reader.hasNext()) {
						String nodeName = reader.nextName();
						if (nodeName.equals("ad")) {
							reader.beginObject();
							while (reader.hasNext()) {
								nodeName = reader.nextName();
								if (nodeName.equals("midroll")) {
									reader.beginObject();
									while (reader.hasNext()) {
										nodeName = reader.nextName();
										if (nodeName.equals("offset")) {
											midrollOffset = reader.nextInt();
										}
										if (nodeName.equals("urls")) {
											reader.beginArray();
											while (reader.hasNext()) {
												urls.add(reader.nextString());
											}
											reader.endArray();
										}
									}
									reader.endObject();
								}
							}
							reader.endObject();
						}else if(nodeName.equals("cuetone")){
							// A cuetone returns straight away with the "cuetone" part of the
							// original string. Any keys after it are not read, and the closing
							// endObject is never reached.
							String metaDataStr = getSubJsonStr(jsonString, "cuetone");
							Log.d(TAG, "cuetone metaDataStr "+metaDataStr);
							if (metaDataStr != null) {
								return new UserDefinedMetaData(metaDataStr);
							}else{
								return null;
							}
						}
					}
					reader.endObject();
					// A live midroll is built only when both an offset and at least one URL were
					// read. Otherwise, or when parsing throws, the method returns null.
					if (midrollOffset != -1 && !urls.isEmpty()) {
						// offset(秒)を再生位置(ミリ秒)に加算
						int adPlayPosition = midrollOffset * 1000 + Long.valueOf(position).intValue();
						Log.d(TAG, "parseUserDefinedMetaData urls:" + urls + " AdPlayPosition:" + adPlayPosition);
						liveMidrollMetaData = new UserDefinedMetaData(urls, adPlayPosition);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse JSON", e);
			}
			return liveMidrollMetaData;
		}

	};

	/**
	 * ResetPlaybackRateListener
	 */
	private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener = new MoviePlayerInterface.ResetPlaybackRateListener() {
		/**
		 * 再生倍率を通常に戻す
		 */
		@Override
		public void onResetPlaybackRate() {
			Log.enter(TAG, "onResetPlaybackRate");
			if(mPlayer != null && mMovieControllerView != null){
				// Resetting always returns the rate to 1.0, and the speed button is shown again.
				currentPlaybackRate = 1.0F;
				mPlayer.setPlaybackRate(currentPlaybackRate);
				mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
				mMovieControllerView.toggleSpeedButtonVisibility(true);
				
				// The rate change is reported to the content tracker only while the player state
				// is 3.
				if(mContentVideoTracker != null && mPlayer.getCurrentState() == 3){
					mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
					mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
				}
			}
		}
	};
	
	/**
	 * バックグラウンドサービスからBroadcastを受け取った際に呼ばれる
	 */
	private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, "onReceive");
			
			if(intent == null || intent.getData() == null){
				return;
			}
			// 受け取ったDataのSchemeから処理を変更する
			final Uri uri = intent.getData();
			final String uriScheme = uri.getScheme();
			if(uriScheme.equals("scheme_uliza_bg_controller")){
				final String path = uri.getPath();
				// substring(1) drops the leading slash of the path, so the match is against
				// "/service2Player".
				if(!TextUtils.isEmpty(path) && path.substring(1).equals("service2Player")){
					String action = uri.getQueryParameter("key_action");
					// Only "action_pause" and "action_play" have an effect. Other actions are
					// ignored.
					switch (action) {
					case "action_pause":
						pausePlayback();
						break;
					case "action_play":
						playPlayback();
						break;
					default:
						break;
					}
				}
			}

		}
	}; 
	
	private final static StringBuilder mFormatBuilder = new StringBuilder();
	private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

}
