/*
 * Holds the app's configuration as one process-wide key/value store. The store is filled first
 * from a bundled JSON resource and then partly overwritten by a JSON document fetched over HTTP.
 * createInstance builds the singleton and loads the bundled defaults. loadRemoteEnv then runs the
 * environment request, plus the start parameter's remote-params request when one is given, and
 * reports to a listener once both have settled or either returns 401. Only remote names listed in
 * mConfigurableKey may replace stored values, and each is stored under its mapped local key. The
 * static getters read the shared map, check the stored type, and fall back to a per-setting
 * default when the key is absent, holds another type, or the singleton was never created.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.InitParam;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.media.PlaybackRate;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

/**
 * Singleton configuration store. The static getters never create the instance themselves, so any
 * read before getInstance or createInstance sees only defaults.
 */
public class RemoteEnv {
    private static final String TAG = RemoteEnv.class.getSimpleName();
    private static final boolean DDEBUG = false;

    public static final String REMOTE_ENV_KEY_HOMEPAGE_URL = "homepage";
    public static final String REMOTE_ENV_KEY_LOGIN_URL = "loginpage";
    public static final String REMOTE_ENV_KEY_TICKETAPI = "ticketapi";
    public static final String REMOTE_ENV_KEY_TICKETAPI2 = "ticketapi2";
    public static final String REMOTE_ENV_KEY_DELAPI = "delapi";
    public static final String REMOTE_ENV_KEY_LOGAPI = "logapi";
    public static final String REMOTE_ENV_KEY_METAAPI = "metaapi";
    public static final String REMOTE_ENV_KEY_WVDRMSERVER = "wvdrmserver";
    public static final String REMOTE_ENV_KEY_WVDRMSERVER2 = "wvdrmserver2";
    public static final String REMOTE_ENV_KEY_WVPORTALKEY = "wvportalkey";
    public static final String REMOTE_ENV_KEY_CASTMEDIAINFO = "googlecast_mediainfoapi";
    public static final String REMOTE_ENV_KEY_CASTRECEIVERCONFIG = "googlecast_ulizareceiver_config";
    public static final String REMOTE_ENV_KEY_AKAMAI_MEDIAANALYTICS_CONFIG = "akamai_mediaanalytics_config";

    public static final String KEY_TICKET_URL2 = "WvTicketURL2";
    public static final String KEY_WVDRMSERVER_URL2 = "WvDrmServerURL2";

    public static final String KEY_ALLOW_SCREEN_MIRRORING_HDMI = "AllowScreenMirroringHdmi";
    public static final String KEY_ALLOW_SCREEN_MIRRORING_MIRACAST = "AllowScreenMirroringMiracast";

    public static final String KEY_ALLOW_ADVERTISING_ID = "AllowAdvertisingId";
    public static final boolean DEFAULT_ALLOW_ADVERTISING_ID = false;

    public static final String KEY_ENVIRONMENT_URL = "EnvironmentURL";

    public static final String KEY_SESSION_DOMAIN = "SessionDomain";
    public static final String KEY_SESSION_PATH = "SessionPath";
    public static final String KEY_ENABLE_DOWNLOAD_WHAN_3G = "EnableDownloadWhen3g";
    public static final String KEY_ENABLE_BACKGROUND_PLAYBACK = "EnableBackgroundPlayback";
    public static final String KEY_ENABLE_GOOGLE_ANALYTICS = "EnableGoogleAnalytics";
    public static final String KEY_TRACKING_ID = "GoogleAnalyticsTrackingId";
    public static final String KEY_STREAMING_ONLY = "StreamingOnly";
    public static final boolean DEFAULT_USE_SSL_STREAMING = true;
    public static final String KEY_USE_SSL_WVM_STREAMING = "UseSslWvmStreaming";
    public static final boolean DEFAULT_USE_SSL_WVM_STREAMING = false;
    public static final String KEY_USE_SSL_HLS_STREAMING = "UseSslHlsStreaming";
    public static final boolean DEFAULT_USE_SSL_HLS_STREAMING = true;
    public static final String KEY_USE_SSL_MP4_STREAMING = "UseSslMp4Streaming";
    public static final boolean DEFAULT_USE_SSL_MP4_STREAMING = false;
    public static final String KEY_USE_SSL_DASH_STREAMING = "UseSslDashStreaming";
    public static final boolean DEFAULT_USE_SSL_DASH_STREAMING = true;
    public static final String KEY_USE_SSL_PLAYLIST_DOWNLOAD = "UseSslPlaylistDownload";
    public static final boolean DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD = true;
    public static final boolean DEFAULT_USE_SSL_DOWNLOAD = false;
    public static final String KEY_USE_SSL_WVM_DOWNLOAD = "UseSslWvmDownload";
    public static final boolean DEFAULT_USE_SSL_WVM_DOWNLOAD = false;
    public static final String KEY_USE_SSL_HLS_DOWNLOAD = "UseSslHlsDownload";
    public static final boolean DEFAULT_USE_SSL_HLS_DOWNLOAD = false;
    public static final String KEY_USE_SSL_MP4_DOWNLOAD = "UseSslMp4Download";
    public static final boolean DEFAULT_USE_SSL_MP4_DOWNLOAD = false;
    public static final String KEY_USE_SSL_DASH_DOWNLOAD = "UseSslDashDownload";
    public static final boolean DEFAULT_USE_SSL_DASH_DOWNLOAD = false;
    public static final String KEY_ALLOW_RESET_MIDROLL_STATUS = "AllowResetMidRollStatus";
    public static final String KEY_SESSION_NAME = "SessionName";

