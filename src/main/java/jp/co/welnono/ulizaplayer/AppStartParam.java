/*
 * Turns a launch URI in the app's player scheme into playback start parameters, and can turn such
 * parameters back into a URI. fromUri wraps the URI and asks getMode to classify it as download,
 * streaming, local file or playlist, rejecting anything else. It then fills the common fields and
 * the mode-specific fields from query parameters. Several of those parameters carry JSON that
 * android.util.JsonReader reads. getMode and getMediaType are recomputed from the stored URI on
 * every call. Builder makes a URI-less instance whose asset path, stream id, title, playback rates
 * and panorama settings createUri writes back into the player scheme.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.ads.AdClientInitParam;
import jp.co.welnono.ulizaplayer.media.SeekPreviewParams;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * An instance comes either from fromUri, which keeps the launch URI, or from Builder, which leaves
 * mOriginalUri null so getMode reports UNKNOWN. fromUri and Builder write the private fields
 * directly, since there are no setters on the outer class.
 */
public class AppStartParam
{
    private final static String TAG = AppStartParam.class.getSimpleName();
    private final static String OVERLAY_WEBVIEW_PARAM_JSON_KEY_VISIBILITY = "visibility";
    private static final String OVERLAY_WEBVIEW_PARAM_JSON_KEY_URL = "url";
    private final static String OVERLAY_WEBVIEW_PARAM_JSON_KEY_REGISTER_CALLBACK = "registerCallback";
    /**
     * Each extension is compared against the lowercased URI path, so ".JSON" or ".M3U8" match as
     * well.
     */
    private final static String PLAYLIST_FILE_EXTENSION = ".json";
    private static final String MP4_FILE_EXTENSION = ".mp4";
    private static final String HLS_FILE_EXTENSION = ".m3u8";
    private static final String WVM_FILE_EXTENSION = ".wvm";
    private static final String DASH_FILE_EXTENSION = ".mpd";
    /**
     * These replace the launch scheme when mAssetPath is built from a remote URI;
     * RemoteEnv.useSslProtocolMediaStreaming picks which one.
     */
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTP_OVER_SSL = "https";

    protected static final String MODE_KEY_STREAMING = "streaming";
    /**
     * getMode compares this with equalsIgnoreCase, so "mode=Download" also selects DOWNLOAD.
     */
    protected static final String MODE_KEY_DOWNLOAD = "download";

    protected static final String PARAM_KEY_MODE = "mode";
    protected static final String PARAM_KEY_JPATH = "jpath";
    protected static final String PARAM_KEY_WVSTREAMID = "wvstreamid";
    protected static final String PARAM_KEY_CASTVIDEOID = "castvideoid";
    protected static final String PARAM_KEY_SID = "sid";
    protected static final String PARAM_KEY_TICKET = "ticket";
    protected static final String PARAM_KEY_START = "start";
    protected static final String PARAM_KEY_AD_URI = "aduri";
    protected static final String PARAM_KEY_AD_TYPE = "adtype";
    protected static final String PARAM_KEY_AD_MIDROLL_MAX = "midrollmax";
    protected static final String PARAM_KEY_TITLE = "title";
    /**
     * The same key is read in parsePlaybackRateFromLaunchUrl and written by createUri, so the JSON
     * format must stay the same in both directions.
     */
    protected static final String PARAM_KEY_PLAYBACKRATE = "playbackrates";
    private static final String PARAM_KEY_CLOSE_PLAYER = "closeplayer";

    private static final String PARAM_KEY_DEVICE_ID = "deviceid";
    /**
     * The value of this key is read as hexadecimal, not decimal.
     */
    private static final String PARAM_KEY_PLAYER_CTRL_MASK = "playercontrol";
    /**
     * When this parameter is non-empty, shouldPlayInline returns true.
     */
    private static final String PARAM_KEY_EXTERNAL_VIEW_START_PARAMS = "extviewparams";
    private static final String PARAM_KEY_VIDEO_QUERY = "videoquery";
    private static final String PARAM_KEY_BEACON_PARAMS = "beaconparams";
    private static final String PARAM_KEY_SEEK_PREVIEW_PARAMS = "seekpreview";
    private static final String PARAM_KEY_SUBTITLE = "subtitle";
    private static final String PARAM_KEY_AKAMAI_MEDIAANALYTICS_PARAMS = "akamaimediaanalytics";
    private static final String PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK = "disablebackgroundplayback";
    private static final String PARAM_KEY_OVERLAY_WEBVIEW_PARAM = "overlaywebview";

    /**
     * Set only in STREAMING mode, from the subtitle query parameter, and kept as the raw JSON text
     * without parsing.
     */
    public String mSubtitleParamsJson;

    /**
     * getMode picks the value: DOWNLOAD from the mode parameter, LOCALFILE when there is no host,
     * PLAYLIST when the path ends in .json, and STREAMING otherwise.
     */
    public enum Mode { UNKNOWN, DOWNLOAD, STREAMING, LOCALFILE, PLAYLIST }

    /**
     * getMediaType picks the value from the extension of the URI path only.
     */
    public enum MediaType { UNKNOWN, WVM, HLS, MP4, DASH }

