package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import java.io.File;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface
{
    protected static final String TAG = MoviePlayerFragment .class.getSimpleName();

    private Context mContext;
    private Handler mHandler;

    private MoviePlayerParam mMoviePlayerParam;
    private PlayerFragmentControlInterface mPlayerFragmentController;
    private PlayerFragmentCallback mPlayerFragmentCallback;

    private EmbeddedAlertView mAlertView;
    private boolean mWaitingReplay = false;
    private boolean mPlayerClosing = false;
    private VariantPlaylist mPlayList = null;
    private int mChangeContentPosition = 0;

    private boolean mIsFirstPlayback = true;
    private AnalyticsGA mAnalyticsGA;
    private boolean mIsExpanding;
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private VideoTracker mCurrentMediaTracker;

    private SubtitleHandler mSubtitleHandler;
    private OrientationResetHandler mOrientationResetHandler;

    private AdManagerInterface mAdManager;

    private MoviePlayerInterface mPlayer;
    private View mSurfaceOverlayView;
    private WidevineController mWvCtrl;
    private WvRightsLoader mWvRightsLoader;

    private MovieControllerView mMovieControllerView;

    private MoviePlayerAsset mContentVideoAsset;
    private ContentVideoTracker mContentVideoTracker;


    /**
     * Runs when the content video and its ads end. If IMA still has ads pending, it returns before
     * any callback, size reset or release, but mIsFirstPlayback has already been set to false.
     */
    private void onCompletedContentVideoAndAdvertisement()
    {
        Log.enter(TAG, "onCompletedContentVideoAndAdvertisement");
        mIsFirstPlayback = false;

        if (mPlayerFragmentCallback != null) {
            boolean isCompletionAllAd = true;
            if (AdManagerBasedIMA.available() && mAdManager != null && mAdManager.isIMA()) {
                AdManagerBasedIMA adManagerBasedIMA = (AdManagerBasedIMA) mAdManager;
                Log.d(TAG, "isCompletionAllAd:" + adManagerBasedIMA.isCompletionAllAd());
                isCompletionAllAd = adManagerBasedIMA.isCompletionAllAd();
            }

            if (!isCompletionAllAd) {
                return;
            }
            mPlayerFragmentCallback.onCompletePlayback();
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("complete"));
            if (mAnalyticsGA != null) {
                mAnalyticsGA.onCompletion();
            }
        }

        if (mContentVideoAsset != null)
        {
            // A 0x0 size clears the size kept from the last playback before a replay.
            mContentVideoAsset.setVideoSize(new Point(0, 0));
        }

        // Posted rather than run inline, so releasePlayer() runs after the current callback
        // returns. It is skipped when the activity is finishing. Afterwards the content asset and
        // tracker become current again, so a replay starts from the content video.
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!getActivity().isFinishing())
                {
                    releasePlayer();
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    mCurrentMediaTracker = mContentVideoTracker;
                    mMovieControllerView.setTitle(mContentVideoAsset.getTitle());
                    mWaitingReplay = true;
                    toggleProgressDialog(false);
                    showMovieController(-1);
                }
            }
        });
    }


    public boolean isAlertShowing()
    {
        return mAlertView != null && mAlertView.isShowing();
    }


    private boolean isActive()
    {
        boolean active = true;
        if (mAlertView != null && mAlertView.isShowing() ||
                !isResumed())
        {
            active = false;
        }
        return active;
    }


    private void acquireWvmRights()
    {
        Log.enter(TAG, "acquireWvmRights", "");
        // Widevine rights can only be requested after the controller exists. Calling this earlier
        // fails fast.
        if (mWvCtrl == null) {
            throw new IllegalStateException();
        }

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        // The ticket depends on the source. Remote content without a playlist passes the secure
        // token and skips acquisition. Local media and playlist playback pass no ticket and ask
        // the loader to acquire one.
        params.assetPath = mMoviePlayerParam.getContentUrl();
        params.wvStreamId = mMoviePlayerParam.getWidevineStreamId();
        if (mPlayList == null) {
            if(mMoviePlayerParam.isLocalMedia()) {
                params.ticket = null;
                params.needTicketAcquisition = true;
            }
            else {
                params.ticket = mMoviePlayerParam.getSecureToken();
                params.needTicketAcquisition = false;
            }
        } else {
            params.ticket = null;
            params.needTicketAcquisition = true;
        }

        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, params, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }


    protected void handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 3:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;
            case 10002:
                updateProgress();
                break;
            case 10001:
                Log.enter(TAG, "handleMessage", "WHAT_HIDE_CONTROLLER");
                hideMovieController();
                break;
            // バックグラウンド中は解析情報を定期的に更新する
            case 5:
            {
                // Refreshes the analytics fields, then reschedules itself every 500 ms. The loop
                // stops once analytics is gone or the player is back in the foreground.
                boolean isUpdateGoogleAnalyticsInfo = isUpdateGoogleAnalyticsInfo();
                if (isUpdateGoogleAnalyticsInfo && isInBackground()) {
                    mHandler.sendEmptyMessageDelayed(5, 500L);
                }
                break;
            }
            case 10:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;
            // 端末固有の再生キーの処理
            case 100000:
                if (mMediaKeyDispatcher != null) {
                    mMediaKeyDispatcher.onHandleKeyEvent(msg.arg1, msg.arg2);
                }
                break;
            // 横画面ボタンタップ
            case 4:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;
            // プレイヤーを閉じる
            case 2:
                Log.enter(TAG, "handleMessage", "WHAT_CLOSE_PLAYER");
                closePlayer();
                break;
            default:
                Log.enter(TAG, "handleMessage", "");
                break;
        }
    }


    /**
     * Returns true only when analytics exists, and copies the current player and subtitle state
     * into it. The rate is formatted with one decimal in the default locale, so 1.5 gives "1.5".
     */
    private boolean isUpdateGoogleAnalyticsInfo()
    {
        boolean result = false;
        if (mAnalyticsGA != null) {
            mAnalyticsGA.mIsBackGround = isInBackground();
            if (mPlayer != null) {
                mAnalyticsGA.mPlaybackRate = String.format("%.1f", mPlayer.getPlaybackRate());
                mAnalyticsGA.onTimeUpdate(mPlayer.getCurrentPosition());
            }
            if (mSubtitleHandler != null) {
                mAnalyticsGA.mCurrentSubtitle = mAnalyticsGA.getSubTitle(mSubtitleHandler.getLanguage(), mSubtitleHandler.getLabels());
            }
            result = true;
        }
        return result;
    }


    // トークンの再取得を試行するが、アプリケーション側が未対応の場合はエラーとする
    protected void handleAuthFailed(boolean attemptRenewSession, int status)
    {
        boolean launchedActivity = false;
        // The renew-session path runs only when the app handles the private action. If it
        // launches, the player is released and the activity finishes with result -2. If it does
        // not launch, control falls through to the error alert.
        if (attemptRenewSession)
        {
            String action = ResourceUtils.getString(mContext,
                    "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
            launchedActivity = MainActivity2.startActivityWithPrivateAction(mContext, action, null);
            if (launchedActivity)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        releasePlayer();
                        getActivity().setResult(-2);
                        getActivity().finish();
                    }
                });
                return;
            }
        }
        if (!launchedActivity)
        {
            // The background controller is hidden first, so the alert is not covered by it.
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }
            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(status)
                    .build();
            performErrorAction(alertViewParam);
        }
    }


    // 横画面ボタンがタップされたときの方向を制御する
    private void toggleScreenOrientation()
    {
        Log.enter(TAG, "toggleScreenOrientation", "current=" + getActivity().getRequestedOrientation());
        if (mOrientationResetHandler == null)
        {
            Log.e(TAG, "Orientation Reset Handler has not been initialized");
        }
        else
        {
            // The request is the opposite of the current configuration. The sensor variants still
            // allow the two sides of that orientation. The reset handler is then enabled so the
            // orientation can return to the user's setting.
            int requestOrientation;
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            getActivity().setRequestedOrientation(requestOrientation);
            mOrientationResetHandler.enableIfNecessary();
        }
    }


    protected boolean isPlayerClosing()
    {
        // Parsed as (mPlayerClosing || detached) ? true : isFinishing(). It is true once closing
        // has started or the fragment has no activity, and otherwise follows the activity's
        // finishing state.
        return mPlayerClosing || getActivity() == null ? true : getActivity().isFinishing();
    }


    /**
     * Hiding does not stop playback. Volume drops to 0.01 and an overlay covers the surface.
     * Showing restores full volume and hides the overlay.
     */
    private void setSurfaceViewVisibility(boolean b)
    {
        if (b) {
            if (mPlayer != null) {
                mPlayer.setVolume(1.0f, 1.0f);
            }
            mSurfaceOverlayView.setVisibility(View.INVISIBLE);
        } else {
            if (mPlayer != null) {
                mPlayer.setVolume(0.01f, 0.01f);
            }
            mSurfaceOverlayView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isSurfaceViewHidden()
    {
        // The surface counts as hidden when the overlay covering it is visible.
        return mSurfaceOverlayView != null && mSurfaceOverlayView.getVisibility() == View.VISIBLE;
    }


    private void setupContentVideo()
    {
        setupContentVideo(false);
    }

    private void setupContentVideo(boolean httpFallback)
    {
        Log.enter(TAG, "setupContentVideo", "httpFallback=" + httpFallback);

        String path;
        // Remote WVM content gets the widevine scheme, with its query and fragment dropped. Local
        // WVM files and all other types use the URL exactly as given.
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                !mMoviePlayerParam.isLocalMedia()) {
            Uri contentUri = Uri.parse(mMoviePlayerParam.getContentUrl());
            path = contentUri.buildUpon()
                    .scheme("widevine")
                    .clearQuery()
                    .fragment(null)
                    .toString();
        } else {
            path = mMoviePlayerParam.getContentUrl();
        }

        // The fallback only applies when the path is over SSL. A plain HTTP path is left unchanged
        // even when httpFallback is true.
        if (httpFallback && UriUtils.isUrlOverSsl(path)) {
            path = UriUtils.fallbackURL(path);
        }

        // 開始位置が 1 秒以下の場合は先頭から再生する
        int startPosition = 0;
        // mChangeContentPosition is already in milliseconds and takes priority. The param start
        // position is in seconds, so 2 becomes 2000.
        if (mChangeContentPosition > 0) {
            startPosition = mChangeContentPosition;
        } else {
            if (mMoviePlayerParam.getStartPosition() > 0) {
                startPosition = mMoviePlayerParam.getStartPosition() * 1000;
            }
        }
        // Positions up to one second play from the start. A param of 1 gives 1000, which becomes
        // 0. An mChangeContentPosition of 800 also becomes 0, while 2000 is kept.
        if (startPosition > 0 && startPosition <= 1000) {
            startPosition = 0;
        }

        mContentVideoAsset = new MoviePlayerAsset.Builder()
                .setTitle(mMoviePlayerParam.getTitle())
                .setPlaybackRate(mMoviePlayerParam.getSpeed())
                .setPath(path)
                .setContentType(mMoviePlayerParam.getContentType())
                .setStartPosition(startPosition)
                .setSkippablePosition(-1)
                .setAllowPause(true)
                .setAllowSeekForward(true)
                .setAllowSeekRewind(true)
                .setRewindPeriodIfSeekEnd(getRewindPeriodIfSeekEnd(mMoviePlayerParam.getContentType()))
                .setPanoramaParam(mMoviePlayerParam.getPanoramaParam())
                .setIsPlayListContents(mPlayList == null ? false : true)
                .build();
    }


    private int getRewindPeriodIfSeekEnd(MediaType.MediaContentType contentType)
    {
        int rewindPeriodIfSeekEnd = 0;
        // The rewind period comes from remote settings for each content type. Any type not listed
        // uses the "other" value.
        switch (contentType) {
            case HLS:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByHls();
                break;
            case MP4:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByMp4();
                break;
            case WIDEVINE_WVM:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByWvm();
                break;
            case DASH:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByDash();
                break;
            default:
                rewindPeriodIfSeekEnd = RemoteEnv.getRewindPeriodIfSeekEndByOther();
                break;
        }
        return rewindPeriodIfSeekEnd;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        if (mMovieControllerView != null) {
            // The navigation bar is hidden only in landscape while the overlay web view shows.
            boolean hiddenNav = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && isShowingOverlayWebView();
            mMovieControllerView.setNavVisibility(!hiddenNav);
            mMovieControllerView.allowHideSystemUi(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            toggleCompanionAdVisibility(newConfig);
        }

        // 横画面になった場合、縦画面での最大化を解除する
        if (mPlayerFragmentController != null)
        {
            // Entering landscape clears any portrait expand, so both cannot be active together.
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resetPlayerPortraitExpand();
            }
        }

        // In player fullscreen mode the controller is just shown again. Otherwise expand or
        // collapse follows the new orientation.
        if (mPlayerFragmentController != null && mPlayerFragmentController.isPlayerFullscreenMode()) {
            showMovieController();
        } else {
            toggleExpandOrCollapseFromOrientation(newConfig);
        }

        updateTitleStyle(newConfig.orientation);

        updateSubtitleView(newConfig.orientation);
        toggleControllerFitsSystemWindow(newConfig);
    }


    public void updateTitleStyle(int orientation)
    {
        Log.enter(TAG, "updateTitleStyle");
        if (mMovieControllerView != null)
        {
            boolean isFullscreen = orientation == Configuration.ORIENTATION_LANDSCAPE;
            mMovieControllerView.setTitleStyle(isFullscreen, isPlayingLinearAd());
        }
    }


    private void toggleCompanionAdVisibility()
    {
        Configuration configuration = null;
        if (getResources() != null)
        {
            configuration = getResources().getConfiguration();
        }
        if (configuration != null)
        {
            toggleCompanionAdVisibility(configuration);
        }
    }


    private void toggleCompanionAdVisibility(Configuration config)
    {
        // The companion ad frame is shown only in portrait.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMovieControllerView.toggleCompanionAdFrameVisibility(true);
        } else {
            mMovieControllerView.toggleCompanionAdFrameVisibility(false);
        }
    }


    protected boolean isPlayingContentVideo()
    {
        // True only while the player holds an asset equal to the content asset. Ads and a released
        // player give false.
        return mPlayer != null &&
                mPlayer.getAsset() != null && mContentVideoAsset != null &&
                mPlayer.getAsset().equals(mContentVideoAsset);
    }


    protected boolean isPlayingAdvertisement()
    {
        return mPlayer != null &&
                mPlayer.getAsset() != null &&
                mPlayer.getAsset() instanceof LinearAdAsset;
    }


    protected boolean isPlayingLinearAd()
    {
        boolean isPlayingLinearAd = false;
        // With no player or asset, for example between release and the next prepare, this falls
        // back to the last current asset. An ad that is still unfinished then still counts as
        // playing.
        if (mPlayer != null && mPlayer.getAsset() != null) {
            if (mPlayer.getAsset() instanceof LinearAdAsset
                    && !mPlayer.getAsset().isPlaybackFinished()) {
                isPlayingLinearAd = true;
            }
        } else if (mCurrentMoviePlayerAsset != null
                && mCurrentMoviePlayerAsset instanceof LinearAdAsset) {

            if (!mCurrentMoviePlayerAsset.isPlaybackFinished()) {
                isPlayingLinearAd = true;
            }
        }
        return isPlayingLinearAd;
    }


    protected boolean isContentVideoCompleted()
    {
        // No content asset counts as completed.
        return mContentVideoAsset == null || mContentVideoAsset.isPlaybackFinished();
    }



    // API(MoviePlayerParam) から設定されたパラメータ等のチェック
    private String findParamError()
    {
        // Returns null when there is no error, and also when the param is not set yet, which is
        // only logged. The checks run in order and the first match wins. The Android version check
        // for panorama runs before its content type check.
        String errorMsg = null;
        Log.enter(TAG, "findParamError", "");
        if (mMoviePlayerParam == null)
        {
            Log.d(TAG, "MoviePlayerParam was not set yet");
        }
        else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                TextUtils.isEmpty(mMoviePlayerParam.getWidevineStreamId()))
        {
            errorMsg = "WidevineStreamId is empty";
        }
        else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH &&
                !AppOption.isDashPlaybackSupported())
        {
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (mMoviePlayerParam.getPanoramaParam() != null &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            // パノラマ動画は Android4.4 以上のみサポート
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.HLS &&
                mMoviePlayerParam.getContentType() != MediaType.MediaContentType.MP4 &&
                mMoviePlayerParam.getPanoramaParam() != null)
        {
            // パノラマ動画は HLS か Mp4 のみサポート
            errorMsg = getString(R.string.playbackerror_desc_unsupport_content);
        }
        else if (!mMoviePlayerParam.isLocalMedia())
        {
            // The network is checked only for remote media. Code 1003 gets the mobile-network
            // message, and any other nonzero code gets the generic connection error.
            int checkResult = NetworkUtils.checkNetworkStat(mContext);
            if (checkResult != 0)
            {
                if (checkResult == 1003) {
                    errorMsg = getString(R.string.msg_not_allowed_3g_playback);
                } else {
                    errorMsg = getString(R.string.msg_network_connection_error);
                }
            }
        }
        else
        {
            // Local media must exist and be readable. Existence is checked first, so a missing
            // file reports not found rather than unreadable.
            File f = new File(mMoviePlayerParam.getContentUrl());
            if (!f.exists()) {
                errorMsg = getString(R.string.msg_not_found_play_contents);
            } else if (!f.canRead()) {
                errorMsg = getString(R.string.msg_not_readable_contents);
            }
        }

        return errorMsg;
    }


    private void toggleExpandOrCollapseFromOrientation(Configuration newConfig)
    {
        Log.enter(TAG, "toggleExpandOrCollapseFromOrientation", "isExpanding=" + mIsExpanding);
        // Fullscreen here means landscape. Analytics records it before the toggle.
        boolean isExpanding = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (mAnalyticsGA != null) {
            mAnalyticsGA.mIsFullScreen = isExpanding;
        }

        toggleExpandOrCollapse(isExpanding);
    }


    private void toggleExpandOrCollapse(boolean isExpanding)
    {
        // Acts only on a change of state, so repeated configuration changes do not call
        // togglePlayerFullscreen again. mPlayerFragmentController must be set by then.
        if (isExpanding != mIsExpanding) {
            mIsExpanding = isExpanding;
            mMovieControllerView.toggleFullscreenButtonImage(isExpanding);
            if (mIsExpanding) {
                mPlayerFragmentController.togglePlayerFullscreen(true);
            } else {
                mPlayerFragmentController.togglePlayerFullscreen(false);
            }
        }
    }


    private void performErrorAction(EmbeddedAlertView.Param alertViewParam)
    {
        // The single-argument form always passes true.
        performErrorAction(alertViewParam, true);
    }
}
