/*
 * Gathers player settings from a launch Uri: the "initparams" query parameter parsed as JSON, or
 * JSON fetched over HTTP as a fallback. The constructor reads the Uri, after which a caller can
 * check isExistParams and, when needed, call parseRemoteParams with a listener before reading any
 * value. Every getter reads from the inline JSON whenever it has at least one entry and only
 * otherwise from the remote JSON, so the two sources are never merged key by key. String getters
 * return top-level values, while object getters return whole nested sections.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 初期化パラメータ
 */
public class InitParam {

    /**
     * Top-level keys of the parameter JSON; constants with a second name part, such as
     * KEY_PLAYBACKRATE_VALUES, are meant for reading inside the object returned by the matching
     * get...Obj method rather than at the top level.
     */
    public static final String KEY_PROTOCOL = "protocol";
    public static final String KEY_START_POSITION = "startPosition";
    public static final String KEY_VIDEO_QUERY = "videoQuery";
    public static final String KEY_TITLE = "title";
    public static final String KEY_PLAYER_CONTROL_MASK = "playerControl";
    public static final String KEY_CLOSE_PLAYER = "closePlayer";
    public static final String KEY_DEVICE_ID = "deviceId";
    public static final String KEY_EXT_VIEW_URL = "extViewUrl";
    public static final String KEY_PLAYBACKRATE = "playbackRate";
    public static final String KEY_PLAYBACKRATE_VALUES = "values";
    public static final String KEY_BGPLAYBACK = "backgroundPlayback";
    public static final String KEY_BGPLAYBACK_DISABLE = "disable";
    public static final String KEY_KEYSYSTEM = "keySystem";
    public static final String KEY_KEYSYSTEM_TICKET = "ticket";
    public static final String KEY_BEACON = "beacon";
    public static final String KEY_BEACON_PARAMS = "params";
    public static final String KEY_GOOGLECAST = "googleCast";
    public static final String KEY_GOOGLECAST_CAST_VIDEO_ID = "castVideoId";
    public static final String KEY_ADVERTISING = "advertising";
    public static final String KEY_ADVERTISING_MIDROLL_MAX = "midrollMax";
    public static final String KEY_ADVERTISING_URL = "url";
    public static final String KEY_AKAMAIMA = "akamaiMediaAnalytics";
    public static final String KEY_AKAMAIMA_CUSTOM_DATA = "customData";
    public static final String KEY_ANALYTICS_GA = "googleAnalytics";
    public static final String KEY_SEEKPREVIEW = "seekPreview";
    /**
     * The seek preview and overlay web view sections reuse the advertising "url" string, so all
     * three constants hold the same key.
     */
    public static final String KEY_SEEKPREVIEW_URL = KEY_ADVERTISING_URL;
    public static final String KEY_OVERLAYWEBVIEW = "overlayWebView";
    public static final String KEY_OVERLAYWEBVIEW_URL = KEY_ADVERTISING_URL;
    public static final String KEY_OVERLAYWEBVIEW_VISIBILITY = "visibility";
    public static final String KEY_OVERLAYWEBVIEW_REGISTER_CALLBACK = "registerCallback";
    public static final String KEY_PANORAMA = "panorama";
    public static final String KEY_PANORAMA_VIDEO_TYPE = "videoType";
    public static final String KEY_PANORAMA_INPUT_TYPE = "inputType";
    public static final String KEY_SUBTITLE = "subtitles";
    public static final String KEY_SUBTITLE_SRC = "src";
    public static final String KEY_SUBTITLE_SRC_URL = "url";
    public static final String KEY_SUBTITLE_SRC_LABEL = "label";
    public static final String KEY_SUBTITLE_BACKGROUND_COLOR = "backgroundColor";
    public static final String KEY_SUBTITLE_COLOR = "color";
    public static final String KEY_SUBTITLE_FONT_FAMILY = "fontFamily";
    protected static final String AD_TYPE = "adtype";
    protected static final String AD_URI = "aduri";
    protected static final String MODE_STREAMING = "streaming";
    protected static final String MODE_DOWNLOAD = "download";

    private static final String TAG = InitParam.class.getSimpleName();
    /**
     * Default passed by every getter below, so an absent key or an explicit JSON null yields null.
     */
    private static final String DEFAULT_NULL = null;

    /**
     * Starts as an empty object rather than null, so the length() checks work even when the Uri
     * has no initparams or parsing fails; once it has any entry it shadows the remote JSON
     * completely.
     */
    private JSONObject mInitParamsJson = new JSONObject(); // initparams から得られるパラメータのJSON
    /**
     * Stays null until a remote fetch answers with status 200.
     */
    private JSONObject mRemoteParamsJson; // リモートパラメータのJSON

