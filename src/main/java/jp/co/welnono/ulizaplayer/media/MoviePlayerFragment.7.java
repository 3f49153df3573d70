package jp.co.welnono.ulizaplayer.media;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.HlsMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

/**
 * Fragment that builds its view tree in code and picks the player implementation from the asset's
 * content type and the API level. It also stops playback when the external display policy is
 * violated.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();
    private BroadcastReceiver controlPlayerReceiver;
    private EmbeddedAlertView mAlertView;
    private AudioFocusHelper mAudioFocusHelper;
    private MoviePlayerAsset mContentVideoAsset;
    private VideoTracker mCurrentMediaTracker;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private GestureDetector mGestureDetector;
    private Handler mHandler;
    private OrientationResetHandler mOrientationResetHandler;
    private MoviePlayerInterface mPlayer;
    private MovieSurfaceContainer mSurfaceContainer;
    private SurfaceHolder mSurfaceHolder;
    private View mSurfaceOverlayView;
    private SurfaceView mSurfaceView;
    private MediaAnalyticsAdapter mMediaAnalytics;
    private Context mContext;
    private AnalyticsGA mAnalyticsGA;

    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private MovieControllerView mMovieControllerView;
    private SubtitleHandler mSubtitleHandler;

    /**
     * Acts only when a player exists, background playback is allowed and the fragment is in the
     * background. It then shows the background controller again.
     */
    protected class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (mPlayer == null)
                return;

            if (allowBackgroundFunc() == false)
                return;
            if (isInBackground() == false) return;

            toggleBackgroundController(true);
        }
    }

    private BroadcastReceiver mLocaleReceiver;

    private BroadcastReceiver mTrackingFailedReceiver;
    private WidevineController mWvCtrl;
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;
    private CastManager mCastManager;
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    private boolean mWaitingReplay = false;
    private AdManagerInterface mAdManager;
    private VrVideoView mVrVideoView = null;
    private MovieThumbnailData mMovieThumbnailData = null;
    private boolean mPlayerClosing = false;
    private float currentPlaybackRate = -1f;

    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");
        // -1 is MATCH_PARENT.
        FrameLayout frameMoviePlayerFragment = new FrameLayout(mContext);
        frameMoviePlayerFragment.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));

        mSurfaceContainer = new MovieSurfaceContainer(mContext, null);

        mSurfaceView = new SurfaceView(mContext, null);
        // setSecure exists from API 17. It keeps the surface's content out of screenshots and off
        // non-secure displays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mSurfaceView.setSecure(true);
        }
        mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSurfaceOverlayView = new View(mContext, null);
        mSurfaceOverlayView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams surfaceLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        surfaceLayoutParams.gravity = Gravity.CENTER;

        frameMoviePlayerFragment.addView(mSurfaceContainer);
        // A FrameLayout draws later children on top, so this black view covers the video surface.
        frameMoviePlayerFragment.addView(mSurfaceOverlayView, surfaceLayoutParams);

        View gestureView = new View(mContext);
        gestureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                Log.enter(TAG, "onTouch", "");
                // Returning false lets the touch reach the views underneath, such as the VR view.
                // So a panorama can be dragged while the controller is hidden, and taps only reach
                // the gesture detector otherwise.
                return mGestureDetector != null &&
                        (!isPanorama() || isMovieControllerVisible()) &&
                        mGestureDetector.onTouchEvent(event);
            }
        });
        frameMoviePlayerFragment.addView(gestureView, surfaceLayoutParams);

        View controllerOverlay = new View(mContext);
        // Starts hidden and is handed to the controller view below, which manages it.
        controllerOverlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_movie_controller));
        controllerOverlay.setVisibility(View.INVISIBLE);
        frameMoviePlayerFragment.addView(controllerOverlay, new FrameLayout.LayoutParams(-1, -1));

        mMovieControllerView = new MovieControllerView(mContext);
        mMovieControllerView.initView();
        mMovieControllerView.reset();
        mMovieControllerView.setListener(mMovieControllerViewListener);
        mMovieControllerView.setOverlay(controllerOverlay);

        FrameLayout.LayoutParams mcLayoutParams = new FrameLayout.LayoutParams(-1, -1);
        frameMoviePlayerFragment.addView(mMovieControllerView, mcLayoutParams);

        mAlertView = new EmbeddedAlertView(mContext);
        mMovieControllerView.addView(mAlertView);
        mAlertView.setListener(mAlertViewListener);
        return frameMoviePlayerFragment;
    }

    private boolean mShouldAutoPlay = true;

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        mSurfaceView.getHolder().addCallback(mSurfaceHolderCb);
        registerReceiver();
        mOrientationResetHandler = new OrientationResetHandler(mContext);
        mOrientationResetHandler.setActivity(getActivity());
    }

    private void stopPlaybackIfExternalDisplayConnected() {
        boolean isViolatingWithExternalDisplay = isViolateExternalDisplayConnectivityPolicy();
        if (isViolatingWithExternalDisplay) {
            releasePlayer();
            showAlertStoppedPlaybackExternalDisplayDetected();
        }
    }

    private boolean isPanorama() {
        return mCurrentMoviePlayerAsset != null &&
                mCurrentMoviePlayerAsset.getPanoramaParam() != null &&
                VRPlayer.available();
    }

    /**
     * Requires mCurrentMoviePlayerAsset to be set. It throws IllegalStateException when the
     * content type cannot be played here, and leaves mPlayer unchanged in that case.
     */
    private void initPlayer() throws Exception {
        Log.enter(TAG, "initPlayer", "");
        MediaType.MediaContentType contentType = mCurrentMoviePlayerAsset.getContentType();
        // A linear ad always uses a regular player, even when the content is a panorama.
        if (isPanorama() && !isPlayingLinearAd()) {
            if (mVrVideoView == null) {
                mVrVideoView = new VrVideoView(mContext);
                mVrVideoView.setFullscreenButtonEnabled(false);
                mVrVideoView.setStereoModeButtonEnabled(false);
                mVrVideoView.setInfoButtonEnabled(false);
                mVrVideoView.setTransitionViewEnabled(false);

                // Index 0 puts the VR view beneath the SurfaceView in the container. It is created
                // once and reused by later calls.
                mSurfaceContainer.addView(mVrVideoView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }
            // VR playback accepts only HLS and MP4.
            if (contentType == MediaType.MediaContentType.HLS || contentType == MediaType.MediaContentType.MP4) {
                mPlayer = new VRPlayer(mContext, mCurrentMoviePlayerAsset, mVrVideoView, vrPlayerListener);

                mSurfaceView.setVisibility(View.INVISIBLE);
                mVrVideoView.setVisibility(View.VISIBLE);
            } else {
                throw new IllegalStateException("VR not supported " + contentType.name());
            }
        } else if (contentType == MediaType.MediaContentType.WIDEVINE_WVM) {
            mPlayer = new WidevineWvmMoviePlayer(mContext, mCurrentMoviePlayerAsset);
        } else if (contentType == MediaType.MediaContentType.HLS) {
            // Below API 16 HLS falls back to HlsMoviePlayer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
            } else {
                mPlayer = new HlsMoviePlayer(mContext, mCurrentMoviePlayerAsset);
            }
        } else if (contentType == MediaType.MediaContentType.DASH) {
            // DASH needs API 19. The DRM session manager passed in may still be null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                throw new IllegalStateException("DASH not supported on device(Version<19)");
            }
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset, mMediaDrmSessionManager);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
        } else {
            mPlayer = new MoviePlayer(mContext, mCurrentMoviePlayerAsset);
        }
        // The listeners and the surface are attached before prepare(), so nothing prepare()
        // reports goes to an unset listener.
        mPlayer.setPlayerStateListener(mPlayerStateChangedListener);

        // Linear ads report control events to the ad manager instead of the content listener
        if (isPlayingLinearAd() && mAdManager != null) {
            mPlayer.setPlayerControlListener(mAdManager.getPlayerEventListener());
        } else {
            mPlayer.setPlayerControlListener(mPlayerControlEventListener);
        }
        mPlayer.setErrorListener(mMoviePlayerErrorListener);
        mPlayer.setSurfaceHolder(mSurfaceHolder);
        mPlayer.setMetaDataListener(mMetaDataListener);
        mPlayer.setResetPlaybackRateListener(mResetPlaybackRateListener);
        mPlayer.prepare();

        // -1 marks "no rate chosen yet". The first player starts at 1.0, and rebuilt players keep
        // the last rate set.
        if (isPlaybackRateAvailableByIntentParams()) {
            if (currentPlaybackRate == -1f) {
                // default to 1.0
                currentPlaybackRate = 1f;
            }

            mPlayer.setPlaybackRate(currentPlaybackRate);
        }

        Log.d(TAG, "setVideoURI: " + mCurrentMoviePlayerAsset.getPath());
        if (mCurrentMediaTracker != null) {
            mCurrentMediaTracker.setMoviePlayer(mPlayer);
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.setIsPanorama(isPanorama());
        }
    }

    /**
     * Every step is null-checked, so this is safe to call with no player. The pending seek is
     * cancelled before the player goes away. Audio focus is given up and the helper dropped, so a
     * new one is needed for the next player.
     */
    private void releasePlayer() {
        if (mMediaKeyDispatcher != null) {
            mMediaKeyDispatcher.cancelPendingSeek();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mMovieControllerView != null) {
            mMovieControllerView.reset();
        }
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }
        showMovieController();
    }

    private void showAlertStoppedPlaybackExternalDisplayDetected() {
        // The background controller is hidden before the alert is shown.
        if (allowBackgroundFunc()) {
            toggleBackgroundController(false);
        }
        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12007)
                .setDetailMessage(getString(R.string.playbackerror_desc_not_allowed_external_display))
                .build();
        performErrorAction(alertViewParam);
    }

    /**
     * Checks run in order and the first match wins. HDMI needs HDMI mirroring allowed and WFD
     * needs Miracast allowed. An unknown device needs both. With no detect handler, nothing counts
     * as a violation.
     */
    private boolean isViolateExternalDisplayConnectivityPolicy() {
        boolean isViolate = false;
        if (mExternalDisplayDetectHandler != null) {
            if (mExternalDisplayDetectHandler.isHdmiConnected() && !RemoteEnv.isAllowScreenMirroringHdmi()) {
                isViolate = true;
                Log.v(TAG, "HDMI Connection detected, stopped playback");
            } else if (mExternalDisplayDetectHandler.isWfdConnected() && !RemoteEnv.isAllowScreenMirroringMiracast()) {
                isViolate = true;
                Log.v(TAG, "WFD Connection detected, stopped playback");
            } else if (mExternalDisplayDetectHandler.isUnknownConnected() &&
                    (!RemoteEnv.isAllowScreenMirroringMiracast() || !RemoteEnv.isAllowScreenMirroringHdmi())) {
                isViolate = true;
                Log.v(TAG, "Unknown Device detected, stopped playback");
            }
        }
        return isViolate;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
        // Nothing is scheduled once the activity is finishing.
        if (getActivity().isFinishing()) return;
        // Recreate the player unless a recreation or controller message is already pending
        if (mPlayer == null && !mWaitingReplay && !mHandler.hasMessages(10)
                && !mHandler.hasMessages(3)
                && !mHandler.hasMessages(2) && !isPlayerClosing()) {
            mHandler.sendEmptyMessage(10);
        }
        // Returning from the background: hide the background controller and reattach the surface
        // to the kept player.
        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(false);
            mPlayer.setSurfaceHolder(mSurfaceHolder);
            showMovieController();
        }

        if (mSubtitleHandler != null) {
            mSubtitleHandler.startWhenReady();
        }
        if (mAdManager != null && mAdManager.isIMA()) {
            mAdManager.resume();
        }
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
        // Playback will not start on its own after a pause.
        mShouldAutoPlay = false;
        if (mMediaAnalytics != null) {
            // A finishing activity is reported as closed. A background move is reported only when
            // background playback is not allowed, since otherwise playback continues.
            if (getActivity().isFinishing()) {
                mMediaAnalytics.handleStopByApplicationClosed();
            } else if (!allowBackgroundFunc()) {
                mMediaAnalytics.handleStopByApplicationEnteredBackground();
            }
        }
        // These two blocks are exclusive. Without background playback the player is released. With
        // it, the player keeps running with its surface detached.
        if (mPlayer != null && !allowBackgroundFunc()) {
            releasePlayer();
        }

        if (mPlayer != null && allowBackgroundFunc()) {
            toggleBackgroundController(true);
            mPlayer.setSurfaceHolder(null);
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.pause();
        }
        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.disable();
        }
        if (mAdManager != null && mAdManager.isIMA()) {
            mAdManager.pause();
        }
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        // Every pending message is dropped first. Message 5 is posted afterwards, so it is the
        // only one left queued.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessage(5);
        unRegisterReceiver();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        super.onDestroy();
        // Releasing the player also gives up audio focus.
        if (mPlayer != null) {
            releasePlayer();
        }
        if (mAnalyticsGA != null) {
            mAnalyticsGA.stop();
            mHandler.removeCallbacksAndMessages(5);
        }
        mExternalDisplayDetectHandler = null;
        mCurrentMoviePlayerAsset = null;
        mContentVideoAsset = null;
        if (mMovieThumbnailData != null) {
            mMovieThumbnailData.release();
            mMovieThumbnailData = null;
        }
        mMediaAnalytics = null;
        if (mOrientationResetHandler != null) {
            mOrientationResetHandler.release();
            mOrientationResetHandler = null;
        }
        // A failure while releasing Widevine is only logged, so the rest of the teardown still
        // runs.
        try {
            if (mWvCtrl != null) {
                mWvCtrl.setListener(null);
                mWvCtrl.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to release due to unknown exception", e);
        }
        if (mCastManager != null) {
            mCastManager.setCastManagerListener(null);
            mCastManager = null;
        }
        if (dashDrmLicenseLoader != null) {
            dashDrmLicenseLoader.quit();
            dashDrmLicenseLoader = null;
        }
        if (mSubtitleHandler != null) {
            mSubtitleHandler.release();
            mSubtitleHandler = null;
        }
        if (mAdManager != null) {
            if (mAdManager.isIMA()) {
                mAdManager.stopContent();
            }
            mAdManager = null;
        }
        if (mVrVideoView != null) {
            mVrVideoView.setEventListener(null);
            mVrVideoView.pauseRendering();
            mVrVideoView.shutdown();
            mVrVideoView = null;
        }
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mAudioFocusHelper != null) {
            mAudioFocusHelper.setAudioFocusChangeListener(null);
            mAudioFocusHelper.releaseAudioFocus();
            mAudioFocusHelper = null;
        }
        // Both receiver sets are torn down only when background playback was allowed.
        // unregisterBGControllerReceiver also stops the background controller service.
        if (allowBackgroundFunc()) {
            unRegisterReceiver();
            unregisterBGControllerReceiver();
        }

        if (controlPlayerReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(controlPlayerReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            controlPlayerReceiver = null;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        super.onDetach();
        // Set once detached and never cleared here.
        mPlayerClosing = true;
    }

    /**
     * True only for player states 3 and 4. False when there is no player.
     */
    public boolean isPlayInPlayingOrPauseState() {
        if (mPlayer != null) {
            int state = mPlayer.getCurrentState();
            return (state == 3 || state == 4);
        }
        return false;
    }

    /**
     * Does nothing without a context. Each receiver is registered only while its field is null, so
     * repeated onStart calls do not register it twice.
     */
    private void registerReceiver() {
        Log.enter(TAG, "registerReceiver");
        if (mContext == null)
            return;

        if (mTrackingFailedReceiver == null) {
            mTrackingFailedReceiver = new TrackingFailedReceiver();
            mContext.registerReceiver(mTrackingFailedReceiver, new IntentFilter("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED"));
        }
        if (mLocaleReceiver == null) {
            mLocaleReceiver = new LocaleChangeReceiver();
            mContext.registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        }
        // No null check here: mExternalDisplayDetectHandler must already be set before onStart.
        mExternalDisplayDetectHandler.startMonitoring();
    }

    /**
     * Tolerates receivers that are already unregistered. Clearing the fields lets registerReceiver
     * register them again on the next onStart.
     */
    private void unRegisterReceiver() {
        Log.enter(TAG, "unRegisterReceiver");
        if (mTrackingFailedReceiver != null) {
            try {
                mContext.unregisterReceiver(mTrackingFailedReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mTrackingFailedReceiver = null;
        }
        if (mLocaleReceiver != null) {
            try {
                mContext.unregisterReceiver(mLocaleReceiver);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
            mLocaleReceiver = null;
        }
        if (mExternalDisplayDetectHandler != null) {
            mExternalDisplayDetectHandler.stopMonitoring();
        }
    }

    /**
     * Does nothing unless background playback is allowed.
     */
    private void registerBGControllerReceiver() {
        Log.enter(TAG, "registerBGControllerReceiver");
        if (allowBackgroundFunc() == false) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_control_player");
        intentFilter.addDataScheme("scheme_uliza_bg_controller");
        LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(receiverFromBGService, intentFilter);
    }

    /**
     * Does nothing unless background playback is allowed. The field is cleared, so a second call
     * skips the unregister step.
     */
    private void unregisterBGControllerReceiver() {
        Log.enter(TAG, "unregisterBGControllerReceiver");
        if (allowBackgroundFunc() == false) {
            return;
        }
        toggleBackgroundController(false);
        if (receiverFromBGService != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(receiverFromBGService);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, e.getMessage());
            }
            receiverFromBGService = null;
        }
        BGControllerService.finishBGControllerService(mContext);
    }
}