    public static final String DEFAULT_SESSION_NAME = "sid";

    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_WVM = "RewindPeriodIfSeekEndByWvm";
    /**
     * These rewind defaults are 1000 times a count: 16000 here and 5000 for the other formats. The
     * matching getters truncate whatever number is stored to int.
     */
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM = 1000 * 16;
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_HLS = "RewindPeriodIfSeekEndByHls";
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS = 1000 * 5;
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_MP4 = "RewindPeriodIfSeekEndByMp4";
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4 = 1000 * 5;
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_DASH = "RewindPeriodIfSeekEndByDash";
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH = 1000 * 5;
    public static final String KEY_REWIND_PERIOD_IF_SEEK_END_OTHER = "RewindPeriodIfSeekEndByOther";
    public static final int DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER = 1000 * 5;

    public static final String KEY_DELETENOTIFY_URL = "DeleteNotifyURL";
    public static final String KEY_WVDRMSERVER_URL = "WvDrmServerURL";
    public static final String KEY_WVPORTALKEY = "WvPortalKey";
    public static final String DEFAULT_WV_PORTAL_KEY = "YOUR_WV_PORTAL_KEY";
    public static final String KEY_MAINWEBVIEW_URL = "MainWebViewURL";
    public static final String KEY_LOGIN_URL = "LoginURL";
    public static final String KEY_TRACK_URL = "TrackURL";
    public static final String KEY_META_URL = "WvMetaURL";
    public static final String KEY_TICKET_URL = "WvTicketURL";
    public static final String KEY_CAST_APPID = "CastAppId";
    public static final String KEY_CAST_RECEIVERCONFIG_API = "CastReceiverConfigApi";
    public static final String KEY_CAST_MEDIAINFO_API = "CastMediaInfoApi";
    public static final String KEY_CAST_FEATURE_ENABLED = "CastFeatureEnabled";
    public static final String SKIP_OPERATION_TYPE = "SkipOperationType";
    public static final String KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE = "SeekOffsetSecondsLeftSwipe";
    public static final String KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE = "SeekOffsetSecondsRightSwipe";
    public static final String KEY_SKIP_BACKWARD_SECONDS = "SkipBackwardSeconds";
    public static final String KEY_SKIP_FORWARD_SECONDS = "SkipForwardSeconds";
    /**
     * SkipOperationType codes read by allowSeekWithButton and allowSeekWithSwipe. Any other stored
     * number, or no value at all, behaves like swipe only.
     */
    public static final int SKIP_WITH_SWIPE = 1;
    public static final int SKIP_WITH_BUTTON = 2;
    public static final int SKIP_WITH_SWIPE_AND_BUTTON = 3;
    public static final long DEFAULT_SKIP_BACKWARD_SECONDS = 15;
    public static final long DEFAULT_SKIP_FORWARD_SECONDS = 45;
    public static final String KEY_LAUNCH_URI_SCHEME = "LaunchUriScheme";
    public static final String KEY_LOG_UPLOAD_URL = "LogUploadURL";
    public static final String KEY_AKAMAI_MEDIAANALYTICS_CONFIG = "AkamaiMediaAnalyticsConfigURL";
    public static final String KEY_APP_FIXED_ORIENTATION = "AppFixedOrientation";
    public static final int DEFAULT_APP_FIXED_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    public static final String KEY_ALLOW_ENLARGEMENT_FUNC = "AllowEnlargementFunction";
    private static final boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC = false;
    public static final String KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT = "AllowEnlargementFunctionAdvertisement";
    private static final boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT = false;

    public static final String INTERVAL_SPLASH_SCREEN = "IntervalSplashScreen";
    public static final long DEFAULT_INTERVAL_SPLASH_SCREEN = 1000L;

    public static final String KEY_PLAYBACK_RATE = "Playbackrates";
    /**
     * This default is null, and getPlaybackRates returns it whenever no usable list is stored, so
     * callers must handle null.
     */
    public static final List<Float> DEFAULT_PLAYBACK_RATE = null;

    public static final String KEY_LIVE_BUTTON_HALO_COLOR = "PlayerLiveButtonHaloColor";
    public static final String DEFAULT_LIVE_BUTTON_HALO_COLOR = "0xffAA11ff";

    public static final long THRESHOLD_OF_LIVE_AND_DVR = 180000L;
    public static final long THRESHOLD_SHOW_HALO = 60000L;

    public static final String KEY_ALLOW_NOTIFICATION = "AllowNotification";
    private static final boolean DEFAULT_ALLOW_NOTIFICATION= false;

    public static final String KEY_INTERVAL_CONTOROLLER_VIEW_CONTENTS = "IntervalMovieControllerViewInContents";
    public static final String KEY_INTERVAL_CONTOROLLER_VIEW_AD = "IntervalMovieControllerViewInAd";
    public static final String KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD = "AllowHideMovieControllerViewInAd";
    private static final int DEFAULT_INTERVAL_CONTOROLLER_VIEW_CONTENTS = 4000;
    private static final int DEFAULT_INTERVAL_CONTOROLLER_VIEW_AD = 4000;
    private static final boolean DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD = true;

    public static final String KEY_FIRST_ACTION_QUERY_KEY = "FirstActionQueryKey";

