package jp.co.welnono.ulizaplayer.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONObject;

/**
 * Sends playback beacons as Google Analytics Measurement Protocol hits (v=1), one request at a
 * time, tracking watched segments for VOD and timed keepalives for VOD and live.
 */
public class AnalyticsGA {

    protected static final String TAG = AnalyticsGA.class.getSimpleName();

    /**
     * protocolVer
     */
    private static final String KEY_PROTOCOL_VER = "v";

    /**
     * トラッキング ID
     */
    private static final String KEY_TRACKING_ID = "tid";

    /**
     * クライアント ID
     */
    private static final String KEY_CLIENT_ID = "cid";

    /**
     * ヒットタイプ
     */
    private static final String KEY_HIT_TYPE = "t";

    /**
     * ユーザー ID
     */
    private static final String KEY_USER_ID = "uid";

    /**
     * 参照元
     */
    private static final String KEY_REFERRER = "dr";

    /**
     * プレイヤータイプ
     */
    private static final String KEY_PLAYER_TYPE = "ds";

    /**
     * IP アドレスを匿名化
     */
    private static final String KEY_MAKE_ANONYMOUS_IP = "aip";

    /**
     * ユーザー エージェント
     */
    private static final String KEY_USER_AGENT = "ua";

    /**
     * コンテンツ ID
     */
    private static final String KEY_CONTENT_ID = "dt";

    /**
     * カテゴリ ID
     */
    private static final String KEY_CATEGORY_ID = "cd";

    /**
     * ホスト名
     */
    private static final String KEY_HOST_NAME = "dh";

    /**
     * アプリケーション名
     */
    private static final String KEY_PRODUCT_NAME = "an";

    /**
     * アプリケーション・バージョン
     */
    private static final String KEY_VERSION = "av";

    /**
     * アプリのインストール ID
     */
    private static final String KEY_AID = "aid";

    /**
     * アプリケーションのバージョン ID
     */
    private static final String KEY_AIID = "aiid";

    /**
     * 拡張ロケールのエンコーディングタイプ
     */
    private static final String KEY_XID = "xid";

    /**
     * ロケールの拡張バージョン
     */
    private static final String KEY_XVER = "xver";

    /**
     * セッション ID
     */
    private static final String KEY_SESSION_ID = "cd1";

    /**
     * ユーザー ID
     */
    private static final String KEY_USER_ID_FOR_REPORT = "cd2";

    /**
     * セッションカウンタ Hit/再生中位置 フラグ
     */
    private static final String KEY_VIEWED_FLAG = "cd3";

    /**
     * 再生済割合 %
     */
    private static final String KEY_VIEWED_PERCENT = "cd4";

    /**
     * 再生済時間 秒
     */
    private static final String KEY_VIEWED_TIME = "cd5";

    /**
     * コンテンツ時間 秒
     */
    private static final String KEY_DURATION = "cd6";

    /**
     * 配信形態 #LIVE DVR VOD
     */
    private static final String KEY_CONTENT_TYPE = "cd7";

    /**
     * プレイ終了 フラグ
     */
    private static final String KEY_PLAY_FLAG = "cd8";

    /**
     * 対応広告数 #AdStart #成功数 #エラー数
     */
    private static final String KEY_AD_STATE = "cd9";

    /**
     * 異常発生時状態
     */
    private static final String KEY_ERROR_MESSAGE = "cd10";

    /**
     * 再生速度 #モード #平均値 #中央値
     */
    private static final String KEY_PLAY_BACK_RATE = "cd11";

    /**
     * ビットレート #モード #平均値 #中央値
     */
    private static final String KEY_BITRATE = "cd12";

    /**
     * 画面状態 #モード #平均値 #中央値
     */
    private static final String KEY_SCREEN_STATE = "cd13";

    /**
     * 字幕 #モード #平均値 #中央値
     */
    private static final String KEY_SUBTITLE = "cd14";

    /**
     * 背景状態 #モード #平均値 #中央値 isBackground
     */
    private static final String KEY_BROWSER_VISIBILITY_STATE = "cd15";

    /**
     * playerConfigs
     */
    private static final String KEY_CD16 = "cd16";

    /**
     * systemConfigs
     */
    private static final String KEY_CD17 = "cd17";

    /**
     * PCT_TARGET_REACH
     */
    private static final String KEY_CD18 = "cd18";

    /**
     * QoE
     */
    private static final String KEY_CD19 = "cd19";

    /**
     * APS
     */
    private static final String KEY_CD20 = "cd20";

    /**
     * 現在位置割合 %
     */
    private static final String KEY_CURRENT_PERCENT = "dp";

    /**
     * プレイヤータイプ
     */
    private static final String KEY_PLAYER_TYPE_BY_EVENT = "ec";

    /**
     * ステータス
     */
    private static final String KEY_STATUS_BY_EVENT = "ea";

    /**
     * コンテンツID
     */
    private static final String KEY_CONTENT_ID_BY_EVENT = "el";

    /**
     * 変化量
     */
    private static final String KEY_REGION_BY_EVENT = "ev";

    /**
     * セッション制御
     */
    private static final String KEY_SESSION_CONTROL = "sc";

    /**
     * spilt count default 20 percent
     */
    private static final int DEFAULT_SPLIT_NUM = 20;
    /**
     * engagement point default 90 percent
     */
    private static final double DEFAULT_ENGAGEMENT_POINT = 0.9;
    /**
     * default end point
     */
    private static final String DEFAULT_ENDPOINT = "https://www.google-analytics.com/collect";
    /**
     * default interval of sending of the keep alive beacon: 15 min
     */
    private static final int DEFAULT_KEEP_ALIVE_MS = 15 * 60 * 1000;
    /**
     * default interval of sending of the live beacon: 4 min
     */
    private static final int DEFAULT_LIVE_BEACON_INTERVAL_MS = 4 * 60 * 1000;
    /**
     * maximum length of each dimension array.
     */
    private static final int DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH = 50;
    /**
     * default argument which is unrecognizable.
     */
    private static final String DEFAULT_UNDEFINED = "undefined";
    /**
     * default maximum continuous KeepAlive beacon time: 1 hour.
     */
    private static final double DEFAULT_CONTINUOUS_KEEP_ALIVE_MS = 1000 * 60 * 60;
    /**
     * maximum count of beacons sent in one session.
     */
    private static final int DEFAULT_MAX_SEND_ABLE_BEACON_COUNT = 500;
    /**
     * default value of un-select dimension.
     */
    private static final String DIMENSION_DEFAULT_UNDEFINED = "u";
    /**
     * session id.
     */
    private String mSessionId;
    /**
     * beaconType Enum
     */
    public enum BeaconType {
        /**
         * Play Beacon
         */
        BeaconTypePlay,
        /**
         * End Beacon
         */
        BeaconTypeEnd,
        /**
         * Error Beacon
         */
        BeaconTypeError,
        /**
         * SessionAbort Beacon
         */
        BeaconTypeSessionAbort,
        /**
         * Playing Beacon
         */
        BeaconTypePlaying,
        /**
         * LiveViewing Beacon
         */
        BeaconTypeLiveViewing,
        /**
         * LiveKeepAlive Beacon
         */
        BeaconTypeLiveKeepAlive,
        /**
         * VOD Viewing Beacon
         */
        BeaconTypeVodViewing,
        /**
         * VOD KeepAlive Beacon
         */
        BeaconTypeVodKeepAlive
    }

    /**
     * duration of one segment.
     */
    private double mOneSegmentDurationMs;
    /**
     * isEnd flag.
     */
    private boolean mEndSession;
    /**
     * isStart flag.
     */
    private boolean mStartSession;
    /**
     * split count of content time.
     */
    private int mSplitNum;
    /**
     * unified split count.
     */
    private int mUnifiedSplitNum;
    /**
     * the beacon queue.
     */
    private ArrayBlockingQueue<BeaconInfo> mQueue;
    /**
     * status of sending process.
     */
    private boolean mIsSending;
    /**
     * status of sending "Start" beacon.
     */
    private boolean mIsSentStart;

    /**
     * the flag is Playing or not Playing.
     */
    public boolean mIsPlaying;

    /**
     * true is Player Active. false is finished.
     */
    private boolean mIsReleaseApp;
    /**
     * Player started flag.
     */
    private int mStartedFlag;
    /**
     * time position.
     */
    private double mCurrentPosition;
    /**
     * last time position.
     */
    private double mLastPosition;
    /**
     * content duration.
     */
    private double mDuration;
    /**
     * interval time of keep alive beacon.
     */
    private int mKeepAliveMs;
    /**
     * interval of sending of the live beacon.
     */
    private int mLiveBeaconIntervalMs;
    /**
     * engagement time.
     */
    private double mEngagementPointMs;
    /**
     * engagement point.
     */
    private double mEngagementPoint;
    /**
     * contentId in current time.
     */
    public String mContentId;
    /**
     * tracking id of this application.
     */
    public String mTrackingId;
    /**
     * content type.
     */
    public MediaType.MediaContentType mContentType;
    /**
     * stream type of content.
     */
    private MediaType.MediaStreamType mStreamType;
    /**
     * version of this application.
     */
    private String mVersion;
    /**
     * viewing flag array.
     */
    private int[] mViewedArray;
    /**
     * category id.
     */
    private String mCategoryId;
    /**
     * client id.
     */
    private String mClientId;
    /**
     * user id.
     */
    private String mUserId;
    /**
     * Google Analytics endpoint.
     */
    private String mEndpointUrl;
    /**
     * timer object.
     */
    private Timer mTimer;
    /**
     * live beacon timer.
     */
    private Timer mLiveBeaconTimer;
    /**
     * the count of continuous keep alive beacon count.
     */
    private int mContinuousKeepAliveBeaconCount;
    /**
     * easy version of package name.
     */
    private String mPackageName;
    /**
     * easy version of WebView UserAgent.
     */
    private String mUserAgent;
    /**
     * interval of setting the dimension values.
     */
    private double mSetDimensionIntervalMs;
    /**
     * list of playbackRate.
     */
    private ArrayList<String> mPlaybackRateArray;
    /**
     * list of bit rate.
     */
    private ArrayList<String> mBitrateArray;
    /**
     * list of screen state.
     */
    private ArrayList<String> mScreenStateArray;
    /**
     * list of current subtitle.
     */
    private ArrayList<String> mSubtitleArray;
    /**
     * ad configurations
     */
    public int mAdConfigCount;
    /**
     * ad start count.
     */
    private int mAdStartCount;
    /**
     * ad error count.
     */
    private int mAdErrorCount;
    /**
     * currently errorCode & errorMsg.
     */
    private String mErrorCodeMsgValue;
    /**
     * status code of the error.
     */
    private int mStatusCode;
    /**
     * browserVisibilityState.
     */
    public String mBrowserVisibilityState;
    /**
     * list of browserVisibilityState.
     */
    private ArrayList<String> mBrowserVisibilityStateArray;
    /**
     * list of background.
     */
    private ArrayList<String> mBackGroundArray;
    /**
     * Java Boolean if in background.
     */
    public Boolean mIsBackGround;
    /**
     * each playback rate.
     */
    public String mPlaybackRate;
    /**
     * fullscreen flag.
     */
    public boolean mIsFullScreen;
    /**
     * each subtitle label.
     */
    public String mCurrentSubtitle;
    /**
     * total sent beacon count.
     */
    private int mTotalSentBeaconCount;
    /**
     * list of all subtitle.
     */
    private ArrayList<String> mSubtitleList;

