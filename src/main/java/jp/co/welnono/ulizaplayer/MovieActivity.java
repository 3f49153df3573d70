/*
 * Runs the video playback screen. It reads a start parameter from the launching intent's data URI
 * and, if advertising IDs are allowed, first loads advertising info through a Loader. It then
 * loads the remote environment and builds the player, ad client, companion ad controller and
 * optional overlay web view fragments in one transaction. After that it serves as the callback hub
 * those fragments call into, for playback control, overlay visibility, full-screen layout and the
 * advertising ID handed to the ad SDK. finish() only posts a handler message, and isFinishing()
 * counts that pending message, so setup steps that run later can check whether the screen is
 * already closing.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.ads.AdClientFragment;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerFragment;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.loader.AdvertisingInfoLoader;
import jp.co.welnono.ulizaplayer.analytics.AnalyticsGA;
import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.MoviePlayerAccessorInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerExternalViewFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewFragment;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewJSBuilder;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Activity hosting playback; the fragments reach the player, ad and overlay services below through
 * the listed interfaces.
 */
public class MovieActivity extends AppCompatActivity implements AdControllerManagerInterface,
        MoviePlayerFragment.PlayerFragmentControlInterface,MoviePlayerFragment.PlayerFragmentCallback, ClickThroughHandler,
        OverlayWebViewFragment.OverlayWebViewCallback,MoviePlayerFragment.OverlayWebViewFragmentControlInterface {

    protected static final String TAG = MovieActivity.class.getSimpleName();

    //返回値定義
    public static final int ACTIVITY_RESULT_GENERAL_ERROR = -1;
    public static final int ACTIVITY_RESULT_UNAUTHORIZED_ERROR = -2;
    public static final int ACTIVITY_RESULT_UNKNOWN = 0;
    public static final int ACTIVITY_RESULT_PLAYBACK_COMPLETED = 1;
    public static final int ACTIVITY_RESULT_STOP_BY_USER = 2;
    public static final int ACTIVITY_RESULT_START_CAST = 3;
    /**
     * Returned only after handlePressDownloadLink managed to launch the download handler for a
     * link that has both a video ID and an asset path.
     */
    public static final int ACTIVITY_RESULT_START_DOWNLOAD = 4;

    /**
     * Request code for click-through pages; onActivityResult marks mIsRestarting when that page
     * comes back canceled.
     */
    public static final int CODE_OPEN_CLICK_THROUGH_URL = 1000;

    /**
     * Bundle key under which the download intent's data URI is passed on to the download handler.
     */
    public static final String KEY_DOWNLOAD_URL_PARAM = "download_data";

    private static final int LOADER_ID_REMOTE_ENV_LOADER = 1;

    /**
     * Restarted on every create or new intent with playback params, and destroyed as soon as its
     * result arrives.
     */
    private static final int LOADER_ID_ADVERTISING_INFO_LOADER = 500;

    /**
     * Message code posted by finish(); handleMessage performs the real finish when it is dequeued.
     */
    private static final int WHAT_FINISH_ACTIVITY = 1;

    //Fragment タグ定義
    private static final String TAG_FRAGMENT_VIDEO_PLAYER = "tag_video_player";
    private static final String TAG_FRAGMENT_EXTERNAL_VIEW = "tag_external_view";
    private static final String TAG_FRAGMENT_ADS_CLIENT = "tag_ads_clicent";
    private static final String TAG_FRAGMENT_COMPANION_ADS_CONTROLLER = "tag_companion_ads_controller";
    private static final String TAG_FRAGMENT_OVERLAY_WEBVIEW = "tag_overlay_webview";

    /**
     * SharedPreferences key that keeps the locally generated random ID across launches.
     */
    private static final String LOCAL_GENERATED_ADVERTISING_ID = "local_generated_advertising_id";

    /**
     * Parsed from the intent data; it stays null or is reset to null when the intent is missing,
     * is not a playback URI or is a download link, and several later steps finish the screen on
     * null.
     */
    private PlayerStartParam mPlayerStartParam;

    private Context mContext;

    /**
     * Taken from the player fragment as soon as it is created in initializeFragments; used for key
     * dispatch and for the ad position and asset URL.
     */
    private MoviePlayerAccessorInterface mMoviePlayerAccessor;

    private AnalyticsGA mAnalyticsGA;

    private AdClientInterface mAdClient;
    private CompanionAdsControllerInterface mCompanionAdsController;

    /**
     * Set true when a click-through page returns canceled, and cleared again in onResume and
     * onStop.
     */
    private boolean mIsRestarting = false;
    /**
     * True between onPause and the next onResume.
     */
    private boolean isPaused = false;

    //共用のHandler
    private Handler mHandler = new MyHandler(this);

    //再生画面のプログレスバー
    private ProgressBar mActivityProgressBar;

    /**
     * Records every fragment seen by onAttachFragment; the weak references do not keep removed
     * fragments alive, and recycleFragments empties the list after removing whatever is still
     * reachable.
     */
    private List<WeakReference<Fragment>> mAttachedFragment = new ArrayList<>();

    //オーバーレイのWEBView
    private OverlayWebViewFragment mOverlayWebViewFragment = null;

    //オーバーレイ再生HTML情報
    private OverlayWebViewParam mOverlayWebViewParam;

    //動画再生用Fragment
    private MoviePlayerFragment mMoviePlayerFragment = null;

    //外部ビュー用Fragment
    private MoviePlayerExternalViewFragment mMoviePlayerExternalViewFragment = null;

    /**
     * Created in onCreateInner around gestureListener; a single tap reaches onSingleTapUp below.
     */
    private GestureDetector gestureDetector;

    /**
     * Result of the advertising info loader; null until it arrives, and cleared on a new intent
     * and in onDestroy.
     */
    private GoogleServiceAdvertisingInfo mGoogleServiceAdvertisingInfo = null;

    //広告再生中でもオーバーレイ表示を許可するフラグ
    private boolean allowShowingOverlayWithAd = false;


    //GestureListenerコールバック
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // Forwards single taps to the activity so a tap can bring back an overlay that was hidden.
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return MovieActivity.this.onSingleTapUp(e);
        }
    };

    //SSPへ公開するAdvertisingInfoオブジェクト。
    private final IAdvertisingInfo mAdvertisingInfo = new IAdvertisingInfo() {
        // Cache for the persisted random ID, filled on the first call that reaches the local-ID
        // branch.
        String mLocalGeneratedId;

        @Override
        public String getAdvertiseAssetUrl() {
            Log.enter(TAG, "getAdvertiseAssetUrl", "");
            // Reports the asset URL only while an ad is playing; during main content, or before
            // the player exists, it returns null.
            return mMoviePlayerAccessor != null && mMoviePlayerAccessor.isPlayingAdvertise() ?
                    mMoviePlayerAccessor.getAssetUrl() : null;
        }

        @Override
        public int getAdvertiseVideoPosition() {
            // Same rule as the asset URL: the player's current position during an ad, otherwise 0.
            return (mMoviePlayerAccessor != null && mMoviePlayerAccessor.isPlayingAdvertise()) ?
                    mMoviePlayerAccessor.getCurrentPosition() : 0;
        }

        @Override
        public int getLastError() {
            Log.enter(TAG, "getLastError", "");
            // Always reports 0 as the last error.
            return 0;
        }

        @Override
        public String getAdvertisingId() {
            Log.enter(TAG, "getAdvertisingId", "");
            String adId = null;

            // Priority order: a device ID from the start parameter wins; otherwise the Google
            // advertising ID when the remote env allows it; otherwise a local random ID.
            if (!TextUtils.isEmpty(mPlayerStartParam.getDeviceId())) {
                adId = mPlayerStartParam.getDeviceId();
            } else if (RemoteEnv.isAllowAdvertisingId()) {
                // If the loader has not delivered yet, or the user limited ad tracking, adId stays
                // null and no ID is reported.
                if (mGoogleServiceAdvertisingInfo != null &&
                        !mGoogleServiceAdvertisingInfo.isLimitAdTrackingEnabled()) {
                    adId = mGoogleServiceAdvertisingInfo.getAdvertisingId();
                }
            } else {
                // AdvertisingIdを利用しない場合は、ローカルで生成したランダムなIDを利用する。
                if (TextUtils.isEmpty(mLocalGeneratedId)) {
                    // The first call reads the persisted ID, or creates and stores one; later
                    // calls reuse the cached value without touching preferences.
                    mLocalGeneratedId = syncLocalGeneratedId(mContext);
                }
                adId = mLocalGeneratedId;
            }

            return adId;
        }
    };

    /**
     * Callbacks for the advertising info loader; their result continues the startup chain into
     * loadRemoteEnv.
     */
    private LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo> mAdvertisingInfoLoaderCb =
            new LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo>() {

                //Loaderインスタンス生成
                @Override
                public Loader<GoogleServiceAdvertisingInfo> onCreateLoader(int id, Bundle args) {
                    Log.enter(TAG, "onCreateLoader", "Loader<GoogleServiceAdvertisingInfo>");
                    return new AdvertisingInfoLoader(mContext);

                }

                //Loaderの処理完了時
                @Override
                public void onLoadFinished(Loader<GoogleServiceAdvertisingInfo> loader,
                                           GoogleServiceAdvertisingInfo data) {
                    Log.enter(TAG, "onLoadFinished", "Loader<GoogleServiceAdvertisingInfo>");
                    // Destroying the loader stops the LoaderManager from delivering this result
                    // again, which would otherwise run loadRemoteEnv and rebuild the fragments a
                    // second time.
                    getSupportLoaderManager().destroyLoader(LOADER_ID_ADVERTISING_INFO_LOADER);
                    mGoogleServiceAdvertisingInfo = data;
                    // Next startup step: the remote env load, whose completion builds the
                    // fragments.
                    loadRemoteEnv();
                }

                //Loaderのリセット時
                @Override
                public void onLoaderReset(Loader<GoogleServiceAdvertisingInfo> loader) {
                    Log.enter(TAG, "onLoaderReset", "Loader<GoogleServiceAdvertisingInfo>");
                    // do nothing
                }
            };

    /**
     * Logs device details, sets up the window and stops the background controller service. It then
     * may wait on a Play services update before the rest of setup runs in onCreateInner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Log.FILE_OUTPUT == 1) {
        }

        Log.d(TAG, "UlizaPlayer_Android Version=2.11.1");
        Log.enter(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DeviceInfo DISPLAY=" + android.os.Build.DISPLAY);
        Log.d(TAG, "DeviceInfo MANUFACTURER=" + android.os.Build.MANUFACTURER);
        Log.d(TAG, "DeviceInfo MODEL=" + android.os.Build.MODEL);
        Log.d(TAG, "DeviceInfo VERSION.RELEASE=" + android.os.Build.VERSION.RELEASE);
        if (getIntent() != null) {
            Log.d(TAG, "onCreate : intent=" + getIntent());
        }

        // The layout must be in place before configureSystemBar and the findViewById calls in
        // onCreateInner.
        setContentView(R.layout.activity_movie);

        configureSystemBar(getResources().getConfiguration());

        //画面OFFにならない
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set before the service calls below, which receive mContext.
        mContext = this;

        // Hides the background controller's notification and stops that service before this screen
        // takes over playback.
        BGControllerService.forceHideNotification(mContext);
        BGControllerService.finishBGControllerService(this);

        // With cast allowed, a true result from the Play services check makes onCreate return
        // early. Setup then resumes only when its dialog is canceled, through onCreateInner, and
        // the cast initialization below is not reached on that path.
        if (RemoteEnv.isAllowGoogleCast()) {
            boolean GPSResult = GooglePlayUtil.updateGooglePlayServices(this,
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Log.enter(TAG, "onCancel");
                            onCreateInner();
                        }
                    }, true);
            if (GPSResult) {
                return;
            }
        }

        // Cast is initialized with the app ID supplied by the remote env.
        if (CastManager.isCastAvailable(mContext)) {
            CastManager.getInstance().initialize(this, RemoteEnv.getCastAppId());
        }

        // Normal path, when no Play services update interrupted setup.
        onCreateInner();

    }

    /**
     * Second half of creation: shows the progress bar, prepares cookies, gestures and session
     * state, parses the intent and starts the load chain.
     */
    private void onCreateInner() {
        Log.enter(TAG, "onCreateInner");

        //ProgressBar初期化
        mActivityProgressBar = (ProgressBar) findViewById(R.id.activity_movie_progressbar);
        //ProgressBar表示
        mActivityProgressBar.setVisibility(View.VISIBLE);

        //CookieSyncManagerを作る
        CookieSyncManager.createInstance(mContext).sync();

        // GestureDetector作成
        gestureDetector = new GestureDetector(mContext, gestureListener);

        //SessionIDマネージャクリア
        SessionIdManager.clear();

        //Intentからパラメータを読み出し
        loadAppStartParamFromIntent(getIntent());

        // Missing or unusable params: finish() is deferred, so the rest of this method still
        // returns normally.
        if (mPlayerStartParam == null) {
            Log.e(TAG, "Could not obtain start param from intent");
            //アプリ起動パラメータがおかしい
            finish();
        } else {
            // With advertising IDs allowed, the loader runs first and its onLoadFinished calls
            // loadRemoteEnv; otherwise the remote env loads at once.
            if (RemoteEnv.isAllowAdvertisingId()) {
                getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null,
                        mAdvertisingInfoLoaderCb);
            } else {
                loadRemoteEnv();
            }
        }
    }

    /**
     * Fragmentの回収
     */
    protected void recycleFragments() {
        Log.enter(TAG, "recycleFragments", "");
        // Recycle all fragments
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Entries whose fragment has already been collected are skipped; all removals go into one
        // transaction.
        for (WeakReference<Fragment> ref : mAttachedFragment) {
            Fragment f = ref.get();
            if (f != null) {
                ft.remove(f);
            }
        }
        mAttachedFragment.clear();
        // The commit is scheduled rather than run at once, so removed fragments may still be
        // attached briefly.
        ft.commit();
    }

    /**
     * Fragmentを構築する
     */
    private void initializeFragments() {
        Log.enter(TAG, "initializeFragments", "");
        // No valid params means nothing can be built, so the screen closes instead.
        if (mPlayerStartParam == null) {
            finish();
        } else {
            // isFinishing also counts a queued finish message, so setup stops once a close has
            // been requested.
            if (isFinishing()) {
                return;
            }

            MoviePlayerParam moviePlayerParam = MoviePlayerParam.Builder.buildFromAppStartParam(mPlayerStartParam);

            // Panorama playback is locked to landscape; any other playback lets the system choose
            // the orientation.
            if (isPanorama()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }

            // Old fragments must go first, because add() below would attach another headless ad
            // client or companion controller beside any earlier one.
            recycleFragments();

            //ProgressBarを消す
            if (mActivityProgressBar != null) {
                mActivityProgressBar.setVisibility(View.GONE);
            }

            // Player, ad client, companion controller and overlay all go into this one
            // transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            // Movie player fragment
            Bundle moviePlayerArgs = new Bundle();
            moviePlayerArgs.putParcelable("_param", moviePlayerParam);
            mMoviePlayerFragment = new MoviePlayerFragment();
            // The accessor is taken before the commit, so the ad info callbacks can query the
            // player as soon as it exists.
            mMoviePlayerAccessor = mMoviePlayerFragment.getVideoAccessor();
            mMoviePlayerFragment.setArguments(moviePlayerArgs);
            // The player goes into its layout container with replace; the ad client and companion
            // controller are added without a container.
            ft.replace(R.id.frame_movie_player_fragment, mMoviePlayerFragment, TAG_FRAGMENT_VIDEO_PLAYER);

            // AdClient
            Bundle adsClientArgs = new Bundle();
            // Ad params are passed as their string form, or null when the start parameter has
            // none.
            adsClientArgs.putString("_param", mPlayerStartParam.getAdParams() == null ? null :
                    mPlayerStartParam.getAdParams().toString());
            AdClientFragment adClientFragment = new AdClientFragment();
            adClientFragment.setArguments(adsClientArgs);
            ft.add(adClientFragment, TAG_FRAGMENT_ADS_CLIENT);
            // This fragment is what getAdClient returns to the player.
            mAdClient = adClientFragment;

            // Companion Ads controller
            if (!isPanorama()) {
                CompanionAdsControllerFragment companionAdsCtrlFragment = new CompanionAdsControllerFragment();
                ft.add(companionAdsCtrlFragment, TAG_FRAGMENT_COMPANION_ADS_CONTROLLER);
                mCompanionAdsController = companionAdsCtrlFragment;
            }

            // Evaluated once here because isFirstPlayback records the key on its first call; the
            // same value goes to the player and the overlay.
            boolean firstPlayback = isFirstPlayback();

            mMoviePlayerFragment.setIsFirstPlayback(firstPlayback);

            // The overlay fragment is created only when the parsed param has a non-empty URL;
            // otherwise any overlay from an earlier start is removed and the field cleared.
            mOverlayWebViewParam = OverlayWebViewParam.parseOverlayWebView(mPlayerStartParam.getOverlayWebViewParam());
            if (mOverlayWebViewParam != null && !TextUtils.isEmpty(mOverlayWebViewParam.getUrl())) {
                OverlayWebViewFragment overlayWebViewFragment = OverlayWebViewFragment.newInstance(
                        mOverlayWebViewParam,firstPlayback);
                ft.add(R.id.frame_overlay_view_parent_fragment, overlayWebViewFragment, TAG_FRAGMENT_OVERLAY_WEBVIEW);
                mOverlayWebViewFragment = overlayWebViewFragment;
            } else if (mOverlayWebViewFragment != null) {
                ft.remove(mOverlayWebViewFragment);
                mOverlayWebViewFragment = null;
            }

            // All additions and the overlay removal take effect together.
            ft.commit();
        }
    }

    /**
     * Intentフィルターから必要なパラメータを読み出し構造体にまとめる。
     *
     * @param intent AndroidOSからのIntent
     */
    private void loadAppStartParamFromIntent(Intent intent) {
        // An intent without a data URI closes the screen with the general error result.
        if(intent != null && intent.getData() != null) {
            Log.d(TAG, "intent: " + intent);
            // When relaunched from recents, the screen opens the home page through the app scheme
            // joined to the home page URL with "+". mPlayerStartParam is not set in this case.
            if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
                String homePageUri = RemoteEnv.getHomePageUrl();
                String appScheme = RemoteEnv.getLaunchUriScheme();
                if (!TextUtils.isEmpty(homePageUri) && !TextUtils.isEmpty(appScheme)) {
                    Uri HomePageScheme = Uri.parse(appScheme + "+" + homePageUri);
                    Intent i = new Intent(Intent.ACTION_VIEW, HomePageScheme);
                    startActivity(i);
                }
            } else {
                // All start settings, including mode, session ID and video ID, come from the data
                // URI.
                PlayerStartParam playerStartParam = new PlayerStartParam(intent.getData());
                // Download links are handed off to another activity and never start playback here.
                if (playerStartParam.getMode() == PlayerStartParam.Mode.DOWNLOAD) {
                    // ダウンロードの場合はSessionIDをCookieに復元
                    if (!TextUtils.isEmpty(playerStartParam.getSid())) {
                        WebApiHelper.restoreSessionIdInCookie(this, playerStartParam.getSid());
                    }
                    int result;
                    // A missing video ID or asset path still hands off the link, but with the
                    // unknown result instead of the download result.
                    if (TextUtils.isEmpty(playerStartParam.getVideoId())
                            || TextUtils.isEmpty(playerStartParam.getAssetPath())) {
                        Log.d(TAG, "Failed to start download due to illegal params: wvstreamid="
                                + playerStartParam.getVideoId() + ", assetpath=" + playerStartParam.getAssetPath());
                        result = ACTIVITY_RESULT_UNKNOWN;
                    } else {
                        result = ACTIVITY_RESULT_START_DOWNLOAD;
                    }
                    handlePressDownloadLink(result, intent);
                } else if (playerStartParam.isPlaybackMode()) {
                    //通常再生モード

                    mPlayerStartParam = playerStartParam;

                    SessionIdManager.getInstance();
                    SessionIdManager.setSessionId(playerStartParam.getSid());
                    // The session cookie is restored only when the URI carries a session ID.
                    if (!TextUtils.isEmpty(mPlayerStartParam.getSid())) {
                        WebApiHelper.restoreSessionIdInCookie(this, mPlayerStartParam.getSid());
                    }
                } else {
                    //再生モードではない
                    mPlayerStartParam = null;

                    //呼び出し元に返すActivity返値を設定し自身を閉じる
                    setResult(ACTIVITY_RESULT_GENERAL_ERROR);
                    // Non-playback, non-download URIs close the screen with the general error
                    // result.
                    finish();
                }
            }
        }else{
            // No intent or no data URI: same general error result.
            setResult(ACTIVITY_RESULT_GENERAL_ERROR);
            finish();
        }

    }

    /**
     * ダウンロードリンクが押された時の処理
     */
    private void handlePressDownloadLink(int result, Intent intent) {
        // Forwards a download link to the activity that handles the private download action, then
        // closes this screen.
        Log.enter(TAG, "handlePressDownloadLink");
        // The action string is looked up from resources by its resource name.
        String action = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD");
        Bundle bundle = new Bundle();
        if (intent != null && intent.getData() != null) {
            Log.d(TAG, "path :" + intent.getData());
            // The raw data URI is passed on so the receiver can parse the download parameters
            // itself.
            bundle.putParcelable(KEY_DOWNLOAD_URL_PARAM, intent.getData());
        }
        // If nothing could be launched, no result is set and the screen stays open here. On a
        // first launch, the null mPlayerStartParam then makes onCreateInner finish it.
        boolean launchedActivity = MainActivity2.startActivityWithPrivateAction(mContext, action, bundle);
        if (launchedActivity) {
            setResult(result);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        Log.enter(TAG, "onNewIntent", "");
        // Cleared so getAdvertisingId cannot report the previous launch's ID while the new loader
        // runs.
        mGoogleServiceAdvertisingInfo = null;

        super.onNewIntent(newIntent);

        if (newIntent != null) {
            Log.d(TAG, "onNewIntent : intent=" + newIntent);
        }

        // An intent without data is logged and ignored, and current playback continues.
        if(newIntent != null && newIntent.getData() != null) {
            setIntent(newIntent);
            // The session manager is cleared after parsing, which also clears the session ID set
            // during parsing, so it is set again below.
            loadAppStartParamFromIntent(getIntent());

            //SessionIDマネージャクリア
            SessionIdManager.clear();

            // If the new intent does not yield playback params, the screen closes.
            if (mPlayerStartParam == null) {
                finish();
            } else {
                //SessionID設定
                SessionIdManager.getInstance();
                SessionIdManager.setSessionId(mPlayerStartParam.getSid());

                // Removes the old fragments, shows progress and reruns the same load chain as
                // first creation; initializeFragments builds the new set.
                recycleFragments();

                //プログレス表示
                if (mActivityProgressBar != null) {
                    mActivityProgressBar.setVisibility(View.VISIBLE);
                }

                if (RemoteEnv.isAllowAdvertisingId()) {
                    getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null, mAdvertisingInfoLoaderCb);
                } else {
                    loadRemoteEnv();
                }
            }
        }else{
            Log.d(TAG, "Intent is empty");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        Log.enter(TAG, "onAttachFragment", "fragment=" + fragment);
        // Every attached fragment is tracked, including the ones this activity adds itself.
        mAttachedFragment.add(new WeakReference<>(fragment));

        // Companion広告
        if (mCompanionAdsController != null && fragment instanceof CompanionAdSlotInterface) {
            mCompanionAdsController.addCompanionAdSlot((CompanionAdSlotInterface) fragment);
        }
    }

    /**
     * (from base)
     */
    @Override
    protected void onRestart() {
        // Tells the player the app state changed when the screen returns from stopped.
        Log.enter(TAG, "onRestart", "");
        super.onRestart();

        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.appStatusChanged();
        }
    }

    /**
     * (from base)
     */
    @Override
    protected void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
    }

    /**
     * (from base)
     */
    @Override
    protected void onResume() {
        Log.enter(TAG, "onResume", "isRestarting=" + mIsRestarting);
        super.onResume();

        // Cleared again when the screen comes back to the foreground.
        isPaused = false;

        mIsRestarting = false;

        // On resume in portrait, the overlay is hidden when an external view shares the screen and
        // the device is not in TV mode.
        if (mPlayerStartParam != null && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            if (isShowingOverlayWebView() && !isFullscreenPlayback()) {
                toggleOverlayWebViewVisibility(false);
            }

        }

    }

    /**
     * (from base)
     */
    @Override
    protected void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
        // Marks the screen as paused until the next onResume.
        isPaused = true;
    }

    /**
     * (from base)
     */
    @Override
    protected void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        mIsRestarting = false;
        // Drops every pending message on the shared handler, including any queued finish request.
        mHandler.removeCallbacksAndMessages(null);

        if (mMoviePlayerFragment != null) {
            // Notifies the player of the state change on stop, as onRestart does on return.
            mMoviePlayerFragment.appStatusChanged();
        }
    }

    /**
     * (from base)
     */
    @Override
    protected void onDestroy() {
        // Cast is released here only when the application is not an UlizaPlayerApplication.
        Log.enter(TAG, "onDestroy", "");
        mGoogleServiceAdvertisingInfo = null;
        if (!(getApplication() instanceof UlizaPlayerApplication) &&
                CastManager.isCastAvailable(this)) {
            CastManager.getInstance().release();
        }

        // Cancels a remote env load still in flight, so its listener does not go on to build
        // fragments after the screen is gone.
        RemoteEnv.getInstance().cancelLoad();

        if (Log.FILE_OUTPUT == 1) {
            Log.enableFileOut(false);
        }

        super.onDestroy();
    }

    /**
     * ウィンドウフォーカス変化時のコールバック。
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.enter(TAG, "onWindowFocusChanged", "hasFocus=" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Shows or hides the overlay fragment's view; it checks the field first, then looks the
     * fragment up by tag.
     */
    private void toggleOverlayWebViewVisibility(boolean shouldVisible) {
        if (mOverlayWebViewFragment != null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OVERLAY_WEBVIEW);
            if (f != null && f.getView() != null) {
                if (shouldVisible) {
                    f.getView().setVisibility(View.VISIBLE);
                } else {
                    f.getView().setVisibility(View.GONE);
                    if (mMoviePlayerFragment != null) {
                        // Hiding the overlay also hides the player controls, except while an ad is
                        // playing.
                        Boolean isPlayingAdvertise = mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise();
                        if (!isPlayingAdvertise) {
                            mMoviePlayerFragment.hideMovieController();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the tap revealed a hidden overlay; with no overlay, or a visible one,
     * the tap is not consumed.
     */
    protected boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;
        if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null && mOverlayWebViewFragment.getView().getVisibility() != View.VISIBLE) {
            toggleOverlayWebViewVisibility(true);
            handled = true;
        }
        return handled;
    }

    /**
     * キー入力のAction；
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.enter(TAG, "dispatchKeyEvent", "event=" + event);
        // The player gets the first chance at each key event; only unhandled keys go to the
        // default dispatch.
        return mMoviePlayerAccessor != null && mMoviePlayerAccessor.dispatchKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    /**
     * 子アクティビティ結果返却用のメソッド
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.enter(TAG, "onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", Intent=" + data);
        // A canceled click-through return marks the screen as restarting.
        if (requestCode == CODE_OPEN_CLICK_THROUGH_URL) {
            if (resultCode == Activity.RESULT_CANCELED) {
                mIsRestarting = true;
            }
        }else if (requestCode == 8811) {
            finish();
        }
    }

    /**
     * Click Through 表示
     */
    @Override
    public void openClickThrough(String clickThroughUrl) {
        Log.enter(TAG, "openClickThrough", "");
        // Empty URLs are ignored.
        if (!TextUtils.isEmpty(clickThroughUrl)) {
            Intent openPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the page is opened in a new task.
                openPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivityForResult(openPageIntent, CODE_OPEN_CLICK_THROUGH_URL);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        // System bar visibility and colors are reapplied for the new orientation.
        configureSystemBar(newConfig);
        configureSystemBarColor(newConfig);
        //縦向きに移る時オーバーレイを非表示にする
        if (mPlayerStartParam != null && newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            if (isShowingOverlayWebView() && !isFullscreenPlayback()) {
                toggleOverlayWebViewVisibility(false);
            }
        }
        // Sends an orientationchange event, built by the player, to the overlay page.
        if (mOverlayWebViewFragment != null && mMoviePlayerFragment != null)
        {
            OverlayWebViewJSBuilder builder = mMoviePlayerFragment.getJSBuilder("orientationchange");
            mOverlayWebViewFragment.onCallbackEvent(builder);
        }
    }

    /**
     * ステータスバーの色を変更する
     *
     * @param config
     */
    private void configureSystemBarColor(Configuration config) {
        Log.enter(TAG, "configureSystemBarColor");
        // Colors are set only from Marshmallow on. Portrait uses a fixed color, landscape uses a
        // color resource, and other orientations are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Without this flag the window does not draw the colors passed to setStatusBarColor
            // and setNavigationBarColor.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            switch (config.orientation) {
                case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                    getWindow().setStatusBarColor(0xFF000000);
                    getWindow().setNavigationBarColor(0xFF000000);
                    break;
                case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                    int color = getResources().getColor(R.color.landscape_system_bar);
                    getWindow().setStatusBarColor(color);
                    getWindow().setNavigationBarColor(color);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * ステータスバーの表示を切り替える
     * API 16 未満のみ対象。
     * @param newConfig
     */
    private void configureSystemBar(Configuration newConfig) {
        Log.enter(TAG, "configureSystemBar");
        // Below Jelly Bean the status bar is shown in portrait and hidden in landscape through the
        // full-screen flag; newer versions are left as they are.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            switch (newConfig.orientation) {
                case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                    //ステータスバー表示
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
                case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                    //ステータスバー非表示
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
                default:
                    break;
            }
        }
    }

    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case WHAT_FINISH_ACTIVITY:
                Log.enter(TAG, "handleMessage", "WHAT_FINISH_ACTIVITY");
                // Calls the framework finish directly, because the override below only posts this
                // message.
                super.finish();
                break;
        }
    }

    @Override
    public void finish() {
        Log.enter(TAG, "finish", "");
        Log.d(TAG, "WHAT_FINISH_ACTIVITY");
        mHandler.sendEmptyMessage(WHAT_FINISH_ACTIVITY);
    }

    @Override
    public boolean isFinishing() {
        Log.enter(TAG, "isFinishing", "");
        // Also true while a finish message is queued, which the fragment setup and the remote env
        // listener rely on.
        return super.isFinishing() || mHandler.hasMessages(WHAT_FINISH_ACTIVITY);
    }

    @Override
    public boolean isPlayerFullscreenMode() {
        // Full screen means no external view fragment is attached under its tag.
        Log.enter(TAG, "isPlayerFullscreenMode", "");
        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_EXTERNAL_VIEW);
        return f == null;
    }

    @Override
    public void togglePlayerFullscreen(boolean fullscreen) {
        Log.enter(TAG, "togglePlayerFullscreen", "");
        if (fullscreen) {
            makePlayerFullscreen();
        } else {
            makePlayerCollapse();
        }
    }

    @Override
    public void showExternalView(String argsString) {
        Log.enter(TAG, "showExternalView", "");
        // When an external view with the same URL argument already exists, nothing is replaced.
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_EXTERNAL_VIEW);
        if (oldFragment != null && oldFragment.getArguments() != null &&
                oldFragment.getArguments().getString("_url").equals(argsString)) {
            Log.d(TAG, "Argument to launch external view is same with old argument");
        } else {
            Bundle args = new Bundle();
            args.putString("_url", argsString);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mMoviePlayerExternalViewFragment = new MoviePlayerExternalViewFragment();
            mMoviePlayerExternalViewFragment.setArguments(args);
            ft.replace(R.id.frame_external_view_fragment, mMoviePlayerExternalViewFragment, TAG_FRAGMENT_EXTERNAL_VIEW);
            // The player is set to a 16:9 height before the external view is committed below it.
            calculateFragmentSizeFromDisplay();
            ft.commit();
        }
    }

    private void makePlayerFullscreen() {
        // The player frame fills the parent, and any external view is made invisible rather than
        // removed, so it can come back.
        View v = findViewById(R.id.frame_movie_player_fragment);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        v.setLayoutParams(lp);
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
        if (f != null) {
            f.getView().setVisibility(View.INVISIBLE);
        }
    }

    private void makePlayerCollapse() {
        // The player returns to a 16:9 height and the external view becomes visible again.
        calculateFragmentSizeFromDisplay();
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
        if (f != null) {
            f.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * プレイヤー領域の高さを画面幅の16:9に合わせる
     */
    private void calculateFragmentSizeFromDisplay() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        View v = findViewById(R.id.frame_movie_player_fragment);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Integer math truncates: a width of 1080 px gives 1080 * 9 / 16 = 607 px.
        lp.height = (displayMetrics.widthPixels * 9 / 16);
        v.setLayoutParams(lp);
    }

    @Override
    public AdClientInterface getAdClient() {
        Log.enter(TAG, "getAdClient", "");
        return mAdClient;
    }

    @Override
    public CompanionAdsControllerInterface getCompanionAdsController() {
        Log.enter(TAG, "getCompanionAdsController", "");
        return mCompanionAdsController;
    }

    @Override
    public IAdvertisingInfo getAdvertisingInfo() {
        Log.enter(TAG, "getAdvertisingInfo", "");
        return mAdvertisingInfo;
    }

    @Override
    public ViewGroup getCompanionAdView() {
        Log.enter(TAG, "getCompanionAdView", "");
        // Null when no external view fragment has been created.
        return mMoviePlayerExternalViewFragment != null ? mMoviePlayerExternalViewFragment.getCompanionAdView() : null;
    }

    @Override
    public void showCompanionByIMA(int companionWidth, int companionHeight) {
        Log.enter(TAG, "showCompanionByIMA");
        // Does nothing when there is no external view to show the companion in.
        if (mMoviePlayerExternalViewFragment != null) {
            mMoviePlayerExternalViewFragment.showCompanion(companionWidth, companionHeight);
        }
    }

    /**
     * Returns one persisted random ID, creating it on first use. Both the check and the write
     * happen under the class lock, so concurrent first calls cannot store two different IDs.
     * commit() writes to disk before the method returns.
     */
    public synchronized static String syncLocalGeneratedId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String localGeneratedId = sp.getString(LOCAL_GENERATED_ADVERTISING_ID, "");
        if (TextUtils.isEmpty(localGeneratedId)) {
            localGeneratedId = UUID.randomUUID().toString();
            SharedPreferences.Editor ed = sp.edit();
            ed.putString(LOCAL_GENERATED_ADVERTISING_ID, localGeneratedId);
            ed.commit();
        }

        return localGeneratedId;
    }

    private boolean isFullscreenPlayback() {
        // Full-screen playback means TV UI mode or a start parameter with no external view params.
        // It reads mPlayerStartParam without a null check, so it expects valid params.
        return UiManagerHelper.getUiMode(mContext) == UiManagerHelper.UiMode.TELEVISION ||
                TextUtils.isEmpty(mPlayerStartParam.getExternalViewStartParams());
    }

    public boolean isPanorama() {
        // Panorama needs KitKat or later, so on older versions panorama params are ignored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mPlayerStartParam.getPanoramaParam() != null;
    }

    @Override
    public void onCompletePlayback() {
        Log.enter(TAG, "onCompletePlayback", "");
        // With overlay params present, completion does nothing here. Otherwise a foreground,
        // non-panorama player closes the screen with the completed result when playback is full
        // screen or the params ask for it.
        if (mOverlayWebViewParam != null) {

        } else if (!isPanorama() && (mMoviePlayerFragment == null || !mMoviePlayerFragment.isInBackground())) {
            if (isFullscreenPlayback() || mPlayerStartParam.shouldClosePlayerWhenCompleted()) {
                setResult(ACTIVITY_RESULT_PLAYBACK_COMPLETED);
                finish();
            }
        }
    }

    @Override
    public void onCallbackEvent(OverlayWebViewJSBuilder builder) {

        // Forwards the player's JS event to the overlay, if one exists.
        if (mOverlayWebViewFragment != null) {
            mOverlayWebViewFragment.onCallbackEvent(builder);
        }

    }

    @Override
    public void onPrepare() {
        Log.enter(TAG, "onPrepare");
        // Reapplies bar colors when the player prepares.
        configureSystemBarColor(getResources().getConfiguration());
    }

    @Override
    public void onReplayPlayback() {
        // On replay, the overlay page is loaded again from its configured URL.
        Log.enter(TAG, "onReplayPlayback", "");

        // オーバーレイの再構築
        loadUrlInOverlayWebView();
    }

    private void handleAuthFailed(boolean attemptRenewSession) {
        // Only a true flag acts: it launches the renew-session action and, if that succeeds,
        // closes with the unauthorized result.
        if (attemptRenewSession) {
            String action = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
            boolean launchedActivity = MainActivity2.startActivityWithPrivateAction(mContext, action, null);
            if (launchedActivity) {
                setResult(ACTIVITY_RESULT_UNAUTHORIZED_ERROR);
                finish();
            }
        }
    }

    protected void loadRemoteEnv() {
        // Last step before fragments are built, reached either directly or from the advertising
        // info loader.
        RemoteEnv.getInstance().loadRemoteEnv(mContext, mPlayerStartParam, new RemoteEnv.RemoteEnvListener() {
            @Override
            public void onCompletion(int statusCode, Exception e) {
                Log.enter(TAG, "onCompletion");

                // The callback may arrive after a close was requested; it then does nothing.
                if (!isFinishing()) {
                    // Only HTTP 401 diverts to the session-renewal path; any other status,
                    // including a failed load with an exception, proceeds to building fragments.
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        handleAuthFailed(true);
                    } else {
                        initializeFragments();
                    }
                }
            }
        });
    }

    @Override
    public void playPlayback() {
        // Playback commands from the overlay are forwarded to the player and ignored before it
        // exists.
        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.playPlayback();
        }
    }

    @Override
    public void pausePlayback() {
        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.pausePlayback();
        }
    }

    @Override
    public void seekPlayback(int position) {
        if (mMoviePlayerFragment != null) {
            mMoviePlayerFragment.seekPlayback(position);
        }
    }

    @Override
    public void stopPlayback() {
        if (mMoviePlayerFragment != null) {
            // Stop is skipped while the player shows an alert.
            if (!mMoviePlayerFragment.isAlertShowing()) {
                mMoviePlayerFragment.stopPlayback();
            }
        }
    }

    @Override
    public void setVisibility(boolean visible) {
        // Visibility requests from the overlay apply only when isOverlayWebViewAvailable allows
        // them.
        if (isOverlayWebViewAvailable()) {
            toggleOverlayWebViewVisibility(visible);

        }
    }

    @Override
    public boolean isShowingOverlayWebView() {
        // True only for an overlay whose view exists and is currently visible.
        return mOverlayWebViewFragment != null
                && mOverlayWebViewFragment.getView() != null
                && mOverlayWebViewFragment.getView().getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean isOverlayWebViewAvailable() {
        // Available means the page has finished loading, no ad is playing (unless
        // allowShowingOverlayWithAd is set), no alert is shown, and the screen is not portrait
        // with an external view.
        boolean isShow = false;
        if (mOverlayWebViewFragment != null) {
            // Reads the player fragment without a null check; both fragments are created together
            // in initializeFragments.
            Boolean isPlayingAdvertise = mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise();
            if (allowShowingOverlayWithAd) {
                isPlayingAdvertise = false;
            }
            Boolean isAlertShowing = mMoviePlayerFragment.isAlertShowing();
            Boolean isPageLoadedComplete = mOverlayWebViewFragment.isPageLoadedComplete();
            Boolean isInlineFullScreen = false;
            // Example: a portrait screen with external view params on a non-TV device counts as
            // inline, so the overlay is not available.
            if (mPlayerStartParam != null && getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
                if (!isFullscreenPlayback())
                {
                    isInlineFullScreen = true;
                }

            }
            if (!isPlayingAdvertise && !isAlertShowing && !isInlineFullScreen && isPageLoadedComplete) {

                isShow = true;
            }
        }
        return isShow;
    }

    @Override
    public void setOverlayWebViewVisibility(boolean visible) {
            // Unlike setVisibility, this applies the change without checking availability.
            toggleOverlayWebViewVisibility(visible);
    }

    @Override
    public OverlayWebViewJSBuilder getJSBuilder() {
        // Returns a getplayerinfo event from the player, or null before the player exists.
        return mMoviePlayerFragment == null ? null : mMoviePlayerFragment.getJSBuilder("getplayerinfo");
    }

    @Override
    public boolean getOverlayWebViewVisibility() {
        // Only an explicit visible setting returns true; hidden, any other value or no overlay
        // params return false.
        Boolean shouldVisible = false;

        if (mOverlayWebViewParam != null) {
            OverlayWebViewParam.Visibility visibility = mOverlayWebViewParam.getVisibility();
            if (visibility == OverlayWebViewParam.Visibility.visible)
                shouldVisible = true;
            else if (visibility == OverlayWebViewParam.Visibility.hidden)
                shouldVisible = false;
        }

        return shouldVisible;
    }

    private void loadUrlInOverlayWebView() {
        // Reloads the overlay only when both the params and the fragment exist.
        if (mOverlayWebViewParam != null && mOverlayWebViewFragment != null) {
            mOverlayWebViewFragment.loadWebPage(mOverlayWebViewParam.getUrl());
        }
    }

    @Override
    public void onErrorHttpConnection() {
        Log.d(TAG, "onErrorHttpConnection");
        // On a connection error the overlay view is hidden and the field cleared. The fragment
        // stays attached, but every overlay check here then treats the overlay as absent.
        if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null) {
            mOverlayWebViewFragment.getView().setVisibility(View.GONE);
            mOverlayWebViewFragment = null;
        }

    }

    @Override
    public void hideMovieController() {
        if (mMoviePlayerFragment != null) {
            // Hides the controls only when they are currently shown.
            if(mMoviePlayerFragment.isMovieControllerVisible()){
                mMoviePlayerFragment.hideMovieController();
            }
        }
    }

    @Override
    public void setNavVisibility(boolean visibility) {
        if (mMoviePlayerFragment != null) {
            // Forwards navigation visibility changes to the player when it exists.
            mMoviePlayerFragment.setNavVisibility(visibility);
        }
    }

    private boolean isFirstPlayback(){
        // Only the presence of the key matters. The first call stores it and returns true; every
        // later call returns false. apply() writes in the background.
        String prefKeyIsFirstPlayback = getString(R.string.pref_key_is_first_playback);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(!sharedPreferences.contains(prefKeyIsFirstPlayback)) {
            sharedPreferences.edit().putBoolean(prefKeyIsFirstPlayback, true).apply();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Routes the shared handler's messages back to the activity's handleMessage; the
     * WeakReferenceHandler base supplies the activity as ref.
     */
    private static class MyHandler extends WeakReferenceHandler<MovieActivity> {
        public MyHandler(MovieActivity ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MovieActivity ref) {
            ref.handleMessage(msg);
        }
    }
}