    public static final String KEY_CUSTOM_USER_AGENT_ENABLED = "CustomUserAgentEnabled";

    public static final long THRESHOLD_RESET_PLAYBACKRATE = 30 * 1000;


    /** Global values **/
    public static final String APPLICATION_THEME_COLOR = "ApplicationThemeColor";
    public static final String APPLICATION_TEXT_THEME_COLOR = "ApplicationTextThemeColor";
    public static final String SIDEMENU_BACKGROUND_COLOR = "SideMenuBgColor";
    public static final String SIDEMENU_BACKGROUND_COLOR_CHECKED = "SideMenuBgColorChecked";
    public static final String SIDEMENU_TITLE_COLOR = "SideMenuTitleColor";
    public static final String SIDEMENU_TITLE_COLOR_CHECKED = "SideMenuTitleColorChecked";
    public static final String SIDEMENU_THUMB_COLOR = "SideMenuThumbColor";
    public static final String SIDEMENU_THUMB_COLOR_CHECKED = "SideMenuThumbColorChecked";
    public static final String KEY_PLAYER_TITLE_FONT_COLOR = "PlayerTitleFontColor";

    /* Local play resume playback */
    public static final String KEY_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK = "EnableLocalPlayResumePlayback";
    private static final boolean DEFAULT_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK = true;


    public static final String KEY_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG = "ShowLocalPlayResumePlaybackDialog";
    private static final boolean DEFAULT_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG = false;

    /* Background Playback Initial Status */
    public static final String KEY_BACKGROUND_PLAYBACK_INITIAL_VALUE = "BackgroundPlaybackInitialValue";
    private static final boolean DEFAULT_BACKGROUND_PLAYBACK_INITIAL_VALUE = false;


    private static final boolean DEFAULT_ENABLE_BACKGROUND_PLAYBACK = false;
    private static final boolean DEFAULT_ENABLE_GOOGLE_ANALYTICS = false;

    /* Advertisement with IMA */
    public static final String KEY_USE_IMA = "UseIMA";
    private static final boolean DEFAULT_USE_IMA = false;


    /**
     * Maps a remote JSON name to the local key it overwrites. fromJson ignores every remote name
     * not in this map, so a new remotely configurable setting needs an entry in the constructor.
     */
    private final Map<String, String> mConfigurableKey = new HashMap<>();

    /**
     * Created lazily by getInstance. The static getters read this field directly and treat null as
     * "use the default".
     */
    private static RemoteEnv sInstance;

    public interface RemoteEnvListener {
        void onCompletion(int statusCode, Exception e);
    }

    /**
     * Shared settings store. Values are String, Double (every JSON number, integers included),
     * Boolean, List<Double> from loadDefault, or null when the remote JSON sends null for a
     * configurable key.
     */
    private final Map<String, Object> mMap = new HashMap<>();

    /**
     * Set by cancelLoad and reset at the start of each loadRemoteEnv, so an earlier cancel does
     * not silence a new load. Both loadRemoteEnv callbacks check it, so after a 401 the remaining
     * callback neither parses nor notifies.
     */
    private boolean mCancel = false;

