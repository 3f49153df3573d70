package jp.co.welnono.ulizaplayer.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.drm.widevine.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.HttpTrafficFallback;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

// This file is an excerpt of the MoviePlayerFragment class. It covers player setup,
// subtitle handling, DRM licence loading and controller layout. Members used here
// that are declared in other parts of the class:
//   private MoviePlayerAccessorInterface mVideoAccessor
//   private final DashDrmLicenseLoader.Callback dashDrmLicenseLoaderCb
//   private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver
//   protected final MovieGestureHandler.OnGestureDetectedListener mGestureListener
//   private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb
//   private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result> mThumbnailDownloaderCb
//   class DefaultMediaKeyDispatcher
//   private void releasePlayer()
//   private void registerBGControllerReceiver()
//   private void toggleProgressDialog(boolean visible)
//   protected void closePlayer()
//   private void showAlertHeadRequestError(Exception exception, int statusCode)
//   private void onCompletedContentVideoAndAdvertisement()
//   private void acquireWvmRights()
//   protected void handleMessage(Message msg)
//   private void setupContentVideo()
//   private void setupContentVideo(boolean httpFallback)
//   protected boolean isPlayingContentVideo()
//   protected boolean isPlayingLinearAd()
//   protected boolean isContentVideoCompleted()
//   private String findParamError()
//   private void toggleExpandOrCollapse(boolean isExpanding)
//   private void performErrorAction(EmbeddedAlertView.Param alertViewParam)
//   private void performErrorAction(EmbeddedAlertView.Param alertViewParam, boolean canRetry)
//   private ContentVideoTracker setupContentVideoBeacon(boolean isForceUpdate)
//   private boolean isNeedAcquireRights()
//   private void queryAd()
//   private void initAdManager()
//   private boolean initializeCast()
//   private boolean allowBackgroundFunc()
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private Context mContext;

    // UIスレッド用メッセージ受信ハンドラ
    private Handler mHandler;

    private SubtitleHandler mSubtitleHandler;
    private SubtitleLayout mSubtitleView;
    private boolean mSubtitleInitialized = false;

    private boolean mCastInitialized = false;

    // 外部ディスプレイの有無を検出するヘルパー
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private MovieGestureHandler mMovieGestureHandler;
    private GestureDetector mGestureDetector;

    private boolean mBackgroundServiceInitialized = false;

    // Media Key dispatcher
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

    // 動画再生画面
    private MoviePlayerInterface mPlayer;
    // 動画部分とコントローラ部分をまとめて保持するレイアウト・Player用のView
    private MovieSurfaceContainer mSurfaceContainer;

    // メインコントローラ用のView
    private MovieControllerView mMovieControllerView;

    // 広告シーケンスを管理するManager
    private AdManagerInterface mAdManager;

    private AdControllerManagerInterface mAdControllerManager;

    private PlayerFragmentControlInterface mPlayerFragmentController;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private WidevineController mWvCtrl;
    // DRM権利を取得するヘルパー
    private WvRightsLoader mWvRightsLoader;

    private boolean mShouldInitialize = false;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    private MoviePlayerParam mMoviePlayerParam;
    private VideoTracker mCurrentMediaTracker;
    private ContentVideoTracker mContentVideoTracker;
    private MoviePlayerAsset mContentVideoAsset;
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    // MPDファイルを取得するときに必要なDRM権利を取得するヘルパー
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    private boolean mPlayerClosing = false;

    /** Ads **/
    private ClickThroughHandler mClickThroughHandler;

    /**
     * The configured seconds are truncated to whole seconds by the int cast.
     */
    private final int skipBackwardButtonSeconds = (int) RemoteEnv.getSkipBackwardSeconds();
    private final int skipForwardButtonSeconds = (int) RemoteEnv.getSkipForwardSeconds();

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);

        // Activityにインターフェイスの実装を強制する
        if (!(context instanceof ClickThroughHandler)) {
            throw new IllegalStateException(
                    "Activity should implement " + ClickThroughHandler.class.getSimpleName());
        }
        mClickThroughHandler = (ClickThroughHandler) context;

        // Activityに広告同期をさせたい場合はこのコントローラを実装 広告同期をさせたくない場合にはなにもしない
        if (context instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) context;
        }

        if (context instanceof PlayerFragmentControlInterface) {
            mPlayerFragmentController = (PlayerFragmentControlInterface) context;
        }

        if (context instanceof PlayerFragmentCallback) {
            mPlayerFragmentCallback = (PlayerFragmentCallback) context;
        }

        if (context instanceof OverlayWebViewFragmentControlInterface) {
            mOverlayWebViewFragmentController = (OverlayWebViewFragmentControlInterface) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // Handler生成
        mHandler = new MyHandler(this);

        // 外部ディスプレイの有無を検出するヘルパーを作成
        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(mContext);
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);

        mMovieGestureHandler = new MovieGestureHandler();
        mMovieGestureHandler.setGestureDetectedListener(mGestureListener);

        mGestureDetector = new GestureDetector(mContext, mMovieGestureHandler);

        // Media key dispatcher設定
        mMediaKeyDispatcher = new DefaultMediaKeyDispatcher();

        // WVMコントローラの初期化
        // WidevineControllerを使うにはWidevineApplicationが必要
        if (getActivity().getApplication() instanceof WidevineApplication) {
            // The Widevine settings are applied only when the application supplies a controller. A
            // null result leaves Widevine unconfigured.
            mWvCtrl = ((WidevineApplication) getActivity().getApplication()).initialize();
            if (mWvCtrl != null) {
                WidevineSettings settings
                        = new WidevineSettings.Builder(mContext)
                                              .setMimeType("video/wvm")
                                              .setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                                              .setPortal(RemoteEnv.getWvPortalKey())
                                              .build();
                mWvCtrl.setWidevineSettings(settings);
            }
        }

        if (CastManager.isCastAvailable(getContext())) {
            mCastManager = CastManager.getInstance();
            int result = mCastManager.initialize(getActivity(), RemoteEnv.getCastAppId());
            // Any non-zero result from initialize drops the cast manager, so a null mCastManager
            // means cast is unavailable.
            if (result != 0) {
                mCastManager = null;
            }
        }

        // The flag makes the first initialize pass set up the content video. The call itself goes
        // through handler message 10, so it runs on a later message rather than inside onCreate.
        mShouldInitialize = true;

        // 10: initialize
        mHandler.sendEmptyMessage(10);

        // The receiver is registered only once. It uses the application context's local broadcast
        // manager and matches only the action and data scheme below.
        if (controlPlayerReceiver == null) {
            controlPlayerReceiver = new ControlPlayerReceiver();

            IntentFilter controlPlayerIntentFilter = new IntentFilter();
            controlPlayerIntentFilter.addAction("action_from_main_activity");
            controlPlayerIntentFilter.addDataScheme("scheme_from_main_activity");

            LocalBroadcastManager.getInstance(mContext.getApplicationContext())
                    .registerReceiver(controlPlayerReceiver, controlPlayerIntentFilter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
    }

    //*************************************************************************************
    // Android life cycle members

    private void initialize() {
        Log.enter(TAG, "initialize", "");

        // Messages with code 10 trigger this method, so any pending one is dropped first;
        // otherwise a queued duplicate would run the whole setup a second time.
        mHandler.removeMessages(10);

        toggleProgressDialog(true);

        // Check MoviePlayerParam object
        if (mMoviePlayerParam == null) {
            // Use MoviePlayerParam in Arguments
            if (getArguments() != null
                    && getArguments().getParcelable("_param") != null
                    && getArguments().getParcelable("_param")
                            instanceof MoviePlayerParam) {
                MoviePlayerParam newParam
                        = (MoviePlayerParam)getArguments().getParcelable("_param");

                // A playlist parameter is not kept. It restarts loader 302 with the playlist URL
                // and returns, leaving mMoviePlayerParam null. Every step below needs a non-null
                // param, so they all wait for a later pass.
                if (newParam.getContentType() == MediaType.MediaContentType.PLAYLIST) {
                    Bundle args = new Bundle();
                    args.putString("playlist_url", newParam.getContentUrl());
                    getLoaderManager().restartLoader(302, args, mPlayListLoaderCb);
                    return;
                } else {
                    mMoviePlayerParam = newParam;
                }
            } else {
                // There is error if MoviePlayerParam not found
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12000)
                        .setDetailMessage("MoviePlayerParam error").build();
                performErrorAction(alertViewParam);
                return;
            }
        }

        // The flag is set before the call, so cast setup is tried once per fragment even if it
        // fails. A true result means cast has taken over, and local initialization stops here.
        if (!mCastInitialized) {
            mCastInitialized = true;
            boolean start = initializeCast();
            if (start) {
                return;
            }
        }

        // The background service starts at most once, and only when allowBackgroundFunc permits
        // it.
        if (!mBackgroundServiceInitialized && allowBackgroundFunc()) {
            mBackgroundServiceInitialized = true;
            // Run background functions
            BGControllerService.startBGControllerService(mContext);
            registerBGControllerReceiver();
        }

        // A parameter error is reported with retry disabled, because running this method again
        // would find the same error.
        String error = findParamError();
        if (!TextUtils.isEmpty(error)) {
            EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12000)
                    .setDetailMessage(error).build();
            performErrorAction(alertViewParam, false);
            return;
        }

        if (mAdManager == null) {
            initAdManager();
        }

        // The thumbnail loader 303 is created only when none exists, so later passes reuse the
        // running one.
        if (mMoviePlayerParam.getSeekPreviewParams() != null &&
                getLoaderManager().getLoader(303) == null) {
            getLoaderManager().initLoader(303, null, mThumbnailDownloaderCb);
        }

        if (!mSubtitleInitialized) {
            mSubtitleInitialized = true;
            initializeSubtitle();
        }

        toggleControllerFitsSystemWindow(getResources().getConfiguration());

        if (!TextUtils.isEmpty(mMoviePlayerParam.getExternalViewStartParams())
                && UiManagerHelper.getUiMode(mContext) != UiManagerHelper.UiMode.TELEVISION
                && (mMoviePlayerParam == null || mMoviePlayerParam.getPanoramaParam() == null)) {
            mPlayerFragmentController.showExternalView(
                    mMoviePlayerParam.getExternalViewStartParams());

            mMovieControllerView.toggleFullscreenButtonVisibility(true);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                toggleExpandOrCollapse(true);
            }
        } else {
            toggleExpandOrCollapse(true);
            mMovieControllerView.toggleFullscreenButtonVisibility(false);
        }

        // Only the first pass after onCreate rebuilds the content video. A rights loader or DRM
        // session left from an earlier pass is reset or closed before its reference is cleared, so
        // the next acquisition starts from nothing.
        if (mShouldInitialize) {
            mShouldInitialize = false;

            if (mWvRightsLoader != null) {
                mWvRightsLoader.reset();
            }
            mWvRightsLoader = null;

            if (mMediaDrmSessionManager != null) {
                mMediaDrmSessionManager.closeSession();
            }
            mMediaDrmSessionManager = null;

            setupContentVideo();
            mContentVideoTracker = setupContentVideoBeacon(true);
        }

        // Widevine
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            // Rights status 2 means acquired, so ads can be queried at once. Status 1 means
            // acquisition is still running, and this pass ends to wait for it. Any other status
            // falls through to a new acquisition.
            if (mWvRightsLoader != null) {
                // 2: acquired, 1: acquiring
                if (mWvRightsLoader.getStatus() == 2) {
                    queryAd();
                    return;
                } else if (mWvRightsLoader.getStatus() == 1) {
                    return;
                }
            }

            if (isNeedAcquireRights()) {
                // Posted instead of called directly, so acquisition runs after the current handler
                // message has finished.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        acquireWvmRights();
                    }
                });
            }
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH) {
            // The DASH loader is created only once. On later passes the branch below only queries
            // ads, and only after the loader has completed or been canceled; while it is still
            // running, nothing happens.
            if (dashDrmLicenseLoader == null) {
                Uri uri = Uri.parse(mMoviePlayerParam.getContentUrl());
                // A missing scheme or a file scheme means local media, which is loaded without the
                // HEAD probe or a fallback.
                if (TextUtils.isEmpty(uri.getScheme())
                        || uri.getScheme().equals("file")) { // Local file
                    startLoadMpd(false);
                } else { // Remote
                    String proto = mMoviePlayerParam.getContentProtocol();
                    // Only an explicit "http" or "https" protocol skips the probe. A null or any
                    // other value sends a HEAD request that may switch to the fallback URL.
                    if (proto != null && proto.matches("^https?$")) {
                        startLoadMpd(false);
                    } else {
                        // URL patterns that might require fallback
                        HttpTrafficFallback traffic = new HttpTrafficFallback();
                        traffic.method = "HEAD";
                        traffic.url = mMoviePlayerParam.getContentUrl();
                        traffic.sendRequest(new HttpClient.Listener<HttpTrafficFallback>() {
                            @Override
                            public void onResponse(HttpTrafficFallback response, int statusCode,
                                                   Exception exception) {
                                Log.enter(TAG, "onResponse");
                                // The response can arrive after the player has started closing; it
                                // is ignored then.
                                if (mPlayerClosing) return;
                                // On a non-200 status the error is shown and the content video is
                                // set up without fallback, but no MPD is loaded, so the DASH
                                // loader stays null.
                                if (statusCode != 200) {
                                    showAlertHeadRequestError(exception, statusCode);
                                    setupContentVideo(false);
                                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                                } else {
                                    // The content video is rebuilt for the fallback URL before the
                                    // MPD is requested from that same URL, so both use one
                                    // address.
                                    if (response.isFallbacked) {
                                        setupContentVideo(true);
                                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                                    }
                                    startLoadMpd(response.isFallbacked);
                                }
                            }
                        });
                    }
                }
            } else if (dashDrmLicenseLoader.completed() || dashDrmLicenseLoader.canceled()) {
                queryAd();
            }
        } else {
            // HLS, 直接再生など
            queryAd();
        }
    }

    /**
     * @return true if controller is allowed to show, otherwise false
     */
    private boolean isAllowShowingController() {
        boolean showController;
        if (isPlayingLinearAd()) {
            showController = true;
        } else {
            // A control mask of 1 hides the controller during content. Linear ads always show it.
            // The result is also applied to the view here, not only returned.
            int mask = mMoviePlayerParam.getPlayerControlMask();
            showController = (mask != 1);
        }
        mMovieControllerView.setControllerVisibility(showController);
        return showController;
    }

    private void initializeSubtitle() {
        Log.enter(TAG, "initializeSubtitle");

        // 字幕を作る
        mSubtitleHandler = new SubtitleHandler(getContext());
        try {
            // A false result from parseJson is handled like a thrown exception. The handler is
            // cleared, and every later subtitle step checks for null.
            if (!mSubtitleHandler.parseJson(mContext, mMoviePlayerParam.mSubtitleParamsJson)) {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mSubtitleHandler = null;
            return;
        }

        // デフォルト言語のラベルを取得し、コントローラに設定
        String lang = (String) mSubtitleHandler.getLabels().get(mSubtitleHandler.setDefaultLanguage());
        mMovieControllerView.setSubtitle(lang);

        // 字幕を取得し、追加
        mSubtitleHandler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady(SubtitleLayout subtitleView) {
                Log.enter(TAG, "onReady");
                mSubtitleView = subtitleView;
                // The subtitle view joins the surface container only once the languages are ready.
                // Until then mSubtitleView is null and the visibility and layout updates do
                // nothing.
                mSurfaceContainer.addView(subtitleView);
                updateSubtitleView(getResources().getConfiguration().orientation);

                // 動画の進捗を取得する手段を提供
                mSubtitleHandler.setMediaClock(new IMediaClock() {
                    @Override
                    public long getCurrentPosition() {
                        // The clock reads 0 while no player exists.
                        return mPlayer == null ? 0 : (long) mPlayer.getCurrentPosition();
                    }
                });
            }
        });
    }

    private void updateSubtitleButton() {
        Log.enter(TAG, "updateSubtitleButton");
        if (mSubtitleHandler != null) {
            // The button and view are shown only when the player exists, its state is at least 2,
            // and no ad is playing.
            boolean b = Boolean.valueOf("true");
            b &= mPlayer != null && mPlayer.getCurrentState() >= 2;
            b &= !mVideoAccessor.isPlayingAdvertise();
            mMovieControllerView.toggleSubtitleButtonVisibility(b);
            if (mSubtitleView != null) {
                mSubtitleView.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void updateSubtitleView(int orientation) {
        Log.enter(TAG, "updateSubtitleView", "orientation="+orientation);
        if (mSubtitleView != null) {
            // Portrait uses text size 14 with no margin. Landscape uses 20 and a 25 dp bottom
            // margin; at density 2.0 that is 50 px.
            int sz = 14;
            int offset = 0;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                sz = 20;
                offset = 25;
            }
            mSubtitleView.setSubtitleTextSize(sz);
            // offset (dp)
            FrameLayout.LayoutParams params
                    = new FrameLayout.LayoutParams(mSubtitleView.getLayoutParams());
            int margin = (int) (getResources().getDisplayMetrics().density * offset);
            params.setMargins(0, 0, 0, margin);
            params.gravity = Gravity.BOTTOM;
            mSubtitleView.setLayoutParams(params);
        }
    }

    private void startLoadMpd(boolean isFallbacked) {
        Context context = mContext;
        String userAgent = HttpTraffic.makeUserAgent(null);
        String urlStr = mMoviePlayerParam.getContentUrl();
        // With fallback, the MPD is requested from the URL that UriUtils.fallbackURL derives from
        // the content URL.
        if (isFallbacked) {
            urlStr = UriUtils.fallbackURL(urlStr);
        }
        Looper looper = mHandler.getLooper();

        WidevineMediaDrmRequestExecutor.Params
                wvMediaDrmReqParam = new WidevineMediaDrmRequestExecutor.Params();
        wvMediaDrmReqParam.ticket = mMoviePlayerParam.getSecureToken();
        wvMediaDrmReqParam.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        wvMediaDrmReqParam.ticketApi = RemoteEnv.getTicketApi2();
        String streamId = mMoviePlayerParam.getWidevineStreamId();
        wvMediaDrmReqParam.videoId = streamId;
        // Ticket acquisition is requested only for local media.
        wvMediaDrmReqParam.needTicketAcquisition = mMoviePlayerParam.isLocalMedia();
        DashDrmLicenseLoader.LicenseRequestExecutor
                licRequestExecutor = new WidevineMediaDrmRequestExecutor(mContext,
                                                                         wvMediaDrmReqParam);

        // Assigning the loader here is what makes later passes of initialize skip this DASH setup.
        dashDrmLicenseLoader
            = new DashDrmLicenseLoader(context, userAgent, urlStr, looper,
                                       licRequestExecutor, dashDrmLicenseLoaderCb);
        dashDrmLicenseLoader.startAcquire();
    }

    private void toggleControllerFitsSystemWindow(Configuration config) {
        // Fit to system windows only in landscape
        if (mMovieControllerView != null) {
            // In landscape the system window insets are applied as padding. In portrait the
            // padding already applied is cleared by hand, because turning the flag off does not
            // undo it.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMovieControllerView.setFitsSystemWindows(true);
            } else {
                mMovieControllerView.setFitsSystemWindows(false);
                mMovieControllerView.setPadding(0, 0, 0, 0);
                mMovieControllerView.invalidate();
            }
        }
    }

    // Controls
    public interface PlayerFragmentControlInterface {
        boolean isPlayerFullscreenMode();

        void togglePlayerFullscreen(boolean isForce);

        void showExternalView(String param);
    }

    public interface OverlayWebViewFragmentControlInterface {
        boolean getOverlayWebViewVisibility();
        void setOverlayWebViewVisibility(boolean isVisible);
        boolean isShowingOverlayWebView();
        boolean isOverlayWebViewAvailable();
    }

    public interface PlayerFragmentCallback {
        void onReplayPlayback();
        void onPrepare();
        void onCompletePlayback();
        void onCallbackEvent(OverlayWebViewJSBuilder mAdControlInfo);
    }

    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                if (uri.getScheme().equals("scheme_from_main_activity")) {
                    String host = uri.getPath();
                    // getPath starts with a slash, and substring(1) drops it before the path is
                    // compared.
                    if (!TextUtils.isEmpty(host) &&
                            host.substring(1).equals("mainactivity2movieplayerfragment")) {
                        String action = uri.getQueryParameter("movie_player_key_action");
                        // Only the close action is handled; any other query value is ignored.
                        if ("action_close_player".equals(action)) {
                            MoviePlayerFragment.this.closePlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * UIスレッド用のメッセージ受信ハンドラ
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        /**
         * Messages are forwarded to the fragment's own handleMessage, together with the referenced
         * fragment.
         */
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }
        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }

    //*************************************************************************************
    // Cast

    private CastManager mCastManager;

    //*************************************************************************************
    // Notification

    private BroadcastReceiver controlPlayerReceiver;

    private void handleNextPlayback() {
        // With the content video finished, playback moves to completion. If content is still
        // playing, nothing happens.
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            // Otherwise, after an ad for example, the player is released and the content asset and
            // tracker are restored before message 3 prepares the player again.
            releasePlayer();
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER 1");
            // 3: prepare player
            mHandler.sendEmptyMessage(3);
        }
    }
}