    private String mLaunchType = null;
    private String mAssetPath = null;
    /**
     * A copy of the launch URI; it is null only for instances made by Builder.
     */
    private final Uri mOriginalUri;
    private String mJpath = null;
    private String mSid = null;
    private String mWvstreamid = null;
    private String mCastVideoId = null;
    private String mTicket = null;
    private String mDeviceId;
    /**
     * Start position parsed as decimal; negative input is clamped to 0 and unparseable input
     * leaves the 0 default.
     */
    private int mStart = 0;
    private boolean mClosePlayer = false;
    private String mTitle = null;
    private String mVideoQuery = null;
    /**
     * null means no usable list. When set by parsing, it holds at least two distinct values, one
     * of which is 1.0.
     */
    private List<Float> playbackRates = null;
    private AdClientInitParam mAdQueryParams = null;
    private String mBeaconPresetParams = null;
    /**
     * Bitmask parsed from the hexadecimal playercontrol parameter; it stays 0 when the parameter
     * is absent or malformed.
     */
    private int mPlayerCtrlMask = 0;
    private String mExternalViewStartParams = null;
    private OverlayWebViewParam mOverlayWebViewParam = null;
    private PanoramaParam panoramaParam = null;
    private SeekPreviewParams mSeekPreviewParams;
    /**
     * Filled by loadAkamaiConfigFromStartParam, in STREAMING and LOCALFILE modes only, and cleared
     * at the start of each load.
     */
    private final Map<String, String> mAkamaiCustomData = new HashMap<String, String>();

    private boolean mDisableBackgroundPlayback = false;

    /**
     * Used only by Builder. A null mOriginalUri makes getMode, getMediaType and isPlayListUrl
     * treat the instance as having no launch URI.
     */
    private AppStartParam()
    {
        mOriginalUri = null;
    }

    protected AppStartParam(Uri uri)
    {
        // buildUpon().build() yields a new Uri with the same components, so the stored URI is a
        // separate object from the caller's.
        mOriginalUri = uri.buildUpon().build();
    }

    /**
     * Returns the live map, not a copy, so a caller's changes show up in this object.
     */
    public Map<String, String> getAkamaiCustomData()
    {
        return mAkamaiCustomData;
    }

    public String getDeviceId(){ return mDeviceId; }

    public SeekPreviewParams getSeekPreviewParams()
    {
        return mSeekPreviewParams;
    }

    public boolean shouldClosePlayerWhenCompleted()
    {
        return mClosePlayer;
    }

    /**
     * True only when disablebackgroundplayback=1 was given in STREAMING mode; every other value
     * and every other mode leave it false.
     */
    public boolean ismDisableBackgroundPlayback()
    {
        return mDisableBackgroundPlayback;
    }

    public Uri getOriginalUri()
    {
        return mOriginalUri;
    }

    /**
     * Each decision is made from the stored URI every time. For example,
     * "<scheme>://h/v.m3u8?mode=download" gives DOWNLOAD, "<scheme>://h/list.json" gives PLAYLIST,
     * "<scheme>://h/v.m3u8" gives STREAMING, and a hostless "<scheme>:///sdcard/a.mp4" gives
     * LOCALFILE. A different scheme or a null URI gives UNKNOWN.
     */
    public Mode getMode()
    {
        Mode mode;
        if (mOriginalUri == null)
        {
            mode = Mode.UNKNOWN;
        }
        else if (!TextUtils.isEmpty(mOriginalUri.getScheme()) && mOriginalUri.getScheme().equals(AppSettings.getLaunchPlayerScheme()))
        {
            // An opaque URI such as "<scheme>:foo" has no query that can be read, and
            // Uri.getQueryParameter throws on one, so it is classed UNKNOWN before any query
            // parameter is read.
            if (mOriginalUri.isOpaque())
            {
                mode = Mode.UNKNOWN;
            }
            else
            {
                String modeString = mOriginalUri.getQueryParameter(PARAM_KEY_MODE);
                // The download check comes before the host check, so a hostless URI that carries
                // mode=download is DOWNLOAD, not LOCALFILE.
                if (MODE_KEY_DOWNLOAD.equalsIgnoreCase(modeString))
                {
                    mode = Mode.DOWNLOAD;
                }
                else
                {
                    if (TextUtils.isEmpty(mOriginalUri.getHost()))
                    {
                        // no host: the path points to a local file
                        mode = Mode.LOCALFILE;
                    }
                    else
                    {
                        if (isPlayListUrl())
                        {
                            mode = Mode.PLAYLIST;
                        }
                        else
                        {
                            mode = Mode.STREAMING;
                        }
                    }
                }
            }
        }
        else
        {
            mode = Mode.UNKNOWN;
        }
        return mode;
    }

    /**
     * getPath leaves out the query and fragment, so "<scheme>://h/Movie.M3U8?x=1.mp4" is HLS. An
     * unrecognised extension, an empty path or a Builder instance gives UNKNOWN.
     */
    public MediaType getMediaType()
    {
        MediaType type = MediaType.UNKNOWN;
        if (mOriginalUri != null && !TextUtils.isEmpty(mOriginalUri.getPath()))
        {
            String filePath = mOriginalUri.getPath().toLowerCase();
            if (filePath.endsWith(WVM_FILE_EXTENSION))
            {
                type = MediaType.WVM;
            }
            else if (filePath.endsWith(HLS_FILE_EXTENSION))
            {
                type = MediaType.HLS;
            }
            else if (filePath.endsWith(MP4_FILE_EXTENSION))
            {
                type = MediaType.MP4;
            }
            else if (filePath.endsWith(DASH_FILE_EXTENSION))
            {
                type = MediaType.DASH;
            }
        }

        return type;
    }

    public String getAssetPath()
    {
        return mAssetPath;
    }

    public String getSid()
    {
        return mSid;
    }