    /**
     * Fills mConfigurableKey once. Because the map is final, the remote-to-local mapping stays
     * fixed for the singleton's life.
     */
    private RemoteEnv() {
        // configurable config
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER, KEY_WVDRMSERVER_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER2, KEY_WVDRMSERVER_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVPORTALKEY, KEY_WVPORTALKEY);
        mConfigurableKey.put(REMOTE_ENV_KEY_HOMEPAGE_URL, KEY_MAINWEBVIEW_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGIN_URL, KEY_LOGIN_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_DELAPI, KEY_DELETENOTIFY_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGAPI, KEY_TRACK_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_METAAPI, KEY_META_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI, KEY_TICKET_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI2, KEY_TICKET_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTRECEIVERCONFIG, KEY_CAST_RECEIVERCONFIG_API);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTMEDIAINFO, KEY_CAST_MEDIAINFO_API);
        mConfigurableKey.put(REMOTE_ENV_KEY_AKAMAI_MEDIAANALYTICS_CONFIG, KEY_AKAMAI_MEDIAANALYTICS_CONFIG);
    }

    /**
     * Reads the bundled defaults into the singleton and returns it. Calling it after loadRemoteEnv
     * would overwrite remote values with bundled ones for every key the resource contains, so it
     * belongs before the remote load.
     */
    public static RemoteEnv createInstance(Context context) {
        getInstance().loadDefault(context);
        return sInstance;
    }

    /**
     * The first call creates an empty store. Getters keep returning defaults until loadDefault or
     * fromJson fills it.
     */
    public static RemoteEnv getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteEnv();
        }
        return sInstance;
    }

    private void dump() {
        for (String key : mMap.keySet()) {
            Log.d(TAG, key + ": " + mMap.get(key) + " (" + mMap.get(key).getClass().getSimpleName() + ")");
        }
    }

    /**
     * Reads the raw resource named "application" as a UTF-8 JSON object and puts each top-level
     * scalar into mMap under its own name, overwriting earlier values. Unlike fromJson, it accepts
     * any key, not only configurable ones.
     */
    public void loadDefault(Context context) {
        InputStream in = ResourceUtils.openInputStreamFromRawResource(context, "application");
        if (in == null) {
            // A missing resource is treated as a fatal setup error, whereas malformed content is
            // only logged.
            throw new IllegalStateException("Raw Resource was not found: application");
        }
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // A root that is not an object leaves mMap unchanged.
            if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return;
            }
            jsonReader.beginObject();
            for (; jsonReader.hasNext();) {
                final String name = jsonReader.nextName();
                final JsonToken token = jsonReader.peek();
                switch (token) {
                    case STRING:
                        mMap.put(name, jsonReader.nextString());
                        break;
                    case NUMBER:
                        // Every number is stored as Double, so an integer such as 4000 becomes
                        // 4000.0. getLong and the int getters cast it back.
                        mMap.put(name, jsonReader.nextDouble());
                        break;
                    case BOOLEAN:
                        mMap.put(name, jsonReader.nextBoolean());
                        break;
                    case BEGIN_ARRAY:
                        // Arrays are read as number lists; for example [0.5, 1.0, 1.5] becomes the
                        // List<Double> that getPlaybackRates consumes. An element that is not a
                        // number throws, and the catch below then stops parsing, so later keys
                        // stay unloaded.
                        final List<Double> list = new ArrayList<>();
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            list.add(jsonReader.nextDouble());
                        }
                        jsonReader.endArray();
                        mMap.put(name, list);
                        break;
                    default:
                        // Objects and JSON null are skipped, so such keys stay absent and their
                        // getters use their defaults.
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
        } catch (final Exception e) {
            // Any failure is logged and swallowed. Keys stored before the failure remain in mMap.
            Log.e(TAG, "Failed to parse JSON", e);
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Only sets the flag. It does not stop requests in flight; it makes their callbacks ignore the
     * results.
     */
    public void cancelLoad() {
        mCancel = true;
    }

    /**
     * Starts up to two requests: the environment API, and the init parameters' remote params when
     * the start parameter carries a remoteParamsUrl. The listener fires from whichever request
     * finishes second, with that request's status and exception. A 401 from either request cancels
     * the other and notifies at once.
     */
    public void loadRemoteEnv(final Context context, final PlayerStartParam playerStartParam, final RemoteEnvListener listener) {
        // stats[0] marks the params request done and stats[1] the environment request. An array is
        // used because both anonymous callbacks capture it, and captured locals must be
        // effectively final while these flags still need to change.
        final boolean stats[] = new boolean[2];

        // clear
        mCancel = false;

        HttpTraffic traffic = new HttpTraffic() {
            @Override
            protected String getUrl() {
                // An explicit url already set on the traffic object wins. Otherwise the
                // EnvironmentURL setting is used, which only the bundled defaults can supply,
                // because fromJson never maps to that key.
                final String url;
                if (!TextUtils.isEmpty(this.url)) {
                    url = this.url;
                } else {
                    url = getEnvironmentApi();
                }

                // With no URL configured this returns null, leaving the request without a target.
                if (url == null) {
                    return null;
                }
                final Uri.Builder builder = Uri.parse(url).buildUpon();
                // The session id is appended as a query parameter named by getSessionName ("sid"
                // unless configured), giving for example ?sid=<id>. It is omitted when the id is
                // empty.
                final String sessionId = SessionIdManager.getSessionId(context);
                if (!TextUtils.isEmpty(sessionId)) {
                    builder.appendQueryParameter(getSessionName(), sessionId);
                }

                return builder.toString();
            }
        };

        if (playerStartParam != null && playerStartParam.initParam != null && playerStartParam.initParam.remoteParamsUrl != null) {
            playerStartParam.initParam.parseRemoteParams(playerStartParam.initParam.remoteParamsUrl,
                    new InitParam.RemoteParamsCompletionListener() {
                        @Override
                        public void onComplete(InitParam value, int statusCode, Exception e) {
                            Log.enter(TAG, "onComplete");
                            // Marked done before the cancel check, so the environment callback can
                            // tell this request has settled even when the results are ignored.
                            stats[0] = true;
                            if (!mCancel) {
                                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    Log.d(TAG, "remoteParamsUrl loaded status:401");
                                    // Sets mCancel first, so if the environment callback arrives
                                    // later it neither parses nor notifies a second time.
                                    cancelLoad();
                                    if (traffic != null) {
                                        traffic.cancel();
                                    }
                                    if (listener != null) {
                                        listener.onCompletion(statusCode, e);
                                    }
                                } else {
                                    // Runs on every non-401 result, failures included, before the
                                    // both-finished check.
                                    playerStartParam.updateAssetPath();

                                    // both requests have finished
                                    if (stats[0] & stats[1] && listener != null) {
                                        // Notifies only when the environment request has also
                                        // finished. Using & on two booleans gives the same result
                                        // as && here.
                                        listener.onCompletion(statusCode, e);
                                    }
                                }
                            }
                        }
                    });
        } else {
            // With no remote params to wait for, this request counts as done up front, and the
            // environment callback alone completes the load.
            stats[0] = true;
        }

        traffic.dumpSize = 1000;
        traffic.sendRequest(new HttpClient.Listener<HttpTraffic>() {
            @Override
            public void onResponse(HttpTraffic value, int statusCode, Exception e) {
                Log.enter(TAG, "onResponse");
                // Marked done before the cancel check, mirroring the params callback.
                stats[1] = true;
                if (!mCancel) {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        Log.d(TAG, "remoteEnv loaded status:401");
                        cancelLoad();
                        // Cancels the params request so its completion does not report later.
                        // mCancel already blocks that callback as well.
                        if (playerStartParam != null && playerStartParam.initParam != null) {
                            playerStartParam.initParam.loadCancel();
                        }
                        if (listener != null) {
                            listener.onCompletion(statusCode, e);
                        }
                    } else {
                        // Only a 200 response is merged into the store. Other statuses skip
                        // parsing but still count as finished and are passed to the listener.
                        if (statusCode == HttpURLConnection.HTTP_OK) {
                            final String response = value.getStringFromResponse();
                            // The return value is not used. An empty body returns null without
                            // changing anything.
                            fromJson(response);
                        }

                        // both requests have finished
                        if (stats[0] & stats[1] && listener != null) {
                            // Reached only when the params request has also finished, or was never
                            // started.
                            listener.onCompletion(statusCode, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Null or empty text returns null without touching mMap. Otherwise it returns the result of
     * the Reader overload.
     */
    public RemoteEnv fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return fromJson(new StringReader(json));
    }

    /**
     * Merges a remote JSON object into mMap, but only for names in mConfigurableKey, each stored
     * under its mapped local key; for example "ticketapi" with a string value updates WvTicketURL.
     * Returns null for a root that is not an object, and this otherwise, even when parsing stopped
     * partway.
     */
    public RemoteEnv fromJson(final Reader reader) {
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(reader);
            if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return null;
            }
            jsonReader.beginObject();
            for (; jsonReader.hasNext();) {
                final String name = jsonReader.nextName();
                final JsonToken token = jsonReader.peek();
                if (mConfigurableKey.containsKey(name)) {
                    final String key = mConfigurableKey.get(name);
                    Object value = null;
                    switch (token) {
                        case STRING:
                            value = jsonReader.nextString();
                            break;
                        case NUMBER:
                            value = jsonReader.nextDouble();
                            break;
                        case BOOLEAN:
                            value = jsonReader.nextBoolean();
                            break;
                        case NULL:
                            // A JSON null stores null under the key. The key then counts as
                            // present, but every typed getter falls back to its default because
                            // null matches no type.
                            jsonReader.nextNull();
                            break;
                        default:
                            jsonReader.skipValue();
                            // Arrays and objects are skipped and leave the stored value as it was.
                            // The continue bypasses the put below.
                            continue;
                    }
                    mMap.put(key, value);
                    Log.d(TAG, "##### Updating " + key + " with value=" + value);
                } else {
                    // Names outside the configurable set must still be consumed so the reader
                    // stays positioned on the next name.
                    Log.d(TAG, "##### Skipping value: key=" + name);
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (final IOException e) {
            // Only IOException, which includes malformed JSON, is caught here. Values merged
            // before the error remain.
            Log.e(TAG, "Failed to parse JSON", e);
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return this;
    }

    /**
     * Returns false when the singleton does not exist, so every getter returns its default before
     * the store is created.
     */
    private static boolean containsKey(String key) {
        if (sInstance != null && sInstance.mMap != null) {
            return sInstance.mMap.containsKey(key);
        }
        return false;
    }

    /**
     * Returns the stored value only when it is a String. A number, boolean, null or missing key
     * yields defValue.
     */
    public static String getString(String key, String defValue) {
        String val = defValue;
        if (containsKey(key)) {
            Object obj = sInstance.mMap.get(key);
            if (obj instanceof String) {
                val = (String) obj;
            }
        }
        return val;
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Same type rule as getString: only a JSON boolean counts, and a stored string "true" yields
     * defValue.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        boolean val = defValue;
        if (containsKey(key)) {
            Object obj = sInstance.mMap.get(key);
            if (obj instanceof Boolean) {
                val = (boolean) obj;
            }
        }
        return val;
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Reads through getDouble and truncates toward zero, so 4.9 becomes 4 and -0.5 becomes 0.
     */
    public static long getLong(String key, long defValue) {
        return (long) getDouble(key, defValue);
    }

    public static double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    /**
     * Only Double values count, which covers every number that loadDefault and fromJson store.
     */
    public static double getDouble(String key, double defValue) {
        double val = defValue;
        if (containsKey(key)) {
            Object obj = sInstance.mMap.get(key);
            if (obj instanceof Double) {
                val = (double) obj;
            }
        }
        return val;
    }

    /**
     * EnvironmentURL has no remote mapping, so only the bundled resource sets it.
     */
    public static String getEnvironmentApi() {
        return getString(KEY_ENVIRONMENT_URL);
    }


    public static String getWvDrmServerUrl() {
        return getString(KEY_WVDRMSERVER_URL);
    }

    public static String getWvDrmServerUrl2() {
        return getString(KEY_WVDRMSERVER_URL2);
    }

    public static String getWvPortalKey() {
        // Returns the placeholder portal key when nothing is configured.
        return getString(KEY_WVPORTALKEY, DEFAULT_WV_PORTAL_KEY);
    }

    public static String getHomePageUrl() {
        return getString(KEY_MAINWEBVIEW_URL);
    }

    public static String getLoginPageUrl() {
        return getString(KEY_LOGIN_URL);
    }

    public static String getLogApi() {
        return getString(KEY_TRACK_URL);
    }

    public static String getMetaApi() {
        return getString(KEY_META_URL);
    }

    public static String getDeleteApi() {
        return getString(KEY_DELETENOTIFY_URL);
    }

    public static String getTicketApi() {
        return getString(KEY_TICKET_URL);
    }

    public static String getTicketApi2() {
        return getString(KEY_TICKET_URL2);
    }

    public static String getCastAppId() {
        return getString(KEY_CAST_APPID);
    }

    public static String getCastReceiverConfig() {
        return getString(KEY_CAST_RECEIVERCONFIG_API);
    }

    public static String getCastMediaInfo() {
        return getString(KEY_CAST_MEDIAINFO_API);
    }

    public static String getSessionDomain() {
        return getString(KEY_SESSION_DOMAIN);
    }

    public static String getSessionName() {
        // Also names the session query parameter added in loadRemoteEnv.
        return getString(KEY_SESSION_NAME, DEFAULT_SESSION_NAME);
    }

    public static String getSessionPath() {
        return getString(KEY_SESSION_PATH);
    }

    public static boolean enableDownloadWhen3G() {
        // Defaults to true when unset, unlike most flags here.
        return getBoolean(KEY_ENABLE_DOWNLOAD_WHAN_3G, Boolean.TRUE);
    }

    public static boolean enableBackgroundPlayback() {
        return getBoolean(KEY_ENABLE_BACKGROUND_PLAYBACK, DEFAULT_ENABLE_BACKGROUND_PLAYBACK);
    }

    public static boolean enableGoogleAnalytics() {
        return getBoolean(KEY_ENABLE_GOOGLE_ANALYTICS, DEFAULT_ENABLE_GOOGLE_ANALYTICS);
    }

    public static String getTrackingId() {
        // DEFAULT_TRACKING_ID is null, so this returns null when unset.
        return getString(KEY_TRACKING_ID, DEFAULT_TRACKING_ID);
    }

    public static boolean isStreamingOnly() {
        // Streaming-only is assumed true when unset.
        return getBoolean(KEY_STREAMING_ONLY, true);
    }

    public static boolean isAllowGoogleCast() {
        // Uses the one-argument getBoolean, so it is false when unset, as are the three getters
        // below.
        return getBoolean(KEY_CAST_FEATURE_ENABLED);
    }

    public static boolean isCustomUserAgentEnabled() {
        return getBoolean(KEY_CUSTOM_USER_AGENT_ENABLED);
    }

    public static boolean isAllowScreenMirroringHdmi() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_HDMI);
    }

    public static boolean isAllowScreenMirroringMiracast() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_MIRACAST);
    }

    public static boolean isAllowResetMidRollStatus() {
        // Defaults to true when unset.
        return getBoolean(KEY_ALLOW_RESET_MIDROLL_STATUS, true);
    }

    public static boolean isAllowAdvertisingId() {
        return getBoolean(KEY_ALLOW_ADVERTISING_ID, DEFAULT_ALLOW_ADVERTISING_ID);
    }

    /**
     * Prefers SkipBackwardSeconds, and uses the older SeekOffsetSecondsLeftSwipe value only when
     * the new key is entirely absent; that old value itself defaults to 15. Any result outside
     * 0..999 becomes 15. For example, a missing new key with the old key at 1200 gives 1200, then
     * 15. A new key of 30 gives 30 regardless of the old key.
     */
    public static long getSkipBackwardSeconds() {
        long newValue = getLong(KEY_SKIP_BACKWARD_SECONDS, DEFAULT_SKIP_BACKWARD_SECONDS);
        long oldValue = getLong(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE, DEFAULT_SKIP_BACKWARD_SECONDS);
        // This tests presence, not type. A new key stored as a string still counts as present, so
        // getLong's default of 15 is used rather than the old key.
        if (!RemoteEnv.containsKey(KEY_SKIP_BACKWARD_SECONDS)) {
            // null, use old key value (for compatibility)
            newValue = oldValue;
        }
        if (newValue < 0 || 999 < newValue) {
            // invalid, use default value
            newValue = DEFAULT_SKIP_BACKWARD_SECONDS;
        }
        return newValue;
    }

    /**
     * Same rules as getSkipBackwardSeconds, using SkipForwardSeconds, SeekOffsetSecondsRightSwipe
     * and a default of 45. For example, only the old key set to 10 gives 10, and only the new key
     * set to 1000 gives 45.
     */
    public static long getSkipForwardSeconds() {
        long newValue = getLong(KEY_SKIP_FORWARD_SECONDS, DEFAULT_SKIP_FORWARD_SECONDS);
        long oldValue = getLong(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE, DEFAULT_SKIP_FORWARD_SECONDS);
        if (!RemoteEnv.containsKey(KEY_SKIP_FORWARD_SECONDS)) {
            // null, use old key value (for compatibility)
            newValue = oldValue;
        }
        if (newValue < 0 || 999 < newValue) {
            // invalid, use default value
            newValue = DEFAULT_SKIP_FORWARD_SECONDS;
        }
        return newValue;
    }

    /**
     * Always false on Android TV. Otherwise it is true for type 2 or 3. Type 1, an unset key (read
     * as 0), or any other number gives false.
     */
    public static boolean allowSeekWithButton(Context context) {
        boolean allowSeekWithButton = false;
        if (!UiManagerHelper.isAndroidTv(context)) {
            // The stored Double is truncated to long and then to int, so 2.7 selects
            // SKIP_WITH_BUTTON.
            switch ((int) RemoteEnv.getLong(SKIP_OPERATION_TYPE)) {
                case SKIP_WITH_SWIPE_AND_BUTTON:
                    allowSeekWithButton = true;
                    break;
                case SKIP_WITH_BUTTON:
                    allowSeekWithButton = true;
                    break;
                case SKIP_WITH_SWIPE:
                default:
                    allowSeekWithButton = false;
                    break;
            }
        }
        return allowSeekWithButton;
    }

    /**
     * Has no Android TV check, unlike the button test. Returns false only for type 2; types 1 and
     * 3, an unset key and unknown values all give true.
     */
    public static boolean allowSeekWithSwipe() {
        boolean allowSeekWithSwipe = true;
        switch ((int) RemoteEnv.getLong(SKIP_OPERATION_TYPE)) {
            case SKIP_WITH_SWIPE_AND_BUTTON:
                allowSeekWithSwipe = true;
                break;
            case SKIP_WITH_BUTTON:
                allowSeekWithSwipe = false;
                break;
            case SKIP_WITH_SWIPE:
            default:
                allowSeekWithSwipe = true;
                break;
        }
        return allowSeekWithSwipe;
    }

    /**
     * Truncated to int. The long-to-int cast keeps only the low 32 bits, so a number beyond int
     * range wraps.
     */
    public static int getRewindPeriodIfSeekEndByMp4() {
        return (int) RemoteEnv.getLong(KEY_REWIND_PERIOD_IF_SEEK_END_MP4, DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4);
    }

    public static int getRewindPeriodIfSeekEndByHls() {
        return (int) RemoteEnv.getLong(KEY_REWIND_PERIOD_IF_SEEK_END_HLS, DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS);
    }

    public static int getRewindPeriodIfSeekEndByWvm() {
        return (int) RemoteEnv.getLong(KEY_REWIND_PERIOD_IF_SEEK_END_WVM, DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM);
    }

    public static int getRewindPeriodIfSeekEndByDash() {
        return (int) RemoteEnv.getLong(KEY_REWIND_PERIOD_IF_SEEK_END_DASH, DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH);
    }

    public static int getRewindPeriodIfSeekEndByOther() {
        return (int) RemoteEnv.getLong(KEY_REWIND_PERIOD_IF_SEEK_END_OTHER, DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER);
    }

    public static String getLaunchUriScheme() {
        return RemoteEnv.getString(KEY_LAUNCH_URI_SCHEME);
    }

    /**
     * Picks the SSL flag by mode and then by media type. In streaming mode, a media type outside
     * the four listed keeps true. In download mode, an unlisted type gives false. Playlist mode
     * uses one setting for every type, and any other mode returns true.
     */
    public static boolean useSslProtocolMediaStreaming(final PlayerStartParam startParam) {
        boolean useSsl = true;
        switch (startParam.getMode()) {
            case STREAMING:
                switch (startParam.getMediaType()) {
                    case WVM:
                        useSsl = getBoolean(KEY_USE_SSL_WVM_STREAMING, DEFAULT_USE_SSL_WVM_STREAMING);
                        break;
                    case HLS:
                        useSsl = getBoolean(KEY_USE_SSL_HLS_STREAMING, DEFAULT_USE_SSL_HLS_STREAMING);
                        break;
                    case MP4:
                        useSsl = getBoolean(KEY_USE_SSL_MP4_STREAMING, DEFAULT_USE_SSL_MP4_STREAMING);
                        break;
                    case DASH:
                        useSsl = getBoolean(KEY_USE_SSL_DASH_STREAMING, DEFAULT_USE_SSL_DASH_STREAMING);
                        break;
                }
                break;
            case PLAYLIST:
                // Playlist mode ignores the media type entirely.
                useSsl = getBoolean(KEY_USE_SSL_PLAYLIST_DOWNLOAD, DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD);
                break;
            case DOWNLOAD:
                switch (startParam.getMediaType()) {
                    case WVM:
                        useSsl = getBoolean(KEY_USE_SSL_WVM_DOWNLOAD, DEFAULT_USE_SSL_WVM_DOWNLOAD);
                        break;
                    case HLS:
                        useSsl = getBoolean(KEY_USE_SSL_HLS_DOWNLOAD, DEFAULT_USE_SSL_HLS_DOWNLOAD);
                        break;
                    case MP4:
                        useSsl = getBoolean(KEY_USE_SSL_MP4_DOWNLOAD, DEFAULT_USE_SSL_MP4_DOWNLOAD);
                        break;
                    case DASH:
                        useSsl = getBoolean(KEY_USE_SSL_DASH_DOWNLOAD, DEFAULT_USE_SSL_DASH_DOWNLOAD);
                        break;
                    default:
                        useSsl = false;
                        break;
                }
                break;
        }
        return useSsl;
    }


    public static String getLogUploadUrl() {
        return RemoteEnv.getString(KEY_LOG_UPLOAD_URL);
    }

    public static String getAkamaiMediaAnalyticsConfig() {
        return getString(KEY_AKAMAI_MEDIAANALYTICS_CONFIG);
    }

    /**
     * Matching is case-insensitive. "all" or "none" gives unspecified, while "portrait" and
     * "landscape" give their constants. An unset, empty or unrecognized value, such as "Reverse",
     * falls back to portrait.
     */
    public static int getAppFixedOrientation() {
        int orientation = DEFAULT_APP_FIXED_ORIENTATION;
        final String orientationVal = getString(RemoteEnv.KEY_APP_FIXED_ORIENTATION);
        if (!TextUtils.isEmpty(orientationVal)) {
            if ("all".equals(orientationVal.toLowerCase()) || "none".equals(orientationVal.toLowerCase())) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            } else if ("portrait".equals(orientationVal.toLowerCase())) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if ("landscape".equals(orientationVal.toLowerCase())) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    public static boolean isAvailableEnlargementFunc() {
        return RemoteEnv.getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC, DEFAULT_AVAILABLE_ENLARGEMENT_FUNC);
    }

    public static boolean isAvailableEnlargementFuncAdvertisement() {
        return RemoteEnv.getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT, DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT);
    }

    public static boolean isAllowNotification() {
        return RemoteEnv.getBoolean(KEY_ALLOW_NOTIFICATION, DEFAULT_ALLOW_NOTIFICATION);
    }

    /**
     * Returns a boxed Long, 1000 when unset.
     */
    public static Long getIntervalSplashScreen() {
        return RemoteEnv.getLong(INTERVAL_SPLASH_SCREEN, DEFAULT_INTERVAL_SPLASH_SCREEN);
    }

    /**
     * Returns null unless a list is stored under Playbackrates. The list is cast unchecked to
     * List<Double>, which holds for lists built by loadDefault, and is then passed to
     * PlaybackRate.validationCheckForPlaybackrates, whose result is returned.
     */
    @SuppressWarnings("unchecked")
    public static List<Float> getPlaybackRates() {
        if (sInstance == null || sInstance.mMap == null) {
            return DEFAULT_PLAYBACK_RATE;
        } else if (!sInstance.mMap.containsKey(KEY_PLAYBACK_RATE)) {
            return DEFAULT_PLAYBACK_RATE;
        } else {
            Object obj = sInstance.mMap.get(KEY_PLAYBACK_RATE);
            // Playbackrates has no remote mapping, so any list found here came from the bundled
            // resource.
            if (obj == null || !(obj instanceof List)) {
                return DEFAULT_PLAYBACK_RATE;
            } else {
                List<Double> list = (List<Double>) obj;
                return PlaybackRate.validationCheckForPlaybackrates(list);
            }
        }
    }

    /**
     * Falls back to the default color when there is no singleton, the key is missing, or the
     * stored string is empty.
     */
    public static String getHaloColor() {
        if (sInstance == null || sInstance.mMap == null) {
            return DEFAULT_LIVE_BUTTON_HALO_COLOR;
        }
        if (!sInstance.mMap.containsKey(KEY_LIVE_BUTTON_HALO_COLOR) || getString(KEY_LIVE_BUTTON_HALO_COLOR).isEmpty()) {
            return DEFAULT_LIVE_BUTTON_HALO_COLOR;
        } else {
            return getString(KEY_LIVE_BUTTON_HALO_COLOR);
        }
    }

    /**
     * Returns the fallback color regardless of configuration.
     */
    public static String getDefaultHaloColor() {
        return DEFAULT_LIVE_BUTTON_HALO_COLOR;
    }

    /**
     * Truncated to int, and 4000 when unset; the method below uses the same default.
     */
    public static int getIntervalMovieControllerViewInContents() {
        return (int) getLong(KEY_INTERVAL_CONTOROLLER_VIEW_CONTENTS, DEFAULT_INTERVAL_CONTOROLLER_VIEW_CONTENTS);
    }

    public static int getIntervalMovieControllerViewInAd() {
        return (int) getLong(KEY_INTERVAL_CONTOROLLER_VIEW_AD, DEFAULT_INTERVAL_CONTOROLLER_VIEW_AD);
    }

    public static boolean isAllowHideMovieControllerViewInAd() {
        return getBoolean(KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD, DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD);
    }

    public static boolean isUseIMA() {
        return getBoolean(KEY_USE_IMA, DEFAULT_USE_IMA);
    }

    /**
     * Parses as (supported && not TV) ? enableBackgroundPlayback() : false, because the
     * conditional operator binds looser than &&. The stored setting therefore matters only on
     * supported devices that are not Android TV.
     */
    public static boolean isShowBGPlaybackSwitch(Context context) {
        return AppOption.isBackgroundPlaybackSupported() && !UiManagerHelper.isAndroidTv(context)
                ? RemoteEnv.enableBackgroundPlayback() : false;
    }

    private static final String DEFAULT_TRACKING_ID = null;

    private static final String DEFAULT_FIRST_ACTION_QUERY_KEY = null;

    @Nullable
    public static String getFirstActionQueryKey() {
        return getString(KEY_FIRST_ACTION_QUERY_KEY, DEFAULT_FIRST_ACTION_QUERY_KEY);
    }

    public static boolean getBackgroundPlaybackInitialValue() {
        return getBoolean(KEY_BACKGROUND_PLAYBACK_INITIAL_VALUE, DEFAULT_BACKGROUND_PLAYBACK_INITIAL_VALUE);
    }

    /**
     * Defaults to true, while the resume-dialog flag below defaults to false.
     */
    public static boolean enableLocalPlayResumePayback() {
        return getBoolean(KEY_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK, DEFAULT_ENABLE_LOCAL_PLAY_RESUME_PLAYBACK);
    }

    public static boolean isShowLocalPlayResumePlaybackDialog() {
        return getBoolean(KEY_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG, DEFAULT_SHOW_LOCAL_PLAY_RESUME_PLAYBACK_DIALOG);
    }
}
