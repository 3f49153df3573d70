package jp.co.welnono.ulizaplayer.utility;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * A bitmap cache in memory that drops the least recently used bitmaps beyond a size in bytes.
 */
public class MemoryBitmapCache implements BitmapCache {

    private final LruCache<String, Bitmap> mCache;

    public MemoryBitmapCache(int maxBytes) {
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return mCache.get(key);
    }

    @Override
    public void put(String key, Bitmap bitmap) {
        mCache.put(key, bitmap);
    }

    public void clear() {
        mCache.evictAll();
    }
}
