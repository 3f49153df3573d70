package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.util.List;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;

/*
 * Fragment to play movie.
 *
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface  {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();


    private MediaAnalyticsAdapter mMediaAnalytics;
    private ContentVideoTracker mContentVideoTracker;
    private CompanionAdTrackerAdapter mCompanionAdTracker;


    private Context mContext;

    private EmbeddedAlertView mAlertView;

    private static final int WHAT_PREPARE_PLAYER = 3;
    private static final int WHAT_CLOSE_PLAYER = 2;
    private static final int WHAT_HIDE_CONTROLLER = 10001;
    private static final int WHAT_UPDATE_PROGRESS = 10002;

    private WidevineController mWvCtrl;

    private MovieControllerView mMovieControllerView;
    private boolean mIsMovieControllerVisible = false;
    private Handler mHandler;
    private MoviePlayerParam mMoviePlayerParam;
    private MoviePlayerInterface mPlayer;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private MoviePlayerAsset mContentVideoAsset;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private VideoTracker mCurrentMediaTracker;
    private boolean mWaitingReplay = false;
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private AdManagerInterface mAdManager;
    private AnalyticsGA mAnalyticsGA;
    private VrVideoView mVrVideoView = null;

    private int mFirstIndexVariantDuration = 0;

    private AdControllerManagerInterface mAdControllerManager;


    private void performErrorAction(EmbeddedAlertView.Param param, boolean retry) {
        Log.enter(TAG, "performErrorAction", "canRetry=" + retry + " " + param);

        // Status 12004 sends no error beacon, but it still reaches Google Analytics below.
        if (param.status != 12004) {
            ContentVideoTracker t = setupContentVideoBeacon(false);
            if (t != null) {
                StringBuilder builder = new StringBuilder();
                builder.append(param.status);
                builder.append("_");
                builder.append(param.detailCode);
                builder.append("_");
                builder.append(param.detailMessage);
                // The error beacon reports position 0 when there is no content asset.
                int position = 0;
                if (mContentVideoAsset != null) {
                    position = mContentVideoAsset.getLastPlaybackPosition();
                }
                t.sendErrorEvent(builder.toString(), position);
            }
        }

        if (mAnalyticsGA != null && !isPlayingLinearAd()) {
            mAnalyticsGA.onError(param.status, param.detailCode, param.detailMessage);
        }

        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        }

        // Clears every pending message and callback on this handler, including the progress loop
        // and the auto-hide timer. The alert is then shown on a later handler turn.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only one alert is shown at a time. An error that arrives while an alert is
                // showing is dropped.
                if (mAlertView == null) {
                    return;
                } else if (mAlertView.isShowing()) {
                    return;
                }

                // With IMA during a linear ad, the alert is added as the last child of the
                // controller view so it is drawn above the other children. It is detached first
                // because a view with a parent cannot be added to another ViewGroup.
                if (RemoteEnv.isUseIMA() && isPlayingLinearAd()) {
                    ViewGroup parent = (ViewGroup) mAlertView.getParent();
                    if (parent != null) {
                        parent.removeView(mAlertView);
                    }
                    mMovieControllerView.addView(mAlertView, mMovieControllerView.getChildCount());
                }
                if (retry) {
                    mAlertView.show(param, getString(R.string.action_retry), null);
                } else {
                    mAlertView.show(param, null, getString(R.string.action_close));
                }
            }
        });
    }


    private ContentVideoTracker setupPlaylistErrorBeacon() {
        Log.enter(TAG, "setupPlaylistErrorBeacon");
        ContentVideoTracker t = null;
        // Returns null when no logging URL is configured, so callers must null-check.
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        }
        t = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
        // Static parameters come from the MoviePlayerParam stored under "_param" in the fragment
        // arguments, not from mMoviePlayerParam.
        if (getArguments() != null && getArguments().getParcelable("_param") != null) {
            if (getArguments().getParcelable("_param") instanceof MoviePlayerParam) {
                MoviePlayerParam p = getArguments().getParcelable("_param");
                t = setupStaticBeaconParam(t, p);
            }
        }
        return t;
    }

    /**
     * Reuses mContentVideoTracker unless forceRecreate is set or none exists. A newly built
     * tracker is returned but not stored in the field.
     */
    private ContentVideoTracker setupContentVideoBeacon(boolean forceRecreate) {
        Log.enter(TAG, "setupContentVideoBeacon");
        ContentVideoTracker t;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
            return null;
        } else if (!forceRecreate && mContentVideoTracker != null) {
            t = mContentVideoTracker;
        } else {
            t = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
            if (mMoviePlayerParam != null) {
                t = setupStaticBeaconParam(t, mMoviePlayerParam);
            }
        }
        return t;
    }

    /**
     * Each query parameter is added only when its value is non-empty. Preset beacon parameters are
     * appended last. mAdControllerManager must be non-null here.
     */
    private ContentVideoTracker setupStaticBeaconParam(ContentVideoTracker t, MoviePlayerParam p) {
        Log.enter(TAG, "setupStaticBeaconParam");
        if (!TextUtils.isEmpty(p.getWidevineStreamId())) {
            t.addQueryParam("videoid", p.getWidevineStreamId());
        }

        String s = SessionIdManager.getSessionId(mContext);
        if (!TextUtils.isEmpty(s)) {
            t.addQueryParam(RemoteEnv.getSessionName(), s);
        }
        if (!TextUtils.isEmpty(p.getSpeedString())) {
            t.addQueryParam("playbackrate", String.valueOf(p.getSpeed()));
        }

        String advertisingId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingId)) {
            t.addQueryParam("deviceid", advertisingId);
        }

        if (!TextUtils.isEmpty(p.getBeaconPresetParams())) {
            t.addQueryParams(p.getBeaconPresetParams());
        }
        return t;
    }

    /**
     * @return true if the content is Widevine WVM and its rights have to be acquired
     */
    private boolean isNeedAcquireRights() {
        // True only for WIDEVINE_WVM content. It throws whenever mWvCtrl is null, even for other
        // content types.
        boolean result = true; // WVM
        if (mWvCtrl == null) {
            throw new IllegalStateException("Widevine Controller is not initialized yet");
        }

        if (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM) {
            result = false;
        } else if (!mMoviePlayerParam.isLocalMedia()) {
        }

        return result;
    }

    private void queryAd() {
        Log.enter(TAG, "queryAd");
        if (mAdManager != null) {
            mAdManager.queryAd();
        }
    }

    private void initAdManager() {
        Log.enter(TAG, "initAdManager", "");
        // The IMA manager is used only when the IMA library is available and IMA is enabled
        // remotely. In that branch, mAdManager stays unchanged if mAdControllerManager is null.
        if (AdManagerBasedIMA.available() && RemoteEnv.isUseIMA()) {
            if (mAdControllerManager != null) {
                if (mMoviePlayerParam == null || mMoviePlayerParam.getPanoramaParam() == null) {
                    mAdManager = new AdManagerBasedIMA(mContext, mAdProgress, mAdEventListener, mMovieControllerView, mAdControllerManager.getAdClient());
                } else {
                    // Don't use ad client for 360 movie.
                    mAdManager = new AdManagerBasedIMA(mContext, mAdProgress, mAdEventListener, mMovieControllerView, null);
                }
            }
        } else {
            mAdManager = new AdManager(this, mAdProgress, mAdEventListener, mAdControllerManager.getAdClient());
        }
    }

    public void pullAd(final Ad ad) {
        Log.enter(TAG, "pullAd");
        // A null ad means there is nothing to insert, so playback moves straight on.
        if (ad == null) {
            handleNextPlayback();
            return;
        } else if (isPlayingContentVideo() && mMediaAnalytics != null) {
            mMediaAnalytics.handlePause();
        }

        // The live flag is read before releasePlayer, because after release the player can no
        // longer be asked.
        boolean isLive = mPlayer != null && mPlayer.isLive();

        releasePlayer();
        if (isLive) {
            mContentVideoAsset.updateLastPlaybackPosition(Integer.MAX_VALUE - 5000);
        }

        // Companion ad
        resetPlayerPortraitExpand();
        CompanionAdsControllerInterface ca = getCompanionAdsController();
        if (ca != null) {
            toggleCompanionAdVisibility();
            ca.showCompanionAds(ad);
        }

        // WHAT_PREPARE_PLAYER is sent only after mCurrentMoviePlayerAsset holds the ad asset, so
        // preparation picks up the ad.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                String  detailButtonText = getDetailButtonTextFromAd(ad);
                if (detailButtonText != null) {
                    mMovieControllerView.setWebPageButtonText(detailButtonText);
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        mMovieControllerView.setWebPageButtonText(r.getString(R.string.ad_video_controller_jump_ad_web_page));
                    }                }

                VideoTracker adTracker = new LinearAdTrackerAdapter(mContext, ad, mAdControllerManager.getAdvertisingInfo());

                LinearAdAsset asset = LinearAdAsset.Builder.fromAd(ad);
                mCurrentMoviePlayerAsset = asset;
                // With IMA or no ad manager, mCurrentMediaTracker is left unchanged. adTracker is
                // used only for the non-IMA manager.
                if (mAdManager == null || mAdManager.isIMA()) {

                } else {
                    mCurrentMediaTracker = adTracker;
                }
                Log.d(TAG, "WHAT_PREPARE_PLAYER 7");
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
            }
        });
    }

    private String getDetailButtonTextFromAd(Ad ad) {
        String detailButtonText = null;
        // Only the first extension is parsed. It returns null when there are no extensions, and
        // the caller then falls back to the default button text.
        if (ad != null && ad.getExtensions() != null && !ad.getExtensions().isEmpty()) {
            ExtensionParser parser = new ExtensionParser();
            // ad details
            parser.parse(ad.getExtensions().get(0));
            detailButtonText = parser.getDetailButtonTextFromAd();
        }
        return detailButtonText;
    }

    public CompanionAdsControllerInterface getCompanionAdsController() {
        return mAdControllerManager == null ? null : mAdControllerManager.getCompanionAdsController();
    }

    public void onBackButtonClicked() {
        Log.enter(TAG, "onBackButtonClicked", "");
        // Back is handled in order: an overlay web view closes first. Then, on TV, a visible
        // controller is hidden and any pending seek cancelled. Otherwise playback is closed.
        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        } else if (UiManagerHelper.getUiMode(getActivity()) == UiManagerHelper.UiMode.TELEVISION
                && isMovieControllerVisible()) {
            if (mMediaKeyDispatcher != null) {
                mMediaKeyDispatcher.cancelPendingSeek();
            }
            hideMovieController();
        } else {
            finishPlaybackImmediately();
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onEnd();
            }
        }
    }

    private void finishPlaybackImmediately() {
        Log.d(TAG, "WHAT_CLOSE_PLAYER");
        // Closing goes through the handler, so it runs after messages already queued.
        mHandler.sendEmptyMessage(WHAT_CLOSE_PLAYER);
    }

    //region CompanionAdSlotInterface
    @Override
    public boolean canPlay() {
        Log.enter(TAG, "canPlay", "");
        return mMovieControllerView != null && mMoviePlayerParam.isFullscreenMode();
    }

    @Override
    public Companion.Resource preferResource(List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        Companion.Resource r = null;
        // The first GIF, JPG or PNG resource in list order wins. Returns null if there is none.
        for (Companion.Resource rr : resources) {
            if (rr.getType() == Companion.ResourceType.GIF
                    || rr.getType() == Companion.ResourceType.JPG
                    || rr.getType() == Companion.ResourceType.PNG) {
                r = rr;
                break;
            }
        }
        return r;
    }

    @Override
    public int play(Companion companion, byte[] data) {
        Log.enter(TAG, "play", "");
        // Returns 0 when the image is shown and 1 when the bytes do not decode. Null or empty data
        // throws.
        int result = 1;
        if (data != null && data.length != 0) {
            Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (b != null) {
                CompanionImageView v = new CompanionImageView(mContext);

                v.setAdjustViewBounds(true);
                v.setCompanion(companion);
                // The companion is clickable only when it has a click-through URL.
                boolean enabled = !TextUtils.isEmpty(companion.getClickThroughUrl());
                v.setEnabled(enabled);
                v.setClickable(enabled);
                v.setCompanionListener(mCompanionListener);
                v.setImageBitmap(b);

                mCompanionAdTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());
                if (mMovieControllerView != null) {
                    mMovieControllerView.setCompanionAd(v, b.getWidth(), b.getHeight());
                }
                if (mPlayerFragmentCallback != null) {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstart"));
                }
                if (mAnalyticsGA != null) {
                    mAnalyticsGA.onAdStart();
                }

                result = 0;
            }
        } else {
            throw new IllegalArgumentException("invalid arguments");
        }

        return result;
    }

    @Override
    public void clear() {
        Log.enter(TAG, "clear", "");
        if (mMovieControllerView != null) {
            mMovieControllerView.removeViewsFromCompanionAdFrame();
        }
    }
    //endregion

    private void updateProgress() {
        // Drops any queued tick so only one progress loop runs. Each early return below ends the
        // loop until updateProgress is called again.
        mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
        if (mPlayer == null || mMovieControllerView == null) {
            return;
        } else if (mMediaKeyDispatcher != null && mMediaKeyDispatcher.isSeekPending()) {
            return;
        }

        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();

        MediaType.MediaStreamType contentVideoType = MediaType.MediaStreamType.UNKNOWN;
        if (mPlayer.isDVR()) {
            contentVideoType = MediaType.MediaStreamType.DVR;
        } else if (mPlayer.isLive()) {
            contentVideoType = MediaType.MediaStreamType.LIVE;
        } else {
            contentVideoType = MediaType.MediaStreamType.VOD;
        }

        boolean playable = true;
        // Player states 0, 1 and -2 count as not playable. The seek bar is disabled and the time
        // labels are cleared with -1.
        if (mPlayer.getCurrentState() == 0) {
            playable = false;
        } else if (mPlayer.getCurrentState() == 1) {
            playable = false;
        } else if (mPlayer.getCurrentState() == -2) {
            playable = false;
        }

        if (!playable) {
            mMovieControllerView.enableSeekBar(false);
            updateTimeLabel(-1, -1);
            return;
        }

        if (!isSurfaceViewHidden()) {
            double speed = mMoviePlayerParam.getSpeed();
            // At a speed other than FIRST_INDEX_KEYVALUE, the position is scaled by speed and
            // shown against mFirstIndexVariantDuration. The compound assignment truncates to int,
            // so 1001 at 1.5 gives 1501. Negative positions are left unscaled.
            if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE) != 0) {
                if (position >= 0) {
                    position *= speed;
                }
                duration = mFirstIndexVariantDuration;
            }

            switch (contentVideoType) {
                case VOD:
                    if (mCurrentMoviePlayerAsset.isAllowSeekForward() && mCurrentMoviePlayerAsset.isAllowSeekRewind()) {
                        mMovieControllerView.enableSeekBar(true);
                        mMovieControllerView.isAllowSkipButton(true);
                    }
                    mMovieControllerView.setSeekBarProgress(position, duration);
                    updateTimeLabel(position, duration);
                    if (mCurrentMoviePlayerAsset != null && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                        updateSkipViewLabel(position, duration);
                    }
                    updateRemainingTimeLabel(position, duration);
                    break;
                case LIVE:
                    mMovieControllerView.enableSeekBar(false);
                    mMovieControllerView.isAllowSkipButton(false);
                    updateTimeLabel(-1, -1);
                    break;
                case DVR:
                    // A paused DVR stream shows the asset's stored last position and duration
                    // instead of the player's values.
                    if (!mPlayer.isPlaying() && mCurrentMoviePlayerAsset != null) {
                        position = mCurrentMoviePlayerAsset.getLastPlaybackPosition();
                        duration = mCurrentMoviePlayerAsset.getDuration();
                    }
                    updateTimeLabel(position, duration);
                    updateLiveButton();
                    mMovieControllerView.setSeekBarProgress(position, duration);
                    mMovieControllerView.enableSeekBar(true);
                    mMovieControllerView.isAllowSkipButton(true);
                    break;
                case UNKNOWN:
                    mMovieControllerView.enableSeekBar(false);
                    updateTimeLabel(-1, -1);
                    break;
                default:
                    break;
            }
        }

        // Analytics progress is updated only outside linear ads.
        if (mAnalyticsGA != null && !isPlayingLinearAd()) {
            isUpdateGoogleAnalyticsInfo();
        }
        // The next tick lands on a 500 ms boundary of position, scaled by playback speed. For
        // position 1234 at speed 2.0: 1234 % 500 = 234, 500 - 234 = 266, and 266 / 2.0 gives a
        // delay of 133 ms. An exact multiple of 500 waits a full 500.
        position = position % 500;
        position = 500 - position;
        int nextUpdate = (int) ((double) position / mMoviePlayerParam.getSpeed());
        Log.d(TAG, "WHAT_UPDATE_PROGRESS delay=" + nextUpdate);
        mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, nextUpdate);
    }

    public boolean isMovieControllerVisible() {
        return mIsMovieControllerVisible;
    }


    public void showMovieController() {
        // The auto-hide interval depends on what is playing. 4000 ms applies when neither an ad
        // nor content is playing.
        if (isPlayingAdvertisement()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInAd());
        } else if (isPlayingContentVideo()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInContents());
        } else {
            showMovieController(4000);
        }
    }

    public void showMovieController(int autoHideIntervalMSec) {
        Log.enter(TAG, "showMovieController", "timeout=" + autoHideIntervalMSec);
        if (mMovieControllerView != null) {
            // Also restarts the progress loop, so the labels are current when the controller
            // appears.
            updateProgress();
            _showMovieController();
            if (mCurrentMoviePlayerAsset != null && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                mMovieControllerView.enableSkipButton(true);
            }

            // Any earlier hide timer is cancelled. With an interval of 0 or less, or while waiting
            // for replay, the controller stays visible.
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            if (autoHideIntervalMSec > 0 && !mWaitingReplay) {
                hideMovieControllerWithDelay(autoHideIntervalMSec);
            }
        }
    }

    public void hideMovieControllerWithDelay(int delay) {
        // The delay argument is replaced by the remote intervals while an ad or content is
        // playing. With a delay of 0 or less, no timer is set and an already queued hide is kept.
        if (isPlayingAdvertisement()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInAd();
        } else if (isPlayingContentVideo()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInContents();
        }
        if (delay > 0) {
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            Log.d(TAG, "WHAT_HIDE_CONTROLLER");
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_CONTROLLER, delay);
        }
    }

    private void setVrTouchTrackingEnabled(boolean enabled) {
        // Touch tracking changes only while the VR view is visible.
        if (mVrVideoView != null && mVrVideoView.getVisibility() == View.VISIBLE) {
            mVrVideoView.setTouchTrackingEnabled(enabled);
        }
    }
}
