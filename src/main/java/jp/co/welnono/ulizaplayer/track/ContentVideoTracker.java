/*
 * Sends playback beacons for content video. Each player hook builds a query map with the event
 * name, the position in seconds, the app status and any extras. generateUriString turns that map
 * into a GET URL on the base URL, and sendEvent(Context, String) fires it, broadcasting
 * ACTION_SEND_FAILED on any non-200 reply. Event names, query names, the playing interval and an
 * optional fixed completion time are read once from the beacon_spec raw resource, in the
 * constructor, into a BeaconSpec. Default parameters from addQueryParam and raw strings from
 * addQueryParams are shared by every URL. onStart queues WHAT_SEND_PLAYING on the inherited
 * handler, and onPlaying, the seek and rate-change hooks re-queue it every intervalPlaying ms;
 * pause, stop, completion and error remove it.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * コンテンツ動画のトラッキングを行う.
 */
public class ContentVideoTracker extends VideoTracker {
    protected static final String TAG = ContentVideoTracker.class.getSimpleName();

    /**
     * Action of the broadcast sent when a beacon request returns a status other than 200. The
     * request URL and status code travel as extras under PARAM_KEY_REQUEST_URL and
     * PARAM_KEY_STATUS_CODE.
     */
    public static final String ACTION_SEND_FAILED = "jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED";

    public static final String PARAM_KEY_STATUS_CODE = "status_code";
    public static final String PARAM_KEY_REQUEST_URL = "request_url";

    public static final int STATUS_UNKNOWN = 1000;

    /**
     * Defaults used when beacon_spec gives no value. Stop and completion share one default name,
     * as do playing and playback rate, so those pairs reach the server under the same event name.
     */
    private static final String DEFAULT_EVENT_NAME_START = "play";
    private static final String DEFAULT_EVENT_NAME_PAUSE = "pause";
    private static final String DEFAULT_EVENT_NAME_SEEK = "seek";
    private static final String DEFAULT_EVENT_NAME_PLAYING = "playing";
    private static final String DEFAULT_EVENT_NAME_STOP = "stop";
    private static final String DEFAULT_EVENT_NAME_COMPLETION = "stop";
    private static final String DEFAULT_EVENT_NAME_RESUME = "resume";
    private static final String DEFAULT_EVENT_NAME_PLAYBACKRATE = "playing";
    private static final String DEFAULT_EVENT_NAME_ERROR = "error";
    private static final String DEFAULT_QNAME_EVENT = "event";
    private static final String DEFAULT_QNAME_POSITION = "pos";
    private static final String DEFAULT_QNAME_ERROR_CODE = "errorcode";
    /**
     * Milliseconds between playing beacons: 10000 means one every 10 s.
     */
    private static final int DEFAULT_INTERVAL_PLAYING = 10000;


    /**
     * 生成するトラッキングの仕様を定義するクラス.
     * raw リソース（beacon_spec）の設定によって設定される.
     */
    public class BeaconSpec {
        public String eventNameStart = DEFAULT_EVENT_NAME_START;
        public String eventNamePause = DEFAULT_EVENT_NAME_PAUSE;
        public String eventNameResume = DEFAULT_EVENT_NAME_RESUME;
        public String eventNameSeek = DEFAULT_EVENT_NAME_SEEK;
        public String eventNamePlaying = DEFAULT_EVENT_NAME_PLAYING;
        public String eventNameStop = DEFAULT_EVENT_NAME_STOP;
        public String eventNameCompletion = DEFAULT_EVENT_NAME_COMPLETION;
        public String eventNamePlaybackrate = DEFAULT_EVENT_NAME_PLAYBACKRATE;
        public String eventNameError = DEFAULT_EVENT_NAME_ERROR;
        public String qnameEvent = DEFAULT_QNAME_EVENT;
        public String qnamePosition = DEFAULT_QNAME_POSITION;
        public String qnameErrorCode = DEFAULT_QNAME_ERROR_CODE;