    /**
     * Left null when the Uri is null or has no remoteparamsurl query parameter.
     */
    public String remoteParamsUrl; // リモートパラメータURL

    // リモートパラメータ読み込み用の通信インスタンス
    private HttpTraffic traffic = new HttpTraffic();

    /* リモートパラメータ読み込み完了コールバック */
    public interface RemoteParamsCompletionListener {
        /**
         * param is this InitParam on success or when inline params made a fetch unnecessary
         * (statusCode 0 then), and null when the fetch failed.
         */
        void onComplete(InitParam param, int statusCode, Exception e);
    }

    /**
     * コンストラクタ
     * @param uri initparams を含むUri情報
     */
    public InitParam(Uri uri) {
        Log.enter(TAG, "InitParam");

        parseInitParams(uri);
    }

    // initParamsを読み込みJSONObjectにセットする
    private void parseInitParams(Uri uri) {
        Log.enter(TAG, "parseInitParams");
        // A null Uri leaves both sources empty, so isExistParams then returns false.
        if (uri != null) {
            // リモートパラメータURLを取得
            remoteParamsUrl = uri.getQueryParameter("remoteparamsurl");

            // initParamsを取得
            String jsonStr = uri.getQueryParameter("initparams");
            // A missing or empty initparams keeps the empty default object.
            if (!TextUtils.isEmpty(jsonStr)) {
                JSONObject json = null;
                try {
                    json = new JSONObject(jsonStr);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    // Malformed JSON returns before the assignment, so the inline object stays
                    // empty and remote params can still be used; remoteParamsUrl has already been
                    // set above.
                    return;
                }
                mInitParamsJson = json;

                Log.d(TAG, "initParams=" + json);
            }
        }
    }

    /**
     * initParamsまたはリモートパラメータURLが存在するかを返す
     */
    public boolean isExistParams() {
        // For example, a Uri with only remoteparamsurl gives true before anything is loaded, while
        // initparams={} alone gives false because the object has no entries.
        return mInitParamsJson.length() > 0 || remoteParamsUrl != null;
    }

