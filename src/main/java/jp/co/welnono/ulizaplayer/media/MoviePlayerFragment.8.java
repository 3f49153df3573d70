package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.util.Map;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsConfig;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private AdControllerManagerInterface mAdControllerManager;

    /**
     * This is the Ad Manager.
     */
    private AdManagerInterface mAdManager;

    /**
     * This is the Google Analytics object which is responsible for platform-specific analytics recording.
     */
    private AnalyticsGA mAnalyticsGA;

    /**
     * This is the asset of the content (non-advertisement) video.
     */
    private MoviePlayerAsset mContentVideoAsset;

    private Context mContext;

    /**
     * This is the asset that is currently being played. It can be either the advertisement or the content media.
     */
    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    private Handler mHandler;

    /**
     * This is the MediaAnalytics object which is responsible for video analytics recording.
     */
    private MediaAnalyticsAdapter mMediaAnalytics;

    /**
     * This is the media controller view.
     */
    private MovieControllerView mMovieControllerView;

    private MoviePlayerParam mMoviePlayerParam;

    /**
     * This is the player object.
     */
    private MoviePlayerInterface mPlayer;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private PlayerFragmentControlInterface mPlayerFragmentController;

    /**
     * This is the surface container in which the video surface is contained.
     */
    private MovieSurfaceContainer mSurfaceContainer;

    private SurfaceHolder mSurfaceHolder;
    private boolean mPlayerClosing = false;
    /**
     * Flag variable to indicate the video's dimension, horizontal or vertical video
     */
    private boolean mHorizontalVideo = false;

    private VariantPlaylist mPlayList = null;

    private float currentPlaybackRate = -1;

    /** 縦画面の中央拡大表示モードかどうかを示すフラグ */
    private boolean mLastPortraitExpandMode = false;

    /** スキップ前に戻るボタンを押下した時のスキップ時間（秒） */
    private final int skipBackwardButtonSeconds = (int) RemoteEnv.getSkipBackwardSeconds();
    /** スキップ後に進むボタンを押下した時のスキップ時間（秒） */
    private final int skipForwardButtonSeconds = (int) RemoteEnv.getSkipForwardSeconds();

    private void skipCurrentMedia() {
        Log.d(TAG, "Enter skipCurrentMedia");

        if (mCurrentMoviePlayerAsset != null && mPlayer != null && mCurrentMoviePlayerAsset.canSkip(mPlayer)) {
            mPlayer.skip();

            if(mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adskip"));
            }
        }
    }

    private void seekForwardWithSkipOffset() {
        // A new skip is ignored while a seek is still in progress.
        if (mPlayer != null && skipForwardButtonSeconds != 0 && !mPlayer.isSeeking()) {
            double speed = mMoviePlayerParam.getSpeed();
            if (speed != 0) {
                // The offset is in milliseconds and scaled by playback speed. For example, 10 s at
                // speed 2.0 gives 5000 ms. A zero speed is skipped to avoid dividing by zero.
                mPlayer.seekWithOffset((int)((double)skipForwardButtonSeconds * 1000 / speed));
            }
        }
    }

    private void seekBackWardWithSkipOffset() {
        if (mPlayer != null && skipBackwardButtonSeconds != 0 && !mPlayer.isSeeking()) {
            double speed = mMoviePlayerParam.getSpeed();
            if (speed != 0) {
                // A negative offset seeks backwards, scaled by speed as for forward skips.
                mPlayer.seekWithOffset((int)(-(double)(skipBackwardButtonSeconds * 1000) / speed));
            }
        }
    }

    private void togglePlayerPortraitExpand(MotionEvent e) {
        Log.enter(TAG, "togglePlayerPortraitExpand", "");

        // Toggles only in portrait, for horizontal video, when not seeking, in fullscreen or with
        // no controller. The remote flags must also allow enlargement for the kind of media
        // playing.
        if ((!isPlayingContentVideo() || RemoteEnv.isAvailableEnlargementFunc()) &&
                (!isPlayingAdvertisement() || RemoteEnv.isAvailableEnlargementFuncAdvertisement()) &&
                (mPlayerFragmentController == null || mPlayerFragmentController.isPlayerFullscreenMode()) &&
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && mHorizontalVideo && !mPlayer.isSeeking()) {
            mLastPortraitExpandMode = !mLastPortraitExpandMode;

            if (mLastPortraitExpandMode) {
                Log.d(TAG, "makePlayerPortraitExpand");
                makePlayerPortraitExpand(e);
            } else {
                Log.d(TAG, "resetPlayerPortraitExpand");
                resetPlayerPortraitExpand();
            }
        }
    }

    private void makePlayerPortraitExpand(MotionEvent e) {
        // A container that has not been laid out would give an infinite scale.
        if (mSurfaceContainer.getWidth() == 0 || mSurfaceContainer.getHeight() == 0) {
            return;
        }

        View v = getView();

        if (v == null) {
            return;
        }

        int windowWidth = v.getWidth();
        int windowHeight = v.getHeight();
        int containerWidth = mSurfaceContainer.getWidth();
        int containerHeight = mSurfaceContainer.getHeight();

        // When the container already fills the height, nothing changes.
        if (containerHeight != windowHeight) {
            // Scale the container up so its height fills the view. For example, a 1080x1920 view
            // holding a 1080x608 container gives a scale of about 3.158 and an expanded width of
            // about 3410.
            double scale = (double)windowHeight / (double)containerHeight;
            double expandedVideoWidth = (double)containerWidth * scale;
            // Left-edge offset that keeps the tapped point under the view's horizontal centre.
            // With the numbers above, a tap at x=540 gives 540 - 540*3.158, about -1165.
            double x = windowWidth / 2.0 - e.getX() * scale;

            // Clamp so the expanded video never leaves a gap. Its left edge stays at or left of 0,
            // and its right edge stays at or right of the view width.
            if (x > 0) {
                x = 0;
            } else if (x + expandedVideoWidth < windowWidth) {
                x = windowWidth - expandedVideoWidth;
            }

            // Shift by half the overflow, so a tap at the centre ends with a margin of about 0. In
            // the example, -1165 + 0.5*(3410-1080) is about 0.
            x += 0.5 * (expandedVideoWidth - windowWidth);

            setViewRect(mSurfaceContainer, (int)expandedVideoWidth, windowHeight);
            setViewMargin(mSurfaceContainer, (int)x, 0, 0, 0);
        }
    }

    private void resetPlayerPortraitExpand() {
        // Clearing the flag makes the next toggle expand again.
        mLastPortraitExpandMode = false;

        // -1 is MATCH_PARENT, restoring the container to fill its parent.
        setViewRect(mSurfaceContainer, -1, -1);
        setViewMargin(mSurfaceContainer, 0, 0, 0, 0);
    }

    private void setViewRect(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    private void setViewMargin(View view, int left, int top, int right, int bottom) {
        // Requires the container's layout params to be MarginLayoutParams, or the cast throws.
        ViewGroup.MarginLayoutParams mlp = ((ViewGroup.MarginLayoutParams) view.getLayoutParams());
        mlp.setMargins(left, top, right, bottom);
        view.setLayoutParams(mlp);
    }

    /**
     * Only source errors can carry BehindLiveWindowException.
     */
    private boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }

        Throwable cause = e.getSourceException();
        // Walks the whole cause chain because the exception may be wrapped.
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    private void toggleProgressDialog(boolean visible) {
        Log.enter(TAG, "toggleProgressDialog", "visible=" + visible);

        if (mMovieControllerView == null) {
            return;
        }

        if (visible) {
            // The replay button is hidden while loading so the two don't overlap.
            mMovieControllerView.toggleReplayButtonVisibility(false);
        }
        mMovieControllerView.toggleProgressVisibility(visible);

        // Show the controller again once loading has finished
        if (!visible && isMovieControllerVisible()) {
            _showMovieController();
        }
    }

    protected void closePlayer() {
        Log.enter(TAG, "stopPlaybackWithUserOperation", "");

        // Set before releasing the player so a HEAD response that arrives later is ignored in
        // onResponse.
        mPlayerClosing = true;

        releasePlayer();

        if(getActivity() != null) {
            getActivity().setResult(2);
            getActivity().finish();
        }
    }

    protected void toggleFullscreen() {
        Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
        mHandler.sendEmptyMessage(4); // WHAT_TOGGLE_SCREEN_ORIENTATION
    }

    /**
     * Method to indicate this video is horizontal video or vertical video
     * @return - true: the video is displayed in horizontal direction, false: the video is displayed in vertical direction
     */
    protected boolean isHorizontalVideo() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        double dar = (double)displayMetrics.widthPixels / (double)displayMetrics.heightPixels;
        double ar = (double)mSurfaceContainer.mVideoWidth / (double)mSurfaceContainer.mVideoHeight;

        // Zero until the container has been laid out. Otherwise a video counts as horizontal if it
        // is square or wider, or if its aspect is at least the display's. On a 1080x1920 display
        // (0.5625), 720x1280 counts as horizontal but 720x1440 (0.5) does not.
        return (mSurfaceContainer.getHeight() != 0 && mSurfaceContainer.getWidth() != 0) && ( mSurfaceContainer.mVideoHeight <= mSurfaceContainer.mVideoWidth || !(dar > ar));
    }

    private void setupViewController(MoviePlayerAsset asset) {
        Log.enter(TAG, "setupViewController", "");
        mMovieControllerView.reset();

        mMovieControllerView.setTitle(asset.getTitle());
        mMovieControllerView.toggleWebPageButtonVisibility(!TextUtils.isEmpty(asset.getWebPageUrl()));

        mMovieControllerView.setSeekBarColor(isPlayingLinearAd());
        mMovieControllerView.enableRemainingTimeView(isPlayingLinearAd());

        // A negative skippable position means the media cannot be skipped.
        if (asset.getSkippablePosition() < 0) {
            mMovieControllerView.enableSkipButton(false);
        } else {
            mMovieControllerView.enableSkipButton(true);
        }

        if (asset.isAllowSeekForward() && asset.isAllowSeekRewind()) {
            mMovieControllerView.enableSeekBar(true);
        }

        //再生速度指定ボタン表示
        mMovieControllerView.toggleSpeedButtonVisibility(false);
        // Rates from the intent parameters take precedence over a playback-rate playlist. For live
        // streams on that path, the button stays hidden.
        if(isPlaybackRateAvailableByIntentParams()) {
            if (!mPlayer.isLive()) {
                mMovieControllerView.toggleSpeedButtonVisibility(true);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
            }
        } else if(isPlaybackRateAvailableByPlayList()) {
            mMovieControllerView.toggleSpeedButtonVisibility(true);
            mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
        }

        // Cardboard mode available only for panorama video on supported devices
        if (isPanorama() && VRPlayer.isCardboartModeSupported(getActivity())) {
            mMovieControllerView.toggleCardBoardViewButtonVisibility(true);
        } else {
            mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
        }

        updateCastButton();
        updateSubtitleButton();
        updateTitleStyle(getResources().getConfiguration().orientation);
    }

    /**
     * 再生パラメータで再生レートが指定されていて、広告再生中でなく、プレイヤーが再生レート変更に対応している場合に可能と判定します。
     */
    private boolean isPlaybackRateAvailableByIntentParams() {
        return mVideoAccessor != null && mPlayer != null && mMoviePlayerParam != null && !mVideoAccessor.isPlayingAdvertise() && mPlayer.isPlaybackRateAvailable() && mMoviePlayerParam.getPlaybackRates() != null;
    }

    /**
     * 再生リストが再生レート別のリストで、複数の項目を持つ場合に可能と判定します。
     */
    private boolean isPlaybackRateAvailableByPlayList() { return mPlayList != null && mPlayList.isPlaybackrateList() && mPlayList.size() > 1; }

    public void preparePlayer() {
        Log.enter(TAG, "preparePlayer", "");

        // Cancels any queued retry so two prepare chains don't run at once.
        mHandler.removeMessages(3); // WHAT_PREPARE_PLAYER

        preparePlayer2();

        Uri uri = Uri.parse(mMoviePlayerParam.getContentUrl());
        // Decided from the content URL, not the current asset. Local playback never starts Google
        // Analytics.
        if(TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            //ローカル再生の場合 Google Analytics利用せず
            Log.d(TAG, "Do not use Google Analytics for download playback.");
        } else {
            initGoogleAnalytics();
        }
    }

    private void preparePlayer2() {
        Log.enter(TAG, "preparePlayer2", "");

        Uri uri = Uri.parse(mCurrentMoviePlayerAsset.getPath());
        // Only remote, non-file assets may need the HEAD probe. Empty-scheme and file paths are
        // prepared directly.
        if(!TextUtils.isEmpty(uri.getScheme()) && !uri.getScheme().equals("file")) {
            if(mVideoAccessor.isPlayingAdvertise()) {
                preparePlayer3();
            } else {
                if(mCurrentMoviePlayerAsset.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                    // ContentTypeが明示的に指定されている場合は以降の処理を行わない
                    preparePlayer3();
                } else {
                    String protocol = mMoviePlayerParam.getContentProtocol();
                    // An explicit http or https protocol skips the HEAD probe.
                    if (protocol != null && protocol.matches("^https?$")) {
                        preparePlayer3();
                    } else {
                        // フォールバック用のHEADリクエスト処理を行います.
                        if (mCurrentMoviePlayerAsset != null) {
                            HttpTrafficFallback httpTraffic = new HttpTrafficFallback();
                            httpTraffic.method = "HEAD";
                            httpTraffic.url = mCurrentMoviePlayerAsset.getPath();
                            httpTraffic.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                                @Override
                                public void onResponse(HttpTrafficFallback response, int statusCode, Exception cause) {
                                    Log.enter(TAG, "onResponse");

                                    // The HEAD response may arrive after closePlayer, so it is
                                    // ignored once closing has begun.
                                    if (!mPlayerClosing) {
                                        // On a non-200 status only the content video is set up and
                                        // the player is not prepared. The alert is left to handle
                                        // the failure.
                                        if (statusCode != 200) {
                                            showAlertHeadRequestError(cause, statusCode);
                                            //メイン動画のセットアップだけ行う
                                            setupContentVideo(false);
                                            mCurrentMoviePlayerAsset = mContentVideoAsset;
                                        } else {
                                            // When the request fell back, the content video is
                                            // rebuilt in fallback mode before preparing.
                                            if (response.isFallbacked) {
                                                setupContentVideo(true);
                                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                                            }

                                            preparePlayer3();
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } else {
            preparePlayer3();
        }
    }

    private void initGoogleAnalytics() {
        //Google Analytics 有効化チェック
        Log.enter(TAG, "initGoogleAnalytics");
        String googleAnalyticsTrackingId = AnalyticsGA.getParamOfTrackingId(mMoviePlayerParam);
        String googleAnalyticsContentId = AnalyticsGA.getParamOfoContentId(mMoviePlayerParam);
        if(AnalyticsGA.getParamOfEnableGa(mMoviePlayerParam) &&
                AnalyticsGA.validateOptions(mMoviePlayerParam, googleAnalyticsTrackingId, googleAnalyticsContentId)) {
            // Created at most once, so repeated prepares don't record a second play.
            if(mAnalyticsGA == null && mMoviePlayerParam != null) {
                mAnalyticsGA = new AnalyticsGA(getContext(), mMoviePlayerParam.getAnalyticsGACustomData(), googleAnalyticsContentId);
                mAnalyticsGA.mIsFullScreen = mMoviePlayerParam.isFullscreenMode();

                // 広告管理オブジェクトがある場合にはその広告本数を登録
                if (mAdManager != null) {
                    mAnalyticsGA.mAdConfigCount = mAdManager.getAdCount();
                }

                mAnalyticsGA.mTrackingId  =  googleAnalyticsTrackingId;

                mAnalyticsGA.onPlay();

            }
        }
    }

    private void showAlertHeadRequestError(Exception cause, int statusCode) {
        String detailMessage = "";
        // With an exception, its mapped message is used. Otherwise the message comes from an
        // InvalidResponseCodeException built from the status code.
        if (cause != null) {
            ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, cause);
            detailMessage = errorStatus.message;
        } else {
            HttpDataSource.InvalidResponseCodeException invalidCodeException = new HttpDataSource.InvalidResponseCodeException(statusCode, null, null);
            detailMessage = invalidCodeException.getMessage();
        }

        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12001)
                .setDetailCode(String.valueOf(1))
                .setDetailMessage(detailMessage)
                .build();
        performErrorAction(alertViewParam);
    }

    private void preparePlayer3() {
        Log.enter(TAG, "preparePlayer3", "");

        // preparePlayer3 can be reached from the HEAD callback or the handler. Dropping queued
        // message 3 keeps a single pending prepare.
        mHandler.removeMessages(3); // WHAT_PREPARE_PLAYER

        // This runs before any of the cancellation checks below, so the callback fires even when
        // the prepare is abandoned.
        mPlayerFragmentCallback.onPrepare();

        if (getActivity().isFinishing() || !isResumed()) {
            Log.d(TAG, "Cancel preparePlayer since activity will finish or fragment is not in resume state");
            return;
        }

        if (!isActive()) {
            Log.d(TAG, "############### prepare cancelled!! isActive() == false");
            return;
        }

        if (isViolateExternalDisplayConnectivityPolicy()) {
            showAlertStoppedPlaybackExternalDisplayDetected();
            return;
        }

        if (mCurrentMoviePlayerAsset == null) {
            Log.d(TAG, "############### prepare cancelled!! No Media Asset was set yet");
            return;
        }

        if(mPlayer != null && mPlayer.isPlaying()) {
            Log.d(TAG, "############### prepare cancelled!! Playback is ongoing, please release in advance");
            return;
        }

        // Starts as true so the finally block releases the player on every early exit. That
        // includes the focus and surface retry return inside the try.
        boolean hasError = true;
        try {
            toggleProgressDialog(true);

            // Panorama playback proceeds without a surface holder or window focus.
            if ((getActivity().hasWindowFocus() && mSurfaceHolder != null) || isPanorama()) {
                mCurrentMoviePlayerAsset.getStartPosition();

                initPlayer();
                hasError = false;
                setSurfaceViewVisibility(false);
                resetPlayerPortraitExpand();
            } else {
                Log.d(TAG, "Retry prepare: " + (getActivity().hasWindowFocus() ? "Surface Holder not available" : "Lost Window Focus"));
                Log.d(TAG, "WHAT_PREPARE_PLAYER 4");
                // Neither window focus nor a surface holder is available, so message 3 re-runs the
                // prepare after 1000 ms. The player is released in finally first.
                mHandler.sendEmptyMessageDelayed(3, 1000); // WHAT_PREPARE_PLAYER, retry after 1s
                return;
            }
        } catch (IllegalArgumentException ie) {
            Log.d(TAG, "Unable to prepare Player", ie);
            Log.d(TAG, "WHAT_PREPARE_PLAYER 5");
            mHandler.sendEmptyMessageDelayed(3, 1000); // WHAT_PREPARE_PLAYER, retry after 1s
        } catch (Exception e) {
            Log.e(TAG, "Failed setVideoURI: " + mCurrentMoviePlayerAsset.getPath(), e);

            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12003)
                    .setDetailMessage(e.getClass().getSimpleName())
                    .build();
            performErrorAction(alertViewParam);
        } finally {
            if (hasError) {
                releasePlayer();
            }
        }

        if(!hasError) {
            // Media analytics runs only for the content asset (a reference comparison), not for
            // panorama or when background playback is enabled.
            if (mCurrentMoviePlayerAsset == mContentVideoAsset && !isPanorama() && !RemoteEnv.enableBackgroundPlayback()) {
                // The adapter is built once and never for local media or playlists.
                if (mMediaAnalytics == null && !TextUtils.isEmpty(RemoteEnv.getAkamaiMediaAnalyticsConfig())
                        && !(mMoviePlayerParam.isLocalMedia() || mMoviePlayerParam.isPlayList())) {
                    MediaAnalyticsConfig.Builder builder = new MediaAnalyticsConfig.Builder();
                    builder.setConfigPath(RemoteEnv.getAkamaiMediaAnalyticsConfig());
                    builder.setPlayerId("ULIZAPlayer(Android)_2.11.1");
                    // Content types other than HLS, WVM and MP4 leave the config's content type
                    // unset.
                    if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.HLS) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.HLS);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.WVM);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.MP4) {
                        builder.setContentType(MediaAnalyticsConfig.ContentType.MP4);
                    }

                    String gaid = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
                    if (!TextUtils.isEmpty(gaid)) {
                        builder.setViewerId(gaid);
                    }

                    builder.setUserAgent(HttpTraffic.makeUserAgent(null));

                    Map<String, String> custom = mMoviePlayerParam.getAkamaiCustomData();
                    if (custom != null) builder.addCustomDataAll(custom);

                    mMediaAnalytics = new MediaAnalyticsAdapter(getActivity().getApplicationContext(), builder.build());
                }
                if (mMediaAnalytics != null) {
                    // Called after every successful content prepare, even when the adapter already
                    // existed.
                    mMediaAnalytics.startProcess(mPlayer);
                }
            }
        }
    }

}
