/*
 * Turns a JSON object from the video content server into a Meta value holding the video's id,
 * title, description, duration, size, thumbnail URL, playback rates, expiration time and
 * 360-degree panorama settings. The static fromJson reads the object once with a streaming
 * JsonReader. It fills the fields of a fresh Meta as each known name is met and skips unknown
 * names. A rejected value raises a shared error flag, and a raised flag, a top level that is not
 * an object, or an I/O failure makes fromJson return null instead of a partly filled object. The
 * getters only read what fromJson stored, and fields for absent names keep their defaults.
 */
package jp.co.welnono.ulizaplayer.net;

import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.media.PanoramaParam;
import jp.co.welnono.ulizaplayer.utility.Log;

public class Meta {

    private static final String TAG = Meta.class.getSimpleName();

    private String mTitle;
    private String mDescription;
    private long mDuration;
    private long mFileSize;
    private String mThumbnailUrl;
    private String mVideoId;
    /**
     * Stays null unless the playbackrates object starts with a values array, so callers can tell
     * an absent list from an empty one.
     */
    private List<Double> mPlaybackrate = null;
    /**
     * -1 means no expirationtime was read; a stored value is never negative, because negative
     * input fails the parse.
     */
    private long mExpirationTime = -1;
    /**
     * Null unless a panorama object was parsed on a KitKat or newer device.
     */
    private PanoramaParam mPanoramaParams;

    public Meta() {
        /* empty */
    }

