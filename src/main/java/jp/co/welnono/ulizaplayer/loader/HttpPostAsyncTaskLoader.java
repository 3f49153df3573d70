/*
 * Turns the GET loader into a POST loader by overriding its two connection hooks and keeping the
 * same attempt loop, status mapping and cancel handling. `createConnection` enables output, and
 * `writeOutputStream` sends the request body after `connect()`. Callers must use the
 * three-argument `acquireData` with a non-null body.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.utility.Log;

public class HttpPostAsyncTaskLoader<D> extends HttpGetAsyncTaskLoader<D> {
	private static final String TAG = HttpPostAsyncTaskLoader.class.getSimpleName();
	
	public HttpPostAsyncTaskLoader(Context context) {
		super(context);
	}
	
	@Override
	public D loadInBackground() {
		Log.enter(TAG, "loadInBackground", "");
		return null;
	}
	
	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException  {
		Log.enter(TAG, "createConnection", "");
		
		HttpURLConnection conn = null;
		conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		// Required before `getOutputStream()` can be called in `writeOutputStream`.
		conn.setDoOutput(true);

		conn.setConnectTimeout(connectionTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setUseCaches(false);

		return conn;
	}
	
	@Override
	protected boolean writeOutputStream(HttpURLConnection conn, byte[] data) throws IOException {
		Log.enter(TAG, "writeOutputStream", "");
		// The base class catches this `IOException` and returns `HTTP_UNKNOWN_ERROR`; its
		// `finally` block disconnects.
		if( data == null )
			throw new IOException("data is null");

		// Runs after `connect()` and before the status is read, so the whole body is sent before
		// the response is awaited.
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
		dos.write(data);
		dos.flush();
		dos.close();
		
		return true;
	}
	
	/**
	 * Don't use this interface; it does nothing and returns 0.
	 * Use acquireData(String, byte[], ByteBuffer) instead.
	 */
	@Override
	public int acquireData(String url, ByteBuffer outputBuffer) {
		Log.enter(TAG, "acquireData", "");

		return 0;
	}
	
	/**
	 * Widens the base method to public so outside callers can pass a body.
	 */
	@Override
	public int acquireData(String url, byte[] data, ByteBuffer outputBuffer) {
		Log.enter(TAG, "acquireData", "");

		return super.acquireData(url, data, outputBuffer);
	}
}