        /**
         * Null means onComplete sends the real position. When set, this value replaces msec and
         * still goes through sendEvent's ms-to-seconds division, so 120000 is sent as 120.
         */
        public Integer completeTimePredefined = null;
        /**
         * Delay in ms used by every hook that schedules WHAT_SEND_PLAYING: start, playing, seek
         * and playback-rate change.
         */
        public int intervalPlaying = DEFAULT_INTERVAL_PLAYING;
    }

    /**
     * Supplies the live, DVR and application state. isLive or isDVR makes correctPosition send -1
     * instead of a position, and getApplicationStatus becomes the appstatus query on every beacon.
     */
    public interface ContentVideoAccessorInterface {

        /**
         * 現在のコンテンツ動画の時間 (movie position) [ms]を取得する.
         * @return 現在のコンテンツ時間[ms]
         */
        long getCurrentPosition();

        /**
         * コンテンツ動画の総時間を取得する.
         * @return コンテンツ動画の総時間
         */
        long getDuration();
        boolean isLive();
        boolean isDVR();
        int getApplicationStatus();
    }

    /**
     * Raw query strings, appended verbatim after the built URL in insertion order, each preceded
     * by '&'.
     */
    private final List<String> mFixedQueryStringList = new ArrayList<String>();
    private final Context mContext;
    private final String mBaseUrl;
    /**
     * Key/value parameters merged into every URL. When the spec asks for it, this map also holds
     * the device ID.
     */
    private final Map<String, String> mDefaultQueryMap;

    private BeaconSpec mSpec;

    private final ContentVideoAccessorInterface contentVideoAccessor;

    /**
     * Creates a new instance. コンテンツ動画のトラッキング情報を生成する
     *
     * @param context    アプリケーションコンテキスト
     * @param baseUrl    ベース URL.sendEvent()またはgenerateUriString()等で生成するクエリ付き URL のベースとして使用される. （必須）
     * @param contentVideoAccessor コンテンツ動画の状態を取得するオブジェクト
     * @throws IllegalArgumentException baseUrlが空の場合
     */
    public ContentVideoTracker(Context context, String baseUrl, ContentVideoAccessorInterface contentVideoAccessor) {
        super(context);
        // An empty base URL is rejected before any field is set. Context is not checked here.
        if (TextUtils.isEmpty(baseUrl)) {
            throw new IllegalArgumentException("wrong arguments");
        }
        mContext = context;
        mBaseUrl = baseUrl;
        mDefaultQueryMap = new HashMap<String, String>();
        // mSpec must exist before loadSpecFromAssets writes into it. The accessor is assigned
        // after loading, so spec loading never reads it.
        mSpec = new BeaconSpec();

        loadSpecFromAssets();
        this.contentVideoAccessor = contentVideoAccessor;
    }

    public BeaconSpec getSpec() {
        return mSpec;
    }
    /**
     * raw リソースに記載された定義で、トラッカーの設定を読み込む
     */
    private void loadSpecFromAssets() {

        // With no context, the file is not read and every BeaconSpec default stays.
        if (mContext == null) {
            return;
        }

        InputStream is = null;

        Properties specProps = new Properties();

        try {
            is = mContext.getResources().openRawResource(R.raw.beacon_spec);

            // Each known key whose value is non-blank after trimming overrides the matching
            // default; a blank value keeps the default.
            specProps.load(is);

            String v = specProps.getProperty("event_name.start");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameStart = v.trim();
            }

            v = specProps.getProperty("event_name.pause");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNamePause = v.trim();
            }

