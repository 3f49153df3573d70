package jp.co.welnono.ulizaplayer.utility;

import android.graphics.Bitmap;

/**
 * A cache of decoded bitmaps by key (e.g. the file path).
 */
public interface BitmapCache {

    /**
     * @return the cached bitmap, or null
     */
    Bitmap get(String key);

    void put(String key, Bitmap bitmap);
}
