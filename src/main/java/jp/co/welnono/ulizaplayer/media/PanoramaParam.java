/*
 * Parses panorama settings from a JSON object into videoType and inputType, which start as
 * equirectangular and mono. The JSONObject overload serializes its argument and delegates to the
 * String parser, which reads top-level keys with JsonReader and skips unknown ones. No key is
 * required, so {} yields an object holding both defaults. An unrecognized value falls back to that
 * field's default, while a top-level read failure returns null.
 */
package jp.co.welnono.ulizaplayer.media;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

public class PanoramaParam {

    private static final String TAG = PanoramaParam.class.getSimpleName();
    /**
     * These are the exact key names the parser matches, compared case-sensitively with equals.
     */
    public static final String PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE = "videoType";
    public static final String PANORAMA_PARAM_JSON_KEY_INPUT_TYPE = "inputType";

    public enum VideoType {
        equirectangular,
        fisheye,
    }

    public enum InputType {
        mono,
        stereo,
    }

    /**
     * These initial values are what a parsed object keeps for any key that is absent from the
     * JSON.
     */
    private VideoType videoType = VideoType.equirectangular;
    private InputType inputType = InputType.mono;

    public VideoType getVideoType() {
        return videoType;
    }

    public void setVideoType(VideoType videoType) {
        this.videoType = videoType;
    }

    public InputType getInputType() {
        return inputType;
    }

    public void setInputType(InputType inputType) {
        this.inputType = inputType;
    }

    public static PanoramaParam parsePanorama (JSONObject param) {
        PanoramaParam panoramaParam = null;
        // A null JSONObject returns null without parsing.
        if( param != null ){
            String tmpString = param.toString();
            panoramaParam = parsePanorama( tmpString );
        }
        return panoramaParam;
    }


    public static PanoramaParam parsePanorama (String param) {

        PanoramaParam panoramaParam = null;
        JsonReader reader = null;
        try {
            reader = new JsonReader( new StringReader( param ) );
            // Input that is not a JSON object, such as an array, leaves panoramaParam null, so the
            // caller receives null.
            if( reader != null && reader.peek() == JsonToken.BEGIN_OBJECT ) {
                panoramaParam = new PanoramaParam();
                String keyName = null;

                reader.beginObject();
                while ( reader.hasNext() ){
                    keyName = reader.nextName();
                    if( keyName.equals( PANORAMA_PARAM_JSON_KEY_VIDEO_TYPE ) ) {
                        try {
                            // Any name that is not an exact enum constant, including "" or
                            // "Fisheye", raises IllegalArgumentException and falls back to
                            // equirectangular, despite what the log message says.
                            panoramaParam.setVideoType( VideoType.valueOf( reader.nextString() ));
                        }catch (IllegalArgumentException illegalArgumentException) {
                            Log.d(TAG, "panorama value is empty. set videoType equirectangular ");
                            panoramaParam.setVideoType( VideoType.equirectangular );
                        }catch (Exception exception) {
                            Log.e(TAG,"Failed to parse videoType", exception);
                            panoramaParam.setVideoType( VideoType.equirectangular );
                        }
                    } else if( keyName.equals( PANORAMA_PARAM_JSON_KEY_INPUT_TYPE ) ) {
                        try {
                            // Same fallback pattern as videoType: an unmatched string such as
                            // "STEREO" yields mono, and any other exception also resets the field
                            // to mono.
                            panoramaParam.setInputType( InputType.valueOf(reader.nextString()));
                        }catch (IllegalArgumentException illegalArgumentException) {
                            Log.d(TAG, "panorama value is empty. set InputType mono ");
                            panoramaParam.setInputType( InputType.mono );
                        }catch (Exception exception) {
                            Log.e(TAG,"Failed to parse inputType", exception);
                            panoramaParam.setInputType( InputType.mono  );
                        }
                    } else{
                        // Unknown keys are skipped along with their whole value, including nested
                        // objects, so extra fields never break the parse.
                        reader.skipValue();
                    }
                }
            }
        }catch (IOException ioException) {
            Log.e(TAG,"Failed to parse JSON", ioException);
            // Any parse failure discards the values already read and returns null rather than a
            // partially filled object.
            panoramaParam = null;
        }catch (IllegalStateException illegalStateException) {
            Log.e(TAG,"Failed to parse JSON", illegalStateException);
            panoramaParam = null;
        }catch (IllegalArgumentException illegalArgumentException) {
            Log.e(TAG,"Failed to parse JSON", illegalArgumentException);
            panoramaParam = null;
        }finally {
            if (reader != null) {
                // The reader is closed on every path, and any exception thrown by close() is
                // swallowed.
                try { reader.close(); } catch (IOException iOException) {}
            }
        }

        return panoramaParam;
    }

}
