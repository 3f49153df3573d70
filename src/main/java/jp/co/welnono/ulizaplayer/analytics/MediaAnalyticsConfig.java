/*
 * Holds the settings for one media analytics session, which are assembled through the nested
 * Builder, and turns a flat JSON object of custom data into a string map. The builder writes
 * straight into a single instance it creates up front, so build() hands back that same object, and
 * setters called after build() still change it. The static parsers produce the key/value map that
 * is meant to be passed to addCustomDataAll.
 */
package jp.co.welnono.ulizaplayer.analytics;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MediaAnalyticsConfig {

    private static final String TAG = MediaAnalyticsConfig.class.getSimpleName();

    private String mConfigPath;
    private String mUserAgent;
    private String mPlayerId;
    private String mViewerId;
    /**
     * Stays UNKNOWN unless the builder sets a type; setContentType(null) replaces it with null.
     */
    private ContentType mContentType = ContentType.UNKNOWN;
    /**
     * Only grows through addCustomDataAll; getCustomData returns this same map rather than a copy,
     * so changes made by callers are visible here.
     */
    private Map<String, String> mCustomData = new HashMap<>();

    /**
     * Private, so instances only come from Builder.
     */
    private MediaAnalyticsConfig() {
    }

    public String getConfigPath() {
        return mConfigPath;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public String getViewerId() {
        return mViewerId;
    }

    public ContentType getContentType() {
        return mContentType;
    }

    public Map<String, String> getCustomData() {
        return mCustomData;
    }

    /**
     * A null object gives an empty map; otherwise the object is serialised to text and run through
     * the string overload, so both overloads follow the same rules.
     */
    public static Map<String, String> parseAkamaiMaCustomData(JSONObject mediaAnalyticsParams) {
        if (mediaAnalyticsParams == null) {
            return new HashMap<>();
        }
        return parseAkamaiMaCustomData(mediaAnalyticsParams.toString());
    }

    /**
     * extract key-values from AKAMAI Media Analytics Custom Data.
     * 
     * @param akamaiMediaAnalyticsParamsJson JSON sample
     *            (This JSON format is designated by AKAMAI).<br>
     *            {"PARAM1":"PARAM1VALUE", "PARAM2":"PARAM2VALUE",...}
     * @return parsed key-values(empty Map if json did not specified). e.g. From
     *         above JSON sample, the following key-values is returned. <br>
     *         ("PARAM1": "PARAM1VALUE", "PARAM2": "PARAM2VALUE")
     */
    public static Map<String, String> parseAkamaiMaCustomData(String akamaiMediaAnalyticsParamsJson) {
        // This map is returned on every path, so callers never get null, though after a parse
        // error it may hold only the entries read before the error.
        Map<String, String> ret = new HashMap<>();
        if (TextUtils.isEmpty(akamaiMediaAnalyticsParamsJson)) {
            return ret;
        }

        JsonReader reader = null;
        try {
            reader = new JsonReader(new StringReader(akamaiMediaAnalyticsParamsJson));
            JsonToken token = reader.peek();
            // A top level that is not an object, such as an array or a bare string, is logged and
            // yields an empty map.
            if (token != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return ret;
            }
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                token = reader.peek();
                // An entry with an empty name still has its value consumed, which keeps the reader
                // positioned on the next name.
                if (TextUtils.isEmpty(key)) {
                    reader.skipValue();
                    continue;
                }
                Object value = null;
                switch (token) {
                    case STRING:
                        value = reader.nextString();
                        break;
                    case NUMBER:
                        // Numbers are read as double, so {"n":5} is stored as "5.0" while 1.5
                        // stays "1.5".
                        value = reader.nextDouble();
                        break;
                    case BOOLEAN:
                        value = reader.nextBoolean();
                        break;
                    case BEGIN_OBJECT:
                    case BEGIN_ARRAY:
                    case END_OBJECT:
                    case END_ARRAY:
                    case NULL:
                    case NAME:
                    case END_DOCUMENT:
                    default:
                        // Nested objects, arrays and null are skipped whole, so
                        // {"a":{"b":1},"c":"x"} yields only c=x.
                        reader.skipValue();
                        break;
                }
                if (value != null) {
                    // With duplicate names, the later value overwrites the earlier one.
                    ret.put(key, value.toString());
                }
            }
            reader.endObject();
        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON", e);
        } finally {
            // Errors on close are ignored because the result map is already filled.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ignore) {
            }
        }
        return ret;
    }

    public static class Builder {
        private final MediaAnalyticsConfig config = new MediaAnalyticsConfig();

        public Builder setConfigPath(String configPath) {
            config.mConfigPath = configPath;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            config.mUserAgent = userAgent;
            return this;
        }

        public Builder setPlayerId(String playerId) {
            config.mPlayerId = playerId;
            return this;
        }

        public Builder setViewerId(String viewerId) {
            config.mViewerId = viewerId;
            return this;
        }

        public Builder setContentType(ContentType contentType) {
            config.mContentType = contentType;
            return this;
        }

        /**
         * Merges into the existing map, so repeated calls add up and later keys win; a null map
         * makes HashMap.putAll throw NullPointerException.
         */
        public Builder addCustomDataAll(Map<String, String> customData) {
            config.mCustomData.putAll(customData);
            return this;
        }

        public MediaAnalyticsConfig build() {
            return this.config;
        }
    }

    public enum ContentType {
        UNKNOWN("Unknown"),
        HLS("HTTP Live Streaming"),
        WVM("Widevine Adaptive Streaming"),
        MP4("Progressive Download");

        private final String fullString;

        ContentType(String string) {
            this.fullString = string;
        }

        /**
         * Gives the descriptive label, so HLS prints as "HTTP Live Streaming", while name() still
         * returns "HLS".
         */
        @Override
        public String toString() {
            return fullString;
        }
    }
}
