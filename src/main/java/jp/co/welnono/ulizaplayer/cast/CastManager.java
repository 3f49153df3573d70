/*
 * Manages one Google Cast connection for the whole process: it registers cast-state and session
 * listeners, sets up and shows or hides the cast route button, and sends media to the receiver.
 * After a session starts, a receiver configuration JSON is fetched once from a remote URL, cached,
 * and sent on a custom message channel, with a local resource or "{}" as fallback. startCast first
 * fetches media info over HTTP, parses it into CastVideoData and loads it as a one-item queue. The
 * remote-media status listener then notices when a media session begins and opens the controller
 * screen. Results reach the single CastManagerListener on the main thread. initialize must succeed
 * before the other instance methods do anything, and release drops the singleton so that the next
 * getInstance starts fresh.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

import org.json.JSONObject;

//---------------------------------------------------------------------------------------
/**
 * Chromecastを制御するクラス
 * インスタンスはシングルトンで、一つのプロセスで一つだけとなります。
 */
public class CastManager {
    private static final String TAG = CastManager.class.getSimpleName();

    // 初期化結果
    public static final int CAST_INIT_RESULT_SUCCESS = 0;
    /**
     * Error codes for initialize; the result is also cached in mInitResult, where -1 means not yet
     * initialized or already released.
     */
    public static final int CAST_INIT_RESULT_GENERAL_ERROR = 1;
    public static final int CAST_INIT_RESULT_APP_ID_ERROR = 2;
    public static final int CAST_INIT_RESULT_GOOGLE_PLAY_SERVICES_ERROR = 3;
    public static final int CAST_INIT_RESULT_UNSUPPORTED_ERROR = 4;

    // 起動結果
    public static final int CAST_START_RESULT_SUCCESS = 0;
    /**
     * Codes passed to onStartCastResult: 2 comes from HTTP 401, 3 from HTTP 204, and 1 from a
     * request exception, a parse failure or a missing cast session.
     */
    public static final int CAST_START_RESULT_FAILURE = 1;
    public static final int CAST_START_RESULT_HTTP_UNAUTHORIZED = 2;
    public static final int CAST_START_RESULT_NO_MEDIA = 3;

    // シングルトン
    private static CastManager sInstance = null;
    // 初期化結果
    private int mInitResult = -1;
    /**
     * Application context captured by initialize and cleared by release; most instance methods
     * return early or do nothing while it is null.
     */
    private Context mContext;

    // キャスト管理クラスのリスナ
    private CastManagerListener mCastManagerListener;
    // キャストレシーバの表示可否を設定
    private boolean mCastButtonEnabled = true;
    // キャストレシーバ表示ボタン
    private MediaRouteButton mMediaRouteButton;
    // リモートメディア制御
    private RemoteMediaClient mRemoteMediaClient;
    // ダウンロードしたキャストレシーバ設定内容
    private String mCastReceiverConfig;

    // ビーコンパラメータ
    public ContentVideoTracker contentVideoTracker;
    // 視聴者統計ID
    public String viewerId;

    // キャスト管理クラスのリスナ
    public interface CastManagerListener {
        // キャストレシーバ設定をキャストレシーバデバイスに送信し終わった後
        void onCastConfigLoaded();
        // キャスト起動結果の通知
        void onStartCastResult(int result);
    }

    /**
     * コンストラクタ
     */
    private CastManager() {
    }

    /**
     * シングルトンインスタンスの取得
     * @return シングルトンインスタンス
     */
    public static CastManager getInstance() {
        // Created lazily, and created again after release() sets sInstance back to null, so that a
        // new instance starts with mInitResult -1, no listener and no cached receiver config.
        if (sInstance == null) {
            sInstance = new CastManager();
        }
        return sInstance;
    }

    /**
     * CastContextの取得
     * @param context	コンテキスト
     * @return CastContext
     */
    public static CastContext getCastContext(Context context) {
        // Returns null instead of propagating a RuntimeException from getSharedInstance, so
        // callers can treat null as "cast not usable" and skip their work.
        CastContext castContext = null;
        try {
            castContext = CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
        }
        return castContext;
    }

