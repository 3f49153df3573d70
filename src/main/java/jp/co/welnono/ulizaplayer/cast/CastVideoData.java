/*
 * Turns a JSON text whose "videos" array describes media into a Cast MediaInfo for the first
 * video. It also keeps customData, a separate JSON object of extra receiver data. parse must run
 * first. It stores the first video object as customData and builds the MediaInfo, whose own custom
 * data is a new object parsed from the whole input text. setBeaconParam and
 * setAkamaiMediaAnalyticsParams then write into customData, creating it if parse left it null.
 * Their changes therefore show in getCustomData but not in the MediaInfo's custom data.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;

import java.util.Map;

import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CastVideoData {
    
    private static final String TAG = CastVideoData.class.getSimpleName();
    
    private static final String KEY_VIDEOS = "videos";
    
    /**
     * The content location is read from "url" first and from "path" only when "url" is absent or
     * empty.
     */
    private static final String KEY_CONTENT_URL = "url";
    private static final String KEY_CONTENT_PATH = "path";
    private static final String KEY_QUERY = "query";
    private static final String KEY_URL = "url";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_MANIFEST_REQUEST = "manifestRequest";
    private static final String KEY_SEGMENT_REQUEST = "segmentRequest";
    private static final String KEY_LICENSE_REQUEST = "licenseRequest";
    private static final String KEY_TITLE = "title";
    private static final String KEY_THUMBNAIL_URL = "thumb";
    private static final String KEY_ARTWORK_URL = "artwork";
    private static final String KEY_STREAM_TYPE = "streamType";
    
    /**
     * Only "live" changes the stream type; any other value, including "vod", leaves it buffered.
     */
    private static final String STREAM_TYPE_VOD = "vod";
    private static final String STREAM_TYPE_LIVE = "live";
    
    private static final String KEY_MEDIA_PROTOCOL = "mediaProtocol";
    private static final String MEDIA_PROTOCOL_HLS = "hls";
    private static final String MEDIA_PROTOCOL_HSS = "smooth";
    private static final String MEDIA_PROTOCOL_DASH = "dash";
    
    /**
     * MIME types sent to the receiver, chosen from the mediaProtocol value.
     */
    private static final String CONTENT_TYPE_HLS = "application/vnd.apple.mpegurl";
    private static final String CONTENT_TYPE_HSS = "application/vnd.ms-sstr+xml";
    private static final String CONTENT_TYPE_DASH = "application/dash+xml";
    
    private static final String KEY_AUDIO_QUALITY_INDEX = "audioQualityIndex";
    private static final String KEY_VIDEO_QUALITY_INDEX = "videoQualityIndex";
    private static final String KEY_CUSTOM_DATA = "customData";
    
    private static final String KEY_AKAMAI_MEDIAANALYTICS_OBJECT = "akamaimediaanalytics";
    private static final String KEY_BEACON_URL = "beaconUrl";
    private static final String KEY_BEACON_INTERVAL = "beaconInterval";
    
    /**
     * Set by parse from the input's "videos" array. Only its first element is turned into media.
     */
    private JSONArray videoArray = null;
    private MediaInfo mediaInfo = null;
    /**
     * Points at the first video object after a successful parse, so the setters below add keys to
     * that same object.
     */
    private JSONObject customData = null;
    
    /**
     * Returns true only when a MediaInfo was built. Empty text, malformed JSON, a missing or empty
     * "videos" array, or a first video without "url" or "path" all give false.
     */
    public boolean parse(String mediaInfoJson) {
        Log.enter(TAG, "parse");
        
        if (TextUtils.isEmpty(mediaInfoJson)) {
            return false;
        }
        
        try {
            JSONObject mediaObj = new JSONObject(mediaInfoJson);
            // getJSONArray throws when "videos" is missing or not an array. The exception is
            // caught and logged, and the null check below then returns false.
            videoArray = mediaObj.getJSONArray(KEY_VIDEOS);
            
        } catch (JSONException e) {
            Log.d(TAG, "Unable to parse mediaInfoJson: " + mediaInfoJson, e);
        }
        
        if (videoArray == null || videoArray.length() == 0) {
            return false;
        }
        
        try {
            JSONObject videoObj = (JSONObject) videoArray.get(0);
            mediaInfo = buildMediaInfo(videoObj, mediaInfoJson);
            
            if (mediaInfo != null) {
                // customData is assigned only on success, so a failed parse leaves it as it was.
                customData = videoObj;
                return true;
            }
            
        } catch (JSONException e) {
            Log.d(TAG, "Unable build MediaInfo", e);
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns null when the video has neither "url" nor "path". Otherwise it fills title, images,
     * stream type and content type from the video's keys.
     */
    private MediaInfo buildMediaInfo(JSONObject videoObj, String mediaInfoJson) throws JSONException {
        Log.enter(TAG, "buildMediaInfo");
        
        MediaInfo mediaInfo = null;
        
        if (videoObj != null) {
            // For example, {"url":"","path":"a.m3u8"} falls through to "path" and uses a.m3u8.
            String contentPath = videoObj.optString(KEY_CONTENT_URL, "");
            if (contentPath.length() == 0) {
                contentPath = videoObj.optString(KEY_CONTENT_PATH, "");
            }
            
            if (contentPath.length() == 0) {
                return null;
            }
            
            String thumbnailUrl = videoObj.optString(KEY_THUMBNAIL_URL, "");
            String artworkUrl = "";
            JSONArray artworkUrlArray = videoObj.optJSONArray(KEY_ARTWORK_URL);
            // Only the first entry of the "artwork" array is used.
            if ((artworkUrlArray != null) && (artworkUrlArray.length() > 0)) {
                artworkUrl = artworkUrlArray.optString(0, "");
            }
            
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, videoObj.optString(KEY_TITLE, ""));
            // The thumbnail is added before the artwork. ImagePickerImpl depends on this order
            // when it takes index 1 for the expanded controller background. If only the artwork
            // exists, it becomes index 0.
            if (!TextUtils.isEmpty(thumbnailUrl)) {
                mediaMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));
            }
            if (!TextUtils.isEmpty(artworkUrl)) {
                mediaMetadata.addImage(new WebImage(Uri.parse(artworkUrl)));
            }
            
            int streamType = MediaInfo.STREAM_TYPE_BUFFERED;
            String streamTypeString = videoObj.optString(KEY_STREAM_TYPE, "");
            if (streamTypeString.equals(STREAM_TYPE_LIVE)) {
                streamType = MediaInfo.STREAM_TYPE_LIVE;
            }
            
            // HLS is the default, so a missing, "hls" or unknown protocol all map to the HLS MIME
            // type.
            String contentType = CONTENT_TYPE_HLS;
            String mediaProtocol = videoObj.optString(KEY_MEDIA_PROTOCOL, "");
            if (mediaProtocol.equals(MEDIA_PROTOCOL_HSS)) {
                contentType = CONTENT_TYPE_HSS;
            } else if (mediaProtocol.equals(MEDIA_PROTOCOL_DASH)) {
                contentType = CONTENT_TYPE_DASH;
            }
            
            // the whole original JSON is passed to the receiver as custom data
            JSONObject js;
            
            
            // Parsing the whole text again gives the receiver every video, not only the first. A
            // JSONException here propagates to parse, which returns false.
            js = new JSONObject(mediaInfoJson);

            mediaInfo = new MediaInfo.Builder(contentPath)
                .setStreamType(streamType)
                .setMetadata(mediaMetadata)
                .setContentType(contentType)
                .setCustomData(js)
                .build();
        }
        
        return mediaInfo;
    }
    
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }
    
    public JSONObject getCustomData() {
        return customData;
    }
    
    /**
     * Adds the tracker's beacon URL, with the "deviceid" parameter stripped, and its playing
     * interval to customData. Synchronized with the other setter because both change the same
     * object.
     */
    public synchronized void setBeaconParam(ContentVideoTracker contentVideoTracker) {
        Log.enter(TAG, "setBeaconParam");
        if (contentVideoTracker == null) {
            return;
        }
    
        String contentUri = contentVideoTracker.generateUriString(null);
        Uri uri = Uri.parse(contentUri);
        Uri.Builder builder = uri.buildUpon();
    
        // The query is cleared and rebuilt parameter by parameter, because Uri.Builder cannot drop
        // a single parameter.
        builder.clearQuery();
    
        // copy every query parameter except the device id
        for (String key : uri.getQueryParameterNames()) {
            if(!"deviceid".equals(key)) {
                String value = uri.getQueryParameter(key);
                builder.appendQueryParameter(key, value);
            }
        }
    
        Uri beaconUri = builder.build();
        // Used when the tracker has no spec; otherwise the spec's intervalPlaying replaces it.
        int beaconInterval = 15;
    
        if (contentVideoTracker.getSpec() != null) {
            beaconInterval = contentVideoTracker.getSpec().intervalPlaying;
        }
    
        if (customData == null) {
            customData = new JSONObject();
        }
    
        try {
            customData.put(KEY_BEACON_URL, beaconUri.toString());
            customData.put(KEY_BEACON_INTERVAL, beaconInterval);
        } catch(JSONException e) {
            Log.e(TAG, "Unable to set beacon param", e);
        }
    }

    /**
     * Replaces the media-analytics entry in customData with the remote config URL, the viewer id
     * if not empty, and the player's custom data map. It returns without change when no config URL
     * is set.
     */
    public synchronized void setAkamaiMediaAnalyticsParams(MoviePlayerParam param, String viewerId) {
        Log.enter(TAG, "setAkamaiMediaAnalyticsParams");

        String configUrl = RemoteEnv.getAkamaiMediaAnalyticsConfig();
        if (TextUtils.isEmpty(configUrl)) {
            Log.d(TAG, "Config url should be set");
            return;
        }

        // This local map shadows the field. From here on, the field is reached only as
        // this.customData.
        Map<String, String> customData = param.getAkamaiCustomData();

        if (this.customData == null) {
            this.customData = new JSONObject();
        }

        try {
            // Removing first ensures repeated calls leave exactly one entry built from the latest
            // arguments.
            if (this.customData.has(KEY_AKAMAI_MEDIAANALYTICS_OBJECT)) {
                this.customData.remove(KEY_AKAMAI_MEDIAANALYTICS_OBJECT);
            }

            JSONObject akamaiMediaAnalyticsObject = new JSONObject();
            akamaiMediaAnalyticsObject.put("config", configUrl);

            if (!TextUtils.isEmpty(viewerId)) {
                akamaiMediaAnalyticsObject.put("viewerId", viewerId);
            }

            // The nested "customData" key is written only when the map has entries; a null or
            // empty map omits it.
            if ((customData != null) && !customData.isEmpty()) {
                JSONObject akamaiCustomDataObject = new JSONObject();
                for (String key : customData.keySet()) {
                    akamaiCustomDataObject.put(key, customData.get(key));
                }

                akamaiMediaAnalyticsObject.put("customData", akamaiCustomDataObject);
            }

            this.customData.put(KEY_AKAMAI_MEDIAANALYTICS_OBJECT, akamaiMediaAnalyticsObject);
            Log.d(TAG, "update customData: " + this.customData.toString());

        } catch(JSONException e) {
            Log.d(TAG, "Unable to set akamai param", e);
        }
    }
}
