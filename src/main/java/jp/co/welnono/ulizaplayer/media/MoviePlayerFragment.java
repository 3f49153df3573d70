package jp.co.welnono.ulizaplayer.media;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.analytics.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    public static final String ACTION_CLOSE_PLAYER = "action_close_player";

    public static final String ACTION_FROM_MAIN_ACTIVITY = "action_from_main_activity";

    public static final String PATH_FROM_MAIN_ACTIVITY = "mainactivity2movieplayerfragment";

    public static final String SCHEME_FROM_MAIN_ACTIVITY = "scheme_from_main_activity";

    public static final String KEY_ACTION_FROM_MAIN_ACTIVITY = "movie_player_key_action";

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private static final String KEY_PLAYLIST_URL = "playlist_url";

    private static final int LOADER_ID_PLAYLIST_LOADER = 302;

    private static final int LOADER_ID_THUMBNAIL_LOADER= 303;

    /**
     * 15 * 1000 = 15000 ms, i.e. 15 seconds.
     */
    private static final int PERIOD_INTERVAL_SAVE_PLAYBACKFILE = 15*1000;

    /**
     * Also the delay before WHAT_INITIALIZE is retried from the error alert.
     */
    private static final int PERIOD_RETRY_PREPARE_MEDIAPLAYER = 1000;

    private static final int SHOW_CONTROLLER_DISABLE = 1;

    private static final int UPDATE_PROGRESS_INTERVAL = 500;

    private static final int APPLICATION_STATUS_BACKGROUND = 0;

    private static final int APPLICATION_STATUS_FOREGROUND = 1;

    /**
     * All WHAT_ codes are message codes for mHandler, so each value must stay distinct from every
     * other one.
     */
    private static final int WHAT_HANDLE_KEYEVENT = 100000;

    private static final int WHAT_HIDE_CONTROLLER = 10001;

    private static final int WHAT_UPDATE_PROGRESS = 10002;

    public static final String KEY_MOVIE_PLAYER_PARAM = "_param";

    public static final String USER_DEFINED_METADATA_KEY = "suvt";

    private static final float INIT_PLAYBACK_RATE = 1.0f;

    private static final int WHAT_INITIALIZE = 10;

    private static final int WHAT_CLOSE_PLAYER = 2;

    private static final int WHAT_PREPARE_PLAYER = 3;

    private static final int WHAT_TOGGLE_SCREEN_ORIENTATION = 4;

    private static final int WHAT_GOOGLE_ANALYTICS = 5;

    private static final int ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST = 1;

    private static final int ERROR_DETAIL_CODE_FAILED_GET_TICKET = 2;

    private Handler mHandler;

    private GestureDetector mGestureDetector;

    private Context mContext;

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Views
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private MovieControllerView mMovieControllerView;

    private MovieSurfaceContainer mSurfaceContainer;

    private SurfaceView mSurfaceView;

    private View mSurfaceOverlayView;

    private SubtitleLayout mSubtitleView;

    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private EmbeddedAlertView mAlertView;


    private static final int[] DISPATCH_KEY_EVENT = {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS };

    private AnalyticsGA mAnalyticsGA;

    /** * * * * * * * * * * * * * * * * * * * * * * * * * * * *
     * Player
     * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
    private WidevineController mWvCtrl;

    private WvRightsLoader mWvRightsLoader;

    private ClickThroughHandler mClickThroughHandler;

    private MovieGestureHandler mMovieGestureHandler;

    private MoviePlayerParam mMoviePlayerParam;

    private boolean mShouldInitialize = false;

    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

    private AudioFocusHelper mAudioFocusHelper;

    private MoviePlayerInterface mPlayer;

    private AdManagerInterface mAdManager;

    private AdControllerManagerInterface mAdControllerManager;

    private SubtitleHandler mSubtitleHandler;

    private CastManager mCastManager;

    private DrmSessionManager2 mMediaDrmSessionManager = null;

    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    private boolean mIsMovieControllerVisible = false;

    private boolean mWaitingReplay = false;

    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private VrVideoView mVrVideoView = null;

    private MovieThumbnailData mMovieThumbnailData = null;

    public interface PlayerFragmentCallback {
        public void onCallbackEvent(OverlayWebViewJSBuilder builder);
        public void onPrepare();
        public void onCompletePlayback();
        public void onReplayPlayback();
    }

    public interface OverlayWebViewFragmentControlInterface {

        public void setOverlayWebViewVisibility(boolean visibility);

        public boolean getOverlayWebViewVisibility();

        public boolean isShowingOverlayWebView();

        public boolean isOverlayWebViewAvailable();
    }

    public interface PlayerFragmentControlInterface {

        void togglePlayerFullscreen(boolean isFullscreen);

        boolean isPlayerFullscreenMode();

        void showExternalView(String url);
    }

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private PlayerFragmentControlInterface mPlayerFragmentController;

    /**
     * Tracker
     */
    private ContentVideoTracker mContentVideoTracker;

    private CompanionAdTrackerAdapter mCompanionAdTracker;

    private MediaAnalyticsAdapter mMediaAnalytics;

    private VideoTracker mCurrentMediaTracker;

    private boolean mPlayerClosing = false;

    private BroadcastReceiver controlPlayerReceiver;

    private boolean mHorizontalVideo = false;

    private SurfaceHolder mSurfaceHolder;

    private int mPlayListIndex = 0;

    private VariantPlaylist mPlayList = null;

    private int mFirstIndexVariantDuration = 0;

    private int mChangeContentPosition = 0;

    private float currentPlaybackRate = -1.0f;

    private boolean mLastPortraitExpandMode = false;

    private BroadcastReceiver mLocaleReceiver;

    private BroadcastReceiver mTrackingFailedReceiver;

    private boolean mSubtitleInitialized = false;

    private boolean mCastInitialized = false;

    private boolean mShouldAutoPlay = true;

    private boolean mBackgroundServiceInitialized = false;

    /**
     * to keep first playback on start
     */
    private boolean mIsFirstPlayback = true;

    private long mLastSaveTimestamp = 0;

    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;
    private boolean mIsExpanding;

    private EmbeddedAlertView.Listener mAlertViewListener = new EmbeddedAlertView.Listener() {

        @Override
        public void onClickPositive() {
            Log.enter(TAG, "onClickPositive", "EmbeddedAlertView.Listener");
            // Autoplay is turned back on before the retry, so the reinitialized player starts by
            // itself. WHAT_INITIALIZE is posted PERIOD_RETRY_PREPARE_MEDIAPLAYER (1000 ms) later
            // rather than run inline from the click.
            mShouldAutoPlay = true;
            mHandler.sendEmptyMessageDelayed(WHAT_INITIALIZE, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
        }

        @Override
        public void onClickNegative() {
            Log.enter(TAG, "onClickNegative", "EmbeddedAlertView.Listener");
            // Declining the error closes the hosting activity, still with RESULT_OK.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onChangeVisibility(boolean visible) {
            Log.enter(TAG, "onChangeVisibility", "EmbeddedAlertView.Listener visible=" + visible);
            // The progress dialog is hidden whenever the alert is shown or hidden, so it never
            // sits on top of the alert.
            toggleProgressDialog(false);
        }
    };

    private MoviePlayerAccessorInterface mVideoAccessor = new MoviePlayerAccessorInterface() {
        @Override
        public String getAssetUrl() {
            Log.enter(TAG,"getAssetUrl", "");
            // With no current asset this returns null, and the position getter below returns 0.
            return (mCurrentMoviePlayerAsset == null) ? null : mCurrentMoviePlayerAsset.getPath();
        }

        @Override
        public boolean isPlayingAdvertise() {
            // An ad is playing only while the current asset is a LinearAdAsset; content assets and
            // a missing asset both count as content.
            return  (mCurrentMoviePlayerAsset == null) ? false : (mCurrentMoviePlayerAsset instanceof LinearAdAsset);
        }

        @Override
        public int getCurrentPosition() {
            return (mCurrentMoviePlayerAsset == null) ? 0 : mCurrentMoviePlayerAsset.getLastPlaybackPosition();
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean handled = false;
            if ( event != null ) {
                if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
                    // Back is consumed on both down and up, but it acts only on the first
                    // ACTION_UP. A key-down or an auto-repeated event from holding the key never
                    // closes the player twice.
                    if ( event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0 ) {
                        onBackButtonClicked();
                    }
                    handled = true;
                } else {
                    // play/pause keys are dispatched even while the overlay web view is showing
                    boolean isMediaKey = true;
                    // The flag is false for exactly these three play/pause codes, whatever its
                    // name says.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                            || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                            || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        isMediaKey = false;
                    }
                    // While the overlay web view is showing, only play, pause and play-pause reach
                    // the dispatcher. Other keys return false, as they also do when no dispatcher
                    // is set.
                    if (!isShowingOverlayWebView() || !isMediaKey) {
                        if (mMediaKeyDispatcher != null) {
                            handled = mMediaKeyDispatcher.dispatchKeyEvent(event);
                        }
                    }
                }
            }
            return handled;
        }
    };

    private OrientationResetHandler mOrientationResetHandler;

    private final DashDrmLicenseLoader.Callback dashDrmLicenseLoaderCb = new DashDrmLicenseLoader.Callback() {
        @Override
        public void onLoadCompleted(DrmSessionManager2 sessionManager) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadCompleted", "sessionManager=" + sessionManager);
            mMediaDrmSessionManager = sessionManager;
            // The loader is stopped before queryAd on both outcomes, so it is finished with before
            // ad loading starts.
            dashDrmLicenseLoader.quit();
            queryAd();
        }
        @Override
        public void onLoadFailed(int failedReason, Exception exception) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadFailed", "failedReason=" + failedReason + ", exception=" + exception);
            dashDrmLicenseLoader.quit();
            // A reason of 2 is not fatal: the loader is stopped and the ad query still runs with
            // no DRM session, so every later step must accept a null mMediaDrmSessionManager.
            if (failedReason == 2) {
                // continue without a DRM session
                mMediaDrmSessionManager = null;
                queryAd();
            } else {
                // Every other failure sets mShouldInitialize and drops the loader reference, so no
                // later callback or retry can reach this stopped loader.
                mShouldInitialize = true;
                dashDrmLicenseLoader = null;
                // A reason of -3 goes to handleAuthFailed with status 12001 and shows no alert
                // here.
                if (failedReason == -3) {
                    handleAuthFailed(true, 12001);
                } else if (exception != null
                        && exception instanceof WidevineMediaDrmRequestExecutor.TicketAcquisitionFailedException) {
                    // A ticket failure reports status 12001 with detail code
                    // ERROR_DETAIL_CODE_FAILED_GET_TICKET and passes the exception message through
                    // unchanged.
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(12001)
                            .setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET))
                            .setDetailMessage(exception.getMessage())
                            .build();
                    performErrorAction(alertViewParam);
                } else {
                    int status = 12002;
                    String detailMessage = null;
                    if (exception != null) {
                        // An exception with a null or empty message is reported by its simple
                        // class name, so the alert never shows a blank detail; with no exception
                        // at all the detail stays null.
                        detailMessage = (TextUtils.isEmpty(exception.getMessage())) ? exception.getClass().getSimpleName()
                                : exception.getMessage();
                    }
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(status)
                            .setDetailCode("40003")
                            .setDetailMessage(detailMessage)
                            .build();
                    performErrorAction(alertViewParam);
                }
            }
        }
    };

    private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {

        @Override
        public void onExternalDisplayDetected(int kind) {
            Log.enter(TAG, "onExternalDisplayDetected", "");
            stopPlaybackIfExternalDisplayConnected();
        }
    };

    private final VRPlayer.VrPlayerListener vrPlayerListener = new VRPlayer.VrPlayerListener() {
        @Override
        public void onClickVrPlayerMono() {
            if ( mGestureListener != null ) {
                // call onSingleTapConfirmed with dummy param
                mGestureListener.onSingleTapConfirmed(null);
            }
        }

        @Override
        public void onClickRePlay() {
            // Replay from the VR view is ignored until the content video has completed.
            if(isContentVideoCompleted()) {
                if ( mMovieControllerViewListener != null) {
                    mMovieControllerViewListener.onReplayClicked();
                }
            }
        }
    };

    private final AudioFocusHelper.LocalAudioStateChangeListener mAudioStateChangeListener = new AudioFocusHelper.LocalAudioStateChangeListener() {

        @Override
        public void onObtainAudioFocus() {
            Log.enter(TAG, "onObtainAudioFocus", "");
            if (mPlayer != null) mPlayer.setVolume(1.0f, 1.0f);
        }

        @Override
        public void onLossAudioFocusTransientCanDuck() {
            Log.enter(TAG, "onLossAudioFocusTransientCanDuck", "");
            // Ducking drops both channels to 0.1. onObtainAudioFocus restores them to 1.0 but does
            // not resume playback paused by the other loss callbacks.
            if (mPlayer != null) mPlayer.setVolume(0.1f, 0.1f);
        }

        @Override
        public void onLossAudioFocusTransient() {
            Log.enter(TAG, "onLossAudioFocusTransient", "");
            pauseVideo();
        }

        @Override
        public void onLossAudioFocus() {
            Log.enter(TAG, "onLossAudioFocus", "");
            pauseVideo();
        }

        @Override
        public void onUnpluggedAudioHardware() {
            Log.enter(TAG, "onUnpluggedAudioHardware", "");
            pauseVideo();
        }

        private void pauseVideo() {
            // A player that is null or already stopped is left alone, so repeated focus losses are
            // harmless.
            if (mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.pause();
            }
        }
    };

    private final SurfaceHolder.Callback2 mSurfaceHolderCb = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceCreated", "");
            // The holder is only valid between surfaceCreated and surfaceDestroyed. Anyone reading
            // mSurfaceHolder must handle null while no surface exists.
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceDestroyed", "");
            mSurfaceHolder = null;
        }

        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceRedrawNeeded", "");
        }
    };
}
