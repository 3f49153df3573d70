/*
 * Loads a seek-preview thumbnail image in the background as an Android loader. loadInBackground
 * fetches the URL from SeekPreviewParams with HttpTraffic and checks the transport error and the
 * HTTP status. It then passes the bytes to loadThumbnailBitmap, which decodes the bounds, picks a
 * power-of-two sample size that keeps the decoded ARGB_8888 bitmap under the memory limit, and
 * decodes the downsampled image. Each outcome comes back as a Result carrying one of the status
 * constants. The decoded bitmap stays in mThumbnailBitmap, so onStartLoading can deliver it again
 * without a new request. ByteBuffers here carry their data length in position(), not limit().
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MovieThumbnailDownloader extends AsyncTaskLoader<MovieThumbnailDownloader.Result> {

    private static final String TAG = MovieThumbnailDownloader.class.getSimpleName();

    private final SeekPreviewParams mSeekPreviewParams;
    /**
     * Byte budget for a decoded thumbnail and the cap for the growing download buffer. The 4 MiB
     * default is replaced in the constructor by AppSettings.getSeekPreviewMaxMemory().
     */
    private int mSeekPreviewMaxHeepSize = 1024 * 1024 * 4; // max 4Mbyte

    private static final Bitmap.Config BITMAP_LOADING_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Result status codes: the failures are distinct negative values, so callers can tell them
     * apart from NO_ERROR (0).
     */
    public static final int ILLEGAL_PARAM = -1000;
    public static final int FAILED_DOWNLOAD = -1001;
    public static final int NO_DATA = -1002;
    public static final int LOAD_CANCELLED = -1003;
    public static final int NO_ERROR = 0;

    /**
     * Value handed to the loader's callbacks; movieThumbnailData is non-null only when status is
     * NO_ERROR.
     */
    public static class Result {
        MovieThumbnailData movieThumbnailData;
        int status;

        @Override
        public String toString() {
            return "Result { status=" + status + " }";
        }
    }
    /**
     * Set by onCanceled while the loader is started and cleared by onReset; loadThumbnailData
     * polls it between chunks.
     */
    private boolean mCancelled = false;

    private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * The download buffer starts at 1 MiB and grows by 100 KiB. Each read is at most 1 KiB, so one
     * increment always makes room for a chunk.
     */
    private static final int INITIAL_LENGTH_THUMBNAIL_BUFF = 1024 * 1024; // 1Mbyte
    private static final int INCREMENT_LENGTH_THUMBNAIL_BUFF = 100 * 1024; // 100Kbyte

    public MovieThumbnailDownloader(Context context, SeekPreviewParams params) {
        super(context);
        this.mSeekPreviewParams = params;
        this.mSeekPreviewMaxHeepSize = AppSettings.getSeekPreviewMaxMemory();
    }

    /**
     * Runs on the loader's worker thread. Missing params give ILLEGAL_PARAM, and a connection
     * exception or non-200 status gives FAILED_DOWNLOAD. Otherwise the result is NO_ERROR only if
     * a bitmap was decoded, else NO_DATA.
     */
    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", null);
        Result result = new Result();
        if (mSeekPreviewParams == null) {
            result.status = ILLEGAL_PARAM;
        } else {
            HttpTraffic traffic = new HttpTraffic();
            traffic.url = this.mSeekPreviewParams.getUrl();
            traffic.timeoutMilli = CONNECT_TIMEOUT_MILLIS;
            // Blocking call; its outcome is read back from traffic.e and traffic.statusCode below.
            traffic.sendRequestSync();
            if (traffic.e != null) {
                Log.d(TAG, "[FAILED] Failed to connect url: " + traffic.url, traffic.e);
                result.status = FAILED_DOWNLOAD;
            } else if (traffic.statusCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "[FAILED] Failed to download thumbnail: statusCode=" + traffic.statusCode);
                result.status = FAILED_DOWNLOAD;
            } else {
                // Wrapping the response array and putting the same bytes into it leaves position()
                // equal to the response length. For example, 52,000 bytes give position 52,000,
                // which is the length loadThumbnailBitmap and loadThumbnailRect read.
                ByteBuffer thumbnailBuff = ByteBuffer.wrap(traffic.getResponseData()).put(traffic.getResponseData());
                // An empty response still falls through to loadThumbnailBitmap, which returns null
                // for position 0, so the status ends as NO_DATA either way.
                if (thumbnailBuff == null || thumbnailBuff.position() <= 0) {
                    Log.d(TAG, "[FAILED] No data was downloaded");
                    result.status = NO_DATA;
                }
                result.movieThumbnailData = loadThumbnailBitmap(thumbnailBuff);
                if (result.movieThumbnailData != null) {
                    result.status = NO_ERROR;
                } else {
                    result.status = NO_DATA;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when the buffer is empty or when decoding fails or throws, including
     * OutOfMemoryError. On success it also caches the bitmap in mThumbnailBitmap for
     * onStartLoading.
     */
    private MovieThumbnailData loadThumbnailBitmap(ByteBuffer buff) {
        MovieThumbnailData movieThumbnailData = null;
        Log.enter(TAG, "loadThumbnailBitmap", "buff=" + buff);
        if (buff == null || buff.position() == 0) {
            Log.d(TAG, "[ERROR] No buffer in downloader");
            return movieThumbnailData;
        }

        Bitmap scaledBitmap = null;
        boolean succeeded = false;
        try {
            MovieThumbnailData.Rect fullBitmapRect = new MovieThumbnailData.Rect();
            // Fills fullBitmapRect with the source width and height without allocating pixels;
            // estimateSampleSize then halves these values in place.
            loadThumbnailRect(buff, fullBitmapRect);

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = BITMAP_LOADING_PREFERRED_CONFIG;
            // Always a power of two, which BitmapFactory applies as given rather than rounding
            // down.
            opt.inSampleSize = estimateSampleSize(fullBitmapRect);
            Log.d(TAG, "Estimated sampleSize=" + opt.inSampleSize);

            // Decodes only the first position() bytes of the backing array, which hold the
            // downloaded data.
            scaledBitmap = BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), opt);
            if (scaledBitmap != null) {
                this.mThumbnailBitmap = scaledBitmap;
                Log.d(TAG, "[SUCCESS] loaded thumbnail completely with sampleSize=" + opt.inSampleSize);
                succeeded = true;
            }
        } catch (OutOfMemoryError oom) {
            Log.d(TAG, "Unable to decode thumbnail with OOM", oom);
        } catch (Exception e) {
            Log.d(TAG, "Unable to decode thumbnail", e);
        } finally {
            // Frees the pixel memory of a bitmap that was created but not accepted, so a failed
            // attempt does not keep it alive.
            if (!succeeded && scaledBitmap != null) {
                Log.d(TAG, "[INFO] thumbnail recycle!!");
                scaledBitmap.recycle();
            }
        }
        if (succeeded) {
            movieThumbnailData = new MovieThumbnailData(scaledBitmap, mSeekPreviewParams);
        }

        return movieThumbnailData;
    }

    /**
     * Leaves rect untouched when either argument is missing or the buffer holds no data.
     */
    private void loadThumbnailRect(ByteBuffer buff, MovieThumbnailData.Rect rect) {
        if (rect == null || buff == null || buff.position() == 0) {
            return;
        }

        // Decode only the bounds to get the full image size
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), opt);
        rect.width = opt.outWidth;
        rect.height = opt.outHeight;
    }

    /**
     * Halves the dimensions and doubles the sample size while width times height times bytes per
     * pixel exceeds the budget, leaving rect at the scaled size. Example with a 4,194,304-byte
     * budget and a 4000x3000 image: 48,000,000 exceeds the budget, 2000x1500 gives 12,000,000,
     * still over, and 1000x750 gives 3,000,000, so sampleSize is 4.
     */
    private int estimateSampleSize(MovieThumbnailData.Rect rect) {
        int sampleSize = 1;
        while ((rect.width * rect.height * getBytesPerPixel(BITMAP_LOADING_PREFERRED_CONFIG)) > mSeekPreviewMaxHeepSize) {
            rect.width /= 2;
            rect.height /= 2;
            sampleSize *= 2;
        }
        Log.d(TAG, "SampleSize: " + String.valueOf(sampleSize));
        return sampleSize;
    }

    private void logd(String msg) {
    }

    private void logd(String msg, Throwable tr) {
    }

    /**
     * Logs each response header name with its value.
     */
    private void dumpHttpResponseHeaders(HttpURLConnection conn) {
        if (conn != null) {
            for (String key : conn.getHeaderFields().keySet()) {
                Log.d(TAG, "[DUMP] Response Header: " + key + "=" + conn.getHeaderField(key));
            }
        }
    }

    /**
     * Reads the whole stream into a ByteBuffer whose position() is the byte count. It throws
     * MovieThumbnailDownloaderException on a null connection or stream, cancellation,
     * OutOfMemoryError, an I/O error, or when growth would reach the memory budget.
     */
    private ByteBuffer loadThumbnailData(URLConnection conn) throws MovieThumbnailDownloaderException {
        if (conn == null) {
            throw new MovieThumbnailDownloaderException("[FAILED] Illegal parameter");
        }

        InputStream is = null;
        ByteBuffer result = ByteBuffer.allocate(INITIAL_LENGTH_THUMBNAIL_BUFF);
        try {
            is = conn.getInputStream();
            if (is == null) {
                throw new MovieThumbnailDownloaderException("[FAILED] Unable to open InputStream");
            }
            final byte[] buff = new byte[1024];
            int len;

            while ((len = is.read(buff, 0, buff.length)) != -1) {
                if (isCancelled()) {
                    throw new MovieThumbnailDownloaderException("[FAILED] Download cancelled");
                }
                // Grows only when the next chunk does not fit. For example, a full 1,048,576-byte
                // buffer becomes 1,150,976 bytes, and copying the old prefix keeps position() at
                // the old byte count.
                if (result.remaining() < len) {
                    final int nextSize = result.capacity() + INCREMENT_LENGTH_THUMBNAIL_BUFF;
                    // Growth that would reach mSeekPreviewMaxHeepSize is refused rather than
                    // allocated.
                    if (nextSize >= mSeekPreviewMaxHeepSize) {
                        throw new MovieThumbnailDownloaderException("[FAILED] Out buffer is larger");
                    }
                    Log.d(TAG, "Out buffer extended: from=" + result.capacity() + ", to=" + nextSize);
                    final ByteBuffer old = result;
                    result = ByteBuffer.allocate(nextSize);
                    result.put(old.array(), 0, old.position());
                    old.clear();
                }

                result.put(buff, 0, len);
            }

        } catch (OutOfMemoryError oom) {
            throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data due to OOM", oom);
        } catch (IOException e) {
            throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data from connection", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Bytes per pixel for the listed configs; any other config counts as 1.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel;
        if (config == Bitmap.Config.ARGB_8888) {
            bytesPerPixel = 4;

        } else if (config == Bitmap.Config.RGB_565) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            bytesPerPixel = 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            bytesPerPixel = 1;
        } else {
            bytesPerPixel = 1;
        }
        return bytesPerPixel;
    }

    private boolean isCancelled() {
        return mCancelled;
    }

    /**
     * Failure type for loadThumbnailData; its message text says which step failed.
     */
    private class MovieThumbnailDownloaderException extends Exception {

        public MovieThumbnailDownloaderException() {
        }

        public MovieThumbnailDownloaderException(String detailMessage) {
            super(detailMessage);

        }

        public MovieThumbnailDownloaderException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public MovieThumbnailDownloaderException(Throwable throwable) {
            super(throwable);
        }
    };

    /**
     * Last decoded thumbnail, set by loadThumbnailBitmap and reused by onStartLoading; onReset
     * does not clear it.
     */
    private Bitmap mThumbnailBitmap = null;

    /**
     * Clears the cancel flag so a restarted load is not aborted by an earlier cancellation.
     */
    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", null);
        this.mCancelled = false;
        super.onReset();
    }

    /**
     * Delivers a cached bitmap at once in a fresh Result; otherwise forceLoad starts
     * loadInBackground.
     */
    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", null);
        if (this.mThumbnailBitmap != null) {
            Result result = new Result();
            result.movieThumbnailData = new MovieThumbnailData(this.mThumbnailBitmap, mSeekPreviewParams);
            result.status = NO_ERROR;
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    /**
     * Sets the cancel flag only while the loader is started; loadThumbnailData reads the flag.
     */
    @Override
    public void onCanceled(Result data) {
        Log.enter(TAG, "onCancel", "data=" + data);
        if (isStarted()) {
            this.mCancelled = true;
        }
        super.onCanceled(data);
    }
}
