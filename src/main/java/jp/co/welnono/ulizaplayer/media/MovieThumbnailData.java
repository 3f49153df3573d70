/*
 * Cuts single seek-preview frames out of one sheet bitmap that holds all tiles in a grid, filled
 * row by row. The public constructor works out the grid and the tile size from SeekPreviewParams
 * and the sheet's pixel size. getBitmap(float) maps a 0–1 position to a tile index, and the inner
 * class crops that tile. release() recycles the sheet and zeroes the count, after which lookups
 * return null.
 */
package jp.co.welnono.ulizaplayer.media;

import android.graphics.Bitmap;

import jp.co.welnono.ulizaplayer.utility.Log;

public class MovieThumbnailData {
    private static final String TAG = MovieThumbnailData.class.getSimpleName();
    private MovieThumbnailDataInternal mThumbnailData;
    /**
     * Keeps the sheet and grid geometry; count is the number of real tiles, which can be less than
     * colCount × rowCount when the last row is partial.
     */
    private class MovieThumbnailDataInternal {
        Bitmap thumbnail;
        public int colCount;
        public int rowCount;
        int count;
        Rect previewRect;

        MovieThumbnailDataInternal() {
            thumbnail = null;
            previewRect = new Rect();
        }

        /**
         * Releases the memory.
         */
        void release() {
            // Recycles the bitmap that was handed to the constructor, since only the reference was
            // stored; any other holder of that bitmap can no longer draw it.
            if (thumbnail != null) {
                Log.d(TAG, "[INFO] thumbnail recycle!!");
                thumbnail.recycle();
                thumbnail = null;
            }
            count = 0;
            previewRect.width = 0;
            previewRect.height = 0;
        }

        /**
         * Cuts the tile at the given index out of the thumbnail sheet.
         */
        Bitmap getBitmap(int index) {
            // These guards make calls after release() or with an out-of-range index return null
            // instead of letting createBitmap throw.
            if (index < 0 || index >= count || thumbnail == null || thumbnail.isRecycled()) {
                return null;
            }
            if (!previewRect.isValid()) {
                return null;
            }

            // Row-major layout: with colCount 10 and 160x90 tiles, index 23 sits in column 3, row
            // 2, so the crop starts at (480, 180).
            int posX = (index % colCount == 0) ? 0 : previewRect.width * (index % colCount);
            int posY = (index / colCount == 0) ? 0 : previewRect.height * (index / colCount);

            Bitmap thumb = Bitmap.createBitmap(thumbnail, posX, posY,
                    previewRect.width,
                    previewRect.height);
            return thumb;
        }
    }

    public static class Rect {
        int width;
        int height;

        Rect() {
            width = 0;
            height = 0;
        }

        boolean isValid() {
            return ( width > 0 && height > 0 );
        }
    }

    private MovieThumbnailData() {
    }

    /**
     * Example: count 100, 10 per row, a 1600x900 sheet gives 10 rows of 160x90 tiles.
     * countHorizontal and count must be positive, or the integer division
     * throws.
     */
    public MovieThumbnailData( Bitmap thumbnail, SeekPreviewParams params) {
        mThumbnailData = new MovieThumbnailDataInternal();
        mThumbnailData.thumbnail = thumbnail;
        mThumbnailData.count = params.getCount();
        // Ceiling division, so a partial last row still counts: count 25 with 10 per row gives
        // (25+9)/10 = 3 rows.
        mThumbnailData.rowCount = (params.getCount() + params.getCountHorizontal() - 1) / params.getCountHorizontal();
        mThumbnailData.colCount = params.getCountHorizontal();

        // Integer division drops leftover pixels; a sheet narrower than countHorizontal or shorter
        // than rowCount yields size 0, and isValid then makes every lookup return null.
        mThumbnailData.previewRect.width = thumbnail.getWidth() / params.getCountHorizontal();
        mThumbnailData.previewRect.height = thumbnail.getHeight() / mThumbnailData.rowCount;
    }

    /**
     * Returns the thumbnail for a relative position between 0.0 and 1.0.
     */
    public Bitmap getBitmap(float position){
        Log.enter(TAG, "getBitmap", "position=" + position);
        Bitmap image = null;
        if (position < 0.0f || position > 1.0f) {
            Log.d(TAG, "getBitmap: illegal position: position=" + position);
            return image;
        }
        try {
            if (mThumbnailData.count == 0) {
                Log.d(TAG, "getBitmap: no thumbnail");
            } else {
                int index = 0;
                if (position == 0.0f) {
                    index = 0;
                } else if (position == 1.0f){
                    index = mThumbnailData.count - 1;
                } else {
                    // This equals position × count, floored: count 100 and position 0.375 give
                    // index 37. The clamp keeps float rounding from producing count itself.
                    float fIndex = position / ( 1.0f/mThumbnailData.count );
                    if (fIndex >= mThumbnailData.count) {
                        index = mThumbnailData.count - 1;
                    } else {
                        index = (int) Math.floor( fIndex );
                    }
                }
                image = mThumbnailData.getBitmap(index);
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Unable to load bitmap: position=" + position, e);
        }
        return image;
    }

    public void release() {
        mThumbnailData.release();
    }

}
