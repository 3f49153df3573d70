package jp.co.welnono.ulizaplayer.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONObject;

/**
 * Seek Preview Parameters.<br>
 *<br>
 * To change this parameter, you must use the Builder class.<br>
 * How to change the parameters:<br>
 * <pre>
 * {@code
 * SeekPreviewParams params = new SeekPreviewParams.Builder()
 *                 .setUrl("https://server.example/pathToPreviewImage.jpg")    // required.
 *                 .setThumbnailWidth(200) // optional. default -1(determine automatically).
 *                 .setThumbnailHeight(100)    // optional. default -1(determine automatically).
 *                 .setCount(100)  // optional. default 200.
 *                 .build(); // returns null if the parameters are invalid.
 * }
 * </pre>
 *
 */
public class SeekPreviewParams implements Parcelable {

    private static final String TAG = "SeekPreviewParams";
    private static final int DEFAULT_THUMBNAIL_COUNT = 200;
    /**
     * No setter or parcel field changes this, so every instance reports 10 cells per row.
     */
    private static final int DEFAULT_THUMBNAIL_COUNT_HORIZONTAL = 10;

    private String mUrl;
    private int mThumbnailWidth = -1;
    private int mThumbnailHeight = -1;
    private int mCount = DEFAULT_THUMBNAIL_COUNT;
    private int mCountHorizontal = DEFAULT_THUMBNAIL_COUNT_HORIZONTAL;

    public SeekPreviewParams() {
        // no-op
    }

    /**
     * The read order must match writeToParcel: url, width, height, count. mCountHorizontal is not
     * parceled and comes back as the default 10.
     */
    public SeekPreviewParams(Parcel parcel) {
        this.mUrl = parcel.readString();
        this.mThumbnailWidth = parcel.readInt();
        this.mThumbnailHeight = parcel.readInt();
        this.mCount = parcel.readInt();
    }

    public static SeekPreviewParams parseSeekPreviwParams(JSONObject params) {
        SeekPreviewParams seekPreviewParams = null;
        if (params != null) {
            final Builder builder = new Builder();
            // A missing "url" gives null, which makes build() return null. Missing width and
            // height stay -1 and a missing count becomes 200.
            builder.setUrl(params.optString("url", null))
                .setThumbnailWidth(params.optInt("thumbnailWidth", -1))
                .setThumbnailHeight(params.optInt("thumbnailHeight", -1))
                .setCount(params.optInt("count", DEFAULT_THUMBNAIL_COUNT));
            
            seekPreviewParams = builder.build();
        } else {
            // no-op
        }

        return seekPreviewParams;
    }

    /**
     * Returns URL for Seek Preview Image.<br>
     *<br>
     * If you set {@code null} in the builder, getUrl() returns {@code null}.
     * @return String URL
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Gets the thumbnail width.
     * -1 means the thumbnail image size is gotten automatically.
     * @return Thumbnail Width(or -1)
     */
    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    /**
     * Gets the thumbnail height.
     * -1 means the thumbnail image size is gotten automatically.
     * @return Thumbnail Height (or -1)
     */
    public int getThumbnailHeight() {
        return mThumbnailHeight;
    }

    /**
     * Gets the value passed to SeekPreviewParams.Builder#setCount(int).
     * Which means total number of cells you need.
     * @return int The total number of cells
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Gets the number of cells at horizontal direction in the preview image. The preview image
     * must locate in following order (assume getCount is 20 and horizontal count is 5).<br>
     * <pre>
     * Image composition:
     *
     * +-+-+-+-+-+
     * |1|2|3|4|5|
     * +-+-+-+-+-+
     * |6|7|8|9|0|
     * +-+-+-+-+-+
     * |1|2|3|4|5|
     * +-+-+-+-+-+
     * |6|7|8|9|0|
     * +-+-+-+-+-+
     *
     * The first index will be started at 1.
     * </pre>
     * @return int The number of cells at horizontal direction
     */
    public int getCountHorizontal() {
        // Cell n (from 1) sits at row (n-1)/h and column (n-1)%h. With count 20 and h 5, cell 7 is
        // at row 1, column 1, and the grid has 4 rows.
        return mCountHorizontal;
    }

    /**
     * Returns this instance or null. Only the URL and count are checked. Width and height accept
     * any int, including 0 and values below -1.
     */
    private SeekPreviewParams validate() {
        SeekPreviewParams p = this;
        if (TextUtils.isEmpty(this.mUrl)) {
            Log.d(TAG, "URL is empty");
            p = null;
        } else if (this.mCount <= 0) {
            Log.d(TAG, "count is less than or equal to zero");
            p = null;
        } else {
            // no-op
        }

        return p;
    }

    /**
     * A Builder to create SeekPreviewParams instance.
     *
     */
    public static class Builder {
        /**
         * Setters change this one instance, and build() hands back that same instance, not a copy.
         */
        SeekPreviewParams params;

        /**
         * Creates a builder to create an instance of SeekPreviewParams instance.<br>
         */
        public Builder() {
            params = new SeekPreviewParams();
        }

        /**
         * Sets URL for Seek Preview Image.<br>
         * @param url
         *          URL (String)
         * @return Builder
         */
        public Builder setUrl(String url) {
            params.mUrl = url;
            return this;
        }

        /**
         * Sets the thumbnail width.
         * The default vaule is -1.
         * @param thumbnailWidth
         *          The thumbnail width. (-1: Automatically)
         * @return Builder
         */
        public Builder setThumbnailWidth(int thumbnailWidth) {
            params.mThumbnailWidth = thumbnailWidth;
            return this;
        }

        /**
         * Sets the thumbnail height.
         * The default vaule is -1.
         * @param thumbnailHeight
         *          The thumbnail height. (-1: Automatically)
         * @return Builder
         */
        public Builder setThumbnailHeight(int thumbnailHeight) {
            params.mThumbnailHeight = thumbnailHeight;
            return this;
        }

        /**
         * Sets total number of cells you need.
         * The default vaule is SeekPreviewParams.DEFAULT_THUMBNAIL_COUNT
         * @param count
         *          The total number of cells
         * @return Builder
         */
        public Builder setCount(int count) {
            params.mCount = count;
            return this;
        }

        /**
         * Creates a new instance of SeekPreviewParams.<br>
         * Validates parameters is set correctly when calling this method.
         * @return SeekPreviewParams {@code null} is returned in the case of parameter is invalid.
         */
        public SeekPreviewParams build() {
            return params.validate();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mUrl);
        dest.writeInt(this.mThumbnailWidth);
        dest.writeInt(this.mThumbnailHeight);
        // mCountHorizontal is not written. The reading constructor must follow this same order.
        dest.writeInt(this.mCount);
    }

    public static final Creator<SeekPreviewParams> CREATOR = new Creator<SeekPreviewParams>() {

        @Override
        public SeekPreviewParams createFromParcel(Parcel in) {
            return new SeekPreviewParams(in);
        }

        @Override
        public SeekPreviewParams[] newArray(int size) {
            return new SeekPreviewParams[size];
        }
    };
}