    /**
     * キャスト処理初期化
     * 処理内容としては下記の通り
     *   * Chromecastのセッション状態、再生状態が変更した際のリスナー登録
     *   * Chromecastのセッション開始、停止状態が変更した際のリスナー登録
     *
     * @param context	コンテキスト
     * @param receiverApplicationId	キャストレシーバアプリケーションID
     * @return	初期化結果
     */
    public int initialize(Context context, String receiverApplicationId) {
        Log.enter(TAG, "initialize", "receiverApplicationId=" + receiverApplicationId);
        // The argument checks run before the cached-success check, so a null context or empty ID
        // overwrites an earlier success with an error code.
        if (context == null) {
            return mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
        }
        if (TextUtils.isEmpty(receiverApplicationId)) {
            return mInitResult = CAST_INIT_RESULT_APP_ID_ERROR;
        }

        // 一つのプロセスで、一回だけ初期化をすればいい。
        if (mInitResult == CAST_INIT_RESULT_SUCCESS) {
            // Once initialized, repeat calls return here without saving a new application ID or
            // registering the listeners a second time, so a different ID on a later call is
            // ignored.
            return mInitResult;
        }

        // コンテキストの設定
        mContext = context.getApplicationContext();
        // The ID is persisted before the CastContext is fetched, so it is stored even when this
        // call then returns GENERAL_ERROR.
        saveCastApplicationId(mContext, receiverApplicationId);

        // CastContextの取得
        CastContext castContext = getCastContext(mContext);
        if (castContext == null) {
            return mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
        }

        // Chromecastのセッション状態、再生状態が変更した際のリスナー登録
        castContext.addCastStateListener(mCastStateListener);
        // Both listener fields are removed again in release() through the same references, so
        // these field objects must not be replaced.
        castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

        return mInitResult = CAST_INIT_RESULT_SUCCESS;
    }

    /**
     * キャスト処理終了
     */
    public void release() {
        Log.enter(TAG, "release");

        // When initialize never got as far as setting the context, nothing is unregistered and
        // sInstance is not cleared either.
        if (mContext == null) {
            return;
        }
        // CastContextの取得
        CastContext castContext = getCastContext(mContext);
        if (castContext != null) {

            // リスナー解除
            castContext.removeCastStateListener(mCastStateListener);
            castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        // キャストセッション存在する場合、解除
        if (mRemoteMediaClient != null) {
            // The client reference itself is left as is; the whole instance is dropped a few steps
            // later when sInstance is set to null.
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
        }

        // リスナーのクリア
        mCastManagerListener = null;
        // 初期化結果のクリア
        mInitResult = -1;
        // コンテキストのクリア
        mContext = null;

        // インスタンスの削除
        sInstance = null;
    }

    /**
     * キャストセッションの取得
     * @return	キャストセッション
     */
    private CastSession getCastSession() {
        // CastContextの取得
        CastContext castContext = getCastContext(mContext);
        // Null when no CastContext exists or no session is current; every caller checks for null
        // before use.
        CastSession castSession = castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
        return castSession;
    }

    /**
     * リモート再生が利用できるかとチェック
     * @param context	コンテキスト
     * @return	true		利用可能
     * 			false		利用不可能
     */
    public static boolean isCastAvailable(Context context) {
        // Uses the non-short-circuit & so all three checks always run: the remote setting must
        // allow casting, the device must not be Android TV, and Play services must report SUCCESS;
        // any false gives false.
        boolean ret = RemoteEnv.isAllowGoogleCast();
        ret = ret & !(UiManagerHelper.isAndroidTv(context));
        ret = ret
                & GooglePlayUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        return ret;
    }

    /**
     * キャストアプリケーションIDのpersistent保存
     * @param context	コンテキスト
     * @param castApplicationId	ID
     */
    private static void saveCastApplicationId(Context context, String castApplicationId) {
        Log.enter(TAG, "saveCastApplicationId");
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() writes asynchronously, but the in-memory preferences update at once, so
            // loadCastApplicationId sees the new value right after this call.
            sp.edit().putString("pref_key_cast_application_id", castApplicationId).apply();
        }
    }

