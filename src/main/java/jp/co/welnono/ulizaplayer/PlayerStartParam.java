/*
 * Turns a player-launch URI into the start parameters used for playback. The constructor keeps an
 * untouched copy of the URI, reads its query parameters in setupStartParam, and then builds the
 * playback asset path with coordinateUri. When initParam reports that it has parameters, most
 * getters read from it; otherwise they read the individual query fields, which are only filled in
 * that case. The mode and media type come from the scheme, host and path of the original URI, not
 * from the rewritten asset path.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class PlayerStartParam {

    private static final boolean DO_MERGE = false;

    /**
     * Set in setupStartParam. Its isExistParams() result picks the source for most getters, so it
     * must exist before any of them is called.
     */
    public InitParam      initParam;

    private static final String PROTOCOL_HTTP_OVER_SSL = "https";
    private static final String PROTOCOL_HTTP = "http";
    private static final String HLS_FILE_EXTENSION  = ".m3u8";
    private static final String WVM_FILE_EXTENSION  = ".wvm";
    private static final String PLAYLIST_FILE_EXTENSION  = ".json";
    private static final String MP4_FILE_EXTENSION  = ".mp4";
    private static final String DASH_FILE_EXTENSION = ".mpd";

    public static final String PARAM_KEY_MODE                       = "mode";
    public static final String PARAM_KEY_SID                        = "sid";

    public static final String PARAM_KEY_PROTOCOL                   = "protocol";
    public static final String PARAM_KEY_WVSTREAMID                 = "wvstreamid";
    public static final String PARAM_KEY_DEVICE_ID                  = "deviceid";
    public static final String PARAM_KEY_CASTVIDEOID                = "castvideoid";
    public static final String PARAM_KEY_TICKET                     = "ticket";
    public static final String PARAM_KEY_START                      = "start";
    public static final String PARAM_KEY_CLOSE_PLAYER               = "closeplayer";
    public  static final String PARAM_KEY_BEACON_PARAMS             = "beaconparams";
    public static final String PARAM_KEY_PLAYER_CTRL_MASK           = "playercontrol";
    public static final String PARAM_KEY_VIDEO_QUERY                = "videoquery";
    public static final String PARAM_KEY_PLAYBACKRATE               = "playbackrates";
    public static final String PARAM_KEY_PANORAMA_PARAM             = "panorama";
    public static final String PARAM_KEY_AKAMAI_MEDIAANALYTICS_PARAMS = "akamaimediaanalytics";
    public static final String PARAM_KEY_ANALYTICS_GA_PARAMS        = "googleanalytics";
    public static final String PARAM_KEY_SEEK_PREVIEW_PARAMS        = "seekpreview";
    public static final String PARAM_KEY_EXTERNAL_VIEW_START_PARAMS = "extviewparams";
    public static final String PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK = "disablebackgroundplayback";

    // advertising keys
    public static final String PARAM_KEY_AD_TYPE                    = "adtype";
    public static final String PARAM_KEY_AD_URI                     = "aduri";
    public static final String PARAM_KEY_AD_MIDROLL_MAX             = "midrollmax";

    public static final String PARAM_KEY_TITLE                      = "title";

    public static final String PARAM_KEY_OVERLAY_WEBVIEW_PARAM      = "overlaywebview";

    public static final String PARAM_KEY_SUBTITLE                   = "subtitle";

    public enum Mode {
        UNKNOWN,
        DOWNLOAD,
        STREAMING,
        LOCALFILE,
        PLAYLIST,
    }
    public static final String MODE_KEY_DOWNLOAD = "download";
    public static final String MODE_KEY_STREAMING = "streaming";

    public enum MediaType {
        UNKNOWN,
        WVM,
        HLS,
        MP4,
        DASH,
    }

    private static final String TAG = PlayerStartParam.class.getSimpleName();

    /**
     * Read by getMediaType, isPlayListUrl and resolveMode, so the rewrites made to mAssetPath
     * never change the detected mode or media type.
     */
    private final Uri mOriginalUri;

    /**
     * Once clearPanoramaParam sets this, getPanoramaParam returns null whichever source holds the
     * data, and nothing here resets it.
     */
    private boolean mPanoramaParamCleared = false;
    /**
     * Built in the constructor and rebuilt in place by updateAssetPath; getAssetPath turns it into
     * a string.
     */
    private Uri.Builder mAssetPath = null;

    private String mMode        = null;
    private String mLaunchType  = null;
    private String mSid         = null;
    private String mVideoId     = null;
    private String mProtocol    = null;
    private String mCastVideoId = null;
    private String mDeviceId;
    private String mTicket      = null;
    private String mStart;
    private String mTitle       = null;
    private String mVideoQuery  = null;
    private String mClosePlayer;
    private String mDisableBackgroundPlayback;
    private JSONObject mPlaybackRates = null;
    private JSONObject mAdQueryParams = null;
    private String mBeaconPresetParams = null;
    private String mPlayerCtrlMask  = null;
    private String mExternalViewStartParams  = null;
    private JSONObject mOverlayWebViewParam = null;
    private JSONObject mPanoramaParam = null;
    private JSONObject mAkamaiCustomData;
    private JSONObject mAnalytiscGaCustomData;
    private JSONObject mSeekPreviewParams;
    private JSONObject mSubtitleParams;

    /**
     * The uri must not be null, because buildUpon is called on it before setupStartParam's own
     * null check.
     */
    public PlayerStartParam(Uri uri) {
        mOriginalUri = uri.buildUpon().build();
        // This must come before coordinateUri, since getProtocol and getVideoQuery read initParam,
        // which is only created here.
        setupStartParam(uri);
        mAssetPath = coordinateUri(uri, this.getVideoQuery());
    }

    private Uri.Builder coordinateUri(Uri uri, String videoQuery) {
        Uri.Builder builder;

        if (uri.getHost() == null) {
            builder = new Uri.Builder()
                .encodedPath(uri.getPath());
        } else {
            String protocol = getProtocol();
            // Only the exact lowercase "http" or "https" is kept; null, "HTTPS" or "ftp" fall back
            // to the choice made by RemoteEnv for this parameter set.
            if (protocol == null || !protocol.matches("^https?$")) {
                if (RemoteEnv.useSslProtocolMediaStreaming(this)) {
                    protocol = PROTOCOL_HTTP_OVER_SSL;
                } else {
                    protocol = PROTOCOL_HTTP;
                }
            }

            builder = uri.buildUpon()
                .scheme(protocol)
                .clearQuery()
                .encodedQuery(videoQuery)
                .fragment(null);
        }

        return builder;
    }

    public Uri getOriginalUri() {
        return mOriginalUri;
    }

    public String getAssetPath() {
        return mAssetPath.toString();
    }

    /**
     * Matches the lowercased original path by suffix, so "/v/A.M3U8" gives HLS. A ".json"
     * playlist, or any other ending, gives UNKNOWN.
     */
    public MediaType getMediaType() {
        MediaType mediaType = MediaType.UNKNOWN;

        if ((mOriginalUri == null) || TextUtils.isEmpty(mOriginalUri.getPath())) {
            return mediaType;
        }

        String path = mOriginalUri.getPath().toLowerCase();
        if (path.endsWith(WVM_FILE_EXTENSION)) {
            mediaType = MediaType.WVM;
        } else if (path.endsWith(HLS_FILE_EXTENSION)) {
            mediaType = MediaType.HLS;
        } else if (path.endsWith(MP4_FILE_EXTENSION)) {
            mediaType = MediaType.MP4;
        } else if (path.endsWith(DASH_FILE_EXTENSION)) {
            mediaType = MediaType.DASH;
        }

        return mediaType;
    }

    private void setupStartParam(Uri uri) {
        Log.enter(TAG, "setupStartParam", "uri=" + uri);

        if (uri != null) {
            // The mode, sid and wvstreamid values are read whether or not initParam has
            // parameters, and getMode, getSid and getVideoId always use them.
            mMode = uri.getQueryParameter(PARAM_KEY_MODE);
            mSid = uri.getQueryParameter(PARAM_KEY_SID);
            mVideoId = uri.getQueryParameter(PARAM_KEY_WVSTREAMID);
            this.initParam = new InitParam(uri);

            // The remaining query keys are read only when initParam has no parameters; otherwise
            // these fields stay at their defaults and the getters never look at them.
            if (! initParam.isExistParams()){
                mProtocol = uri.getQueryParameter(PARAM_KEY_PROTOCOL);
                mCastVideoId = uri.getQueryParameter(PARAM_KEY_CASTVIDEOID);
                mPlayerCtrlMask = uri.getQueryParameter(PARAM_KEY_PLAYER_CTRL_MASK);
                mDeviceId = uri.getQueryParameter(PARAM_KEY_DEVICE_ID);
                mTitle = uri.getQueryParameter(PARAM_KEY_TITLE);
                mClosePlayer = uri.getQueryParameter(PARAM_KEY_CLOSE_PLAYER);
                mVideoQuery = uri.getQueryParameter(PARAM_KEY_VIDEO_QUERY);
                mExternalViewStartParams = uri.getQueryParameter(PARAM_KEY_EXTERNAL_VIEW_START_PARAMS);
                mBeaconPresetParams = uri.getQueryParameter(PARAM_KEY_BEACON_PARAMS);
                mTicket = uri.getQueryParameter(PARAM_KEY_TICKET);
                mStart = uri.getQueryParameter(PARAM_KEY_START);
                mDisableBackgroundPlayback = uri.getQueryParameter(PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK);

                mPlaybackRates = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_PLAYBACKRATE));
                mSeekPreviewParams = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_SEEK_PREVIEW_PARAMS));
                mOverlayWebViewParam = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_OVERLAY_WEBVIEW_PARAM));
                mPanoramaParam = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_PANORAMA_PARAM));
                mAkamaiCustomData = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_AKAMAI_MEDIAANALYTICS_PARAMS));
                mAnalytiscGaCustomData = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_ANALYTICS_GA_PARAMS));
                String adTypeStr = uri.getQueryParameter(PARAM_KEY_AD_TYPE);
                String adUri = uri.getQueryParameter(PARAM_KEY_AD_URI);
                String midrollMax = uri.getQueryParameter(PARAM_KEY_AD_MIDROLL_MAX);
                // The three separate ad keys are packed into one JSON object, so getAdParams
                // returns the same kind of value whichever source is used.
                mAdQueryParams = AdClientInitParam.createJsonObj(adTypeStr, adUri, midrollMax);

                JSONObject subtitleJson = Util.newJSONObject(uri.getQueryParameter(PARAM_KEY_SUBTITLE));
                if (subtitleJson != null) {
                    // Only the nested "subtitles" object is kept; if that key is absent,
                    // optJSONObject leaves the field null.
                    mSubtitleParams = subtitleJson.optJSONObject("subtitles");
                }
            }

        }
    }

    /**
     * DOWNLOAD and UNKNOWN are the only modes that are not playback.
     */
    public boolean isPlaybackMode() {
        return (getMode() == Mode.STREAMING) || (getMode() == Mode.LOCALFILE)
                || (getMode() == Mode.PLAYLIST);
    }

    /**
     * Runs the current asset path through coordinateUri again, so a protocol or video query that
     * reads differently now is applied to the path. A path without a host is rebuilt as path-only
     * again.
     */
    public void updateAssetPath() {
        Log.enter(TAG, "updateAssetPath");
        mAssetPath = coordinateUri(mAssetPath.build(), this.getVideoQuery());
    }

    public JSONObject getAkamaiCustomData() {
        return (this.initParam.isExistParams()) ? this.initParam.getAkamaiMAObj() : this.mAkamaiCustomData;
    }

    public JSONObject getAnalyticsGaCustomData() {
        return (this.initParam.isExistParams()) ? this.initParam.getAnalyticsGaObj() : this.mAnalytiscGaCustomData;
    }

    public String getDeviceId() {
        return (this.initParam.isExistParams()) ? this.initParam.getDeviceId() : this.mDeviceId;
    }

    public JSONObject getSeekPreviewParams() {
        return (this.initParam.isExistParams()) ? this.initParam.getSeekPreviewObj() : this.mSeekPreviewParams;
    }

    /**
     * Only the exact string "1" counts as true; "true", "0" or null give false.
     */
    public boolean shouldClosePlayerWhenCompleted() {
        return (this.initParam.isExistParams()) ? ("1".equals(this.initParam.getClosePlayer())) : ("1".equals(this.mClosePlayer));
    }

    public boolean isDisableBackgroundPlayback() {
        // In this case the flag comes from the "disable" key of the background-playback object,
        // and a missing object or key gives false.
        if (this.initParam.isExistParams()) {
            JSONObject bgObj = this.initParam.getBackgroundPlaybackObj();
            String disable = null;
            if (bgObj != null) {
                disable = bgObj.optString("disable", null);
            }
            return "1".equals(disable);
        } else {
            return "1".equals(this.mDisableBackgroundPlayback);
        }
    }

    public String getSid() {
        return mSid;
    }

    public String getLaunchType() {
        return mLaunchType;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getProtocol() {
        return (this.initParam.isExistParams()) ? this.initParam.getProtocol() : mProtocol;
    }

    /**
     * Only the query-field case falls back to wvstreamid when castvideoid is absent; the
     * init-param case returns null when the Google Cast object or its "castVideoId" key is
     * missing.
     */
    public String getCastVideoid() {
        if (this.initParam.isExistParams()) {
            JSONObject googleCastObj = this.initParam.getGoogleCastObj();
            return (googleCastObj != null) ? googleCastObj.optString("castVideoId", null) : null;
        }
        return (mCastVideoId != null) ? mCastVideoId : getVideoId();
    }

    public String getTicket() {
        if (this.initParam.isExistParams()) {
            JSONObject keySystemObj = this.initParam.getKeySystemObj();
            return (keySystemObj != null) ? keySystemObj.optString("ticket", null) : null;
        }
        return mTicket;
    }

    /**
     * Both sources are parsed by Util.stringToUint with 0 as the default, and a null start
     * position from initParam gives 0 without parsing.
     */
    public int getStart() {
        int adjustedStart = 0;
        if (this.initParam.isExistParams()) {
            String startPosition = this.initParam.getStartPosition();
            adjustedStart = (startPosition != null) ? Util.stringToUint(startPosition, 0) : 0;
        } else {
            adjustedStart = Util.stringToUint(mStart, 0);
        }

        return adjustedStart;
    }

    public JSONObject getAdParams() {
        return (this.initParam.isExistParams()) ? this.initParam.getAdvertisingObj() : mAdQueryParams;
    }

    public String getTitle() {
        return (this.initParam.isExistParams()) ? this.initParam.getTitle() : mTitle;
    }

    public String getBeaconPresetParams() {
        if (this.initParam.isExistParams()) {
            JSONObject beaconObj = this.initParam.getBeaconObj();
            return (beaconObj != null) ? beaconObj.optString("params", null) : null;

        }
        return mBeaconPresetParams;
    }

    /**
     * This is parsed the same way as getStart, so a missing mask gives 0.
     */
    public int getPlayerCtrlMask() {
        if (this.initParam.isExistParams()) {
            String maskStr = this.initParam.getPlayerControlMask();
            return (maskStr != null) ? Util.stringToUint(maskStr, 0) : 0;
        }
        return Util.stringToUint(mPlayerCtrlMask, 0);
    }

    public String getVideoQuery() {
        return (this.initParam.isExistParams()) ? this.initParam.getVideoQuery() : mVideoQuery;
    }

    public JSONObject getPlaybackRates() {
        return (this.initParam.isExistParams()) ? this.initParam.getPlaybackRateObj() : mPlaybackRates;
    }

    public JSONObject getPanoramaParam() {
        if (mPanoramaParamCleared) {
            return null;
        }

        return (this.initParam.isExistParams()) ? this.initParam.getPanoramaObj() : mPanoramaParam;
    }

    public void clearPanoramaParam() {
        mPanoramaParamCleared = true;
    }

    public String getExternalViewStartParams() {
        return (this.initParam.isExistParams()) ? this.initParam.getExtViewUrl() : mExternalViewStartParams;
    }

    public JSONObject getOverlayWebViewParam() {
        return (this.initParam.isExistParams()) ? this.initParam.getOverlayWebViewObj() : mOverlayWebViewParam;
    }

    public JSONObject getSubtitleParam() {
        return (this.initParam.isExistParams()) ? this.initParam.getSubtitleObj() : mSubtitleParams;
    }

    public Mode getMode() {
        return resolveMode(mMode);
    }

    /**
     * Unless the original scheme equals AppSettings.getLaunchPlayerScheme(), the result is
     * UNKNOWN. The URI must also be hierarchical. An empty mode together with an empty host gives
     * LOCALFILE.
     */
    private Mode resolveMode(String strMode) {
        Mode mode = Mode.UNKNOWN;

        if (mOriginalUri == null) {
            return mode;
        }

        String scheme = mOriginalUri.getScheme();
        if (TextUtils.isEmpty(scheme) || !scheme.equals(AppSettings.getLaunchPlayerScheme())) {
            return mode;
        }

        // an opaque URI has no host or path to resolve a mode from
        if (mOriginalUri.isOpaque()) {
            return mode;
        }

        // empty host member in Uri, then it's local file playback mode
        if (TextUtils.isEmpty(strMode) && TextUtils.isEmpty(mOriginalUri.getHost())) {
            mode = Mode.LOCALFILE;
            return mode;
        }

        // "download" matches in any case, so "Download" gives DOWNLOAD. Any other value, including
        // an empty one when a host is present or an unrecognised string such as "abc", gives
        // PLAYLIST for a path ending in ".json" and STREAMING otherwise.
        mode = MODE_KEY_DOWNLOAD.equalsIgnoreCase(strMode) ? Mode.DOWNLOAD : isPlayListUrl() ? Mode.PLAYLIST : Mode.STREAMING;
        return mode;
    }

    /**
     * The ".json" suffix check ignores case, so "/list/A.JSON" counts as a playlist.
     */
    public boolean isPlayListUrl() {
        if ((mOriginalUri == null) || TextUtils.isEmpty(mOriginalUri.getPath())) {
            return false;
        }

        String path = mOriginalUri.getPath().toLowerCase();
        return path.endsWith(PLAYLIST_FILE_EXTENSION);
    }
}
