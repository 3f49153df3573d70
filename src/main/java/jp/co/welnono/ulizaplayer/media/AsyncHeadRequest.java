/*
 * Checks off the main thread whether a URL answers a HEAD request with HTTP 200, then reports the
 * outcome through HeadRequestCallbackInterface on the main thread. doInBackground stores the
 * status code, URL and any exception in fields, and onPostExecute reads them to pick success, one
 * chained retry on UriUtils.fallbackURL, or an error. An AsyncTask runs only once per instance, so
 * the retry builds a new instance that shares the same callback.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Sends a HEAD request to check the HTTP/HTTPS connection
 */
public class AsyncHeadRequest extends AsyncTask<String, Void, String> {
	// Log Settings
	private static final String TAG = AsyncHeadRequest.class.getSimpleName();

	/* Connection timeout in msecs for the HEAD request */
	private final static int HEAD_REQUEST_CONNECT_TIMEOUT = 5000;
	/* Read timeout in msecs for the HEAD request */
	private final static int HEAD_REQUEST_READ_TIMEOUT = 5000;

	/** Callback Interface */
	public interface HeadRequestCallbackInterface {
		public abstract void onLoadCompleted();

		public abstract void onError(Exception e, int httpStatus);

		public abstract void onFallback();
	}

	/** HTTP Status */
	private int status = 0;

	/** URL */
	private URL url = null;

	/** interface for callback */
	private HeadRequestCallbackInterface headRequestCallback;

	/** Exception */
	private Exception exception = null;

	public AsyncHeadRequest(HeadRequestCallbackInterface callback) {
		headRequestCallback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection conn = null;

		try {
			// Only the first parameter is used; if it is malformed, url stays null and
			// onPostExecute goes straight to onError with the stored exception.
			url = new URL(params[0]);

			Log.d(TAG, "doInBackground url:" + url);

			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(HEAD_REQUEST_CONNECT_TIMEOUT);
			conn.setReadTimeout(HEAD_REQUEST_READ_TIMEOUT);
			conn.setRequestProperty("Accept-Encoding", "");
			if (RemoteEnv.isCustomUserAgentEnabled()) {
				final String UserAgent = HttpTraffic.makeUserAgent(null);
				conn.setRequestProperty("User-Agent", UserAgent);
			}
			conn.setRequestMethod("HEAD");
			conn.connect();

			status = conn.getResponseCode();

		} catch (Exception e) {
			Log.e(TAG, "Test Connection Error:", e);
			exception = e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		Log.d(TAG, "onPostExecute HTTP STATUS CODE:" + status);

		super.onPostExecute(result);

		// check HTTP result code
		if (status != HttpURLConnection.HTTP_OK) {
			Log.d(TAG, "Test Connection NG:" + url);

			// for fallBack
			// get url
			if (url != null && UriUtils.isUrlOverSsl(url.toString())) {

				final String httpUrl = UriUtils.fallbackURL(url.toString());
				headRequestCallback.onFallback();

				Log.d(TAG, "Fallback:" + httpUrl);
				// retry
				AsyncHeadRequest asyncHeadRequest = new AsyncHeadRequest(headRequestCallback);
				// The retried request checks its own result the same way, so it falls back again
				// only if isUrlOverSsl also accepts the fallback address.
				asyncHeadRequest.execute(httpUrl);
			} else {
				// HTTP and HTTPS error
				Log.e(TAG, "HTTP and HTTPS error:" + url);
				headRequestCallback.onError(exception, status);
			}

		} else {
			Log.d(TAG, "Test Connection OK:" + url);
			if(headRequestCallback != null){
				// Completed AsyncHeadRequest
				headRequestCallback.onLoadCompleted();
			}
		}
	}
}
