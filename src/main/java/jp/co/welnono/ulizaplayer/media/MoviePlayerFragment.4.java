package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import jp.co.welnono.ulizaplayer.LocalPlaybackInfoFile;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Fragment that plays content and ads in turn. It forwards player control events to trackers,
 * analytics, the JS callback and local resume storage.
 */
public class MoviePlayerFragment extends Fragment
    implements CompanionAdSlotInterface {
    // ================================================================================
    //
    // Constants
    //
    // ================================================================================
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    // ================================================================================
    //
    // Members
    //
    // ================================================================================
    // Sub componet
    private Handler mHandler;
    private Context mContext;
    private MovieControllerView mMovieControllerView;

    // Player
    private MoviePlayerInterface mPlayer;

    // Ad
    private AdManagerInterface mAdManager;

    // Entity
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;

    // Movie thumbnail data
    private MovieThumbnailData mMovieThumbnailData = null;

    /**
     * Stays -1 until a rate is chosen. onSeek re-applies it to the player.
     */
    private float currentPlaybackRate = -1;

    // Tracker
    private ContentVideoTracker mContentVideoTracker;
    private VideoTracker mCurrentMediaTracker;
    private AnalyticsGA mAnalyticsGA;

    // Callback
    private PlayerFragmentCallback mPlayerFragmentCallback;

    // Param
    private MoviePlayerParam mMoviePlayerParam;

    // Util
    private long mLastSaveTimestamp = 0L;

    private MediaAnalyticsAdapter mMediaAnalytics;

    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks() {
        @Override
        public void onLoadCompleted(int status, WvRightsLoader.ErrorCode errorCode) {
            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted",
                "status=" + status);

            EmbeddedAlertView.ParamBuilder alertViewParamBuilder
                = new EmbeddedAlertView.ParamBuilder().setTitle(
                getString(R.string.playbackerror_title_fail_playback));

            // Maps rights-loader status to an alert. Status -2 goes to the auth-failure path, and
            // 0 and 1 show nothing. Status 2 only posts message 10 to mHandler. Any other status
            // reaches the alert with just the title set.
            switch (status) {
                case -4:
                    alertViewParamBuilder.setStatus(12001)
                        .setDetailCode(String.valueOf(2))
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage : null);
                    break;

                case -3:
                    alertViewParamBuilder.setStatus(12000)
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage :
                                null);
                    break;

                case -2:
                    handleAuthFailed(true, 12001);
                    return;

                case -1:
                    alertViewParamBuilder.setStatus(12002)
                        .setDetailCode(String.valueOf(
                            errorCode != null ? errorCode.type : 0))
                        .setDetailMessage(
                            errorCode != null ?
                                errorCode.detailMessage : null);
                    break;

                case 0:
                case 1:
                    // no error to report
                    return;

                case 2:
                    mHandler.sendEmptyMessage(10);
                    return;

                default:
                    break;
            }

            performErrorAction(alertViewParamBuilder.build());
        }
    };

    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>
        mThumbnailDownloaderCb
        = new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {
        @Override
        public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int i,
            Bundle bundle) {
            // The loader reads mMoviePlayerParam, so it must be set before this loader is started.
            return new MovieThumbnailDownloader(mContext,
                mMoviePlayerParam.getSeekPreviewParams());
        }

        @Override
        public void onLoadFinished(
            Loader<MovieThumbnailDownloader.Result> movieThumbnailDataLoader,
            MovieThumbnailDownloader.Result movieThumbnailDataResult) {
            // A result without thumbnail data leaves any earlier data in place.
            if (movieThumbnailDataResult.movieThumbnailData != null) {
                mMovieThumbnailData
                    = movieThumbnailDataResult.movieThumbnailData;
            }
        }

        @Override
        public void onLoaderReset(
            Loader<MovieThumbnailDownloader.Result> movieThumbnailDataLoader) {
        }
    };

    // Player Controll
    private IPlayerControlListener mPlayerControlEventListener =
        new PlayerControlListenerHelper() {
            @Override
            protected void onStop(PlayerControlEvent e) {
                Log.enter(TAG, "onStop", "pos=" + e.msec);

                if (mCurrentMediaTracker != null) {
                    // Closing ends tracking with a stop event. Otherwise the player is only
                    // suspended, so a pause event is tracked and "pause" is sent to the callback.
                    if (isPlayerClosing()) {
                        // cause for exiting player
                        mCurrentMediaTracker.sendStopEvent(e.msec);
                    } else {
                        // cause for suspending player
                        mCurrentMediaTracker.sendPauseEvent(e.msec);

                        if (mPlayerFragmentCallback != null) {
                            mPlayerFragmentCallback.onCallbackEvent(
                                getJSBuilder("pause"));
                        }
                    }

                    // When closing while another media is tracked, also stop
                    // the content video tracker if the content was played.
                    if (isPlayerClosing()) {
                        // When the player closes while an ad or other media owns
                        // mCurrentMediaTracker, the content tracker gets its own stop event. It is
                        // skipped when both trackers are the same object, which has already been
                        // stopped above, and when the content never played. The position comes
                        // from the asset's last saved playback position, because the player
                        // currently reports the other media's position.
                        if (mContentVideoTracker != null) {
                            if (mContentVideoTracker != mCurrentMediaTracker) {
                                if (mContentVideoAsset != null) {
                                    if (mContentVideoAsset.isPlayedOnce()) {
                                        mContentVideoTracker.sendStopEvent(
                                            mContentVideoAsset.getLastPlaybackPosition()
                                        );
                                    }
                                }
                            }
                        }
                    }
                }

                saveCurrentPosLocalPlayback(e.msec, "onStop");
            }

            @Override
            public void onSeek(PlayerControlEvent e) {
                Log.enter(TAG, "onSeek", "pos=" + e.msec);

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendSeekEvent(e.msec);
                }

                // A seek re-applies the stored playback rate and shows the speed button. This path
                // uses mPlayer and mMovieControllerView without null checks.
                if(isPlaybackRateAvailableByIntentParams()){
                    mPlayer.setPlaybackRate(currentPlaybackRate);
                    mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                    mMovieControllerView.toggleSpeedButtonVisibility(true);
                }

                saveCurrentPosLocalPlayback(e.msec, "onSeek");
            }

            @Override
            public void onPlaying(PlayerControlEvent e) {
                // An ad query is made on every playing event while content plays.
                if (isPlayingContentVideo()) {
                    // query ad.
                    queryAd();
                }

                // Position saves while playing are throttled. With mLastSaveTimestamp at 100000, a
                // playing event at 114000 saves nothing, while one at 115001 saves.
                if (System.currentTimeMillis() - mLastSaveTimestamp > 15000
                    && mPlayer != null) {
                    saveCurrentPosLocalPlayback(mPlayer.getCurrentPosition(),
                        "onPlaying");
                }
            }

            @Override
            public void onCompletion(PlayerControlEvent e) {
                Log.enter(TAG, "onCompletion", "");

                // This is a reference comparison, so completion analytics fire only while the
                // content asset itself is current.
                if (mCurrentMoviePlayerAsset == mContentVideoAsset
                    && mMediaAnalytics != null) {
                    mMediaAnalytics.handleCompletion();
                }

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendCompleteEvent(e.msec);
                }

                // Completion removes the locally saved playback info for the content, so a
                // finished video keeps no resume position.
                String contentUrl = mContentVideoAsset.getPath();
                MediaType.MediaContentType contentType
                    = mContentVideoAsset.getContentType();
                LocalPlaybackInfoFile.deletePlaybackInfoFile(contentUrl,
                    contentType);

                if (mPlayerFragmentCallback != null) {
                    if (isPlayingContentVideo()) {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("stop"));
                        if (mContentVideoAsset != null) {
                            // The stored video size is reset to 0x0 once content playback stops.
                            mContentVideoAsset.setVideoSize(
                                new Point(0, 0));
                        }
                    } else {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("adstop"));
                    }
                }

                if (allowBackgroundFunc()) {
                    toggleBackgroundController(false);
                }

                // An IMA ad manager is told the content is complete and takes over what follows.
                // Otherwise the player is released first, and then either the next item plays or
                // an ad is queried when an ad URL is set.
                if (mAdManager != null && mAdManager.isIMA()) {
                    mAdManager.completeContent();
                } else {
                    // release Player
                    releasePlayer();

                    // next playback, or query ad when an ad URL is set
                    if (mAdManager == null
                        || TextUtils.isEmpty(mAdManager.getAdUrl())) {
                        handleNextPlayback();
                    } else {
                        queryAd();
                    }
                }
            }

            @Override
            public void onSkip(PlayerControlEvent e) {
                Log.enter(TAG, "onSkip", "");

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendSkipEvent(e.msec);
                }

                // release Player
                releasePlayer();

                // query next Ad
                queryAd();
            }

            @Override
            protected void onStart(PlayerControlEvent e) {
                Log.enter(TAG, "onStart", "");

                if (isPlayingContentVideo() && mMediaAnalytics != null) {
                    mMediaAnalytics.handlePlay();
                }

                if (mCurrentMediaTracker != null) {
                    mCurrentMediaTracker.sendStartEvent(e.msec);
                }

                if (mAnalyticsGA != null) {
                    // The GA start is not reported while a linear ad plays.
                    if (!isPlayingLinearAd()) {
                        // Except for while advertisement playing
                        mAnalyticsGA.onStart();
                    }
                }

                if (mPlayerFragmentCallback != null) {
                    if (isPlayingContentVideo()) {
                        mPlayerFragmentCallback.onCallbackEvent(
                            getJSBuilder("play"));
                    } else {
                        if (mPlayer != null) {
                            // For media other than the content video, "play" is sent only when the
                            // position is not 0.
                            if (mPlayer.getCurrentPosition() != 0) {
                                mPlayerFragmentCallback.onCallbackEvent(
                                    getJSBuilder("play"));
                            }
                        }
                    }
                }

                // Show ControllerView
                showMovieController();

                // BackgroundController
                if (allowBackgroundFunc()) {
                    // When a suspension state
                    if (isInBackground()) {
                        // The background controller is shown only while the player is in the
                        // background.
                        toggleBackgroundController(true);
                    }
                }
            }

            @Override
            protected void onPause(PlayerControlEvent e) {
                Log.enter(TAG, "onPause", "");

                showMovieController(-1);

                // Tracker: pause event while playing content video
                if (isPlayingContentVideo()) {
                    // This pause goes straight to the content tracker and only while content
                    // plays. Ad pauses are not sent to any tracker here.
                    if (mContentVideoTracker != null) {
                        mContentVideoTracker.sendPauseEvent(e.msec);
                    }
                }

                if (mAnalyticsGA != null) {
                    mAnalyticsGA.onPause();
                }

                saveCurrentPosLocalPlayback(e.msec, "onPause");

                if (mPlayerFragmentCallback != null) {
                    mPlayerFragmentCallback.onCallbackEvent(
                        getJSBuilder("pause"));
                }

                // BackgroundController
                if (allowBackgroundFunc()) {
                    // When a suspension state
                    if (isInBackground()) {
                        toggleBackgroundController(true);
                    }
                }
            }
        };

    private ContentVideoTracker.ContentVideoAccessorInterface
        mContentVideoAccessor
        = new ContentVideoTracker.ContentVideoAccessorInterface() {
        @Override
        public long getCurrentPosition() {
            // With no content asset, position and duration read as -1, and the stream counts as
            // live and DVR.
            return mContentVideoAsset == null ? -1 :
                mContentVideoAsset.getLastPlaybackPosition();
        }

        @Override
        public long getDuration() {
            return mContentVideoAsset == null ? -1 :
                mContentVideoAsset.getDuration();
        }

        @Override
        public boolean isLive() {
            return mContentVideoAsset == null ? true :
                mContentVideoAsset.isLive();
        }

        @Override
        public boolean isDVR() {
            return mContentVideoAsset == null ? true :
                mContentVideoAsset.isDVR();
        }

        @Override
        public int getApplicationStatus() {
            // Reports 1 while the fragment is resumed, 0 otherwise.
            return isResumed() ? 1 : 0;
        }
    };

    AdProgressInterface mAdProgress = new AdProgressInterface() {
        @Override
        public AdProgress getAdProgress() {
            AdProgress adProgress = new AdProgress();
            adProgress.setPlayer(mPlayer);
            adProgress.setContentVideoAsset(mContentVideoAsset);
            adProgress.setCurrentMoviePlayerAsset(mCurrentMoviePlayerAsset);
            adProgress.setMoviePlayerParam(mMoviePlayerParam);
            return adProgress;
        }
    };
}
