/*
 * Fetches and validates a video playlist on a loader thread. onStartLoading forces a load;
 * loadInBackground clears the cancel flag and calls loadPlaylist, which makes a synchronous HTTP
 * request, maps the status to an error code, parses the body's first array element's videos into a
 * VariantPlaylist, sorts it by index and checks its indexes. The outcome is a Result holding one
 * error constant and, only on success, the playlist. onCanceled sets mCancelled while the loader
 * is started; loadPlaylist reads it once, right after a 200 response.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Collections;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLoader extends AsyncTaskLoader<PlaylistLoader.Result> {

    public static final int NO_ERROR = 0;
    public static final int ERROR_UNAUTHORIZED = 1;
    public static final int ERROR_LOADING_FAILED = 2;
    public static final int ERROR_REQUEST_TIMEOUT = 3;
    public static final int ERROR_INVALID_DATA = 4;
    public static final int ERROR_EMPTY_DATA = 5;
    /**
     * ERROR_UNKNOWN is the starting code in loadPlaylist; it is still returned for an empty URL, a
     * request exception, or a load cancelled after a 200 response.
     */
    public static final int ERROR_UNKNOWN = Integer.MIN_VALUE;

    private static final String TAG = PlaylistLoader.class.getSimpleName();
    private static final int INITIAL_BUFF_LENGTH = 10 * 1024;   // 10KB

    private boolean mCancelled = false;
    private final String mUrl;

    public static class Result {
        public int loaderError = NO_ERROR;
        public VariantPlaylist playlist = null;

        /**
         * A bare Result carries -1, which matches none of the constants above; loadPlaylist
         * overwrites it with ERROR_UNKNOWN straight away.
         */
        public Result() {
            loaderError = -1;
            playlist = null;
        }
    }

    public PlaylistLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", null);
        // Cleared here so a cancellation left over from a previous load does not discard this
        // one's data.
        mCancelled = false;
        return loadPlaylist(mUrl);
    }

    private Result loadPlaylist(String urlString) {
        Log.enter(TAG, "loadPlaylist", "urlString=" + urlString);

        final Result localResult = new Result();
        localResult.loaderError = ERROR_UNKNOWN;

        if (TextUtils.isEmpty(urlString)) {
            Log.d(TAG, "url is empty");
        } else {
            ByteBuffer buff = null;

            HttpTraffic httpTraffic = new HttpTraffic();
            httpTraffic.url = urlString;
            httpTraffic.dumpSize = 0;
            httpTraffic.sendRequestSync();

            if (httpTraffic.e != null) {
                Log.d(TAG, "Unexpected exception caught", httpTraffic.e);
            } else {
                switch (httpTraffic.statusCode) {
                    case HttpURLConnection.HTTP_OK:
                        if (!this.isCancelled()) {
                            // wrap leaves position 0, and put then copies the same bytes in,
                            // moving position to the response length; the loop and the empty check
                            // below treat position as the byte count.
                            buff = ByteBuffer.wrap(httpTraffic.getResponseData()).put(httpTraffic.getResponseData());
                        }
                        break;
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        localResult.loaderError = ERROR_UNAUTHORIZED;
                        break;
                    default:
                        localResult.loaderError = ERROR_LOADING_FAILED;
                        break;
                }
            }

            // Runs at most once: every path ends in break. It is entered only when bytes arrived
            // and no status error was set.
            while ((buff != null) && (buff.position() != 0) && (localResult.loaderError == ERROR_UNKNOWN)) {
                VariantPlaylist playlist = null;
                try {
                    // Decodes with the platform default charset.
                    String jsonStr = new String(buff.array(), 0, buff.position());
                    JSONArray jsonArray = new JSONArray(jsonStr);
                    // Expects a top-level array whose first object holds a videos array; an empty
                    // array or a missing key throws JSONException and yields ERROR_INVALID_DATA.
                    JSONObject jsonPlaylistObj = jsonArray.getJSONObject(0);
                    JSONArray jsonVideosArray = jsonPlaylistObj.getJSONArray("videos");
                    playlist = VariantPlaylist.buildFromJson(jsonVideosArray.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unable to parse json", e);
                    localResult.loaderError = ERROR_INVALID_DATA;
                    break;
                }

                // A null from buildFromJson counts as invalid data, the same as a parse failure.
                if (playlist != null) {
                    // ソート
                    Collections.sort(playlist, new VariantPlaylist.IndexComparator());

                    // 先頭はindex=-1になっていないか、index値は重複していないか調べる
                    if (playlist.getFirstIndex() != -1 && playlist.checkDuplicateIndex()) {
                        // 全て正常な場合はerrorcodeを0にして終了
                        localResult.loaderError = NO_ERROR;
                        localResult.playlist = playlist;
                    } else {
                        // index値が異常な場合はエラーを返す
                        Log.d(TAG, "Invalid Playlist Format.(Index Error).");
                        localResult.loaderError = ERROR_INVALID_DATA;
                    }
                } else {
                    Log.d(TAG, "Invalid Playlist Format");
                    localResult.loaderError = ERROR_INVALID_DATA;
                }
                break;
            }

            // A 200 response with no body leaves position 0, skips the loop, and ends as
            // ERROR_EMPTY_DATA.
            if (buff != null && buff.position() == 0) {
                Log.d(TAG, "No data was downloaded");
                localResult.loaderError = ERROR_EMPTY_DATA;
            }
        }

        return localResult;
    }

    private void dumpHttpResponseHeaders(HttpURLConnection conn) {
        if (conn != null) {
            for (String key : conn.getHeaderFields().keySet()) {
                Log.d(TAG, "[DUMP] Response Header: " + key + "=" + conn.getHeaderField(key));
            }
        }
    }

    private ByteBuffer  loadPlaylistData(URLConnection conn) throws IOException {
        final int BUFFER_LIMIT = 1024;

        if (conn == null) {
            return null;
        }

        ByteBuffer outBuff = ByteBuffer.allocate(INITIAL_BUFF_LENGTH);
        InputStream in = null;

        try {
            in = conn.getInputStream();
            if (in == null) {
                throw new IOException("Unable to open InputStream");
            }

            byte[] buff = new byte[BUFFER_LIMIT];
            int len;
            while ((len = in.read(buff, 0, BUFFER_LIMIT)) != -1) {
                // Checked after each read, so a cancel stops the copy by throwing, and the stream
                // is still closed in finally.
                if (this.isCancelled()) {
                    throw new IOException("Download cancelled");
                }
                // Growth adds 1024 bytes, enough because len is at most 1024. Example: capacity
                // 10240, position 9500, len 1024 gives remaining 740, so a new 11264 buffer leaves
                // 1764 free.
                if (outBuff.remaining() < len) {
                    final int extendSize = outBuff.capacity() + BUFFER_LIMIT;
                    Log.d(TAG, "Out buffer extended: from=" + outBuff.capacity() + ", to=" + extendSize);

                    final ByteBuffer temp = outBuff;
                    outBuff = ByteBuffer.allocate(extendSize);
                    outBuff.put(temp.array(), 0, temp.position());

                    temp.clear();
                }
                outBuff.put(buff, 0, len);
            }
        } catch (IOException e) {
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }

        return outBuff;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCanceled(Result data) {
        Log.enter(TAG, "onCancel", "data=" + data);

        // A loader may be cancelled without having been started
        if (isStarted()) {
            // mCancelled stays set until the next load or onReset clears it.
            mCancelled = true;
        }

        super.onCanceled(data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", null);

        // Clearing the flag here lets a loader restarted after reset begin uncancelled.
        mCancelled = false;
        super.onReset();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", null);
        // No result is cached for redelivery, so every start triggers a fresh HTTP fetch.
        forceLoad();
    }

    public boolean isCancelled() {
        return mCancelled;
    }
}
