/*
 * Loads side menu entries from a URL on the loader's background thread. The inherited acquireData
 * fetches the body into a byte buffer, and parseSidemenuItem turns a JSON array of objects into
 * SidemenuItem instances, localizing display names and titles through string resources when a
 * match exists. The loader result is null on a fetch error, a JSON error or an empty list, so
 * callers never receive an empty list.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.content.Context;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.loader.HttpGetAsyncTaskLoader;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidemenuLoader extends HttpGetAsyncTaskLoader<List<SidemenuItemInterface>> {

    private static final String TAG = SidemenuLoader.class.getSimpleName();

    // Sidebar menu json key names
    private static final String JSON_KEY_DISPLAY_NAME = "display-name";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_THUMBNAIL_ALIAS = "thumbnail-alias";
    private static final String JSON_KEY_URL = "url";

    private String mUrl;

    public SidemenuLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    @Override
    public List<SidemenuItemInterface> loadInBackground() {

        Log.enter(TAG, "loadInBackground", "");

        // The 10 KiB buffer goes to acquireData, which fills it; parsing later reads the whole
        // backing array through array().
        ByteBuffer buff = ByteBuffer.allocate(1024 * 10);
        // TODO: have to fix this hard-coded value
        int errorCode = acquireData(mUrl, buff);
        List<SidemenuItemInterface> rtn = null;
        // A nonzero code from acquireData means the fetch failed, and the result stays null.
        if (errorCode != 0) {
            Log.d(TAG, "Failed to load the data: errorCode=" + errorCode);

        } else {
            rtn = new ArrayList<SidemenuItemInterface>();

            try {
                parseSidemenuItem(getContext(), rtn, buff.array());

            } catch (JSONException e) {
                Log.e(TAG, "Failed to parse JSON File", e);
                return null;
            }

            // Turns an empty list into null; for example, a JSON array in which no object has
            // "url" yields null, not an empty list.
            if (rtn == null || rtn.size() <= 0) {
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Appends parsed items to the caller's list rather than replacing it. Throws
     * IllegalArgumentException for a null list or a null or empty buffer, and JSONException when
     * the text is not a JSON array or an element is not an object.
     */
    public static void parseSidemenuItem(Context context, List<SidemenuItemInterface> list, byte[] buff) throws JSONException {
        if ((list == null) || (buff == null) || buff.length == 0) {
            throw new IllegalArgumentException();
        }

        // Decodes the bytes with the platform default charset.
        String str = new String(buff);
        JSONArray ary = new JSONArray(str);

        if (ary != null && ary.length() != 0) {
            for (int i = 0; i < ary.length(); i++) {
                JSONObject itemJson = ary.getJSONObject(i);

                // Objects lacking either "display-name" or "url" are skipped silently; for
                // example, [{"display-name":"a"},{"display-name":"b","url":"u"}] yields one item.
                if (itemJson.has(JSON_KEY_DISPLAY_NAME) && itemJson.has(JSON_KEY_URL)) {

                    SidemenuItem.Builder builder = new SidemenuItem.Builder();

                    if (itemJson.has(JSON_KEY_DISPLAY_NAME)) {
                        final String originalDisplayName = itemJson.getString(JSON_KEY_DISPLAY_NAME);
                        // Localize Display Name
                        String localizableString = ResourceUtils.getString(context, originalDisplayName);
                        localizableString = TextUtils.isEmpty(localizableString) ? originalDisplayName : localizableString;
                        builder.setDisplayName(localizableString);
                    }

                    if (itemJson.has(JSON_KEY_TITLE)) {
                        final String originalTitle = itemJson.getString(JSON_KEY_TITLE);
                        // Localize Title
                        String localizableString = ResourceUtils.getString(context, originalTitle);
                        localizableString = TextUtils.isEmpty(localizableString) ? originalTitle : localizableString;
                        builder.setTitle(localizableString);
                    }

                    if (itemJson.has(JSON_KEY_THUMBNAIL_ALIAS)) {
                        builder.setThumbnailAlias(itemJson.getString(JSON_KEY_THUMBNAIL_ALIAS));
                    }

                    try {
                        builder.setUrl(itemJson.getString(JSON_KEY_URL));

                        list.add(builder.create());
                    } catch (IllegalStateException e) {
                        Log.d(TAG, "Skipped invalid side menu item: index=" + i);
                    }
                }
            }
        }
    }
}