    /**
     * A beacon kind with its ready-built parameters. The kind decides whether sendBeacon first
     * injects a start beacon.
     */
    public static class BeaconInfo {
        BeaconType type;
        Map<String, String> params;

        public BeaconInfo(BeaconType type, Map<String, String> params) {
            this.type = type;
            this.params = params;
        }
    }

    /**
     * @see AnalyticsGA#initConfig(Context, JSONObject, String)
     */
    public AnalyticsGA(Context context, JSONObject options, String contentId) {
        Log.enter(TAG, "AnalyticsGA");
        initConfig(context, options, contentId);
    }

    /**
     * initialize method.
     *
     * @param context   Application Context
     * @param options   arguments
     * @param contentId Content ID string
     */
    private void initConfig(Context context, JSONObject options, String contentId) {
        // Each option falls back to its default when it is missing, of the wrong type or out of
        // range.
        Log.enter(TAG, "initConfig");

        mSplitNum = DEFAULT_SPLIT_NUM;
        mStreamType = MediaType.MediaStreamType.UNKNOWN;
        // Fixed capacity of 100; see addQueue for what happens when it is full.
        mQueue = new ArrayBlockingQueue<>(100);
        mIsSending = false;
        mIsSentStart = false;
        mIsPlaying = false;
        mIsReleaseApp = false;
        mStartedFlag = 0;
        mContinuousKeepAliveBeaconCount = 0;
        mAdStartCount = 0;
        mErrorCodeMsgValue = DEFAULT_UNDEFINED;
        mTimer = null;
        mLiveBeaconTimer = null;
        mPlaybackRate = DIMENSION_DEFAULT_UNDEFINED;
        mCurrentSubtitle = DIMENSION_DEFAULT_UNDEFINED;

        initDimensionsValue();
        // A WebView is created only to read its default user agent. Android expects WebViews to be
        // created on the main thread, so this constructor should run there.
        final WebView webView = new WebView(context.getApplicationContext());
        mUserAgent = webView.getSettings().getUserAgentString();
        mPackageName = context.getPackageName();
        mVersion = ResourceUtils.getString(context, "ulizaplayer.app.VERSION_NAME");
        if (TextUtils.isEmpty(mVersion)) {
            mVersion = "2.11.1";
        }

        mClientId = MovieActivity.syncLocalGeneratedId(context);
        mUserId = mClientId;

        // user ID
        if (options != null) {
            Object opt = options.opt("userId");
            String userId = opt instanceof String ? (String) opt : null;
            if (!TextUtils.isEmpty(userId)) {
                // Only ASCII letters, digits, '-' and '_' are accepted, and the id is cut to 50
                // characters. Anything else leaves the client id as the user id.
                if (userId.matches("^[0-9a-zA-Z-_]+$")) {
                    mUserId = userId.length() > 50 ? userId.substring(0, 50) : userId;
                }
            }
        }

        // Must come after mUserId is settled, because the session id begins with it.
        mSessionId = createSessionId();

        mContentId = DEFAULT_UNDEFINED;
        if (!TextUtils.isEmpty(contentId)) {
            String encoded = HttpTraffic.encodeRFC2396(contentId);
            // The 1500 limit applies to the encoded form, so characters that expand into escapes
            // use up more of it.
            mContentId = HttpTraffic.decode(encoded.length() > 1500 ? encoded.substring(0, 1500) : encoded);
        }

        mCategoryId = DEFAULT_UNDEFINED;
        if (options != null) {
            Object opt = options.opt("categoryId");
            String rawCategoryId = opt instanceof String ? (String) opt : null;
            if (!TextUtils.isEmpty(rawCategoryId)) {
                String categoryId = HttpTraffic.encodeRFC2396(rawCategoryId);
                // As with the content id, the 2048 limit is measured on the encoded string before
                // decoding.
                if (categoryId.length() > 2048) {
                    categoryId = categoryId.substring(0, 2048);
                }
                mCategoryId = HttpTraffic.decode(categoryId);
            }
        }

        mEndpointUrl = DEFAULT_ENDPOINT;
        if (options != null) {
            Object opt = options.opt("endpointUrl");
            String endpointUrl = opt instanceof String ? (String) opt : null;
            if (!TextUtils.isEmpty(endpointUrl)) {
                mEndpointUrl = endpointUrl;
            }
        }

        mUnifiedSplitNum = DEFAULT_SPLIT_NUM;
        if (options != null) {
            int splitNum = options.optInt("splitNum", 0);
            // Values outside 1..100, non-numbers and a missing key all keep the default of 20.
            if (splitNum >= 1 && splitNum <= 100) {
                mUnifiedSplitNum = splitNum;
            }
        }

        mKeepAliveMs = DEFAULT_KEEP_ALIVE_MS;
        if (options != null) {
            int keepAliveTime = options.optInt("keepAliveTime", 0);
            // Seconds, accepted from 20 up to 18,000 (5 hours) and stored in milliseconds;
            // anything else keeps 15 minutes.
            if (keepAliveTime >= 20 && keepAliveTime <= 5 * 60 * 60) {
                mKeepAliveMs = keepAliveTime * 1000;
            }
        }

        mLiveBeaconIntervalMs = DEFAULT_LIVE_BEACON_INTERVAL_MS;
        if (options != null) {
            int liveBeaconInterval = options.optInt("liveBeaconInterval", 0);
            // Same range and unit rule as keepAliveTime; the default is 4 minutes.
            if (liveBeaconInterval >= 20 && liveBeaconInterval <= 5 * 60 * 60) {
                mLiveBeaconIntervalMs = liveBeaconInterval * 1000;
            }
        }

        mEngagementPoint = DEFAULT_ENGAGEMENT_POINT;
        if (options != null) {
            double engagementPoint = options.optDouble("engagementPoint", 0.0);
            // Accepted in [0.1, 1), then floored to one decimal: 0.95 becomes 0.9 and 0.19 becomes
            // 0.1.
            if (engagementPoint >= 0.1 && engagementPoint < 1) {
                // up to 1 decimal place
                mEngagementPoint = Math.floor(engagementPoint * 10) / 10;
            }
        }
    }

    /**
     * Sessions and dimensions have been initialized.
     */
    private void initParameters() {
        Log.enter(TAG, "initParameters");
        // A fresh session id and recomputed segments also clear the viewed flags, so a new session
        // starts with nothing marked as watched.
        mSessionId = createSessionId();
        initContentDuration(mDuration);
        mStartedFlag = 0;
        initDimensionsValue();
        mAdStartCount = 0;
        mAdErrorCount = 0;
    }