    /**
     * create new Meta instance from Json that was taken from content server
     * 
     * 動画コンテンツサーバから取得したJSON文字列からMetaクラスのインスタンスを生成する
     * 
     * @param jsonReader
     * @return Meta
     */
    public static Meta fromJson(Reader jsonReader) {
        if (jsonReader == null) {
            throw new IllegalArgumentException("reader should be set");
        }

        // Once any branch sets this, the method can only end by returning null, either at the
        // check after the branch chain or at the final check.
        boolean errorExists = false;
        Meta meta = new Meta();
        JsonReader reader = null;

        try {

            reader = new JsonReader(jsonReader);

            // A top-level array or scalar returns null here, and the finally block still closes
            // the reader.
            JsonToken token = reader.peek(); // peeks the next token.
            if (token == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
            } else {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return null;
            }

            // A branch that accepts a value consumes it and continues. A branch that rejects one
            // sets the flag and falls through to the check after the chain, which ends the loop
            // with null.
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken valueToken = reader.peek();
                if ("videoid".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mVideoId = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for videoid: " + valueToken);
                        errorExists = true;
                    }
                } else if ("title".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mTitle = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for title: " + valueToken);
                        errorExists = true;
                    }
                } else if ("description".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mDescription = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for description: " + valueToken);
                        errorExists = true;
                    }
                } else if ("duration".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        try {
                            // The fraction is dropped and values above Integer.MAX_VALUE are
                            // clamped: 125.9 gives 125 and 3e9 gives 2147483647. A negative value
                            // leaves mDuration at 0 and raises the flag.
                            double duration = reader.nextDouble();
                            if (duration < 0) {
                                Log.v(TAG, "Duration is a negative number ");
                                errorExists = true;
                                continue;
                            } else if (duration > Integer.MAX_VALUE) {
                                meta.mDuration = Integer.MAX_VALUE;
                            } else {
                                // 小数点以下は切り捨て
                                meta.mDuration = (long) duration;
                            }
                            continue;
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "duration parse error to double.", e);
                            // A number the reader cannot return as a double sets duration to 0
                            // without raising the flag, so parsing goes on.
                            meta.mDuration = 0;
                        }
                    } else if (valueToken == JsonToken.STRING) {
                        // 全角数値対応
                        String format = reader.nextString();
                        // NFKC folds full-width digits to ASCII so Double.valueOf can read them:
                        // "１２０" becomes "120" and then 120. The same negative and clamp rules as
                        // numeric durations apply.
                        String duration = Normalizer.normalize(format, Normalizer.Form.NFKC);
                        try {
                            Double sec = Double.valueOf(duration);
                            if (sec < 0) {
                                Log.v(TAG, "Duration is a negative number ");
                                errorExists = true;
                                continue;
                            } else if (sec > Integer.MAX_VALUE) {
                                meta.mDuration = Integer.MAX_VALUE;
                            } else {
                                // 小数点以下は切り捨て
                                meta.mDuration = sec.longValue();
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "duration parse error to double.", e);
                            // Text that still is not a number leaves duration at 0 without failing
                            // the parse.
                            meta.mDuration = 0;
                        }
                        continue;
                    } else {
                        // improper example
                        reader.skipValue();
                        // Booleans, nulls, objects and arrays are consumed and give 0. Control
                        // then reaches the flag check, which passes unless an earlier value
                        // failed.
                        meta.mDuration = 0;
                    }
                } else if ("size".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        // A numeric size is truncated toward zero, so 1048576.7 gives 1048576. No
                        // clamp is applied, and the cast saturates very large doubles at
                        // Long.MAX_VALUE.
                        double size = reader.nextDouble();
                        meta.mFileSize = (long) size;
                        continue;
                    } else if (valueToken == JsonToken.STRING) {
                        try {
                            // A size given as a string must be a whole decimal integer; "1.5" or
                            // "abc" gives 0 instead of failing the parse.
                            meta.mFileSize = Long.valueOf(reader.nextString());
                        } catch (NumberFormatException e) {
                            // improper example
                            meta.mFileSize = 0L;
                        }
                        continue;
                    } else if (valueToken == JsonToken.BEGIN_OBJECT
                            || valueToken == JsonToken.BEGIN_ARRAY
                            || valueToken == JsonToken.BOOLEAN
                            || valueToken == JsonToken.NULL) {
                        // skip unknown token
                        reader.skipValue();
                        // Objects, arrays, booleans and nulls are consumed and give a size of 0
                        // without an error.
                        meta.mFileSize = 0L;
                        continue;
                    } else {
                        // improper example
                        meta.mFileSize = 0L;
                    }
                } else if ("thumbnail".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mThumbnailUrl = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for thumbnail: " + valueToken);
                        errorExists = true;
                    }
                } else if ("playbackrates".equals(name)) {
                    // The expected shape is {"values": [numbers]}, and only the object's first
                    // name is examined.
                    if (valueToken == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        String values = reader.nextName();
                        if (values.equals("values")) {
                            meta.mPlaybackrate = new ArrayList<Double>();
                            reader.beginArray();
                            // A non-number element raises the flag and stops collecting. The rest
                            // of the array is skipped so endArray can close it, and the parse
                            // later returns null.
                            while (reader.hasNext()) {
                                JsonToken innervalueToken = reader.peek();
                                if (innervalueToken == JsonToken.NUMBER) {
                                    meta.mPlaybackrate.add(reader.nextDouble());
                                    continue;
                                } else {
                                    errorExists = true;
                                    break;
                                }
                            }
                            while (reader.hasNext()) {
                                reader.skipValue();
                            }
                            reader.endArray();
                        } else {
                            // If the first name is not values, its value and every remaining
                            // member are skipped and mPlaybackrate stays null, without an error.
                            reader.skipValue();
                            while (reader.hasNext()) {
                                reader.nextName();
                                reader.skipValue();
                            }
                            reader.endObject();
                            continue;
                        }

                        reader.endObject();
                        continue;

                    } else {
                        Log.v(TAG, "Unexpected type for playbackrates: " + valueToken);
                        errorExists = true;
                    }
                } else if ("expirationtime".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        // Negative times fail the parse. Other values are truncated and clamped to
                        // 4294967295, the largest unsigned 32-bit value, so 5e9 becomes
                        // 4294967295.
                        double expirationTime = reader.nextDouble();
                        if (expirationTime < 0) {
                            errorExists = true;
                            continue;
                        } else if (expirationTime > 4294967295L) {
                            meta.mExpirationTime = 4294967295L;
                        } else {
                            meta.mExpirationTime = (long) expirationTime;
                        }
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for expirationTime: " + valueToken);
                        errorExists = true;
                    }
                } else if ("panorama".equals(name)) {
                    if (valueToken == JsonToken.BEGIN_OBJECT) {
                        // 360-degree playback needs API level 19 (KITKAT) or newer. On older
                        // devices the whole panorama object is skipped and the flag makes fromJson
                        // return null.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            reader.beginObject();
                            PanoramaParam panoramaParam = new PanoramaParam();
                            // Members may come in any order. Names other than videoType and
                            // inputType are skipped, and a field absent from the object is left
                            // unset on the PanoramaParam.
                            while (reader.hasNext()) {
                                String param = reader.nextName();
                                if (param.equals("videoType")) {
                                    try {
                                        JsonToken inputType = reader.peek();
                                        if (inputType == JsonToken.STRING) {
                                            // Enum.valueOf needs the exact constant name, so case
                                            // matters. An unknown name throws
                                            // IllegalArgumentException after the string has been
                                            // consumed, and the handler below falls back to
                                            // equirectangular.
                                            panoramaParam.setVideoType(PanoramaParam.VideoType
                                                    .valueOf(reader.nextString()));
                                        } else {
                                            Log.d(TAG,
                                                    "The value of panorama.videoType only allows String type");
                                            reader.skipValue();
                                            errorExists = true;
                                        }
                                    } catch (MalformedJsonException e) {
                                        Log.e(TAG, "JSON format error at panorama.videoType", e);
                                        errorExists = true;
                                        continue;
                                    } catch (IllegalArgumentException e) {
                                        Log.d(TAG,
                                                "panorama value is empty. set videoType equirectangular ");
                                        panoramaParam.setVideoType(PanoramaParam.VideoType.equirectangular);
                                        continue;
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to parse videoType", e);
                                        panoramaParam.setVideoType(PanoramaParam.VideoType.equirectangular);
                                        continue;
                                    }
                                } else if (param.equals("inputType")) {
                                    try {
                                        JsonToken inputType = reader.peek();
                                        if (inputType == JsonToken.STRING) {
                                            // Same rules as videoType, with mono as the fallback
                                            // for an unknown or failed inputType.
                                            panoramaParam.setInputType(PanoramaParam.InputType
                                                    .valueOf(reader.nextString()));
                                        } else {
                                            Log.d(TAG,
                                                    "The value of panorama.inputType only allows String type");
                                            reader.skipValue();
                                            errorExists = true;
                                        }
                                    } catch (MalformedJsonException e) {
                                        Log.e(TAG, "JSON format error at panorama.inputType", e);
                                        errorExists = true;
                                        continue;
                                    } catch (IllegalArgumentException e) {
                                        Log.d(TAG,
                                                "panorama value is empty. set InputType mono ");
                                        panoramaParam.setInputType(PanoramaParam.InputType.mono);
                                        continue;
                                    } catch (Exception e) {
                                        Log.e(TAG, "Failed to parse inputType", e);
                                        panoramaParam.setInputType(PanoramaParam.InputType.mono);
                                        continue;
                                    }
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                            // Assigned after the object is closed. If the flag was raised inside
                            // the object, the parse still returns null.
                            meta.mPanoramaParams = panoramaParam;
                            continue;
                        } else {
                            Log.d(TAG, "This device does not support 360 degree playback.");
                            reader.skipValue();
                            errorExists = true;
                            continue;
                        }
                    } else {
                        Log.v(TAG, "Unexpected type for panorama: " + valueToken);
                        errorExists = true;
                    }
                } else {
                    // Unknown names are skipped without error, so extra server fields do not fail
                    // the parse.
                    Log.d(TAG, "Unknown name was included: " + name);
                    reader.skipValue();
                    continue;
                }

                if (errorExists) {
                    return null;
                }
            }

            // Closes the top-level object. An IOException here or anywhere above, including
            // malformed JSON, is logged and becomes null.
            reader.endObject();

        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } finally {
            // The reader is closed on every path, including the early null returns. Closing a
            // JsonReader also closes the Reader it wraps.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // just ignore;
                }
            }
        }

        if (errorExists) {
            return null;
        } else {
            // toString supplies the summary logged here.
            Log.d(TAG, "Obtained meta: " + meta.toString());
            return meta;
        }
    }

    public String getVideoId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getVideoSize() {
        return mFileSize;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    /**
     * Null when no playbackrates.values array was given. The field's list itself is returned, so
     * changes a caller makes show up in later calls.
     */
    public List<Double> getPlaybackrate() {
        return mPlaybackrate;
    }

    /**
     * -1 when no expirationtime was present.
     */
    public long getExpirationTime() {
        return mExpirationTime;
    }

    public PanoramaParam getPanoramaParams() {
        return mPanoramaParams;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("videoid=");
        b.append(mVideoId);
        b.append(", title=");
        b.append(mTitle);
        b.append(", description=");
        b.append(mDescription);
        b.append(", duration=");
        b.append(mDuration);
        b.append(", size=");
        b.append(mFileSize);
        b.append(", thumbnail=");
        b.append(mThumbnailUrl);
        b.append(", Playbackrates=");
        b.append(mPlaybackrate);
        b.append(", mExpirationTime=");
        b.append(mExpirationTime);
        // Panorama fields are appended only when a panorama object was parsed.
        if(mPanoramaParams != null){
            b.append(", mPanoramaParams.getInputType()=");
            b.append(mPanoramaParams.getInputType());
            b.append(", mPanoramaParams.getVideoType()=");
            b.append(mPanoramaParams.getVideoType());
        }
        return b.toString();
    }

}