            v = specProps.getProperty("event_name.seek");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameSeek = v.trim();
            }

            v = specProps.getProperty("event_name.playing");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNamePlaying = v.trim();
            }

            v = specProps.getProperty("event_name.stop");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameStop = v.trim();
            }

            v = specProps.getProperty("event_name.completion");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameCompletion = v.trim();
            }

            v = specProps.getProperty("event_name.resume");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameResume = v.trim();
            }

            v = specProps.getProperty("event_name.error");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.eventNameError = v.trim();
            }

            v = specProps.getProperty("q_name.event");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.qnameEvent = v.trim();
            }

            v = specProps.getProperty("q_name.position");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.qnamePosition = v.trim();
            }

            v = specProps.getProperty("q_name.error_code");
            if (!TextUtils.isEmpty(v.trim())) {
                mSpec.qnameErrorCode = v.trim();
            }

            v = specProps.getProperty("interval.playing");
            if (!TextUtils.isEmpty(v.trim())) {
                try {
                    // Text that is not an integer is ignored, leaving intervalPlaying at 10000.
                    int interval = Integer.parseInt(v.trim());
                    mSpec.intervalPlaying = interval;
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

            v = specProps.getProperty("ext.device_id.required");
            if (!TextUtils.isEmpty(v.trim())) {

                // Only "yes" or "true", in any case, enable this. The Android ID from
                // Settings.Secure is then added as a default query under the name in
                // ext.device_id.q_name, but only when both that name and the ID are non-empty.
                if (v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true")) {
                    String deviceIdQname = specProps.getProperty("ext.device_id.q_name");
                    String deviceId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

                    if (!TextUtils.isEmpty(deviceIdQname) && !TextUtils.isEmpty(deviceId)) {
                        mDefaultQueryMap.put(deviceIdQname, deviceId);
                    }
                }
            }

            v = specProps.getProperty("ext.complete_time.predefined");
            if (!TextUtils.isEmpty(v.trim())) {
                try {
                    // Boxed so that null can keep meaning "not set". An unparsable value leaves it
                    // null.
                    mSpec.completeTimePredefined = Integer.valueOf(v.trim());
                } catch (NumberFormatException e) {
                    // ignore
                }
            }

        } catch (IOException e) {
            // ignore
        } finally {
            // The stream is closed even when loading fails part way; a failure to close is
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * デフォルトのURIクエリに追加するパラメータを設定する
     * （動画コンテンツのトラッキング情報 URL 生成時に追加される）
     *
     * <p>
     * 注：重複する Key を指定した場合、前に指定した Key は上書きされる.
     * baseUrl設定時のクエリストリングと重複する名前のキーがある場合も上書きされる.
     * </p>
     *
     * @param key   Query 名
     * @param value Query 値
     * @see #addQueryParams(String)
     * @see #ContentVideoTracker(Context, String, ContentVideoAccessorInterface)
     */
    public synchronized void addQueryParam(String key, String value) {
        // A repeated key replaces the earlier value. In generateUriString, a same-named key from
        // an event's own queries overrides this one.
        mDefaultQueryMap.put(key, value);
    }

    /**
     * デフォルトのURIのクエリに追加するクエリ列を設定する
     * （動画コンテンツのトラッキング情報 URL 生成時に追加される）
     *
     * <p>
     * １つのクエリストリングは以下のようにマッチするものであること.<br>
     * ^[^=&amp;]+=[^=&amp;]+(&amp;[^=#&amp;]+=[^=&amp;]+)*$（[]はスペースもしくは=と&amp;以外の文字）
     * </p>
     *
     * @param queryParamsString <queryName>=<queryValue> が1つないし複数列挙された文字列（必須）
     * @see #addQueryParam(String, String)
     */
    public synchronized void addQueryParams(String queryParamsString) {
        // Null or empty input is ignored. Otherwise the string is stored without checking it
        // against the pattern documented above and without encoding.
        if (!TextUtils.isEmpty(queryParamsString)) {
            mFixedQueryStringList.add(queryParamsString);
        }
    }

    /**
     * 動画コンテンツのトラッキング情報URLを、{@link #ContentVideoTracker(Context, String, ContentVideoAccessorInterface)}で指定されたベースURLと、
     * {@link #addQueryParam(String, String)}などで追加されたクエリパラメータ、
     * 第1引数を元に生成する.
     *
     * @param queryAdditions 追加クエリ（必須）
     * @return 動画コンテンツのトラッキング情報URL
     * @see #ContentVideoTracker(Context, String, ContentVideoAccessorInterface)
     */
    public String generateUriString(Map<String, String> queryAdditions) {
        String uriStr = null;

        if (TextUtils.isEmpty(mBaseUrl)) {
            Log.e(TAG, "mBaseUrl is empty");
            return null;
        }

        // addQueryParams/addQueryStrings で設定されたクエリパラメータと
        // 第1引数で設定された queryAdditions をマージ
        // queryAdditions が優先される
        Map<String, String> query = new HashMap<String, String>();
        // Defaults are copied first and queryAdditions second, so an event's pos or event key wins
        // over a same-named default.
        if (mDefaultQueryMap != null && !mDefaultQueryMap.isEmpty()) {
            query.putAll(mDefaultQueryMap);
        }
        if (queryAdditions != null && !queryAdditions.isEmpty()) {
            query.putAll(queryAdditions);
        }

        // appendQueryParameter encodes each key and value and keeps any query already in the base
        // URL. HashMap iteration order is not fixed, so parameter order can vary: base B with
        // {event=play, pos=5} gives B?event=play&pos=5 or B?pos=5&event=play.
        Uri.Builder uriBuilder = Uri.parse(mBaseUrl).buildUpon();
        if (query != null && !query.isEmpty()) {
            String key;
            String value;
            for (Iterator<String> it = query.keySet().iterator(); it.hasNext(); ) {
                key = it.next();
                value = query.get(key);
                uriBuilder.appendQueryParameter(key, value);
            }
        }


        StringBuilder queryStringBuilder = new StringBuilder();
        queryStringBuilder.append(uriBuilder.build().toString());
        // Fixed strings are joined with '&' and not encoded, so adding "a=1" turns
        // B?event=play&pos=5 into B?event=play&pos=5&a=1. Every call from sendEvent adds
        // appstatus, pos and event, so a '?' query always comes before these.
        for (String queryStr : mFixedQueryStringList) {
            queryStringBuilder.append("&");
            queryStringBuilder.append(queryStr);
        }
        return queryStringBuilder.toString();
    }

    /**
     * 動画の長さ(ms)を取得する.
     *
     * @return 動画の長さ(ms)
     */
    public int getDuration() {
        // The player may already be released. Integer.MIN_VALUE then stands for an unknown
        // duration rather than a real length.
        final MoviePlayerInterface mp = getMoviePlayer();
        if(mp == null) {
            return Integer.MIN_VALUE;
        }
        return mp.getDuration();
    }

    private int correctPosition(int msec) {
        // Live streams, DVR streams and a missing accessor report -1 instead of a position.
        // sendEvent leaves -1 unchanged, so the beacon carries pos=-1; a VOD position of 15500 ms
        // passes through and becomes pos=15.
        int ret = msec;
        if (contentVideoAccessor == null) {
            ret = -1;
        } else if (contentVideoAccessor.isLive()) {
            ret = -1;
        } else if (contentVideoAccessor.isDVR()) {
            ret = -1;
        }
        return ret;
    }

    /**
     * VideoTracker#onStart(int) フック実装
     * 動画スタートイベントをビーコンサーバに送信するとともに、
     * 再生継続中にイベントを送信するためのキューのスケジュールを行う.
     * {@inheritDoc}
     */
    @Override
    protected void onStart(int msec) {
        Log.enter(TAG, "onStart", "msec=" + msec);

        // Drops any queued start message before this start is handled.
        handler.removeMessages(WHAT_SEND_START);

        // A queued playing message means playback is already under way. No start beacon is sent
        // and no second timer is armed, so at most one playing message stays queued.
        if (handler.hasMessages(WHAT_SEND_PLAYING)) {
            // 再生継続イベントが既に放り込まれていたらイベント送信のキャンセルを行う
            Log.d(TAG, "Cancel sending start event because sending the playing event has been queued");
        } else {
            sendEvent(mSpec.eventNameStart, correctPosition(msec));
            // The first playing beacon follows intervalPlaying ms after start, 10 s with the
            // defaults.
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
        }
    }

    /**
     * VideoTracker#onPlaying() フック実装.
     * 動画プレイヤによるキュー送信.
     * {@inheritDoc}
     */
    @Override
    protected void onPlaying() {
        Log.enter(TAG, "onPlaying", "");

        // Removing before re-queuing keeps exactly one playing message pending, even if this hook
        // is reached early.
        handler.removeMessages(WHAT_SEND_PLAYING);

        MoviePlayerInterface mp = getMoviePlayer();
        if (mp == null) {
            // 再生停止の関係で既に MoviePlayer が開放されたのに再生継続が送信されてきた場合のエラーログ
            Log.w(TAG, "MoviePlayer reference has been already absent");
        } else {
            // The position is read from the player, not passed in, so it reflects playback at the
            // moment the timer fires.
            sendEvent(mSpec.eventNamePlaying, correctPosition(getPlayerCurrentPosition()));

            // 次の再生状態確認タイマのスケジュール
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
        }
    }
    /**
     * VideoTracker#onPause(int) フック実装.
     * 動画ポーズイベントをビーコンサーバに送信するとともに、
     * 再生状態の関数使用タイマの破棄を行う.
     * {@inheritDoc}
     */
    @Override
    protected void onPause(int msec) {
        Log.enter(TAG, "onPause", "msec=" + msec);
        // Pause clears start, playing and pause messages, so no playing beacons go out while
        // paused. Only a later start, or a seek made while the player is playing, arms the timer
        // again.
        handler.removeMessages(WHAT_SEND_START);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_PAUSE);

        sendEvent(mSpec.eventNamePause, correctPosition(msec));
    }

    /**
     * VideoTracker#onSeek(int) フック実装.
     * シーク完了イベントを送信するとともに、再生状態の関数使用タイマの再稼働を行う.
     * {@inheritDoc}
     */
    @Override
    protected void onSeek(int msec) {
        Log.enter(TAG, "onSeek", "msec=" + msec);

        handler.removeMessages(WHAT_SEND_SEEK);
        handler.removeMessages(WHAT_SEND_PLAYING);

        // A DVR seek reports -1. Any other seek, live included, sends msec without passing it
        // through correctPosition.
        if (contentVideoAccessor.isDVR()) {
            sendEvent(mSpec.eventNameSeek, -1);
        } else {
            sendEvent(mSpec.eventNameSeek, msec);
        }

        // moviePlayerRef may be null or already cleared; mp then stays null and the timer is not
        // re-armed.
        MoviePlayerInterface mp = null;
        if (moviePlayerRef != null) {
            mp = moviePlayerRef.get();
        }

        // The playing timer restarts only when no start or pause message is pending and the player
        // is playing. A pending start arms the timer itself, and a seek while paused leaves it
        // off.
        if (!handler.hasMessages(WHAT_SEND_START)
                && !handler.hasMessages(WHAT_SEND_PAUSE)
                && mp != null && mp.isPlaying()) {
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
        }
    }

    /**
     * VideoTracker#onStop(int) フック実装.
     * コンテンツ再生ストップイベントをビーコンサーバに送信するとともに、
     * 再生状態の関数使用タイマの破棄、シーク状態の関数使用タイマの破棄を行う.
     * {@inheritDoc}
     */
    @Override
    protected void onStop(int msec) {
        Log.enter(TAG, "onStop", "msec=" + msec);
        // Clears queued start, playing, stop, seek and complete messages, so none of them fires
        // after the stop beacon.
        handler.removeMessages(WHAT_SEND_START);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_SEEK);
        handler.removeMessages(WHAT_SEND_COMPLETE);
        sendEvent(mSpec.eventNameStop, correctPosition(msec));
    }

    @Override
    protected void onComplete(int msec) {
        Log.enter(TAG, "onComplete", "msec=" + msec);

        // Clears the same message types as onStop before the completion beacon is sent.
        handler.removeMessages(WHAT_SEND_START);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_SEEK);
        handler.removeMessages(WHAT_SEND_COMPLETE);
        // 定義済みの完了時間があればそれを、なければ再生位置を送る
        sendEvent(mSpec.eventNameCompletion, (mSpec.completeTimePredefined != null) ? mSpec.completeTimePredefined.intValue() : msec);
    }

    @Override
    protected void onChangePlaybackRate() {
        Log.enter(TAG, "onChangePlaybackRate", "");

        // Removes both the playing and the playback-rate messages, then restarts the interval. The
        // next playing beacon therefore comes a full intervalPlaying after the rate change.
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_PAYBACKRATE);

        MoviePlayerInterface mp = getMoviePlayer();
        if (mp == null) {
            // 再生停止の関係で既に MoviePlayer が開放されたのに再生継続が送信されてきた場合のエラーログ
            Log.w(TAG, "MoviePlayer reference has been already absent");
        } else {
            // The playback-rate beacon carries the current player position, corrected for live and
            // DVR.
            sendEvent(mSpec.eventNamePlaybackrate, correctPosition(getPlayerCurrentPosition()));
            // 次の再生状態確認タイマのスケジュール
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, mSpec.intervalPlaying);
        }
    }

    @Override
    protected void onError(Object object) {
        // Only an ErrorEvent, which sendErrorEvent creates from a String, produces a beacon; any
        // other object, or null, is ignored.
        if (object != null
                && object instanceof ErrorEvent) {
            ErrorEvent errorEvent = (ErrorEvent) object;
            Log.enter(TAG, "onError", "errorEvent=" + errorEvent);

            handler.removeMessages(WHAT_SEND_START);
            handler.removeMessages(WHAT_SEND_PLAYING);
            handler.removeMessages(WHAT_SEND_STOP);
            handler.removeMessages(WHAT_SEND_SEEK);
            handler.removeMessages(WHAT_SEND_COMPLETE);
            handler.removeMessages(WHAT_SEND_ERROR);


            Map<String, String> queryAdditions = new HashMap<String, String>();
            // The error text itself is sent as the value of the error-code query.
            queryAdditions.put(mSpec.qnameErrorCode, errorEvent.errorMessage);
            // errorEvent.msec is sent as given, without correctPosition, so errors on live streams
            // still carry a position.
            sendEvent(mSpec.eventNameError, errorEvent.msec, queryAdditions);
        }
    }

    @Override
    public void sendErrorEvent(Object object, int msec) {
        // A non-String object leaves errorEvent null. The message is queued on the handler anyway,
        // with msec as arg1 and the null event as its object.
        ErrorEvent errorEvent = null;
        if (object instanceof String) {
            errorEvent = new ErrorEvent((String) object, msec);
        }
        // ほかオブジェクトを渡しても無視
        handler.obtainMessage(WHAT_SEND_ERROR, msec, 0, errorEvent).sendToTarget();

    }


    /**
     * クエリ event を持つ トラッキングを送信する
     *
     * @param eventString イベントに格納するイベント文字列 param "event" に設定されるもの
     * @param msec        再生位置 位置クエリ（既定 "pos"）に設定されるもの
     */
    private void sendEvent(String eventString, int msec) {
        sendEvent(eventString, msec, null);
    }

    /**
     * クエリ event を持つ トラッキングを送信する
     *
     * @param eventString イベントに格納するイベント文字列 param "event" に設定される
     * @param msec        再生位置 位置クエリ（既定 "pos"）に設定される
     * @param queryAdditions クエリ追加リスト
     */
    private void sendEvent(String eventString, int msec, Map<String, String> queryAdditions) {
        Log.enter(TAG, "sendEvent", "");
        // An empty event name sends nothing, which also covers a spec entry that resolved to
        // empty.
        if (! TextUtils.isEmpty(eventString)) {
            // The caller's map is copied rather than changed. appstatus, the position and the
            // event are put after the copy, so they replace same-named extras.
            Map<String, String> queries = new HashMap<String, String>();
            if (queryAdditions != null) {
                queries.putAll(queryAdditions);
            }
            String appstatus = String.valueOf(contentVideoAccessor.getApplicationStatus());
            queries.put("appstatus", appstatus);

            // 正の値はミリ秒から秒に変換する
            String position = String.valueOf((msec > 0) ? (msec/1000) : msec);
            // Positive milliseconds are integer-divided to whole seconds: 15999 becomes 15 and 999
            // becomes 0. Zero and negatives such as -1 are sent unchanged.
            queries.put(mSpec.qnamePosition, position);
            queries.put(mSpec.qnameEvent, eventString);

            // generateUriString returns null only for an empty base URL, which the constructor
            // rejects. The static overload also skips a null or empty URL.
            sendEvent(mContext, generateUriString(queries));
        }
    }

    /**
     * トラッキング送信
     *
     * @param context    アプリケーションコンテキスト
     * @param requestUrl トラッキング生成 URL
     */
    public static void sendEvent(final Context context, String requestUrl) {
        Log.enter(TAG, "sendEvent", "requestUrl=" + requestUrl);

        // An empty URL is logged and dropped without a failure broadcast.
        if (TextUtils.isEmpty(requestUrl)) {
            Log.d(TAG, "Unable to create request URL");
            return;
        }

        // ネットワークが使えない場合には送信自体を止めるようにする
        if (NetworkUtils.checkNetworkStat(context) == NetworkUtils.NETWORK_NO_ERROR) {

            // The request is made only when NetworkUtils reports no error. Otherwise the beacon is
            // dropped, with no retry and no broadcast.
            HttpTraffic httpTraffic = new HttpTraffic();
            httpTraffic.url = requestUrl;
            // Each beacon request gives up after 5000 ms.
            httpTraffic.timeoutMilli = 5000;
            httpTraffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                        // Any status other than exactly 200, including other 2xx codes, is
                        // broadcast as a failure with the response URL. The exception argument is
                        // not inspected.
                        if (statusCode != 200) {
                            sendErrorBroadcast(context, response.url, statusCode);
                        } else {
                            Log.v(TAG, "Sent Tracking Completely: " + response.url);
                        }
                }
            });
        }
    }

    public static void sendErrorBroadcast(Context context, String url, int statusCode) {
        // The failure is sent as a broadcast identified only by its action string.
        Intent broadcastIntent = new Intent(ACTION_SEND_FAILED);
        broadcastIntent.putExtra(PARAM_KEY_REQUEST_URL, url);
        broadcastIntent.putExtra(PARAM_KEY_STATUS_CODE, statusCode);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Holds an error message and a position, carried from sendErrorEvent to onError as the handler
     * message's object.
     */
    private static class ErrorEvent implements Parcelable {
        final String errorMessage;
        final int msec;

        private ErrorEvent(String errorMessage, int msec) {
            super();
            this.errorMessage = errorMessage;
            this.msec = msec;
        }


        //- Parcelable
        public static final Parcelable.Creator<ErrorEvent> CREATOR
                = new Parcelable.Creator<ErrorEvent>() {
            @Override
            public ErrorEvent createFromParcel(Parcel in) {
                return new ErrorEvent(in);
            }

            @Override
            public ErrorEvent[] newArray(int size) {
                return new ErrorEvent[size];
            }
        };

        /**
         * Reads the string first and the int second, the same order writeToParcel writes them;
         * changing one side requires changing the other.
         */
        private ErrorEvent(Parcel p) {
            errorMessage = p.readString();
            msec = p.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(errorMessage);
            dest.writeInt(msec);
        }
        //- Parcelable

        @Override
        public String toString() {
            return "[errorMessage=" + errorMessage + ", msec=" + msec + "]";
        }
    }
}