    public String getJpath()
    {
        return mJpath;
    }

    public String getLaunchType()
    {
        return mLaunchType;
    }

    public String getWvstreamid()
    {
        return mWvstreamid;
    }

    /**
     * When no castvideoid parameter was given, this falls back to the wvstreamid value, which may
     * itself be null.
     */
    public String getCastVideoid()
    {
        return mCastVideoId == null ? getWvstreamid() : mCastVideoId;
    }

    public String getTicket()
    {
        return mTicket;
    }

    public int getStart()
    {
        return mStart;
    }

    public AdClientInitParam getAdParams()
    {
        return mAdQueryParams;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public String getBeaconPresetParams()
    {
        return mBeaconPresetParams;
    }

    public int getPlayerCtrlMask()
    {
        return mPlayerCtrlMask;
    }

    public String getVideoQuery()
    {
        return mVideoQuery;
    }

    public List<Float> getPlaybackRates()
    {
        return playbackRates;
    }

    public PanoramaParam getPanoramaParam()
    {
        return panoramaParam;
    }

    /**
     * Once this is cleared, createUri leaves out the panorama parameter.
     */
    public void clearPanoramaParam()
    {
        panoramaParam = null;
    }

    /**
     * getMode calls this only for URIs that have a host, to tell PLAYLIST apart from STREAMING;
     * the extension check ignores case.
     */
    public boolean isPlayListUrl()
    {
        return (mOriginalUri != null && !TextUtils.isEmpty(mOriginalUri.getPath()) && mOriginalUri.getPath().toLowerCase().endsWith(PLAYLIST_FILE_EXTENSION));
    }

    public String getExternalViewStartParams()
    {
        return mExternalViewStartParams;
    }

    public OverlayWebViewParam getOverlayWebViewParam()
    {
        return mOverlayWebViewParam;
    }

    /**
     * fromUri stores an empty extviewparams value as null, so an empty parameter and an absent one
     * both give false here.
     */
    public boolean shouldPlayInline()
    {
        return (!TextUtils.isEmpty(mExternalViewStartParams));
    }

    /**
     * Returns null for a null URI, for a URI whose mode is UNKNOWN, or when any exception escapes
     * the parsing below. The common parameters are read for every mode first; the branch for the
     * detected mode then fills its own fields.
     */
    public static AppStartParam fromUri(Uri uri)
    {
        Log.enter(TAG, "fromUri", "uri=" + uri);
        AppStartParam ret = null;

        if (uri != null)
        {
            ret = new AppStartParam(uri);
            // The mode is checked before anything is read, so URIs in other schemes and opaque
            // URIs are rejected without touching their query parameters.
            if (ret != null && ret.getMode() == Mode.UNKNOWN)
            {
                ret = null;
            }
        }

        if (ret != null)
        {
            try
            {
                ret.mSid = uri.getQueryParameter(PARAM_KEY_SID);
                ret.mJpath = uri.getQueryParameter(PARAM_KEY_JPATH);
                ret.mWvstreamid = uri.getQueryParameter(PARAM_KEY_WVSTREAMID);
                ret.mCastVideoId = uri.getQueryParameter(PARAM_KEY_CASTVIDEOID);
                ret.mSid = uri.getQueryParameter(PARAM_KEY_SID);
                ret.mDeviceId = uri.getQueryParameter(PARAM_KEY_DEVICE_ID);
                ret.mTitle = uri.getQueryParameter(PARAM_KEY_TITLE);
                ret.mClosePlayer = false;
                try
                {
                    // A missing closeplayer parameter makes parseInt(null) throw, which lands in
                    // the catch and keeps false. Any text that parses to 1, such as "01", turns
                    // the flag on.
                    int closePlayerFlag = Integer.parseInt(uri.getQueryParameter(PARAM_KEY_CLOSE_PLAYER));
                    if(closePlayerFlag == 1)
                    {
                        ret.mClosePlayer = true;
                    }
                }
                catch(Exception e)
                {
                    ret.mClosePlayer = false;
                }


                // Each helper leaves its field as it was when its parameter is absent, and sets it
                // to the parse result, possibly null, when the parameter is present.
                ret.parsePlaybackRateFromLaunchUrl(uri);

                ret.parseSeekPreviewParamsFromLaunchUrl(uri);

                String extViewParams = uri.getQueryParameter(PARAM_KEY_EXTERNAL_VIEW_START_PARAMS);
                if (!TextUtils.isEmpty(extViewParams))
                {
                    ret.mExternalViewStartParams = extViewParams;
                }
                else
                {
                    ret.mExternalViewStartParams = null;
                }
                ret.parseOverlayWebViewFromLaunchUrl(uri);

                ret.parsePanoramaFromLaunchUrl(uri);

                if (ret.getMode() == Mode.DOWNLOAD)
                {
                    String protocol;
                    // Called after the common fields are filled, so the ret passed in already
                    // carries sid, jpath, stream ids and the rest.
                    if (RemoteEnv.useSslProtocolMediaStreaming(ret))
                    {
                        protocol = PROTOCOL_HTTP_OVER_SSL;
                    }
                    else
                    {
                        protocol = PROTOCOL_HTTP;
                    }
                    ret.mAssetPath = uri.buildUpon().scheme(protocol).clearQuery().fragment(null).toString();
                    ret.mVideoQuery = uri.getQueryParameter(PARAM_KEY_VIDEO_QUERY);
                    if (!TextUtils.isEmpty(ret.mVideoQuery))
                    {
                        ret.mAssetPath = String.format("%s?%s", ret.mAssetPath, ret.mVideoQuery);
                    }
                }
                else if (ret.getMode() == Mode.STREAMING)
                {
                    ret.mTicket = uri.getQueryParameter(PARAM_KEY_TICKET);

                    final String start = uri.getQueryParameter(PARAM_KEY_START);
                    if (!TextUtils.isEmpty(start))
                    {
                        try
                        {
                            // Parsed in base 10. "-5" is clamped to 0, while "abc" is caught
                            // silently and leaves the 0 default.
                            ret.mStart = Integer.parseInt(start, 10);
                            if (ret.mStart < 0)
                            {
                                ret.mStart = 0;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    ret.loadAkamaiConfigFromStartParam(uri);

                    String protocol;
                    if (RemoteEnv.useSslProtocolMediaStreaming(ret))
                    {
                        protocol = PROTOCOL_HTTP_OVER_SSL;
                    }
                    else
                    {
                        protocol = PROTOCOL_HTTP;
                    }
                    // Same rule as in DOWNLOAD mode: the launch query is removed and only the
                    // decoded videoquery text is appended as the new query.
                    ret.mAssetPath = uri.buildUpon().scheme(protocol).clearQuery().fragment(null).toString();
                    ret.mVideoQuery = uri.getQueryParameter(PARAM_KEY_VIDEO_QUERY);
                    if (!TextUtils.isEmpty(ret.mVideoQuery))
                    {
                        ret.mAssetPath = String.format("%s?%s", ret.mAssetPath, ret.mVideoQuery);
                    }

                    // controller parameters
                    if (uri.getQueryParameterNames().contains(PARAM_KEY_PLAYER_CTRL_MASK))
                    {
                        // The key is checked first, so an absent parameter leaves the mask at 0.
                        // The value is parsed in base 16, so "1f" gives 31, while "0x1f" or an
                        // empty value fails and resets the mask to 0.
                        final String mask = uri.getQueryParameter(PARAM_KEY_PLAYER_CTRL_MASK);

                        try
                        {
                            ret.mPlayerCtrlMask = Integer.valueOf(mask, 16);
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Could not parse playercontrol: value=" + mask);
                            ret.mPlayerCtrlMask = 0;
                        }
                    }

                    // ad parameters
                    final String adTypeStr = uri.getQueryParameter(PARAM_KEY_AD_TYPE);
                    String adurlParam = uri.getQueryParameter(PARAM_KEY_AD_URI);
                    String midrollmaxParam = uri.getQueryParameter(PARAM_KEY_AD_MIDROLL_MAX);

                    // Ad settings are built only when aduri is non-empty; otherwise mAdQueryParams
                    // stays null and adtype and midrollmax are ignored.
                    if (!TextUtils.isEmpty(adurlParam))
                    {
                        String adurlstr = adurlParam;
                        Log.d(TAG, "AdUri: " + adurlstr);

                        AdClientInitParam.Builder adParamBuilder = new AdClientInitParam.Builder();

                        try
                        {
                            // A missing midrollmax makes parseInt(null) throw
                            // NumberFormatException, and a negative value is skipped; in both
                            // cases the builder keeps its own default.
                            int _midrollmax = Integer.parseInt(midrollmaxParam);
                            if (_midrollmax >= 0)
                            {
                                adParamBuilder.setMidRollMax(_midrollmax);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            // ignore
                        }

                        adParamBuilder.setAdUri(adurlstr);

                        // An absent adtype gives type 1, but an adtype that is present and
                        // unparseable falls through with adType still 0, so "adtype=x" yields 0,
                        // not 1.
                        if (TextUtils.isEmpty(adTypeStr))
                        {
                            // default ad type when none is given
                            adParamBuilder.setAdType(1);
                        }
                        else
                        {
                            int adType = 0;
                            try
                            {
                                adType = Integer.parseInt(adTypeStr);
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                            adParamBuilder.setAdType(adType);
                        }

                        ret.mAdQueryParams = adParamBuilder.build();
                    }

                    ret.mBeaconPresetParams = uri.getQueryParameter(PARAM_KEY_BEACON_PARAMS);
                    ret.mSubtitleParamsJson = uri.getQueryParameter(PARAM_KEY_SUBTITLE);

                    int backgroundPlayback = 0;
                    try
                    {
                        // A missing parameter makes parseInt(null) throw NumberFormatException; it
                        // is only logged, so background playback stays enabled.
                        backgroundPlayback = Integer.parseInt(uri.getQueryParameter(PARAM_KEY_DISABLE_BACKGROUND_PLAYBACK));
                    }
                    catch (NumberFormatException e)
                    {
                        Log.d(TAG, e.getMessage());
                    }
                    ret.mDisableBackgroundPlayback = (backgroundPlayback == 1);
                }
                else if (ret.getMode() == Mode.PLAYLIST)
                {
                    String protocol;
                    if (RemoteEnv.useSslProtocolMediaStreaming(ret))
                    {
                        protocol = PROTOCOL_HTTP_OVER_SSL;
                    }
                    else
                    {
                        protocol = PROTOCOL_HTTP;
                    }
                    ret.mAssetPath = uri.buildUpon().scheme(protocol).toString();
                    ret.mBeaconPresetParams = uri.getQueryParameter(PARAM_KEY_BEACON_PARAMS);
                }
                else if (ret.getMode() == Mode.LOCALFILE)
                {
                    // The asset path is the URI's path alone, such as "/sdcard/a.mp4" from
                    // "<scheme>:///sdcard/a.mp4"; createUri accepts it because it starts with "/".
                    ret.mAssetPath = uri.getPath();

                    ret.mTicket = uri.getQueryParameter(PARAM_KEY_TICKET);

                    final String start = uri.getQueryParameter(PARAM_KEY_START);
                    if (!TextUtils.isEmpty(start))
                    {
                        try
                        {
                            ret.mStart = Integer.parseInt(start, 10);
                            if (ret.mStart < 0)
                            {
                                ret.mStart = 0;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                    }

                    // As in streaming mode, the map is cleared and refilled from the
                    // akamaimediaanalytics parameter.
                    ret.loadAkamaiConfigFromStartParam(uri);

                    if (uri.getQueryParameterNames().contains(PARAM_KEY_PLAYER_CTRL_MASK))
                    {
                        final String mask = uri.getQueryParameter(PARAM_KEY_PLAYER_CTRL_MASK);
                        try
                        {
                            ret.mPlayerCtrlMask = Integer.valueOf(mask, 16);
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG, "Could not parse playercontrol: value=" + mask);
                            ret.mPlayerCtrlMask = 0;
                        }
                    }
                    ret.mBeaconPresetParams = uri.getQueryParameter(PARAM_KEY_BEACON_PARAMS);
                }
            }
            catch (Exception e)
            {
                // Any exception that escapes the helpers or the mode branches, including those
                // from builders or RemoteEnv, throws away the whole partly filled result.
                Log.e(TAG, "can't parse start uri: " + uri, e);
                ret = null;
            }

            Log.d(TAG, "param: " + ret);
        }
        return ret;
    }

    /**
     * Rebuilds a launch URI from mAssetPath. That path must be absolute or contain "://";
     * otherwise null is returned. buildUpon keeps any query already in mAssetPath, such as an
     * appended videoquery, and the scheme becomes the launch scheme. wvstreamid is always
     * appended, as an empty string when unset. Ticket, title, rates and panorama follow when
     * present, while sid, start, ad and other fields are not written.
     */
    public Uri createUri()
    {
        Uri retUri = null;
        if (TextUtils.isEmpty(mAssetPath))
        {
            Log.e(TAG, "AssetPath is empty");
        }
        else if (!mAssetPath.startsWith("/") && mAssetPath.indexOf("://") == -1)
        {
            Log.e(TAG, "AssetPath is neither Local Path or URL");
        }
        else
        {
            Uri parsedUri = Uri.parse(mAssetPath);
            Uri.Builder buildAppUri = parsedUri.buildUpon();

            buildAppUri.scheme(AppSettings.getLaunchPlayerScheme());
            buildAppUri.appendQueryParameter(PARAM_KEY_WVSTREAMID, TextUtils.isEmpty(mWvstreamid) ? "" : mWvstreamid);

            if (!TextUtils.isEmpty(mTicket))
            {
                buildAppUri.appendQueryParameter(PARAM_KEY_TICKET, mTicket);
            }

            if (!TextUtils.isEmpty(mTitle))
            {
                buildAppUri.appendQueryParameter(PARAM_KEY_TITLE, mTitle);
            }

            if (playbackRates != null && !playbackRates.isEmpty())
            {
                // The non-empty check matters: for an empty list the helper's lastIndexOf(",")
                // would be -1 and deleteCharAt would throw.
                String playbackratesJson = parseToJsonFormatFromPlaybackRates(playbackRates);
                buildAppUri.appendQueryParameter(PARAM_KEY_PLAYBACKRATE, playbackratesJson);
            }
            if (panoramaParam != null)
            {
                String panoramaParamJson = parseToJsonFormatFromPanoramaParam(panoramaParam);
                buildAppUri.appendQueryParameter("panorama", panoramaParamJson);
            }

            retUri = buildAppUri.build();
        }
        return retUri;
    }

    /**
     * Builds the form parsePlaybackRates reads back. For example [1.0f, 1.5f] becomes
     * {"values":[1.0,1.5]}. The trailing comma is removed after the loop, so the list must not be
     * empty.
     */
    private String parseToJsonFormatFromPlaybackRates(List<Float> playbackRates)
    {
        final StringBuilder jsonStr = new StringBuilder();
        jsonStr.append("{\"values\":[");
        for (Float value : playbackRates)
        {
            jsonStr.append(value).append(",");
        }
        jsonStr.deleteCharAt(jsonStr.lastIndexOf(","));
        jsonStr.append("]}");

        return jsonStr.toString();
    }

    /**
     * Writes the enum constant names, for example
     * {"inputType":"mono","videoType":"equirectangular"}. parsePanorama maps these back with
     * valueOf.
     */
    private String parseToJsonFormatFromPanoramaParam(PanoramaParam panoramaParam)
    {
        String inputTypeString = "\"" + panoramaParam.getInputType() + "\"";
        String videoTypeString = "\"" + panoramaParam.getVideoType() + "\"";
        final String jsonStr = "{\"" + PANORAMA_PARAM_JSON_KEY_INPUT_TYPE + "\":" + inputTypeString + ",\"" + PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE + "\":" + videoTypeString + "}";
        return jsonStr;
    }

    public static String createForMediaInfoApiUrl(String baseUrl, String sid, String castvideoId)
    {
        String retStrUri = null;
        if (!TextUtils.isEmpty(baseUrl))
        {
            try
            {
                Uri.Builder mediaInfoApiUrl = new Uri.Builder();
                if (!TextUtils.isEmpty(castvideoId))
                {
                    mediaInfoApiUrl.path(baseUrl).appendQueryParameter(PARAM_KEY_CASTVIDEOID, castvideoId);
                }

                if (!TextUtils.isEmpty(sid))
                {
                    mediaInfoApiUrl.path(baseUrl).appendQueryParameter(PARAM_KEY_SID, sid);
                }

                retStrUri = URLDecoder.decode(mediaInfoApiUrl.build().toString());
            }
            catch (Exception e)
            {
                Log.e(TAG, "invalid url: " + baseUrl);
            }
        }
        return retStrUri;
    }

    // 再生速度をパースします
    public void parsePlaybackRateFromLaunchUrl(Uri uri)
    {
        // An absent parameter keeps the current list; a present but invalid one replaces it with
        // null.
        if (uri == null)
        {
            return;
        }
        final String playbackRateString = uri.getQueryParameter(PARAM_KEY_PLAYBACKRATE);
        Log.d(TAG, "playbackRateString=" + playbackRateString);
        if (!TextUtils.isEmpty(playbackRateString))
        {
            playbackRates = parsePlaybackRates(playbackRateString);
        }
    }

    /**
     * Only an object whose first key is "values" is read; any other first key returns null, and
     * keys after the array are not read. For example {"values":[0.5,1,1.55,2]} yields [0.5, 1.0,
     * 1.5, 2.0] after validation. Malformed JSON or a non-number in the array is logged and gives
     * null.
     */
    public static List<Float> parsePlaybackRates(String playbackRatesJson)
    {
        JsonReader jsonReader = null;
        try
        {
            jsonReader = new JsonReader(new StringReader(playbackRatesJson));
            if (jsonReader != null && jsonReader.peek() == JsonToken.BEGIN_OBJECT)
            {
                jsonReader.beginObject();
                final String name = jsonReader.nextName();
                if (name.equals("values"))
                {
                    List<Double> jsonValue = new ArrayList<Double>();
                    jsonReader.beginArray();
                    while (jsonReader.hasNext())
                    {
                        jsonValue.add(jsonReader.nextDouble());
                    }
                    jsonReader.endArray();
                    return validationCheckForPlaybackrates(jsonValue);
                }
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, "Failed to parse JSON", e);
        }
        catch (IllegalStateException | NumberFormatException e)
        {
            Log.e(TAG, "Failed to parse JSON", e);
        }
        finally
        {
            try
            {
                if (jsonReader != null)
                {
                    jsonReader.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return null;
    }

    // 再生速度のバリデーションチェック
    public static List<Float> validationCheckForPlaybackrates(List<Double> playbackrates)
    {
        if (playbackrates == null)
        {
            return null;
        }

        List<Float> validatedPlaybackRates = new ArrayList<Float>();
        for (Double playbackRate : playbackrates)
        {
            // String.valueOf gives the short decimal text of the double, so 1.15 truncates to 1.1
            // from "1.15" rather than from the longer binary expansion that new BigDecimal(double)
            // would use.
            final BigDecimal bd = new BigDecimal(String.valueOf(playbackRate));
            final float val = bd.setScale(1, BigDecimal.ROUND_DOWN).floatValue();

            if( val < 0 )
            {
                return null;
            }
            if (!validatedPlaybackRates.contains(val))
            {
                validatedPlaybackRates.add(val);
            }
        }

        // 倍速設定が1倍が無かった場合はnull
        // 倍速設定が1倍のみだが判断できないのでnull
        if (!validatedPlaybackRates.contains(1.0f) || validatedPlaybackRates.isEmpty() || validatedPlaybackRates.size() == 1)
        {
            return null;
        }
        return validatedPlaybackRates;
    }

    /**
     * An absent parameter keeps the current value; present but invalid JSON sets it to null.
     */
    public void parseOverlayWebViewFromLaunchUrl(Uri uri)
    {
        if (uri == null)
        {
            return;
        }

        final String overlayWebViewString = uri.getQueryParameter(PARAM_KEY_OVERLAY_WEBVIEW_PARAM);
        if (!TextUtils.isEmpty(overlayWebViewString))
        {
            mOverlayWebViewParam = parseOverlayWebView(overlayWebViewString);
        }

    }

    /**
     * Reads the keys in any order and skips unknown ones. A result is returned only when "url" was
     * read, and a missing or unrecognised visibility becomes visible. For example
     * {"url":"u","visibility":"HIDDEN"} gives url "u" with visibility visible, because valueOf
     * matches constant names exactly. Malformed JSON or a non-object top level gives null.
     */
    public static OverlayWebViewParam parseOverlayWebView(String overlayWebViewPram)
    {
        JsonReader jsonReader = null;
        try
        {
            jsonReader = new JsonReader(new StringReader(overlayWebViewPram));
            if (jsonReader != null && jsonReader.peek() == JsonToken.BEGIN_OBJECT)
            {
                final OverlayWebViewParam overlayWebViewParam = new OverlayWebViewParam();

                jsonReader.beginObject();
                while (jsonReader.hasNext())
                {
                    final String name = jsonReader.nextName();
                    if (name.equals(OVERLAY_WEBVIEW_PARAM_JSON_KEY_VISIBILITY))
                    {
                        try
                        {
                            overlayWebViewParam.setVisibility(OverlayWebViewParam.Visibility.valueOf(jsonReader.nextString()));
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed to parse visibility", e);
                            overlayWebViewParam.setVisibility(OverlayWebViewParam.Visibility.visible);
                        }
                    }
                    else if (name.equals(OVERLAY_WEBVIEW_PARAM_JSON_KEY_URL))
                    {
                        overlayWebViewParam.setUrl(jsonReader.nextString());
                    }
                    else if (name.equals(OVERLAY_WEBVIEW_PARAM_JSON_KEY_REGISTER_CALLBACK))
                    {
                        try
                        {
                            overlayWebViewParam.setRegisterCallback(jsonReader.nextString());
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed to parse registerCallback", e);
                            // stop parsing here and return what has been read so far
                            if (overlayWebViewParam.getUrl() == null)
                            {
                                return null;
                            }
                            if (overlayWebViewParam.getVisibility() == null)
                            {
                                overlayWebViewParam.setVisibility(OverlayWebViewParam.Visibility.visible);
                            }
                            return overlayWebViewParam;
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }

                // Without a url, the key list counts as unusable, whatever else was read.
                if (overlayWebViewParam.getUrl() == null)
                {
                    return null;
                }
                else
                {
                    if (overlayWebViewParam.getVisibility() == null)
                    {
                        overlayWebViewParam.setVisibility(OverlayWebViewParam.Visibility.visible);
                    }
                }

                return overlayWebViewParam;
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        catch (IllegalStateException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        catch (IllegalArgumentException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        finally
        {
            try
            {
                if (jsonReader != null)
                {
                    jsonReader.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return null;
    }

    /**
     * An absent parameter keeps the current panorama setting, while invalid JSON replaces it with
     * null.
     */
    public void parsePanoramaFromLaunchUrl(Uri uri)
    {
        if (uri == null)
        {
            return;
        }

        final String panoramaString = uri.getQueryParameter("panorama");
        if (!TextUtils.isEmpty(panoramaString))
        {
            panoramaParam = parsePanorama(panoramaString);
        }
    }

    /**
     * Missing keys keep PanoramaParam's defaults, and unrecognised or non-string values fall back
     * to those same defaults. For example {"videoType":"fisheye"} gives fisheye with mono. Only
     * malformed JSON or a non-object top level returns null.
     */
    public PanoramaParam parsePanorama(String panoramaParam)
    {
        JsonReader jsonReader = null;
        try
        {
            jsonReader = new JsonReader(new StringReader(panoramaParam));
            if (jsonReader != null && jsonReader.peek() == JsonToken.BEGIN_OBJECT)
            {
                final PanoramaParam panorama = new PanoramaParam();
                jsonReader.beginObject();
                while (jsonReader.hasNext())
                {
                    final String name = jsonReader.nextName();
                    if (name.equals(PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE))
                    {
                        try
                        {
                            panorama.setVideoType(PanoramaParam.VideoType.valueOf(jsonReader.nextString()));
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.d(TAG, "panorama value is empty. set videoType equirectangular ");
                            panorama.setVideoType(PanoramaParam.VideoType.equirectangular);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed to parse videoType", e);
                            panorama.setVideoType(PanoramaParam.VideoType.equirectangular);
                        }
                    }
                    else if (name.equals(PANORAMA_PARAM_JSON_KEY_INPUT_TYPE))
                    {
                        try
                        {
                            panorama.setInputType(PanoramaParam.InputType.valueOf(jsonReader.nextString()));
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.d(TAG, "panorama value is empty. set InputType mono ");
                            panorama.setInputType(PanoramaParam.InputType.mono);
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Failed to parse inputType", e);
                            panorama.setInputType(PanoramaParam.InputType.mono);
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }
                return panorama;
            }
        }
        catch (IOException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        catch (IllegalStateException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        catch (IllegalArgumentException ex)
        {
            Log.e(TAG, "Failed to parse JSON", ex);
        }
        finally
        {
            try
            {
                if (jsonReader != null)
                {
                    jsonReader.close();
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return null;
    }

    /**
     * Holder for the overlaywebview parameter; visibility stays null until parseOverlayWebView
     * sets it or defaults it to visible.
     */
    public static class OverlayWebViewParam
    {
        /**
         * The lowercase constant names must match the JSON text exactly, because valueOf is used
         * to read them.
         */
        enum Visibility
        {
            visible, hidden
        }

        private Visibility visibility = null;
        private String url = null;
        private String registerCallback = null;

        public Visibility getVisibility()
        {
            return visibility;
        }

        public void setVisibility(Visibility visibility)
        {
            this.visibility = visibility;
        }

        public String getUrl()
        {
            return url;
        }

        public void setUrl(String url)
        {
            this.url = url;
        }

        public String getRegisterCallback()
        {
            return registerCallback;
        }

        public void setRegisterCallback(String registerCallback)
        {
            this.registerCallback = registerCallback;
        }

    }

    /**
     * The field defaults, equirectangular and mono, are what a parsed panorama keeps for keys that
     * are absent. The constant names are the JSON strings in both directions.
     */
    public static class PanoramaParam
    {
       public enum VideoType { equirectangular, fisheye }
       public enum InputType { mono, stereo}

       private VideoType videoType = VideoType.equirectangular;
       private InputType inputType = InputType.mono;

        public VideoType getVideoType()
        {
            return videoType;
        }

        public void setVideoType(VideoType videoType)
        {
            this.videoType = videoType;
        }

        public InputType getInputType()
        {
            return inputType;
        }

        public void setInputType(InputType inputType)
        {
            this.inputType = inputType;
        }
    }

    /**
     * Only "url" as a string and "thumbnailWidth", "thumbnailHeight" and "count" as numbers are
     * used; other keys and mistyped values are skipped. Numbers are cut to int, so 160.9 becomes
     * 160. A non-object value returns with mSeekPreviewParams unchanged. Exceptions other than
     * IOException are not caught here, so inside fromUri they make it return null.
     */
    public void parseSeekPreviewParamsFromLaunchUrl(Uri uri)
    {
        if (uri == null)
        {
            return;
        }

        final String seekPreviewJson = uri.getQueryParameter(PARAM_KEY_SEEK_PREVIEW_PARAMS);
        if (!TextUtils.isEmpty(seekPreviewJson))
        {
            JsonReader reader = null;
            final SeekPreviewParams.Builder builder = new SeekPreviewParams.Builder();

            try
            {
                reader = new JsonReader(new StringReader(seekPreviewJson));
                if (reader != null && reader.peek() == JsonToken.BEGIN_OBJECT)
                {
                    reader.beginObject();

                    while (reader.hasNext())
                    {
                        final String key = reader.nextName();
                        final JsonToken value = reader.peek();
                        if(value == JsonToken.STRING && "url".equals(key))
                        {
                            builder.setUrl(reader.nextString());
                        }
                        else if(value == JsonToken.NUMBER && "thumbnailWidth".equals(key))
                        {
                            builder.setThumbnailWidth((int)reader.nextDouble());
                        }
                        else if(value == JsonToken.NUMBER && "thumbnailHeight".equals(key))
                        {
                            builder.setThumbnailHeight((int)reader.nextDouble());
                        }
                        else if(value == JsonToken.NUMBER && "count".equals(key))
                        {
                            builder.setCount((int)reader.nextDouble());
                        }
                        else
                        {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
                else
                {
                    // not a JSON object: keep the current seek preview params
                    return;
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "Failed to parse JSON", e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }

            // This line is reached after an IOException as well, so values read before malformed
            // JSON are still kept in the built params.
            mSeekPreviewParams = builder.build();
        }
    }

    /**
     * True for every mode except DOWNLOAD and UNKNOWN; each getMode call recomputes the mode from
     * the stored URI.
     */
    public boolean isPlaybackMode()
    {
        return (getMode() == Mode.STREAMING) || (getMode() == Mode.LOCALFILE) || (getMode() == Mode.PLAYLIST);
    }

    /**
     * Clearing first makes the map reflect only this URI, and leaves it empty when the parameter
     * is absent. String, number and boolean values are stored as text; numbers go through Double,
     * so 5 is stored as "5.0". Null, object and array values and empty names are skipped, and a
     * repeated name keeps its last value. Malformed JSON keeps the entries read before the error.
     */
    private void loadAkamaiConfigFromStartParam(Uri uri)
    {
        mAkamaiCustomData.clear();
        final String akamaiMediaAnalyticsParamsJson = uri.getQueryParameter(PARAM_KEY_AKAMAI_MEDIAANALYTICS_PARAMS);
        if (!TextUtils.isEmpty(akamaiMediaAnalyticsParamsJson))
        {
            JsonReader reader = null;
            try
            {
                reader = new JsonReader(new StringReader(akamaiMediaAnalyticsParamsJson));
                if (reader.peek() != JsonToken.BEGIN_OBJECT)
                {
                    Log.d(TAG, "Unexpected format JSON was obtained");
                    return;
                }

                reader.beginObject();
                while (reader.hasNext())
                {
                    final String name = reader.nextName();
                    final JsonToken type = reader.peek();
                    if (TextUtils.isEmpty(name))
                    {
                        reader.skipValue();
                        continue;
                    }

                    Object value;
                    switch (type)
                    {
                        case STRING:
                            value = reader.nextString();
                            break;
                        case NUMBER:
                            value = reader.nextDouble();
                            break;
                        case BOOLEAN:
                            value = reader.nextBoolean();
                            break;
                        default:
                            reader.skipValue();
                            continue;
                    }
                    if (value != null)
                    {
                        mAkamaiCustomData.put(name, value.toString());
                    }
                }
                reader.endObject();
            }
            catch (IOException e)
            {
                Log.e(TAG, "Failed to parse JSON", e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
        }
    }


    /**
     * Builds a URI-less instance for createUri. build returns the same object each time, so
     * setters called after build still change that object.
     */
    public static class Builder
    {
        /**
         * The private constructor leaves mOriginalUri null, so getMode on a built instance reports
         * UNKNOWN.
         */
        private AppStartParam newAppStartParam = new AppStartParam();

        public Builder setTitle(String title)
        {
            newAppStartParam.mTitle = title;
            return this;
        }

        public Builder setAssetPath(String assetPath)
        {
            newAppStartParam.mAssetPath = assetPath;
            return this;
        }

        public Builder setWvstreamId(String wvstreamId)
        {
            newAppStartParam.mWvstreamid = wvstreamId;
            return this;
        }

        public Builder setPlaybackRates(List<Float> playbackrates)
        {
            newAppStartParam.playbackRates = playbackrates;
            return this;
        }

        public Builder setPanoramaParam(PanoramaParam panoramaParam)
        {
            newAppStartParam.panoramaParam = panoramaParam;
            return this;
        }

        public AppStartParam build()
        {
            return newAppStartParam;
        }
    }

    /**
     * These JSON keys are shared by parsePanorama and parseToJsonFormatFromPanoramaParam, so the
     * written form can be parsed back.
     */
    public static final String PANORAMA_PARAM_JSON_KEY_INPUT_TYPE = "inputType";
    public static final String PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE = "videoType";
}