    /**
     * リモートパラメータJSONObjectにセットする
     * @param url リモートパラメータURL
     * @param listener 完了を知らせるリスナー
     */
    public void parseRemoteParams(String url, final RemoteParamsCompletionListener listener) {
        Log.enter(TAG, "parseRemoteParams");

        // initParamsが存在すればリモートパラメータは読み込まない
        if (mInitParamsJson.length() > 0) {
            if (listener != null) {
                listener.onComplete(this, 0, null);
            }
        } else {
            traffic.url = url;
            traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                    // Only exactly 200 counts as success; any other code or an exception reports a
                    // null param and leaves mRemoteParamsJson as it was.
                    if (e == null && statusCode == 200) {
                        // Stored as returned; if this is null, the getters treat the remote source
                        // as empty.
                        mRemoteParamsJson = response.getJsonFromResponse();
                        if (listener != null) {
                            listener.onComplete(InitParam.this, statusCode, e);
                        }
                    } else {
                        if (listener != null) {
                            listener.onComplete(null, statusCode, e);
                        }
                    }
                }
            });
        }
    }

    /**
     * リモートパラメータ読み込み中であれば処理を停止します
     */
    public void loadCancel() {
        Log.enter(TAG, "loadCancel");
        if (traffic != null) {
            traffic.cancel();
        }
    }

    /**
     * isNull is true both for an absent key and for an explicit JSON null, so both give nullValue;
     * any other value is turned into text by optString, e.g. {"startPosition":30} yields "30".
     */
    private String optString(JSONObject json, String key, String nullValue) {
        String str = null;
        if (!json.isNull(key)) {
            str = json.optString(key, nullValue);
        } else {
            str = nullValue;
        }
        return str;
    }

    /**
     * JsonStringを取得します
     * @param key JSON名
     * @param nullValue null時にデフォルトの値
     */
    private String getParamStr(String key, String nullValue) {
        String str = null;
        // The sources are exclusive: when the inline JSON has any entry, a key missing there
        // returns nullValue without looking at the remote JSON. When neither source has entries,
        // str stays null whatever nullValue is.
        if (mInitParamsJson != null && mInitParamsJson.length() > 0) {
            str = optString(mInitParamsJson, key, nullValue);

        } else if (mRemoteParamsJson != null && mRemoteParamsJson.length() > 0) {
            str = optString(mRemoteParamsJson, key, nullValue);
        }
        return str;
    }

    /**
     * JSONObjectを取得します
     * @param key JSON名
     * @return JSONObject
     */
    private JSONObject getParamJsonObj(String key) {
        JSONObject json = null;
        if (mInitParamsJson != null && mInitParamsJson.length() > 0) {
            // optJSONObject gives null when the key is absent or holds a non-object, e.g.
            // "playbackRate": true yields null.
            json = mInitParamsJson.optJSONObject(key);

        } else if (mRemoteParamsJson != null && mRemoteParamsJson.length() > 0) {
            json = mRemoteParamsJson.optJSONObject(key);
        }
        return json;
    }

    /**
     * protocolを取得します
     */
    public String getProtocol() {
        return getParamStr(KEY_PROTOCOL, DEFAULT_NULL);
    }

    /**
     * videoQueryを取得します
     */
    public String getVideoQuery() {
        return getParamStr(KEY_VIDEO_QUERY, DEFAULT_NULL);
    }

    /**
     * startPositionを取得します
     */
    public String getStartPosition() {
        // The value comes back as text even if the JSON holds a number, e.g. 30 becomes "30".
        return getParamStr(KEY_START_POSITION, DEFAULT_NULL);
    }

    /**
     * titleを取得します
     */
    public String getTitle() {
        return getParamStr(KEY_TITLE, DEFAULT_NULL);
    }

    /**
     * PlayerControlMaskを取得します
     */
    public String getPlayerControlMask() {
        // Returned as text by the same rules, so a numeric mask also arrives as a string.
        return getParamStr(KEY_PLAYER_CONTROL_MASK, DEFAULT_NULL);
    }

    /**
     * DeviceIdを取得します
     */
    public String getDeviceId() {
        return getParamStr(KEY_DEVICE_ID, DEFAULT_NULL);
    }

    /**
     * ClosePlayerを取得します
     */
    public String getClosePlayer() {
        return getParamStr(KEY_CLOSE_PLAYER, DEFAULT_NULL);
    }

    /**
     * extViewUrlを取得します
     * @return URL文字列
     */
    public String getExtViewUrl() {
        return getParamStr(KEY_EXT_VIEW_URL, DEFAULT_NULL);
    }

    /**
     * スピード変更表示を取得
     * @return JSONオブジェクト
     */
    public JSONObject getPlaybackRateObj() {
        // Like every object getter below, this returns null when the chosen source lacks the key
        // or holds something other than an object under it; the other source is not consulted.
        return getParamJsonObj(KEY_PLAYBACKRATE);
    }

    /**
     * バックグランド再生を取得
     * @return JSONオブジェクト
     */
    public JSONObject getBackgroundPlaybackObj() {
        return getParamJsonObj(KEY_BGPLAYBACK);
    }


    /**
     * キーシステムを取得
     * @return JSONオブジェクト
     */
    public JSONObject getKeySystemObj() {
        return getParamJsonObj(KEY_KEYSYSTEM);
    }

    /**
     * Beaconを取得
     * @return JSONオブジェクト
     */
    public JSONObject getBeaconObj() {
        return getParamJsonObj(KEY_BEACON);
    }

    /**
     * GoogleCastを取得
     * @return JSONオブジェクト
     */
    public JSONObject getGoogleCastObj() {
        return getParamJsonObj(KEY_GOOGLECAST);
    }

    /**
     * Advertisingを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getAdvertisingObj() {
        return getParamJsonObj(KEY_ADVERTISING);
    }

    /**
     * AkamaiMediaAnalyticsを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getAkamaiMAObj() {
        return getParamJsonObj(KEY_AKAMAIMA);
    }

    /**
     * AnalyticsGa Googleアナリティクスを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getAnalyticsGaObj() {
        return getParamJsonObj(KEY_ANALYTICS_GA);
    }

    /**
     * SeekPreview JSONObjectを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getSeekPreviewObj() {
        return getParamJsonObj(KEY_SEEKPREVIEW);
    }

    /**
     * OverlayWebView JSONObjectを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getOverlayWebViewObj() {
        return getParamJsonObj(KEY_OVERLAYWEBVIEW);
    }

    /**
     * Panorama JSONObjectを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getPanoramaObj() {
        return getParamJsonObj(KEY_PANORAMA);
    }

    /**
     * Subtitle JSONObjectを取得します
     * @return JSONオブジェクト
     */
    public JSONObject getSubtitleObj() {
        // The returned object is the same instance held inside the parameter JSON, so changes made
        // by a caller are seen by later calls to this getter.
        return getParamJsonObj(KEY_SUBTITLE);
    }
}
