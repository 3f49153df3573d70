/*
 * Fetches a JSON document over GET and returns it as text with an error code. `loadInBackground`
 * reads the response into a fixed buffer through the inherited `acquireData` and parses it with
 * `JSONTokener`. An object or array is re-serialized, and text that fails to parse is passed back
 * raw. The class extends the raw generic type, so `loadInBackground` can return `Result`.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.ads.loader.LoaderErrors;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonLoader extends HttpGetAsyncTaskLoader {
    private final static String TAG = JsonLoader.class.getSimpleName();

    /**
     * Responses over 102400 bytes fail with `HTTP_RESPONSE_TOO_LONG` rather than being cut off.
     */
    private final int BUFFER_LENGTH = 100*1024;    //100KBytes

    private final String mUrl;

    public JsonLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        Result result = new Result();

        // A null or empty URL makes no request and reports `ERROR_UNKNOWN`.
        if (TextUtils.isEmpty(mUrl)) {
            Log.v(TAG, "No load json since url is empty");
            result.loaderError = LoaderErrors.ERROR_UNKNOWN;
        } else {
            ByteBuffer buff = ByteBuffer.allocate(BUFFER_LENGTH);
            result.loaderError = acquireData(mUrl, buff);
            if (result.loaderError != LoaderErrors.NO_ERROR) {
                Log.e(TAG, "Failed to load the data: result.loaderError=" + result.loaderError);
            } else {
                try {
                    // Decodes only bytes 0 to `position()` using the platform default charset. The
                    // first value may be an object, an array or a plain scalar.
                    Object jsonToken = new JSONTokener(new String(buff.array(), 0, buff.position())).nextValue();

                    // Re-parsing and calling `toString` yields compact JSON. A scalar body such as
                    // `42` matches neither branch, so `jsonString` stays null even though
                    // `loaderError` is `NO_ERROR`.
                    if (jsonToken instanceof JSONObject) {
                        JSONObject json = new JSONObject(jsonToken.toString());
                        result.jsonString = json.toString();
                    } else if (jsonToken instanceof JSONArray) {
                        JSONArray json = new JSONArray(jsonToken.toString());
                        result.jsonString = json.toString();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException=", e);
                    // On a parse failure the raw body is returned and `loaderError` keeps
                    // `NO_ERROR`, so callers cannot tell it from valid JSON by the code alone.
                    result.jsonString = new String(buff.array(), 0, buff.position());
                }
            }
        }
        return result;
    }

	/**
	 * Default is that json string is NULL
	 * and loaderError is -1 (Unknwon error)
	 * 
	 *
	 */
	public static class Result {
        public int loaderError = -1;	//Actually, you must set one of error definitions in LoaderErrors.
        public String jsonString = null;
    }
}
