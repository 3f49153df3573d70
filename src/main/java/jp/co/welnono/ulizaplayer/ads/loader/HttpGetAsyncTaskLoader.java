package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * An asynchronous Loader for sending HTTP GET requests using {@link HttpTraffic}. If a request
 * failed due to network error, this Loader retries 1 time and retry stops.
 *
 * @see {@link AsyncTaskLoader}
 * @see {@link HttpTraffic#sendRequestSync()}
 */
public class HttpGetAsyncTaskLoader<D> extends ResultCacheLoader<D> {
    protected static final String TAG = HttpGetAsyncTaskLoader.class.getSimpleName();

    //
    // Constants
    //

    protected static final int _HTTP_CONNECTION_TIMEOUT = 3000;	//milliseconds
    protected static final int _HTTP_READ_TIMEOUT = 30000;		//milliseconds
    protected static final int _MAX_RETRY = 1;					//maximum retry count

    //
    // Cancellation
    //

    protected HttpURLConnection mConnection;	// for accessing from cancelLoad()
    /**
     * Set by cancelLoad(), cleared when acquireData() starts, and read by acquireData() after the
     * request returns, so a cancel takes effect only once the request has finished.
     */
    protected boolean isCancelled;				// flag for cancelling

    //
    // Fields
    //

    protected final int connectionTimeoutMs;
    protected final int readTimeoutMs;

    /**
     * Constructor
     *
     * @param context {@link android.content.Context}
     */
    public HttpGetAsyncTaskLoader(Context context) {
        this(context, _HTTP_CONNECTION_TIMEOUT, _HTTP_READ_TIMEOUT);
    }

    /**
     * Constructor
     *
     * @param context {@link android.content.Context}
     * @param connectionTimeoutMs milliseconds of HTTP connection timeout
     * @param readTimeoutMs milliseconds of HTTP read timeout
     */
    public HttpGetAsyncTaskLoader(Context context, int connectionTimeoutMs, int readTimeoutMs) {
        super(context);

        // Initializes
        this.connectionTimeoutMs = connectionTimeoutMs <= 0 ? _HTTP_CONNECTION_TIMEOUT : connectionTimeoutMs;
        this.readTimeoutMs = readTimeoutMs <= 0 ? _HTTP_READ_TIMEOUT : readTimeoutMs;
        this.isCancelled = false;
    }

    /**
     * Loads HTTP response data. This base implementation loads nothing.
     *
     * @return null
     */
    @Override
    public D loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        // Subclasses override this and use acquireData() to fetch their payload.
        return null;
    }

    /**
     * Sends a synchronous HTTP GET requests to the argument uri String. If a request was
     * successfully sent and the server responded 200(OK), the data written in to the
     * <code>out</code>
     *
     * @param url String The url String
     * @param out Output {@link  ByteBuffer}
     * @return Result error code, <code>LoaderErrors.NO_ERROR</code> if succeeded
     * @see <code>{@link LoaderErrors#NO_ERROR}</code>
     */
    public int acquireData(String url, ByteBuffer out) {
        // Passes a null payload, which the three-argument overload does not send in any case.
        return acquireData(url, null, out);
    }

    /**
     * Sends a synchronous HTTP request to the argument uri String. If a request was
     * successfully sent and the server replied 200, the data will be written to the params out.
     *
     *
     * @param url Url String
     * @param inBuffer request payload, not sent
     * @param outBuffer buffer for the result data
     * @return Result error code, <code>LoaderErrors.NO_ERROR</code> if succeeded
     * @see <code>{@link LoaderErrors#NO_ERROR}</code>
     */
    protected int acquireData(String url, byte[] inBuffer, ByteBuffer outBuffer) {
        Log.enter(TAG, "acquireData", "uri=" + url);

        isCancelled = false;
        int result = LoaderErrors.NO_ERROR;

        // Rejected before any network traffic: an empty url, a null buffer, or a buffer whose
        // limit is 0.
        if (TextUtils.isEmpty(url) || outBuffer == null
                || outBuffer.limit() == 0) {
            result = LoaderErrors.ERROR_ILLEGAL_ARGUMENT;
            return result;
        }

        HttpTraffic httpTraffic = new HttpTraffic();
        httpTraffic.url = url;
        httpTraffic.retryMax = _MAX_RETRY;

        httpTraffic.sendRequestSync();

        // SocketTimeoutException and ConnectException are subclasses of IOException, so they must
        // be tested before the IOException branch or they would be reported as HTTP_UNKNOWN_ERROR.
        Exception e = httpTraffic.e;
        if (e instanceof SocketTimeoutException) {
            Log.d(TAG, "SocketTimeoutException=", e);
            result = LoaderErrors.HTTP_SOCKET_TIMEOUT;
        } else if (e instanceof ConnectException) {
            Log.d(TAG, "ConnectException.");
            result = LoaderErrors.HTTP_CANNOT_REMOTE_HOST_PORT;
        } else if (e instanceof IOException) {
            Log.d(TAG, "Caught Exception while sending request", e);
            result = LoaderErrors.HTTP_UNKNOWN_ERROR;
        } else if (isCancelled) {
            // The cancel flag is checked only when no exception occurred, so a network error takes
            // precedence over cancellation.
            result = LoaderErrors.HTTP_CANCELLED;
        } else {
            // Sent to the Server succeeded.
            int statusCode = httpTraffic.statusCode;
            // Only 200 writes data. 204, 404 and 400 get their own codes, and every other status
            // maps to HTTP_RESPONSE_NOT_OK.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // Copy byte array to params out
                    byte[] responseData = httpTraffic.getResponseData();
                    if (responseData.length > outBuffer.remaining()) {
                        result = LoaderErrors.HTTP_RESPONSE_TOO_LONG;
                        break;
                    }
                    outBuffer.put(responseData);
                    // The position equals the response length only when the buffer started at
                    // position 0.
                    Log.d(TAG, "Wrote data to out: length=" + outBuffer.position());
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    result = LoaderErrors.HTTP_NO_CONTENT;
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    result = LoaderErrors.HTTP_NOT_FOUND_RESOURCE;
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    result = LoaderErrors.HTTP_BAD_REQUEST;
                    break;
                default:
                    result = LoaderErrors.HTTP_RESPONSE_NOT_OK;
                    break;
            }
        }

        return result;
    }

    /**
     * Cancel processing AsyncTaskLoader<D> to cancel the running operation to access HTTP resources
     * using {@link HttpURLConnection} object
     *
     * @see android.support.v4.content.Loader#cancelLoad()
     */
    @Override
    public boolean cancelLoad() {
        Log.enter(TAG, "cancelLoad", "connection=" + mConnection + ", isCancelled=" + isCancelled);

        boolean result = super.cancelLoad();
        // Raises the flag and leaves the connection alone. It sets nothing when the base loader
        // had nothing to cancel.
        if (result) {
            isCancelled = true;
        }
        return result;
    }
}