    /**
     * called by Player.
     */
    public void onPlay() {
        Log.enter(TAG, "onPlay");
        // mStartSession is set when a start beacon is built and cleared by end, error or abort, so
        // repeated onPlay calls within a session send nothing.
        if (mStartSession) {
            Log.d(TAG, "already start session");
        } else {
            Log.d(TAG, "tracking start");
            // Runs before the beacon is built so the start beacon carries the new session id.
            initParameters();

            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypePlay);
            sendSessionControlBeacon(info);
        }
    }

    /**
     * called by Player.
     *
     * @param duration media duration
     */
    public void onPrepared(double duration) {
        Log.enter(TAG, "onPrepared");
        // The first positive duration is kept; later calls only fill in a duration that is still
        // zero or negative.
        if (mDuration > 0) {
            // already correct to duration
        } else {
            Log.d(TAG, "try to get duration");
            initContentDuration(duration);
        }
    }

    /**
     * Update each chapter field.
     *
     * @param currentPosition current movie time position
     */
    public void onTimeUpdate(double currentPosition) {
        Log.d(TAG, "onTimeUpdate");
        // Only VOD playback in progress is tracked here; live and DVR rely on the live timer.
        if (mIsPlaying && mStreamType == MediaType.MediaStreamType.VOD) {
            mCurrentPosition = currentPosition;
            // Only positions in (0, mDuration] are tracked. With a duration of 0 every position is
            // skipped, so segment math never runs on zero-length segments.
            if (!(currentPosition <= 0) && !(currentPosition > mDuration)) {
                int updateThresholdMs = 500;
                double thresholdPointMs = getThresholdPointMs(currentPosition, mLastPosition, updateThresholdMs);
                if (isPositionBetweenBoundaries(mLastPosition, currentPosition, thresholdPointMs)) {
                    Log.d(TAG, "Exceeding a threshold");
                    // Dimension samples belong to one segment. The lists are emptied when a
                    // crossing lands in a different segment, and this happens before the new
                    // sample is added.
                    int currentSegmentIndex = getSegmentIndex(currentPosition);
                    int lastSegmentIndex = getSegmentIndex(mLastPosition);
                    if (currentSegmentIndex != lastSegmentIndex) {
                        // change segment index than initialize the dimension value.
                        initDimensionsValue();
                    }
                    if (mLastPosition < 0 || isSetDimensionsValue(currentPosition, mLastPosition)) {
                        // set the dimension value.
                        setDimensionsValue(currentPosition);
                    }
                    sendVodViewingBeacon(currentPosition);
                    // Updated only after the crossing is handled, because every threshold test
                    // above compares against the previous position.
                    mLastPosition = currentPosition;
                }
            }
        }
    }

    /**
     * called by Player.
     */
    public void onStart() {
        Log.enter(TAG, "onStart");
        mIsPlaying = true;
        // The playing beacon goes out once per session; initParameters sets the flag back to 0.
        if (mStartedFlag == 1) {
        } else {
            mStartedFlag = 1;
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypePlaying);
            sendSessionControlBeacon(info);

            // Timers are cleared before a new one is started, so at most one beacon timer runs.
            clearTimeout();
            if (mStreamType == MediaType.MediaStreamType.LIVE
                    | mStreamType == MediaType.MediaStreamType.DVR) {
                startLiveBeaconTimer();
            } else {
                startBeaconTimer();
            }
        }
    }

    /**
     * Called by Player.
     */
    public void onPause() {
        Log.enter(TAG, "onPause");
        mIsPlaying = false;
    }

    /**
     * Called by Player.
     */
    public void onEnd() {
        Log.enter(TAG, "onEnd");
        onCompletion();
    }

    /**
     * Called by Player.
     */
    public void onCompletion() {
        Log.enter(TAG, "onCompletion");
        // Only the first of end, error or abort per session sends a beacon; createStartParam
        // reopens the session.
        if (!mEndSession) {
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypeEnd);
            sendSessionControlBeacon(info);
        }
        mEndSession = true;
        mStartSession = false;
    }

    /**
     * Called by Player.
     *
     * @param statusCode eventtype of GATracker error code
     * @param errorCode  code of errorMessage
     * @param errorMsg   errorMessage from Player
     */
    public void onError(int statusCode, String errorCode, String errorMsg) {
        Log.enter(TAG, "onError");
        // Stored before the beacon is built, because getPlayerErrorState reads these fields. They
        // are stored even when no beacon is sent. Format: "code(message)".
        mErrorCodeMsgValue = errorCode + "(" + errorMsg + ")";
        mStatusCode = statusCode;
        if (!mEndSession) {
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypeError);
            sendSessionControlBeacon(info);
        }
        mEndSession = true;
        mStartSession = false;
    }

    /**
     * called by yourself.
     */
    public void onSessionAbort() {
        Log.d(TAG, "onSessionAbort");
        if (!mEndSession) {
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypeSessionAbort);
            sendSessionControlBeacon(info);
        }
        // Flags are cleared after the abort beacon is built, so that beacon still reports what was
        // watched.
        mViewedArray = new int[mSplitNum];
        Arrays.fill(mViewedArray, 0);
        mEndSession = true;
        mStartSession = false;
    }

    /**
     * called by Player.
     */
    public void onAdStart() {
        Log.enter(TAG, "onAdStart");
        mAdStartCount++;
    }

    /**
     * Update StreamType.
     *
     * @param streamType new streamType
     */
    public void updateStreamType(MediaType.MediaStreamType streamType) {
        Log.enter(TAG, "updateStreamType");
        // UNKNOWN is treated as VOD without restarting timers; any other type replaces the running
        // timer with the matching kind.
        if (streamType == MediaType.MediaStreamType.UNKNOWN) {
            mStreamType = MediaType.MediaStreamType.VOD;
        } else {
            mStreamType = streamType;

            clearTimeout();
            if (mStreamType == MediaType.MediaStreamType.LIVE
                    | mStreamType == MediaType.MediaStreamType.DVR) {
                startLiveBeaconTimer();
            } else {
                startBeaconTimer();
            }
        }
    }

    /**
     * Required when the session is initialized.
     *
     * @return session ID
     */
    private String createSessionId() {
        // The id has the form "<userId>_<epoch seconds>_<0..999999>".
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        String randomStr = String.valueOf(new Random().nextInt(1000000));
        String sessionId = mUserId + "_" + timeStamp + "_" + randomStr;
        return sessionId;
    }

    /**
     * Application of name normalization stream type.
     *
     * @param convertStreamType stream type.
     * @return stream type string.
     */
    private String convertStreamType(MediaType.MediaStreamType convertStreamType) {
        String streamTypeName;
        // UNKNOWN and VOD both report "vod".
        switch (convertStreamType) {
            case LIVE:
                streamTypeName = "live";
                break;
            case DVR:
                streamTypeName = "dvr";
                break;
            default:
                streamTypeName = "vod";
                break;
        }
        return streamTypeName;
    }

    /**
     * get split count
     *
     * @return split count
     */
    private int getSplitNum() {
        Log.enter(TAG, "getSplitNum");
        int splitNum = mUnifiedSplitNum;
        double segmentTimeMs = mDuration / splitNum;
        // Each segment must last at least one second. With 10,000 ms and 20 requested splits,
        // segments would be 500 ms, so 10 are used. A 800 ms clip floors to 0 and is raised to 1.
        // When mDuration is zero or negative the requested count is kept unchanged, so mSplitNum
        // never exceeds mUnifiedSplitNum.
        if (segmentTimeMs < 1000 && mDuration > 0) {
            // Segments would be shorter than a second.
            splitNum = (int) Math.floor(mDuration / 1000); // One segment estimates a second.
            if (splitNum == 0) { // Always at least once per segment.
                splitNum = 1;
            }
        }
        return splitNum;
    }

    /**
     * Initialize tracking duration.
     *
     * @param duration media duration
     */
    private void initContentDuration(double duration) {
        Log.enter(TAG, "initContentDuration");
        mDuration = duration;
        // Only VOD is clamped to zero. LIVE and DVR keep a negative duration, which the beacon
        // builders report as 0.
        if (mStreamType == MediaType.MediaStreamType.VOD && mDuration < 0) {
            mDuration = 0;
        }
        mSplitNum = getSplitNum();
        mOneSegmentDurationMs = mDuration / mSplitNum;
        Log.d(TAG, "segmentTimeMs: " + mOneSegmentDurationMs);
        mViewedArray = new int[mSplitNum];
        Arrays.fill(mViewedArray, 0);
        mEngagementPointMs = mOneSegmentDurationMs * mEngagementPoint;
        // Segment time minus the percentage of time for the engagement ( when Google Analytics initiated ) it is less than one second
        if (mOneSegmentDurationMs - mEngagementPointMs < 1000) {
            // engagementPointMs is treated to be less than segmentTimeMs minus one second.
            mEngagementPointMs = mOneSegmentDurationMs - 1000;
        }
        // The sampling interval aims at 50 samples per segment but never goes below one second. A
        // 30,000 ms segment gives 600 ms, which is raised to 1,000, so at most about 30 samples
        // are taken.
        mSetDimensionIntervalMs = Math.floor(mOneSegmentDurationMs / DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH);
        if (mSetDimensionIntervalMs < 1000) {
            mSetDimensionIntervalMs = 1000;
        }
    }

    /**
     * current segment index.
     *
     * @param currentPosition current movie time position
     * @return segmentIndex
     */
    private int getSegmentIndex(double currentPosition) {
        Log.d(TAG, "getSegmentIndex");
        // mLastPosition is -1 right after a start beacon. floor(-1 / segment) is -1, so the clamp
        // maps that state to segment 0.
        int segmentIndex = (int) Math.floor(currentPosition / mOneSegmentDurationMs);
        if (segmentIndex < 0) {
            Log.d(TAG, "segment index is illegal");
            segmentIndex = 0;
        }
        return segmentIndex;
    }

    /**
     * boundary time.
     *
     * @param currentPosition    current movie time position
     * @param lastPosition       last movie time position
     * @param updateThresholdMs should be between current point and last point
     * @return If the number is greater than both the borders of its threshold.
     */
    private double getThresholdPointMs(double currentPosition, double lastPosition, double updateThresholdMs) {
        Log.enter(TAG, "getThresholdPointMs");
        double thresholdPointMs;
        if (currentPosition > lastPosition) {
            // Returns the grid point of size updateThresholdMs at or below the larger of the two
            // positions, so backward seeks are handled too. With last 1,200, current 1,700 and a
            // 500 ms grid the point is 1,500, which lies between them and counts as a crossing.
            // With last 1,550 it does not lie between them, so nothing fires until 2,000 is
            // passed.
            thresholdPointMs = Math.floor(currentPosition / updateThresholdMs) * updateThresholdMs;
        } else {
            thresholdPointMs = Math.floor(lastPosition / updateThresholdMs) * updateThresholdMs;
        }
        return thresholdPointMs;
    }

    /**
     * Get Application of name normalization stream type.
     *
     * @return content type string.
     */
    private String getFormat() {
        Log.enter(TAG, "getFormat");
        String format;
        // A content type that was never set reports "undefined".
        if (mContentType == null) {
            format = DEFAULT_UNDEFINED;
        } else {
            switch (mContentType) {
                case MP4:
                    format = "mp4";
                    break;
                case DASH:
                    format = "dash";
                    break;
                case HLS:
                    format = "hls";
                    break;
                case WIDEVINE_WVM:
                    format = "wvm";
                    break;
                case UNKNOWN:
                default:
                    format = DEFAULT_UNDEFINED;
                    break;
            }
        }
        return format;
    }

    /**
     * Get playerConfig value string.
     *
     * @return playerConfig
     */
    public String getPlayerConfigs() {
        Log.enter(TAG, "getPlayerConfigs");
        // TODO: The method should return the value of playerConfig key.
        return DEFAULT_UNDEFINED;
    }

    /**
     * If it is appropriate because the value of the dimension ?
     *
     * @param currentPosition    current movie time position
     * @param lastPosition       last movie time position
     * @return setDimsnsion requirement.
     */
    private boolean isSetDimensionsValue(double currentPosition, double lastPosition) {
        Log.enter(TAG, "isSetDimensionsValue");
        double updateThresholdMs = mSetDimensionIntervalMs;
        double thresholdPointMs = getThresholdPointMs(currentPosition, lastPosition, updateThresholdMs);
        Log.d(TAG, "thresholdPointMs: " + thresholdPointMs);

        return isPositionBetweenBoundaries(lastPosition, currentPosition, thresholdPointMs);
    }

    /**
     * The number of threshold points which may include whether the boundary of one or both
     *
     * @param boundaryPosition1          start point
     * @param boundaryPosition2          end point
     * @param shouldBeBetweenPosition    target point
     * @return is between start and end point?
     */
    private boolean isPositionBetweenBoundaries(double boundaryPosition1, double boundaryPosition2, double shouldBeBetweenPosition) {
        Log.d(TAG, "isPositionBetweenBoundaries: " + boundaryPosition1 + ", " + boundaryPosition2 + ", " + shouldBeBetweenPosition);
        double large;
        double small;
        if (boundaryPosition2 > boundaryPosition1) {
            large = boundaryPosition2;
            small = boundaryPosition1;
        } else {
            large = boundaryPosition1;
            small = boundaryPosition2;
        }
        // The interval is half-open, [small, large): a target equal to the larger bound is
        // outside. Because the test uses negated comparisons, a NaN target counts as inside.
        return !(large <= shouldBeBetweenPosition) && !(small > shouldBeBetweenPosition);
    }

    /**
     * compress viewd flag.
     *
     * @param viewed viewd flag.
     * @return unifiedViewdFlag.
     */
    private int[] unifyViewedFlag(int[] viewed) {
        Log.enter(TAG, "unifyViewedFlag");
        int[] unifiedViewed = new int[mUnifiedSplitNum];
        // viewed state check
        for (int i = 0; i < mUnifiedSplitNum; i++) {
            // Stretches a flag array shorter than mUnifiedSplitNum so the report always has
            // mUnifiedSplitNum entries. Each output slot takes the last source flag whose share of
            // the timeline reaches that slot. With mSplitNum 10 and mUnifiedSplitNum 20 the ratio
            // is 0.5: i=0 gives 0.5 and reads index 0, i=1 gives 1.0 and reads index 0, i=2 gives
            // 1.5 and reads index 1, and so on, so each source flag appears twice.
            double viewedIndex = (i + 1) * ((double) mSplitNum / mUnifiedSplitNum);
            int viewedIndexInt = (int) Math.floor(viewedIndex);
            // Take the floor if not integer.
            if (Math.round(viewedIndex) == viewedIndex) {
                // If an integer, subtract from once.
                --viewedIndexInt;
            }
            unifiedViewed[i] = viewed[viewedIndexInt];
        }
        return unifiedViewed;
    }

    /**
     * Judgment of whether VOD viewing can be sent.
     *
     * @param currentPosition current movie time position
     * @param segmentIndex    current segment index
     * @return do vod send status.
     */
    private boolean doSendVodViewing(double currentPosition, int segmentIndex) {
        Log.enter(TAG, "doSendVodViewing");
        // Position within its own segment. With 30,000 ms segments, position 58,000 is 28,000 into
        // segment 1, which is past a 27,000 ms engagement point, so the segment qualifies.
        double currentPositionInSegment = currentPosition % mOneSegmentDurationMs;
        if (isPositionBetweenBoundaries(mEngagementPointMs, mOneSegmentDurationMs, currentPositionInSegment)) {
            Log.d(TAG, "target segmentIndex: " + segmentIndex + ",viewed: " + mViewedArray[segmentIndex]);
            // Each segment is reported once. Replaying it sends nothing until the flags are
            // rebuilt by initContentDuration or onSessionAbort.
            if (mViewedArray[segmentIndex] == 0) {
                Log.d(TAG, "segment viewed");
                mViewedArray[segmentIndex] = 1;
                return true;
            }
        }
        return false;
    }

    /**
     * Reset the session has been started beacon.
     *
     * @return flag of whether to reset the session or not.
     */
    private boolean isWhateverResetSession() {
        Log.enter(TAG, "isWhateverResetSession");
        boolean isWhateverResetSession = false;
        // sent beacon count reached DEFAULT_MAX_SEND_ABLE_BEACON_COUNT
        if (mTotalSentBeaconCount >= DEFAULT_MAX_SEND_ABLE_BEACON_COUNT) {
            Log.d(TAG, "this is the last one beacon of session!!!");
            isWhateverResetSession = true;
        }
        return isWhateverResetSession;
    }

    /**
     * beacon Info from BeaconType.
     *
     * @param type beacon type.
     * @return beacon info.
     */
    public BeaconInfo getBeaconInfo(BeaconType type) {
        Log.enter(TAG, "getBeaconInfo" + type);
        BeaconInfo info;
        switch (type) {
            case BeaconTypePlay:
                info = createStartParam(type);
                break;
            // End, error and abort share one builder; only the event status differs: "ended" for
            // end and abort, "error" for error.
            case BeaconTypeEnd:
            case BeaconTypeError:
            case BeaconTypeSessionAbort:
                info = createEndOrErrorParam(type);
                break;
            case BeaconTypePlaying:
                info = createPlayingParam(type);
                break;
            case BeaconTypeLiveViewing:
            case BeaconTypeLiveKeepAlive:
                info = createLiveParam(type);
                break;
            case BeaconTypeVodViewing:
            case BeaconTypeVodKeepAlive:
                info = createVodParam(type);
                break;
            default:
                return null;
        }
        return info;
    }

    /**
     * Be sure to send the beacon, please do not send multiple.
     *
     * @param info beaconInfo object
     */
    public void sendBeacon(BeaconInfo info) {
        // for sending "Start" beacon
        if (info.type != BeaconType.BeaconTypePlay && !mIsSentStart) {
            // A non-start beacon sent before any start first gets a start beacon queued ahead of
            // it. createStartParam is called directly here, so its resets, including the beacon
            // counter, take effect before this beacon is queued.
            BeaconInfo startInfo = createStartParam(BeaconType.BeaconTypePlay);
            addQueue(startInfo);
            mIsSentStart = true;
            mStartedFlag = 1;
        }
        if (info.type == BeaconType.BeaconTypePlay) {
            mIsSentStart = true;
        }

        addQueue(info);

        // Checked after the current beacon is queued, so the 500th beacon still goes out. The
        // session id, flags and dimensions are then renewed.
        if (isWhateverResetSession()) {
            // reset session info.
            initParameters();
            // Send only session stop mark. Not immediate reset session after it.
            mEndSession = true;
            mStartSession = false;
            mTotalSentBeaconCount = 0;

            // With this cleared, the next non-start beacon is preceded by a start beacon for the
            // new session.
            mIsSentStart = false;
        }
    }

    /**
     * adding beacon queue.
     *
     * @param info beaconInfo object
     */
    synchronized private void addQueue(BeaconInfo info) {
        if (info != null) {
            // The queue holds 100 beacons, and offer drops a beacon silently when it is full. Only
            // one request is in flight at a time; the response callback pulls the next one.
            mQueue.offer(info);
        }
        if (!mIsSending) {
            if (mQueue.size() != 0) {
                send(mQueue.poll());
            }
        }
    }

    /**
     * sending beacon process.
     *
     * @param info beaconInfo object
     */
    private void send(BeaconInfo info) {
        Log.enter(TAG, "send");
        // Counted when handed to HTTP, not when queued, so beacons still waiting in the queue do
        // not count toward the 500 limit.
        ++mTotalSentBeaconCount;
        mIsSending = true;

        String url = mEndpointUrl;
        HttpTraffic traffic = new HttpTraffic();
        traffic.method = "POST";
        traffic.url = url;
        // Parameters are built in TreeMaps, so iteration is in sorted key order.
        traffic.requestDataStr = HttpTraffic.createQueryString(info.params);
        // Each hit waits at most one second, which keeps one slow request from holding up the
        // queue for long.
        traffic.timeoutMilli = 1000;
        traffic.requestContentType = "application/x-www-form-urlencoded; charset=utf-8";
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                Log.enter(TAG, "onResponse");
                mIsSending = false;
                // After stop() the chain ends here: the queue is not drained further.
                if (!mIsReleaseApp) { // If Player is still does have not been destroyed.
                    if (e == null && statusCode == 200) {
                        Log.v(TAG, "Send GA Tracking Completely: " + response.url);
                        // Success and failure both move on to the next beacon; a failed beacon is
                        // not retried.
                        addQueue(null);
                    } else {
                        addQueue(null);
                    }
                }
            }
        });
    }

    /**
     * remark.
     */
    private void sendBeaconPostProcess() {
        Log.enter(TAG, "sendBeaconPostProcess");
        // TODO: insert some process you want to do after sending beacon.
    }

    /**
     * In the case of VOD, set the timer.
     */
    private synchronized void startBeaconTimer() {
        Log.enter(TAG, "startBeaconTimer");

        // Any timer still referenced is cancelled before the reference is replaced.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        TimerTask mTimerTask = new TimerTask() {
            @Override
            public void run() {
                sendVodKeepAliveBeacon();
            }
        };
        // Although the task is scheduled at a fixed rate, each firing cancels the timer and, if
        // still active, starts a new one. In effect it fires once per interval, measured from the
        // last beacon.
        mTimer.scheduleAtFixedRate(mTimerTask, mKeepAliveMs, mKeepAliveMs);
    }

    /**
     * In the case of Live, set the timer.
     */
    private synchronized void startLiveBeaconTimer() {
        Log.enter(TAG, "startLiveBeaconTimer");

        if (mLiveBeaconTimer != null) {
            mLiveBeaconTimer.cancel();
        }
        mLiveBeaconTimer = new Timer();
        TimerTask mLiveBeaconTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The beacon kind is chosen when the timer fires, so pausing turns the next live
                // beacon into a keepalive.
                BeaconInfo info = getBeaconInfo(mIsPlaying ? BeaconType.BeaconTypeLiveViewing : BeaconType.BeaconTypeLiveKeepAlive);
                sendLiveBeacon(info);
            }
        };
        mLiveBeaconTimer.scheduleAtFixedRate(mLiveBeaconTimerTask, mLiveBeaconIntervalMs, mLiveBeaconIntervalMs);
    }

    /**
     * Reset timer.
     */
    public synchronized void clearTimeout() {
        // A cancelled java.util.Timer cannot schedule again, so both start methods create a new
        // Timer each time.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mLiveBeaconTimer != null) {
            mLiveBeaconTimer.cancel();
        }
    }

    /**
     * In the case of VOD, sending KeepAlive Beacon.
     */
    private void sendVodKeepAliveBeacon() {
        Log.enter(TAG, "sendVodKeepAliveBeacon");
        // A zero count means nothing has been sent since the counter was last reset, so keepalive
        // stops instead of sending.
        if (mTotalSentBeaconCount == 0) {
            clearTimeout();
        } else {
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypeVodKeepAlive);
            sendBeacon(info);

            clearTimeout();
            // Only keepalives sent while paused count toward the limit; viewing and
            // session-control beacons reset the counter.
            if (!mIsPlaying) {
                ++mContinuousKeepAliveBeaconCount;
            }
            // Idle limit in beacons: one hour divided by the interval. The default 900,000 ms
            // gives 4.0, so four keepalives sent while paused abort the session. A 20 s
            // keepAliveTime gives 180.
            double maxContinuousKeepAliveBeaconCount = DEFAULT_CONTINUOUS_KEEP_ALIVE_MS / mKeepAliveMs;
            Log.d(TAG, "continuous keep alive beacon count is " + mContinuousKeepAliveBeaconCount + ", maxcontinuousKeepAliveBeaconCount is " + maxContinuousKeepAliveBeaconCount);
            if (mContinuousKeepAliveBeaconCount >= maxContinuousKeepAliveBeaconCount) {
                Log.d(TAG, "this playback is inactive!!!");
                onSessionAbort();
            } else {
                startBeaconTimer();
            }
        }
    }

    /**
     * SessionControl run on start.
     * pause/seek/onend/onCompletion/onerror
     *
     * @param info beacon info object.
     */
    private void sendSessionControlBeacon(BeaconInfo info) {
        Log.enter(TAG, "sendSessionControlBeacon");
        sendBeacon(info);

        clearTimeout();
        // Any session-control beacon resets the idle count and stops timers. onStart and
        // updateStreamType restart them.
        mContinuousKeepAliveBeaconCount = 0;
    }

    /**
     * In the case of Live, sending KeepAlive Beacon/Viewing.
     *
     * @param info beacon info object.
     */
    private void sendLiveBeacon(BeaconInfo info) {
        Log.enter(TAG, "sendLiveBeacon");
        // A live beacon is still sent while playing even if the counter is zero.
        if (mTotalSentBeaconCount == 0 && !mIsPlaying) {
            clearTimeout();
        } else {
            sendBeacon(info);
            clearTimeout();
            // The default 240,000 ms interval gives 15.0. The idle counter was already raised by
            // createLiveParam when the timer built this beacon, before this check.
            double maxContinuousKeepAliveBeaconCount = DEFAULT_CONTINUOUS_KEEP_ALIVE_MS / mLiveBeaconIntervalMs;
            Log.d(TAG, "continuous keep alive beacon count is " + mContinuousKeepAliveBeaconCount + ", maxcontinuousKeepAliveBeaconCount is " + maxContinuousKeepAliveBeaconCount);
            if (mContinuousKeepAliveBeaconCount >= maxContinuousKeepAliveBeaconCount) {
                Log.d(TAG, "this playback is inactive!!!");
                onSessionAbort();
            } else {
                startLiveBeaconTimer();
            }
        }
    }

    /**
     * In the case of VOD, sending Viewing Beacon.
     *
     * @param currentPosition current movie time position
     */
    private void sendVodViewingBeacon(double currentPosition) {
        Log.d(TAG, "sendVodViewingBeacon");
        int currentSegmentIndex = getSegmentIndex(currentPosition);
        boolean doSendVodViewing = doSendVodViewing(currentPosition, currentSegmentIndex);

        if (doSendVodViewing) {
            BeaconInfo info = getBeaconInfo(BeaconType.BeaconTypeVodViewing);
            sendBeacon(info);
            clearTimeout();
            mContinuousKeepAliveBeaconCount = 0;
            // The keepalive timer restarts from this viewing beacon, so keepalive only fires after
            // a full interval with no viewing beacon.
            if (isWhateverResetSession()) {
                clearTimeout();
            } else {
                startBeaconTimer();
            }
        }
    }

    /**
     * create beacon object Start BeaconType
     *
     * @param type beacon type
     * @return beacon info object.
     */
    private BeaconInfo createStartParam(BeaconType type) {
        Log.enter(TAG, "createStartParam");
        // for use TreeMap
        Map<String, String> params = new TreeMap<String, String>();
        // 共通パラメータ
        params.put(KEY_PROTOCOL_VER, "1");
        params.put(KEY_TRACKING_ID, mTrackingId);
        params.put(KEY_CLIENT_ID, mClientId);
        params.put(KEY_HIT_TYPE, "pageview");
        params.put(KEY_USER_ID, mUserId);
        params.put(KEY_REFERRER, mPackageName);
        params.put(KEY_PLAYER_TYPE, "ULIZA_Player_Android");
        params.put(KEY_MAKE_ANONYMOUS_IP, "0");
        params.put(KEY_USER_AGENT, mUserAgent);
        params.put(KEY_CONTENT_ID, mContentId);
        params.put(KEY_CATEGORY_ID, mCategoryId);
        params.put(KEY_HOST_NAME, mPackageName);
        params.put(KEY_PRODUCT_NAME, "ULIZA_Player_Android");
        params.put(KEY_VERSION, mVersion);
        params.put(KEY_AID, DEFAULT_UNDEFINED);
        params.put(KEY_AIID, DEFAULT_UNDEFINED);
        params.put(KEY_XID, DEFAULT_UNDEFINED);
        params.put(KEY_XVER, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_ID, mSessionId);
        params.put(KEY_USER_ID_FOR_REPORT, mUserId);

        int[] viewedArray = new int[mSplitNum];
        Arrays.fill(viewedArray, 0);
        // General conversion of essential parameters
        if (viewedArray.length < mUnifiedSplitNum) {
            viewedArray = unifyViewedFlag(viewedArray);
        }
        // A start beacon always reports every segment as unwatched, stretched to mUnifiedSplitNum
        // entries.
        String viewedFlag = IntArrayToString(viewedArray);
        params.put(KEY_VIEWED_FLAG, viewedFlag);
        params.put(KEY_VIEWED_PERCENT, "0"); // 再生済割合 %
        params.put(KEY_VIEWED_TIME, "0"); // 再生済時間 秒
        params.put(KEY_DURATION, "0"); // コンテンツ時間 秒
        params.put(KEY_CONTENT_TYPE, convertStreamType(mStreamType) + "#" + getFormat());
        params.put(KEY_PLAY_FLAG, String.valueOf(mStartedFlag));
        // Ad counts are reported as configured#0#0 at start, because starts and errors are counted
        // per session.
        params.put(KEY_AD_STATE, mAdConfigCount + "#0#0"); // 対応数 / 0 / 0 #Ad#Error

        params.put(KEY_ERROR_MESSAGE, getPlayerErrorState(type));
        params.put(KEY_PLAY_BACK_RATE, "u#u#u");
        params.put(KEY_BITRATE, "u#u#u");
        // 画面状態 #モード #平均値 #中央値 (0:シュリンク / 1:フルスクリーン)
        params.put(KEY_SCREEN_STATE, "u#u#u");
        // 字幕 #モード #平均値 #中央値
        params.put(KEY_SUBTITLE, "u#u#u");
        // 背景状態 #モード #平均値 #中央値 isBackground
        params.put(KEY_BROWSER_VISIBILITY_STATE, "u#u#u,u#u#u");
        params.put(KEY_CD16, DEFAULT_UNDEFINED);
        params.put(KEY_CD17, DEFAULT_UNDEFINED);
        params.put(KEY_CD18, DEFAULT_UNDEFINED);
        params.put(KEY_CD19, DEFAULT_UNDEFINED);
        params.put(KEY_CD20, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_CONTROL, "start"); // セッション
        params.put(KEY_CURRENT_PERCENT, "000"); // 現在位置割合 %

        // These resets happen when the start beacon is built, not when it is sent. Building one
        // also zeroes the 500-beacon counter and reopens the session for onCompletion, onError and
        // onSessionAbort.
        mTotalSentBeaconCount = 0;
        mStartSession = true;
        // -1 makes the first onTimeUpdate after a start always count as a crossing. For example,
        // at 300 ms the grid point is 0, which lies in [-1, 300), so dimensions are sampled and
        // the viewing check runs at once.
        mLastPosition = -1;
        mEndSession = false;
        return new BeaconInfo(type, params);
    }

    /**
     * create beacon object End BeaconType or Error BeaconType
     *
     * @param type beacon type
     * @return beacon info object.
     */
    private BeaconInfo createEndOrErrorParam(BeaconType type) {
        Log.enter(TAG, "createEndOrErrorParam");
        // for use TreeMap
        Map<String, String> params = new TreeMap<String, String>();
        // 共通パラメータ
        params.put(KEY_PROTOCOL_VER, "1");
        params.put(KEY_TRACKING_ID, mTrackingId);
        params.put(KEY_CLIENT_ID, mClientId);
        params.put(KEY_HIT_TYPE, "event");
        params.put(KEY_USER_ID, mUserId);
        params.put(KEY_REFERRER, mPackageName);
        params.put(KEY_PLAYER_TYPE, "ULIZA_Player_Android");
        params.put(KEY_MAKE_ANONYMOUS_IP, "0");
        params.put(KEY_USER_AGENT, mUserAgent);
        params.put(KEY_CONTENT_ID, mContentId);
        params.put(KEY_CATEGORY_ID, mCategoryId);
        params.put(KEY_HOST_NAME, mPackageName);
        params.put(KEY_PRODUCT_NAME, "ULIZA_Player_Android");
        params.put(KEY_VERSION, mVersion);
        params.put(KEY_AID, DEFAULT_UNDEFINED);
        params.put(KEY_AIID, DEFAULT_UNDEFINED);
        params.put(KEY_XID, DEFAULT_UNDEFINED);
        params.put(KEY_XVER, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_ID, mSessionId);
        params.put(KEY_USER_ID_FOR_REPORT, mUserId);

        // General conversion of essential parameters
        int[] viewed = new int[mSplitNum];
        if (mViewedArray != null) {
            // mSplitNum never exceeds mUnifiedSplitNum, so this stretches the flags and never
            // shrinks them.
            if (mViewedArray.length < mUnifiedSplitNum) {
                viewed = unifyViewedFlag(mViewedArray);
            } else {
                viewed = mViewedArray;
            }
        }
        String viewedFlag = IntArrayToString(viewed);
        params.put(KEY_VIEWED_FLAG, viewedFlag);
        int viewedCount = 0;
        for (int i = 0; i < viewed.length; i++) {
            viewedCount += viewed[i];
        }
        // Percent of the unified segments watched, floored. 5 of 20 gives 25.0, which is sent as
        // "25.0".
        double viewedPercent = Math.floor((double) viewedCount / mUnifiedSplitNum * 100);
        params.put(KEY_VIEWED_PERCENT, String.valueOf(viewedPercent));

        int viewedMs;
        if (mDuration < 0) {
            viewedMs = 0;
        } else {
            viewedMs = (int) (mDuration * (viewedPercent / 100));
        }
        // viewedMs / 1000 is integer division, so Math.floor has nothing left to round. 150,000 ms
        // gives "150.0".
        params.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedMs / 1000)));
        // Seconds as a double, for example "600.0" for 600,000 ms. Negative durations, such as
        // live, report "0".
        String dimDuration = mDuration < 0 ? "0" : String.valueOf(mDuration / 1000);
        params.put(KEY_DURATION, dimDuration);
        params.put(KEY_CONTENT_TYPE, convertStreamType(mStreamType) + "#" + getFormat());
        params.put(KEY_PLAY_FLAG, String.valueOf(mStartedFlag));
        params.put(KEY_AD_STATE, getAdState());

        params.put(KEY_ERROR_MESSAGE, getPlayerErrorState(type));
        // 5 dimensions
        params.put(KEY_PLAY_BACK_RATE, getRepresentativeValue(mPlaybackRateArray, 1));
        // [The detailed version of the bit rate to display the average video/audio also?]
        params.put(KEY_BITRATE, getRepresentativeValue(mBitrateArray, 1));
        // 画面状態 #モード #平均値 #中央値 (0:シュリンク / 1:フルスクリーン)
        params.put(KEY_SCREEN_STATE, getRepresentativeValue(mScreenStateArray, 1));
        // 字幕表示状態 #モード #平均値 #中央値
        params.put(KEY_SUBTITLE, getSubtitleLabel(mSubtitleArray, 1));
        // browserVisibilityState のモード, isBackground
        params.put(KEY_BROWSER_VISIBILITY_STATE, getRepresentativeValue(mBrowserVisibilityStateArray, 1) + "," + getBackGround(mBackGroundArray, 1));

        params.put(KEY_CD16, DEFAULT_UNDEFINED);
        params.put(KEY_CD17, DEFAULT_UNDEFINED);
        params.put(KEY_CD18, DEFAULT_UNDEFINED);
        params.put(KEY_CD19, DEFAULT_UNDEFINED);
        params.put(KEY_CD20, DEFAULT_UNDEFINED);

        // On event hits this key carries the stream type name, not a percentage.
        params.put(KEY_CURRENT_PERCENT, convertStreamType(mStreamType));
        params.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
        if (type == BeaconType.BeaconTypeEnd || type == BeaconType.BeaconTypeSessionAbort) {
            params.put(KEY_STATUS_BY_EVENT, "ended");
        } else {
            params.put(KEY_STATUS_BY_EVENT, "error");
        }
        params.put(KEY_CONTENT_ID_BY_EVENT, mContentId);
        params.put(KEY_REGION_BY_EVENT, "0");
        params.put(KEY_SESSION_CONTROL, "end");
        return new BeaconInfo(type, params);
    }

    /**
     * create beacon object Playing BeaconType
     *
     * @param type beacon type
     * @return beacon info object.
     */
    private BeaconInfo createPlayingParam(BeaconType type) {
        Log.enter(TAG, "createPlayingParam");
        // for use TreeMap
        Map<String, String> params = new TreeMap<String, String>();
        // 共通パラメータ
        params.put(KEY_PROTOCOL_VER, "1");
        params.put(KEY_TRACKING_ID, mTrackingId);
        params.put(KEY_CLIENT_ID, mClientId);
        params.put(KEY_HIT_TYPE, "event");
        params.put(KEY_USER_ID, mUserId);
        params.put(KEY_REFERRER, mPackageName);
        params.put(KEY_PLAYER_TYPE, "ULIZA_Player_Android");
        params.put(KEY_MAKE_ANONYMOUS_IP, "0");
        params.put(KEY_USER_AGENT, mUserAgent);
        params.put(KEY_CONTENT_ID, mContentId);
        params.put(KEY_CATEGORY_ID, mCategoryId);
        params.put(KEY_HOST_NAME, mPackageName);
        params.put(KEY_PRODUCT_NAME, "ULIZA_Player_Android");
        params.put(KEY_VERSION, mVersion);
        params.put(KEY_AID, DEFAULT_UNDEFINED);
        params.put(KEY_AIID, DEFAULT_UNDEFINED);
        params.put(KEY_XID, DEFAULT_UNDEFINED);
        params.put(KEY_XVER, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_ID, mSessionId);
        params.put(KEY_USER_ID_FOR_REPORT, mUserId);

        int[] viewed = new int[mSplitNum];
        if (mViewedArray != null) {
            if (mViewedArray.length < mUnifiedSplitNum) {
                viewed = unifyViewedFlag(mViewedArray);
            } else {
                viewed = mViewedArray;
            }
        }
        String viewedFlag = IntArrayToString(viewed);
        params.put(KEY_VIEWED_FLAG, viewedFlag);
        int viewedCount = 0;
        for (int i = 0; i < viewed.length; i++) {
            viewedCount += viewed[i];
        }
        double viewedPercent = Math.floor((double) viewedCount / mUnifiedSplitNum * 100);
        params.put(KEY_VIEWED_PERCENT, String.valueOf(viewedPercent));
        int viewedMs;
        if (mDuration < 0) {
            viewedMs = 0;
        } else {
            viewedMs = (int) (mDuration * (viewedPercent / 100));
        }
        params.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedMs / 1000)));
        String dimDuration = mDuration < 0 ? "0" : String.valueOf(mDuration / 1000);
        params.put(KEY_DURATION, dimDuration);
        params.put(KEY_CONTENT_TYPE, convertStreamType(mStreamType) + "#" + getFormat());
        // A playing beacon always reports play flag "1", whatever mStartedFlag holds.
        params.put(KEY_PLAY_FLAG, "1");
        params.put(KEY_AD_STATE, getAdState());

        params.put(KEY_ERROR_MESSAGE, getPlayerErrorState(type));
        // 5 dimensions
        params.put(KEY_PLAY_BACK_RATE, getRepresentativeValue(mPlaybackRateArray, 1));
        params.put(KEY_BITRATE, getRepresentativeValue(mBitrateArray, 1));
        // 画面状態 #モード #平均値 #中央値 (0:シュリンク / 1:フルスクリーン)
        params.put(KEY_SCREEN_STATE, getRepresentativeValue(mScreenStateArray, 1));
        // 字幕表示状態 #モード #平均値 #中央値
        params.put(KEY_SUBTITLE, getSubtitleLabel(mSubtitleArray, 1));
        // browserVisibilityState のモード, isBackground
        params.put(KEY_BROWSER_VISIBILITY_STATE, getRepresentativeValue(mBrowserVisibilityStateArray, 1) + "," + getBackGround(mBackGroundArray, 1));

        params.put(KEY_CD16, DEFAULT_UNDEFINED);
        params.put(KEY_CD17, DEFAULT_UNDEFINED);
        params.put(KEY_CD18, DEFAULT_UNDEFINED);
        params.put(KEY_CD19, DEFAULT_UNDEFINED);
        params.put(KEY_CD20, DEFAULT_UNDEFINED);

        params.put(KEY_CURRENT_PERCENT, convertStreamType(mStreamType));
        params.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
        params.put(KEY_STATUS_BY_EVENT, "playing");
        params.put(KEY_CONTENT_ID_BY_EVENT, mContentId);
        params.put(KEY_REGION_BY_EVENT, "0");
        return new BeaconInfo(type, params);
    }

    /**
     * create beacon object Live BeaconType
     *
     * @param type beacon type
     * @return beacon info object.
     */
    private BeaconInfo createLiveParam(BeaconType type) {
        Log.enter(TAG, "createLiveParam");
        // Building a live beacon changes state: a paused player raises the idle counter that
        // sendLiveBeacon checks.
        if (mIsPlaying) {
            mContinuousKeepAliveBeaconCount = 0;
        } else {
            ++mContinuousKeepAliveBeaconCount;
        }
        // for use TreeMap
        Map<String, String> params = new TreeMap<String, String>();
        // 共通パラメータ
        params.put(KEY_PROTOCOL_VER, "1");
        params.put(KEY_TRACKING_ID, mTrackingId);
        params.put(KEY_CLIENT_ID, mClientId);
        params.put(KEY_HIT_TYPE, "event");
        params.put(KEY_USER_ID, mUserId);
        params.put(KEY_REFERRER, mPackageName);
        params.put(KEY_PLAYER_TYPE, "ULIZA_Player_Android");
        params.put(KEY_MAKE_ANONYMOUS_IP, "0");
        params.put(KEY_USER_AGENT, mUserAgent);
        params.put(KEY_CONTENT_ID, mContentId);
        params.put(KEY_CATEGORY_ID, mCategoryId);
        params.put(KEY_HOST_NAME, mPackageName);
        params.put(KEY_PRODUCT_NAME, "ULIZA_Player_Android");
        params.put(KEY_VERSION, mVersion);
        params.put(KEY_AID, DEFAULT_UNDEFINED);
        params.put(KEY_AIID, DEFAULT_UNDEFINED);
        params.put(KEY_XID, DEFAULT_UNDEFINED);
        params.put(KEY_XVER, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_ID, mSessionId);
        params.put(KEY_USER_ID_FOR_REPORT, mUserId);

        int[] viewed = new int[mSplitNum];
        if (mViewedArray != null) {
            if (mViewedArray.length < mUnifiedSplitNum) {
                viewed = unifyViewedFlag(mViewedArray);
            } else {
                viewed = mViewedArray;
            }
        }
        String viewedFlag = IntArrayToString(viewed);
        params.put(KEY_VIEWED_FLAG, viewedFlag);
        params.put(KEY_VIEWED_PERCENT, "0");
        params.put(KEY_VIEWED_TIME, "0");
        params.put(KEY_DURATION, "0");
        params.put(KEY_CONTENT_TYPE, convertStreamType(mStreamType) + "#" + getFormat());
        params.put(KEY_PLAY_FLAG, "1");
        params.put(KEY_AD_STATE, getAdState());

        params.put(KEY_ERROR_MESSAGE, getPlayerErrorState(type));
        // 5 dimensions
        params.put(KEY_PLAY_BACK_RATE, getRepresentativeValue(mPlaybackRateArray, 1));
        params.put(KEY_BITRATE, getRepresentativeValue(mBitrateArray, 1));
        // 画面状態 #モード #平均値 #中央値 (0:シュリンク / 1:フルスクリーン)
        params.put(KEY_SCREEN_STATE, getRepresentativeValue(mScreenStateArray, 1));
        // 字幕 #モード #平均値 #中央値
        params.put(KEY_SUBTITLE, getSubtitleLabel(mSubtitleArray, 1));
        // 画面状態 #モード #平均値 #中央値 browserVisibilityState
        params.put(KEY_BROWSER_VISIBILITY_STATE, getRepresentativeValue(mBrowserVisibilityStateArray, 1) + "," + getBackGround(mBackGroundArray, 1));

        params.put(KEY_CD16, DEFAULT_UNDEFINED);
        params.put(KEY_CD17, DEFAULT_UNDEFINED);
        params.put(KEY_CD18, DEFAULT_UNDEFINED);
        params.put(KEY_CD19, DEFAULT_UNDEFINED);
        params.put(KEY_CD20, DEFAULT_UNDEFINED);

        params.put(KEY_CURRENT_PERCENT, convertStreamType(mStreamType));
        if (type == BeaconType.BeaconTypeLiveViewing) {
            // Overrides the hit type set above: viewing is sent as a pageview, keepalive as an
            // event.
            params.put(KEY_HIT_TYPE, "pageview");
            mContinuousKeepAliveBeaconCount = 0;
        } else {
            params.put(KEY_HIT_TYPE, "event");
            params.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
            params.put(KEY_STATUS_BY_EVENT, "keepAlive");
            params.put(KEY_CONTENT_ID_BY_EVENT, mContentId);
            params.put(KEY_REGION_BY_EVENT, "0");
        }
        return new BeaconInfo(type, params);
    }

    /**
     * create beacon object VOD BeaconType
     *
     * @param type beacon type
     * @return beacon info object.
     */
    @SuppressLint("DefaultLocale")
    private BeaconInfo createVodParam(BeaconType type) {
        Log.enter(TAG, "createVodParam");
        // for use TreeMap
        Map<String, String> params = new TreeMap<String, String>();
        // 共通パラメータ
        params.put(KEY_PROTOCOL_VER, "1");
        params.put(KEY_TRACKING_ID, mTrackingId);
        params.put(KEY_CLIENT_ID, mClientId);
        params.put(KEY_HIT_TYPE, "event");
        params.put(KEY_USER_ID, mUserId);
        params.put(KEY_REFERRER, mPackageName);
        params.put(KEY_PLAYER_TYPE, "ULIZA_Player_Android");
        params.put(KEY_MAKE_ANONYMOUS_IP, "0");
        params.put(KEY_USER_AGENT, mUserAgent);
        params.put(KEY_CONTENT_ID, mContentId);
        params.put(KEY_CATEGORY_ID, mCategoryId);
        params.put(KEY_HOST_NAME, mPackageName);
        params.put(KEY_PRODUCT_NAME, "ULIZA_Player_Android");
        params.put(KEY_VERSION, mVersion);
        params.put(KEY_AID, DEFAULT_UNDEFINED);
        params.put(KEY_AIID, DEFAULT_UNDEFINED);
        params.put(KEY_XID, DEFAULT_UNDEFINED);
        params.put(KEY_XVER, DEFAULT_UNDEFINED);

        params.put(KEY_SESSION_ID, mSessionId);
        params.put(KEY_USER_ID_FOR_REPORT, mUserId);

        int[] viewed = new int[mSplitNum];
        if (mViewedArray != null) {
            if (mViewedArray.length < mUnifiedSplitNum) {
                viewed = unifyViewedFlag(mViewedArray);
            } else {
                viewed = mViewedArray;
            }
        }
        String viewedFlag = IntArrayToString(viewed);
        params.put(KEY_VIEWED_FLAG, viewedFlag);
        int viewedCount = 0;
        for (int i = 0; i < viewed.length; i++) {
            viewedCount += viewed[i];
        }
        double viewedPercent = Math.floor((double) viewedCount / mUnifiedSplitNum * 100);
        params.put(KEY_VIEWED_PERCENT, String.valueOf(viewedPercent));

        int viewedMs;
        if (mDuration < 0) {
            viewedMs = 0;
        } else {
            viewedMs = (int) (mDuration * (viewedPercent / 100));
        }
        params.put(KEY_VIEWED_TIME, String.valueOf(Math.floor(viewedMs / 1000)));
        String dimDuration = mDuration < 0 ? "0" : String.valueOf(mDuration / 1000);
        params.put(KEY_DURATION, dimDuration);
        params.put(KEY_CONTENT_TYPE, convertStreamType(mStreamType) + "#" + getFormat());
        params.put(KEY_PLAY_FLAG, "1");
        params.put(KEY_AD_STATE, getAdState());

        params.put(KEY_ERROR_MESSAGE, getPlayerErrorState(type));
        // 5 dimensions
        params.put(KEY_PLAY_BACK_RATE, getRepresentativeValue(mPlaybackRateArray, 1));
        // [The detailed version of the bit rate to display the average video/audio also?]
        params.put(KEY_BITRATE, getRepresentativeValue(mBitrateArray, 1));
        // 画面状態 #モード #平均値 #中央値 (0:シュリンク / 1:フルスクリーン)
        params.put(KEY_SCREEN_STATE, getRepresentativeValue(mScreenStateArray, 1));
        // 字幕 #モード #平均値 #中央値
        params.put(KEY_SUBTITLE, getSubtitleLabel(mSubtitleArray, 1));
        // 画面状態 #モード #平均値 #中央値 browserVisibilityState
        params.put(KEY_BROWSER_VISIBILITY_STATE, getRepresentativeValue(mBrowserVisibilityStateArray, 1) + "," + getBackGround(mBackGroundArray, 1));

        params.put(KEY_CD16, DEFAULT_UNDEFINED);
        params.put(KEY_CD17, DEFAULT_UNDEFINED);
        params.put(KEY_CD18, DEFAULT_UNDEFINED);
        params.put(KEY_CD19, DEFAULT_UNDEFINED);
        params.put(KEY_CD20, DEFAULT_UNDEFINED);
        if (type == BeaconType.BeaconTypeVodViewing) {
            params.put(KEY_HIT_TYPE, "pageview");
            // One-based segment number as a three-digit percent of mSplitNum. Segment index 4 of
            // 20 gives 25, sent as "025"; the last segment gives "100".
            int currentSegment = getSegmentIndex(mCurrentPosition) + 1;
            int viewedPositionPercent = (int) (((double) currentSegment / mSplitNum) * 100);
            params.put(KEY_CURRENT_PERCENT, String.format("%03d", viewedPositionPercent));
        } else {
            params.put(KEY_HIT_TYPE, "event");
            params.put(KEY_CURRENT_PERCENT, convertStreamType(mStreamType));
            params.put(KEY_PLAYER_TYPE_BY_EVENT, "ulizaplayer");
            params.put(KEY_STATUS_BY_EVENT, "keepAlive");
            params.put(KEY_CONTENT_ID_BY_EVENT, mContentId);
            params.put(KEY_REGION_BY_EVENT, "0");
        }
        return new BeaconInfo(type, params);
    }

    /**
     * initialize Dimension Array.
     */
    private void initDimensionsValue() {
        Log.enter(TAG, "initDimensionsValue");

        mPlaybackRateArray = new ArrayList<String>();
        mBitrateArray = new ArrayList<String>();
        mScreenStateArray = new ArrayList<String>();
        mSubtitleArray = new ArrayList<String>();
        mBrowserVisibilityStateArray = new ArrayList<String>();
        mBackGroundArray = new ArrayList<String>();
    }

    /**
     * set Dimension Array.
     *
     * @param currentPosition current movie time position
     */
    private void setDimensionsValue(double currentPosition) {
        Log.enter(TAG, "setDimensionsValue");

        // playbackRate
        if (mPlaybackRate != null) {
            String playbackRate = mPlaybackRate;
            if (!TextUtils.isEmpty(playbackRate)) {
                // Each dimension list holds at most 50 samples per segment; later samples are
                // dropped.
                if (mPlaybackRateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
                    mPlaybackRateArray.add(playbackRate);
                }
            }
        }

        // isFullscreen
        if (mScreenStateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
            String screenState;
            if (mIsFullScreen) {
                screenState = "1";
            } else {
                screenState = "0";
            }
            mScreenStateArray.add(screenState);
        }

        // currentSubtitle
        String subtitle = mCurrentSubtitle;
        if (subtitle != null) {
            if (mSubtitleArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
                mSubtitleArray.add(subtitle);
            }
        }

        // browserVisibilityState
        String visibilityState = mBrowserVisibilityState;
        if (!TextUtils.isEmpty(visibilityState)) {
            if (mBrowserVisibilityStateArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
                mBrowserVisibilityStateArray.add(visibilityState);
            }
        }

        // isBackGround
        String isBackGroundStr = null;
        // While the background state is unknown, no sample is recorded.
        if (mIsBackGround != null) {
            if (mIsBackGround) {
                isBackGroundStr = "1";
            } else {
                isBackGroundStr = "0";
            }
        }
        if (isBackGroundStr != null) {
            if (mBackGroundArray.size() < DEFAULT_MAX_DIMENSIONS_ARRAY_LENGTH) {
                mBackGroundArray.add(isBackGroundStr);
            }
        }
    }

    /**
     * Ad Error Count.
     */
    private void getAdErrorCount() {
        Log.enter(TAG, "getAdErrorCount");

        // Increments mAdErrorCount and returns nothing.
        mAdErrorCount++;
    }

    /**
     * the return value of adState.
     *
     * @return ad error status
     */
    private String getAdState() {
        Log.enter(TAG, "getAdState");

        String adConfigCount = String.valueOf(mAdConfigCount);
        String adErrorCount = String.valueOf(mAdErrorCount);
        // Format is configured#started#errors, for example "2#1#0".
        return adConfigCount + "#" + String.valueOf(mAdStartCount) + "#" + adErrorCount;
    }

    /**
     * The return value of Player Error.
     *
     * @param type beacon type
     * @return errorcode message string
     */
    private String getPlayerErrorState(BeaconType type) {
        Log.enter(TAG, "getPlayerErrorState");
        // Non-error beacons always report "-1#undefined".
        String errorCodeMsgValue = "-1#undefined";
        if (type == BeaconType.BeaconTypeError) {
            errorCodeMsgValue = HttpTraffic.encodeRFC2396(mStatusCode + "#" + mErrorCodeMsgValue);
            // The 150 limit is measured on the encoded "status#code(message)" string.
            if (errorCodeMsgValue.length() > 150) {
                errorCodeMsgValue = errorCodeMsgValue.substring(0, 150);
            }
            errorCodeMsgValue = HttpTraffic.decode(errorCodeMsgValue);
        }
        return errorCodeMsgValue;
    }

    /**
     * Set the subtitleList.
     */
    private void setSubtitleList() {
        Log.enter(TAG, "setSubtitleList");

        int len = mSubtitleArray.size();
        if (len <= 0) {
            mSubtitleList.add(-1, DIMENSION_DEFAULT_UNDEFINED); // 字幕未設定
        } else {
            mSubtitleList.add(-1, "OFF");
            for (int i = 0; i < len; i++) {
                mSubtitleList.add(i, mSubtitleArray.get(i));
            }
        }
    }

    /**
     * Get a currently translated.
     *
     * @param lang     language
     * @param langList language list
     * @return Language/label text. Null is permitted.
     */
    public String getSubTitle(int lang, ArrayList<String> langList) {
        Log.enter(TAG, "getSubTitle");
        // Index 0 means subtitles off; any other index is read from langList as given.
        return lang == 0 ? "OFF" : langList.get(lang);
    }

    /**
     * label value of subtitle.
     *
     * @param values        array of subtitle
     * @param selectPattern pattern of return type
     * @return label value
     */
    private String getSubtitleLabel(ArrayList<String> values, int selectPattern) {
        Log.enter(TAG, "getSubtitleLabel");
        String modeValue = DIMENSION_DEFAULT_UNDEFINED;
        String averageValue = DIMENSION_DEFAULT_UNDEFINED;
        String medianValue = DIMENSION_DEFAULT_UNDEFINED;
        // With no samples the result is "u#u#u".
        if (!values.isEmpty()) {
            // 字幕有設定
            if (mSubtitleList != null) { // and 字幕リスト設定済
                // 字幕リストを再セット
                setSubtitleList();
            }
            if (selectPattern == 1) {
                modeValue = getModeValue(values);
            } else if (selectPattern == 2) {
                averageValue = getAverageValue(values);
            } else if (selectPattern == 3) {
                medianValue = getMedianValue(values);
            } else {
                modeValue = getModeValue(values);
                averageValue = getAverageValue(values);
                medianValue = getMedianValue(values);
            }
        }
        String representativeValue = modeValue + "#" + averageValue + "#" + medianValue;
        return representativeValue;
    }

    /**
     * get names of the background.
     *
     * @param values   array of background state
     * @param selectPattern pattern of return type
     * @return label value
     */
    private String getBackGround(ArrayList<String> values, int selectPattern) {
        Log.enter(TAG, "getBackGround");
        String modeValue = DIMENSION_DEFAULT_UNDEFINED;
        String averageValue = DIMENSION_DEFAULT_UNDEFINED;
        String medianValue = DIMENSION_DEFAULT_UNDEFINED;
        if (!values.isEmpty() || mIsBackGround != null) {
            if (selectPattern == 1) {
                modeValue = getModeValue(values);
            } else if (selectPattern == 2) {
                averageValue = getAverageValue(values);
            } else if (selectPattern == 3) {
                medianValue = getMedianValue(values);
            } else {
                modeValue = getModeValue(values);
                averageValue = getAverageValue(values);
                medianValue = getMedianValue(values);
            }
        }
        String representativeValue = modeValue + "#" + averageValue + "#" + medianValue;
        return representativeValue;
    }

    /**
     * Gets the average, median, and mode value of the dimensions.
     *
     * @param values        array of values
     * @param selectPattern pattern of return type
     * @return value arranged
     */
    private String getRepresentativeValue(ArrayList<String> values, int selectPattern) {
        Log.enter(TAG, "getRepresentativeValue");
        String modeValue = DIMENSION_DEFAULT_UNDEFINED;
        String averageValue = DIMENSION_DEFAULT_UNDEFINED;
        String medianValue = DIMENSION_DEFAULT_UNDEFINED;
        // Callers pass 1, which gives "mode#u#u", for example "1#u#u".
        if (selectPattern == 1) {
            modeValue = getModeValue(values);
        } else if (selectPattern == 2) {
            averageValue = getAverageValue(values);
        } else if (selectPattern == 3) {
            medianValue = getMedianValue(values);
        } else {
            modeValue = getModeValue(values);
            averageValue = getAverageValue(values);
            medianValue = getMedianValue(values);
        }
        String representativeValue = modeValue + "#" + averageValue + "#" + medianValue;
        return representativeValue;
    }

    /**
     * Get the modal value of the dimensions.
     *
     * @param values array of values
     * @return mode value of a value
     */
    private String getModeValue(ArrayList<String> values) {
        Log.enter(TAG, "getModeValue");

        String modeValue = DIMENSION_DEFAULT_UNDEFINED;
        if (values != null) {
            if (values.size() > 0) {
                Map<String, Integer> counter = new TreeMap<String, Integer>();
                for (String str : values) {
                    if (!counter.containsKey(str)) {
                        counter.put(str, 1);
                    } else {
                        int count = counter.get(str);
                        counter.put(str, count + 1);
                    }
                }

                int maxCounter = 0;
                for (String key : counter.keySet()) {
                    // Keys are visited in sorted order and only a strictly higher count replaces
                    // the current mode, so a tie goes to the smallest string. ["1","0","1","0"]
                    // gives "0".
                    if (counter.get(key) > maxCounter) {
                        modeValue = key;
                        maxCounter = counter.get(key);
                    }
                }
            }
        }

        return modeValue;
    }

    /**
     * Get the mean value of the dimensions.
     *
     * @param values array of values
     * @return avarage value
     */
    private static String getAverageValue(ArrayList<String> values) {
        Log.enter(TAG, "getAverageValue");

        String averageValue = DIMENSION_DEFAULT_UNDEFINED;
        if (values != null) {
            if (values.size() > 0) {
                double sumValue = 0;
                for (String value : values) {
                    sumValue += Double.parseDouble(value);
                }
                double avarage = sumValue / values.size();
                // Locale.JAPAN fixes '.' as the decimal separator. One decimal with half-up
                // rounding: 1.25 gives "1.3".
                averageValue = String.format(Locale.JAPAN, "%.1f", avarage);
            }
        }

        return averageValue;
    }

    /**
     * Get the median value of the dimensions.
     *
     * @param values array of values
     * @return median value
     */
    private static String getMedianValue(ArrayList<String> values) {
        Log.enter(TAG, "getMedianValue");

        String medianValue = DIMENSION_DEFAULT_UNDEFINED;
        if (values != null) {
            int len = values.size();
            if (len > 0) {
                // Sorts the caller's list in place, in String order rather than numeric order.
                Collections.sort(values);
                int lenHalf = len / 2;
                if (len % 2 == 1) {
                    // An odd count returns the middle sample as stored; only an even count is
                    // averaged and reformatted.
                    medianValue = values.get(lenHalf);
                } else {
                    double val1 = Double.parseDouble(values.get(lenHalf));
                    double val2 = Double.parseDouble(values.get(lenHalf - 1));
                    double median = (val1 + val2) / 2;
                    medianValue = String.format(Locale.JAPAN, "%.1f", median);
                }
            }
        }

        return medianValue;
    }

    /**
     * convert searched flag array to String value.
     *
     * @param viewed viewed flag array.
     * @return each viewed flag
     */
    private String IntArrayToString(int[] viewed) {
        Log.enter(TAG, "IntArrayToString");

        // One digit per flag, for example {1,0,1} gives "101".
        StringBuilder viewedFlag = new StringBuilder("");
        for (int value : viewed) {
            viewedFlag.append(value);
        }
        return viewedFlag.toString();
    }

    /**
     * get base params to enable google analytics
     *
     * @return enabled GA state
     */
    public static boolean validateOptions(MoviePlayerParam moviePlayerParam, String trackingId, String contentId) {
        Log.enter(TAG, "validateOptions");
        if (moviePlayerParam != null) {

            // Both ids are required, and the tracking id must be "UA-" followed only by digits and
            // hyphens.
            if (TextUtils.isEmpty(trackingId) || TextUtils.isEmpty(contentId)) {
                Log.d(TAG, "cannot initialize beacon: arguments is insufficient");
            } else if (!trackingId.matches("^UA-[0-9-]+$")) {
                Log.d(TAG, "unexpected character is included in " + "trackingId");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * get param of GA enable
     *
     * @param moviePlayerParam intend to read parameters
     * @return enable Google Analytics
     */
    public static boolean getParamOfEnableGa(MoviePlayerParam moviePlayerParam) {
        Log.enter(TAG, "getParamOfEnableGa");
        boolean useAnalyticsGA = RemoteEnv.enableGoogleAnalytics();
        if (moviePlayerParam != null) {
            JSONObject json = moviePlayerParam.getAnalyticsGACustomData();
            // The remote setting applies unless the custom data has an "enable" key; a non-boolean
            // value there keeps the remote setting.
            if (json != null && json.has("enable")) {
                useAnalyticsGA = json.optBoolean("enable", useAnalyticsGA);
            }
        }
        return useAnalyticsGA;
    }

    /**
     * get param of tracking ID
     *
     * @param moviePlayerParam intend to read parameters
     * @return tracking ID
     */
    public static String getParamOfTrackingId(MoviePlayerParam moviePlayerParam) {
        Log.enter(TAG, "getParamOfTrackingId");
        String trackingId = RemoteEnv.getTrackingId();
        if (moviePlayerParam != null) {
            JSONObject json = moviePlayerParam.getAnalyticsGACustomData();
            if (json != null && json.has("trackingId")) {
                Object tempStr = json.opt("trackingId");
                if (tempStr instanceof String) {
                    String trackingIdStartParam = (String) tempStr;
                    if (!TextUtils.isEmpty(trackingIdStartParam)) {
                        // Only a string matching the "UA-" pattern replaces the remote tracking
                        // id; anything else keeps it.
                        if (trackingIdStartParam.matches("^UA-[0-9-]+$")) {
                            trackingId = trackingIdStartParam;
                        }
                    }
                }
            }
        }
        return trackingId;
    }

    /**
     * get param of gacontent ID
     *
     * @param moviePlayerParam intend to read parameters
     * @return contentUrl for GA
     */
    public static String getParamOfoContentId(MoviePlayerParam moviePlayerParam) {
        Log.enter(TAG, "getParamOfoContentId");
        String contentIdValue = "";
        if (moviePlayerParam == null) {
        } else {
            // content URL without scheme and host
            contentIdValue = moviePlayerParam.getContentUrl().replaceAll("[a-z]+://[^/]*", "");
            JSONObject json = moviePlayerParam.getAnalyticsGACustomData();
            if (json != null && json.has("contentId")) {
                Object tempStr = json.opt("contentId");
                if (tempStr instanceof String) {
                    String title = moviePlayerParam.getTitle();
                    String contentIdStartParam = tempStr.toString();
                    // A non-empty string contentId wins. An empty one falls back to the title, and
                    // failing that the URL path stays. A non-string contentId always keeps the URL
                    // path.
                    if (!TextUtils.isEmpty(contentIdStartParam)) {
                        // Normal setting value of contentId
                        contentIdValue = contentIdStartParam;
                    } else if (!TextUtils.isEmpty(title)) {
                        // When contentId is null/empty and title exists
                        contentIdValue = title;
                    }
                }
            }
        }
        return contentIdValue;
    }

    /**
     * stop method. This is called when a Player closes.
     */
    public void stop() {
        Log.enter(TAG, "stop");

        // Set first so a response arriving after stop does not pull further beacons; then pending
        // beacons are dropped.
        mIsReleaseApp = true;
        clearTimeout();
        mQueue.clear();
    }
}