    /**
     * キャストアプリケーションIDのpersistent読み込み
     * @param context	コンテキスト
     * @return	キャストアプリIDまたは未定義の場合、null
     */
    public static String loadCastApplicationId(Context context) {
        String castApplicationId = null;
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Null when the context is null or initialize never saved an ID.
            castApplicationId = sp.getString("pref_key_cast_application_id", null);
        }
        return castApplicationId;
    }


    /**
     * キャスト管理クラスのリスナ
     * @param listener	リスナ
     */
    public void setCastManagerListener(CastManagerListener listener) {
        Log.enter(TAG, "setCastManagerListener");
        // Only one listener is held; a new call replaces the previous one, and release() sets it
        // to null.
        mCastManagerListener = listener;
    }



    /**
     * キャストボタン(Activity版) の設定
     */
    public MenuItem setUpCastButton(Menu menu, int menuId) {
        Log.enter(TAG,"setUpCastButton");
        // Returns null when the manager is not initialized or the factory throws; the result can
        // be passed to showIntroductoryOverlay.
        MenuItem mediaRouteMenuItem = null;

        if (mContext != null) {
            try {
                // The menu item is not stored, so setCastButtonEnable and cast-state changes only
                // affect a button given to the MediaRouteButton overload.
                mediaRouteMenuItem = CastButtonFactory.setUpMediaRouteButton(mContext, menu, menuId);
            }catch(Exception e){
                Log.e(TAG,e.getMessage());
            }
        }
        return mediaRouteMenuItem;
    }

    /**
     * キャストボタン(Fragment版)の設定
     */
    public void setUpCastButton(MediaRouteButton mediaRouteButton) {
        Log.enter(TAG,"setUpCastButton");
        if (mContext != null) {
            // The button is kept even if the factory call below throws, so updateCastButton still
            // controls its visibility.
            mMediaRouteButton = mediaRouteButton;
            try{
                CastButtonFactory.setUpMediaRouteButton(mContext, mediaRouteButton);
            }catch(Exception e){
                Log.e(TAG,e.getMessage());
            }

        }
    }
    /**
     * キャスレシーバデバイス表示の設定
     * @param enable	true=表示  false=非表示
     */
    public void setCastButtonEnable(boolean enable) {
        Log.enter(TAG, "setCastButtonEnable", "enable=" + enable);
        mCastButtonEnabled = enable;
        // Applies the flag right away; it is applied again on every cast-state change.
        updateCastButton();
    }

    /**
     * キャスレシーバデバイスの表示
     */
    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        if (mMediaRouteButton != null) {
            // Visible only when enabled and at least one device is available; for example, enabled
            // with state NOT_CONNECTED gives VISIBLE, and enabled with NO_DEVICES_AVAILABLE gives
            // GONE. getCastState is called on every update because & does not short-circuit.
            mMediaRouteButton.setVisibility((mCastButtonEnabled & getCastState() != CastState.NO_DEVICES_AVAILABLE) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * キャストデバイスの状態リスナ
     */
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(newState));
            // Button visibility is refreshed on every state; CONNECTING changes nothing else.
            updateCastButton();
            // 接続済みの場合
            if (newState == CastState.CONNECTED) {
                // CONNECTED attaches the status listener to the session's media client, while
                // NOT_CONNECTED and NO_DEVICES_AVAILABLE drop it and reset the tracking state.
                listenRemoteMediaClient();
            } else if(newState == CastState.NOT_CONNECTED || newState == CastState.NO_DEVICES_AVAILABLE) {
                // リモート再生状態をリセット
                releaseSession();
            }
        }
    };

    /**
     * キャストデバイスの状態リスナ登録
     */
    private void listenRemoteMediaClient() {
        Log.enter(TAG, "listenRemoteMediaClient");
        // The state callback may arrive before the session reports itself as connected; in that
        // case no client is attached until a later CONNECTED.
        CastSession castSession = getCastSession();

        // チェック
        if (castSession == null || !castSession.isConnected()) {
            Log.w(TAG, "castSession == null || !castSession.isConnected()");
            return;
        }

        // Cached so that onStatusUpdated, startExpandedControlsActivity and releaseSession work on
        // the same client.
        mRemoteMediaClient = castSession.getRemoteMediaClient();
        if (mRemoteMediaClient == null) {
            Log.w(TAG, "mRemoteMediaClient == null");
            return;
        }

        // The listener is removed before being added, so a repeated CONNECTED notification does
        // not register it twice on the same client.
        Log.d(TAG, "RemoteMediaClient available");

        // リモートメディア状態監視リスナを登録
        mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
        mRemoteMediaClient.addListener(mRemoteMediaClientListener);
    }

    /**
     * キャストセッションを終了する
     */
    private void releaseSession() {
        Log.enter(TAG, "releaseSession");
        // キャストセッション存在する場合、解除
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
            // Clearing the client makes onStatusUpdated ignore any late callbacks.
            mRemoteMediaClient = null;
        }
        // Resetting to false lets the next media session on a new connection count as a start in
        // onStatusUpdated.
        mHasMediasession = false;
        mCurrentItemId = 0;

    }

    /**
     * キャストデバイス接続状態の取得(Activity用)
     * @return	接続状態
     */
    public int getCastState() {
        // Unlike getCastContext, any exception is not caught here, and mContext must be set, so
        // call it only between initialize and release.
        CastContext castContext = CastContext.getSharedInstance(mContext);
        return castContext.getCastState();
    }

    /**
     * 使い方のオーバーレイ画面を表示
     */
    public static void showIntroductoryOverlay(final Activity activity, final MenuItem mediaRouteMenuItem) {
        Log.enter(TAG, "showIntroductoryOverlay");
        // Nothing is shown when the item is null or hidden, for example when no cast device is
        // available.
        if (mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible()) {
            // new Handler() binds to the calling thread's looper, so this must be called from a
            // thread that has one, normally the UI thread; the post delays the overlay until after
            // the current message has finished.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run");
                    if (activity != null) {
                        // setSingleTime makes the framework show this overlay only once, so later
                        // calls do nothing visible after the first dismissal.
                        IntroductoryOverlay mIntroductoryOverlay = new IntroductoryOverlay.Builder(
                                activity, mediaRouteMenuItem).setOverlayColor(R.color.cast_intro_overlay_background_color)
                                .setTitleText(R.string.cast_introduction_message)
                                .setSingleTime()
                                .setButtonText(R.string.cast_introduction_button)
                                .setOnOverlayDismissedListener(
                                        new IntroductoryOverlay.OnOverlayDismissedListener() {
                                            @Override
                                            public void onOverlayDismissed() {
                                                Log.v(TAG, "onOverlayDismissed");
                                            }
                                        }).build();
                        mIntroductoryOverlay.show();
                    }
                }});
        }
    }

    /**
     * キャストセッションの状態リスナ
     */
    private SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {
        // Ending, start failure and resume failure all go to onApplicationDisconnected, which only
        // logs; the cast-state listener does the actual reset.
        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.enter(TAG, "onSessionEnded");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session only logs; the receiver config is not sent again here, only on
            // onSessionStarted.
            Log.enter(TAG, "onSessionResumed");
            dump(session);
            onApplicationConnected(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionResumeFailed");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionStarted", "sessionId=" + sessionId);
            dump(session);
            // Only a newly started session triggers the config download and send;
            // onCastConfigLoaded is called after the send.
            onApplicationConnected(session);

            // キャストレシーバデバイスにキャストレシーバ設定をロードすること
            startDownloadReceiverConfig();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionStartFailed");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.enter(TAG, "onSessionStarting");
            dump(session);
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.enter(TAG, "onSessionEnding");
            dump(session);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionResuming", "sessionId=" + sessionId);
            dump(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.enter(TAG, "onSessionSuspended");
        }

        private void onApplicationConnected(CastSession castSession) {
            Log.enter(TAG, "onApplicationConnected");
        }

        private void onApplicationDisconnected() {
            Log.v(TAG, "onApplicationDisconnected");
        }

        // Left empty; every session callback calls it before doing anything else.
        private void dump(CastSession castSession) {
        }

    };
    // 再生中のメディアID
    private boolean mHasMediasession = false;
    /**
     * Id of the current queue item from the last status update; it is reset to 0 when the session
     * is released.
     */
    private int mCurrentItemId;
    // キャストあれば、自分でスタートするかどうか
    private boolean mIsCastStartMyself = false;

    // リモートメディア状態監視リスナ
    private RemoteMediaClient.Listener mRemoteMediaClientListener = new RemoteMediaClient.Listener() {
        @Override
        public void onStatusUpdated() {
            // A status update can arrive after releaseSession has cleared the client, so it is
            // checked before use.
            if(mRemoteMediaClient != null){
                MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    boolean hasMediaSession = mRemoteMediaClient.hasMediaSession();
                    int playerState = mediaStatus.getPlayerState();
                    int currentId = mediaStatus.getCurrentItemId();
                    // Detects the false-to-true edge of hasMediaSession. For example, previous
                    // false with now true gives isStart true, while true with true on a later
                    // update gives false.
                    boolean isStart = !mHasMediasession && hasMediaSession;
                    Log.d(TAG, "onStatusUpdated() currentItemId=" + currentId + " hasMediaSession=" + hasMediaSession + " isStart=" + isStart + " playerState=" + playerState(playerState));
                    // Only a start that followed this manager's own startCastMedia opens the
                    // controller and reports SUCCESS. The flag is cleared here, so later status
                    // updates in the same session do not report it again.
                    if (isStart && mIsCastStartMyself) {
                        mIsCastStartMyself = false;
                        // Chromecast画面を起動する
                        startExpandedControlsActivity();
                        callbackResult(CAST_START_RESULT_SUCCESS);
                    }
                    // Stored after the check so that the next update compares against this one.
                    mHasMediasession = hasMediaSession;
                    mCurrentItemId = currentId;
                }}
        }

        @Override
        public void onMetadataUpdated() {
            Log.enter(TAG, "onMetadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {
            Log.enter(TAG, "onQueueStatusUpdated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Log.enter(TAG, "onPreloadStatusUpdated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Log.enter(TAG, "onSendingRemoteMediaRequest");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            Log.enter(TAG, "onAdBreakStatusUpdated");
        }
    };

    // キャストレシーバアプリの状態を文字列に変換
    public static String playerState(int state) {
        // Used only for log output; any state not listed, including unknown values, gives an empty
        // string.
        String str = "";
        switch (state) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                str = "PLAYER_STATE_UNKNOWN";
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                str = "PLAYER_STATE_IDLE";
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                str = "PLAYER_STATE_PLAYING";
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                str = "PLAYER_STATE_PAUSED";
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                str = "PLAYER_STATE_BUFFERING";
                break;
            default:
                break;
        }
        return str;
    }

    // リモートコントローラーを起動
    private void startExpandedControlsActivity() {
        // Without a context, nothing is launched and no error is reported.
        Log.enter(TAG, "startExpandedControlsActivity");
        if (mContext != null) {
            // REMOTE接続ちゃんとしているかのチェック
            CastSession castSession = getCastSession();
            // A session that is still connecting is accepted; a null or disconnected one stops the
            // launch.
            if (castSession == null || !(castSession.isConnected() || castSession.isConnecting())) {
                Log.w(TAG, "!castSession.isConnected() && !castSession.isConnecting()");
                return;
            }

            // The controller opens only when the receiver already has a media session.
            if (mRemoteMediaClient == null || !mRemoteMediaClient.hasMediaSession()) {
                Log.w(TAG, "!mRemoteMediaClient.hasMediaSession()");
                return;
            }
            // Chromecast画面起動
            Intent intent = new Intent(mContext, CastControllerActivity.class);
            // NEW_TASK is required because mContext is the application context, not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * キャストレシーバデバイス（Chromcast）にキャストへ送信する値をリモートファイルからダウンロードし、設定をロード
     */
    private void startDownloadReceiverConfig() {
        Log.enter(TAG, "startDownloadReceiverConfig");
        // The config is cached per instance, so later sessions reuse it without a request; after
        // release() the new instance downloads it again.
        if (mCastReceiverConfig != null) {
            Log.d(TAG, "use existent castReceiverConfig");
            // 既存のcastReceiverConfigを使う
            sendCastReceiverConfig(mCastReceiverConfig);
            return;
        }

        HttpTraffic httpTraffic = new HttpTraffic();
        httpTraffic.url = RemoteEnv.getCastReceiverConfig();

        // 設定ファイルロード
        httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic httpTraffic, int statusCode, Exception e) {
                Log.enter(TAG, "onResponse");
                // Any exception or non-200 status, including 204, falls back to the local config.
                // A failure is not cached, so the next new session tries the download again.
                if (e != null || statusCode != 200) {
                    // 異常場合、リモート値を使わずローカル設定を送信する
                    sendCastReceiverConfig(null);
                    return;
                }
                // Cached even when the body is empty; sendCastReceiverConfig then replaces empty
                // text with the local resource on each use.
                mCastReceiverConfig = httpTraffic.getStringFromResponse();
                sendCastReceiverConfig(mCastReceiverConfig);
            }
        });
    }

    /**
     * キャストレシーバデバイス（Chromcast）にキャストへ送信する値を送信する
     * @param jsonString	設定のjson obj
     */
    private void sendCastReceiverConfig(String jsonString) {
        Log.enter(TAG, "sendCastReceiverConfig");
        Log.d(TAG, "jsonString=" + jsonString);
        // Fallback order: remote text, then the local cast_receiver_config resource, then "{}".
        // For example, a body of only spaces is not empty here, so it skips the local resource,
        // trims to "" and is sent as "{}".
        if (TextUtils.isEmpty(jsonString)) {
            // リモートの設定がない場合、ローカルのcast_receiver_configからロード
            JSONObject jsonObject = ResourceUtils.loadJsonObjFromLocal(mContext, "cast_receiver_config");
            if (jsonObject != null) {
                jsonString = jsonObject.toString();
            }
        }

        if (jsonString != null) {
            jsonString = jsonString.trim();
        }

        if (TextUtils.isEmpty(jsonString)) {
            jsonString = "{}";
        }
        final String strCastReceiverConfig = jsonString;

        // The send and the listener callback always run on the main thread; the session is looked
        // up only when the Runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "sendCastReceiverConfig run");
                // キャストセッションの取得
                CastSession castSession = getCastSession();
                // When no session exists by then, nothing is sent and onCastConfigLoaded is not
                // called.
                if (castSession != null) {
                    // キャストセッションからキャストレシーバデバイスに初期化に必要な設定を送信
                    // キャストレシーバアプリとのメッセージ送信はキャストチャンネルで送る
                    castSession.sendMessage("urn:x-cast:jp.uliza.cast.mediaplayer", strCastReceiverConfig);

                    // キャストレシーバデバイスにキャストレシーバ設定を設定後、リスナー通知
                    if(mCastManagerListener != null) {
                        mCastManagerListener.onCastConfigLoaded();
                    }
                }
            }});
    }

    /**
     * Chromecastを起動する
     */
    public void startCast(final MoviePlayerParam playerParam, final int position) {
        // position is in milliseconds and is converted to whole seconds in startCastMedia; a null
        // param returns without any callback.
        Log.enter(TAG, "startCast");
        if (playerParam == null) {
            return;
        }

        String castvideoid = playerParam.getCastVideoId();
        String sid = playerParam.getSid();
        HttpTraffic httpTraffic = new HttpTraffic();
        // The media-info request is built from the param's cast video id and sid; see generateUrl
        // for how empty values are handled.
        httpTraffic.url = generateUrl(castvideoid, sid);
        httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic httpTraffic, int statusCode, Exception e) {
                Log.enter(TAG, "onResponse");
                // A null context means release() ran while the request was in flight, so the
                // response is dropped without a callback.
                if (mContext == null) {
                    return;
                }
                if (e != null) {
                    Log.e(TAG, mContext.getString(R.string.playbackerror_title_cast_data_error));
                    callbackResult(CAST_START_RESULT_FAILURE);
                    return;
                }

                // Checks run in order: exception, 401, 204. Any other status, such as 500, goes on
                // to parsing and fails only if parse returns false.
                if (statusCode == 401) {
                    // Unauthorized
                    callbackResult(CAST_START_RESULT_HTTP_UNAUTHORIZED);
                    return;
                }

                if (statusCode == 204) {
                    // No media
                    callbackResult(CAST_START_RESULT_NO_MEDIA);;
                    return;
                }
                String jsonStr = httpTraffic.getStringFromResponse();
                Log.d(TAG, "jsonStr=" + jsonStr);

                // キャスト群用センドデータを生成
                CastVideoData castVideoData = new CastVideoData();
                // A false return from parse stops the launch and reports FAILURE.
                boolean ret = castVideoData.parse(jsonStr);
                // オリジナルmedia infoのparse失敗の場合、キャストを起動しない
                if (!ret) {
                    Log.e(TAG, mContext.getString(R.string.playbackerror_title_cast_data_error));
                    callbackResult(CAST_START_RESULT_FAILURE);
                    return;
                }

                //ビーコンパラメータの設定
                castVideoData.setBeaconParam(contentVideoTracker);
                // ビーコンパラメータの解除
                contentVideoTracker = null;

                // AMAの値を設定
                castVideoData.setAkamaiMediaAnalyticsParams(playerParam, viewerId);

                // The tracker and viewerId are used by one startCast only; they are cleared after
                // use, so callers must set them again before each call.
                viewerId = null;

                // Chromecastを起動
                startCastMedia(castVideoData, position);
            }
        });
    }

    /**
     * CastMedia取得Url
     * @return	url
     */
    private String generateUrl(String castvideoid, String sid) {
        // Returns null when the base URL is empty or building it throws. Each parameter is
        // appended only when it is non-empty, for example base?castvideoid=A&sid=B, or base?sid=B
        // when there is no video id.
        String baseUrl = RemoteEnv.getCastMediaInfo();
        String url = null;
        if (TextUtils.isEmpty(baseUrl)) {
            Log.d(TAG, "CastMediaInfo API is empty");
        } else {
            Log.d(TAG, "CastMediaInfo=" + baseUrl + ", castvideoid=" + castvideoid + ", sid=" + sid);
            try{
                Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
                if (!TextUtils.isEmpty(castvideoid)) {
                    builder.appendQueryParameter("castvideoid", castvideoid);
                }
                if (!TextUtils.isEmpty(sid)) {
                    builder.appendQueryParameter("sid", sid);
                }
                url = builder.build().toString();
            }catch(Exception e) {
                Log.d(TAG, "Failed to construct url for loading CastMediaInfo",  e);
            }
        }
        return url;
    }

    /**
     * キャスト動画設定の結果
     * @param result	結果値
     */
    private void callbackResult(final int result) {
        Log.enter(TAG, "callbackResult");
        // The listener is checked both before posting and inside run, because release() may clear
        // it before the posted Runnable executes.
        if (mCastManagerListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    Log.enter(TAG, "run");
                    if (mCastManagerListener != null) {
                        mCastManagerListener.onStartCastResult(result);
                    }
                }});
        }
    }

    /**
     * 動画再生して、Chromecast起動する
     * @param castVideoData	cast動画データ
     */
    private void startCastMedia(CastVideoData castVideoData, int position) {
        Log.enter(TAG, "startCastMedia", "position=" + position);
        if (mContext == null) {
            return;
        }

        // With no current session, FAILURE is reported even though the HTTP fetch succeeded.
        CastSession castSession = getCastSession();
        if (castSession == null) {
            callbackResult(CAST_START_RESULT_FAILURE);
            return;
        }
        // This replaces any client cached by listenRemoteMediaClient; the status listener is not
        // added to it here.
        mRemoteMediaClient = castSession.getRemoteMediaClient();

        //Handles playback and loading of a CastSession's remote media
        if (mRemoteMediaClient != null) {
            // CastManagerが起動したことを記録
            mIsCastStartMyself = true;

            // The flag is set before queueLoad so that the status update marking the new media
            // session is handled as this manager's own start. When the client is null, nothing is
            // loaded and no result is reported. The start time uses integer division, so 90500 ms
            // becomes 90 s.
            MediaQueueItem media = new MediaQueueItem.Builder(
                    castVideoData.getMediaInfo()).setAutoplay(true).setStartTime(position / 1000)
                    .setCustomData(castVideoData.getCustomData()).build();
            MediaQueueItem[] playQueue = {media,
            };
            // A single-item queue starting at index 0 with repeat off; it autoplays from the
            // computed start time.
            mRemoteMediaClient.queueLoad(playQueue, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
        }
    }

    public void releaseCurrentSession(){
        Log.d(TAG, "releaseCurrentSession");
        CastContext castContext = getCastContext(mContext);
        if (castContext != null) {
            // false asks the framework to end this sender's session without stopping the receiver
            // application; the resulting state change then runs releaseSession through the
            // cast-state listener.
            castContext.getSessionManager().endCurrentSession(false);
        }
    }
}
