/*
 * Runs one HTTP request per call into a caller-supplied `ByteBuffer` and reports the outcome as a
 * `LoaderErrors` int instead of throwing. `acquireData` validates the URL, then loops over
 * attempts, building each connection through the overridable `createConnection` and
 * `writeOutputStream` hooks (the POST subclass replaces both). Only 408 and 504 responses lead to
 * another attempt. `cancelLoad` runs on another thread and shares `mConnection` and `isCancelled`
 * with the running request. It disconnects the live connection and sets the flag that the read
 * loop checks. Subclasses supply `loadInBackground` and call `acquireData` from it.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import jp.co.welnono.ulizaplayer.ads.loader.LoaderErrors;
import jp.co.welnono.ulizaplayer.ads.loader.ResultCacheLoader;
import jp.co.welnono.ulizaplayer.net.HttpClient;
import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class HttpGetAsyncTaskLoader<D> extends ResultCacheLoader<D> {
	protected static final String TAG = HttpGetAsyncTaskLoader.class.getSimpleName();
	/**
	 * Counts total attempts, not extra ones: 2 means the first request plus one repeat after a 408
	 * or 504.
	 */
	protected static final int _MAX_RETRY = 2;
	protected static final int _HTTP_CONNECTION_TIMEOUT = 3000; // default for 3 sec	
	protected static final int _HTTP_READ_TIMEOUT = 30000; // default for 30sec		

	protected final int 	connectionTimeoutMs;
	protected final int 	readTimeoutMs;
	/**
	 * Set by `cancelLoad` and cleared at the start of each `acquireData`; polled between attempts
	 * and between read chunks.
	 */
	protected boolean		isCancelled;
	/**
	 * The in-flight connection, kept in a field so `cancelLoad` can disconnect it; it is null
	 * between attempts and after each call ends.
	 */
	protected HttpURLConnection mConnection;
	

	public HttpGetAsyncTaskLoader(Context context) {
		this(context, _HTTP_CONNECTION_TIMEOUT, _HTTP_READ_TIMEOUT);
	}
	
	public HttpGetAsyncTaskLoader(Context context, int connectionTimeoutMs, int readTimeoutMs) {
		super(context);
		// Values of 0 or less fall back to the defaults, e.g. passing 0 gives a 3000 ms connect
		// timeout.
		this.connectionTimeoutMs = connectionTimeoutMs <= 0 ? 
					_HTTP_CONNECTION_TIMEOUT : connectionTimeoutMs;
		this.readTimeoutMs = readTimeoutMs <= 0 ? _HTTP_READ_TIMEOUT : readTimeoutMs;
		this.isCancelled = false;		
	}

	@Override
	public D loadInBackground() {
		Log.enter(TAG, "loadInBackground", "");
		return null;
	}
	
	/**
	 * Hook that opens a fresh GET connection for each attempt; override to change the method or
	 * options.
	 */
	protected HttpURLConnection createConnection(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(connectionTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * Hook called right after `connect()`; a GET sends no body, so nothing is written.
	 * `acquireData` ignores the return value.
	 */
	protected boolean writeOutputStream(HttpURLConnection conn, byte[] data) throws IOException {
		return true;
	}

	public int acquireData(String url, ByteBuffer outputBuffer)
	{
		return acquireData(url, null, outputBuffer);
	}
	
	protected int acquireData(String url, byte[] data, ByteBuffer outputBuffer)
	{
		Log.enter(TAG, "acquireData", "uri=" + url);
		// `limit() == 0` rejects a buffer with no room, such as `ByteBuffer.allocate(0)`, before
		// any network work.
		if (TextUtils.isEmpty(url) || outputBuffer ==null || outputBuffer.limit() ==0)
			return LoaderErrors.ERROR_ILLEGAL_ARGUMENT;

		// Clears a cancel left over from an earlier load so it cannot abort this one.
		isCancelled = false;
		// URL check
		URL Url = null;
		try {
			Url = new URL(url);
			// `URL` accepts other schemes such as `ftp` or `file`, so they are rejected here
			// explicitly.
			if (!Url.getProtocol().equals("http") && !Url.getProtocol().equals("https")) {
				Log.e(TAG, "Unsupported protocol: " + url);
				return LoaderErrors.HTTP_UNSUPPORTED_SCHEME;
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "invalid URL : " + url, e);
			return LoaderErrors.HTTP_URL_MALFORMED;
		}

		mConnection = null;		
		InputStream input = null;
		int retry = 0;
		try {		
			// set data or do request
			while (retry < _MAX_RETRY) {

				// isCancelled is cleared at the start of each call, so only a cancel of the
				// current load returns here.
				if (isCancelled)
					return LoaderErrors.HTTP_CANCELLED;

				((Buffer) outputBuffer).clear();
				// Clearing the buffer before each attempt resets position to 0 and limit to
				// capacity. The read loop relies on that limit for its overflow check.
				retry++;
				
				mConnection = createConnection(Url);

				if (RemoteEnv.isCustomUserAgentEnabled()) {
					String userAgent = HttpTraffic.makeUserAgent(null);
					mConnection.setRequestProperty("User-Agent", userAgent);
				}

				mConnection.connect();

				// write request body
				writeOutputStream(mConnection, data);

				int statusCode = HttpClient.getStatusCode(mConnection);
				if (statusCode != HttpURLConnection.HTTP_OK) {
					// A cancel during the request can surface as a non-200 status; checking first
					// reports `HTTP_CANCELLED` instead of an HTTP error code.
					if (isCancelled)
						return LoaderErrors.HTTP_CANCELLED;
					
					if( statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ){
						return LoaderErrors.HTTP_UNAUTHORIZED;
					}
						
					Log.e(TAG, "HTTP GET Error: ResponseMessage=" + mConnection.getResponseMessage());
					
					// 204: return "no content" Error
					if(statusCode == HttpURLConnection.HTTP_NO_CONTENT )
						return LoaderErrors.HTTP_NO_CONTENT;
					
					// connection listening retry
					else if( statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
							 || statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
						// Only 408 and 504 loop. If both attempts get one, the loop ends and the
						// method falls through to `ERROR_UNKNOWN` at the bottom.
						mConnection.disconnect();
						mConnection = null;
						continue;
					}
					
					// 400 error : return error
					else if( statusCode == HttpURLConnection.HTTP_BAD_REQUEST)
						return LoaderErrors.HTTP_BAD_REQUEST;
					else if( statusCode == HttpURLConnection.HTTP_NOT_FOUND ){
						return LoaderErrors.HTTP_NOT_FOUND_RESOURCE;
					}else{	
						return LoaderErrors.HTTP_RESPONSE_NOT_OK;
					}
				}
				// reject responses larger than the output buffer
				else if( mConnection.getContentLength() > 0
					&& outputBuffer.capacity() < mConnection.getContentLength() ){
					// A Content-Length of -1 (unknown) skips this check and leaves the overflow
					// catch below as the guard. Example: a length of 150000 against a 102400-byte
					// buffer is rejected before any body is read.
					Log.e(TAG, "Acquire data: content-length="
							+ mConnection.getContentLength()
							+ ", but buffer size is "
							+ outputBuffer.capacity());
					
					return LoaderErrors.HTTP_RESPONSE_TOO_LONG;
				}

				// show response header
				{
					Iterator<String> i = mConnection.getHeaderFields().keySet().iterator();
					while(i.hasNext()){
						String key = (String)i.next();
						Log.d(TAG, "Response Header: " + key +"=" + mConnection.getHeaderField(key) );
					}
				}
				
				Log.d(TAG, "Acquire data: Content-Length=" + mConnection.getContentLength());

				input = mConnection.getInputStream();

				// The body is copied in 1024-byte chunks.
				byte[] readBuff = new byte[1024];
				while (true) {
					int len = input.read(readBuff);
					// `read` returns -1 at end of stream; 0 is also treated as the end.
					if (len <= 0 || isCancelled)
						break;

					// `put` throws when fewer than `len` bytes remain below the limit, so a body
					// longer than the buffer is reported as too long, not truncated.
					try {
						// put to output buffer
						outputBuffer.put(readBuff, 0, len);
					} catch (BufferOverflowException e) {
						Log.e(TAG, "Overflow from limit: limitSize=" + outputBuffer.capacity());
						return LoaderErrors.HTTP_RESPONSE_TOO_LONG;
					}
				}
				
				if (isCancelled)
					return LoaderErrors.HTTP_CANCELLED;
				
				// On success the caller's data is bytes 0 to `position()` of the buffer, which is
				// not flipped.
				Log.d(TAG, "Wrote data to out: length=" + outputBuffer.position());

				// successfully read response body
				return LoaderErrors.NO_ERROR;
				
			}// end of while()
			
		}catch(SocketTimeoutException e) {
			// These two are subclasses of `IOException` and must be caught before it to get their
			// own codes.
			Log.d(TAG,"SocketTimeoutException=",e);
			return LoaderErrors.HTTP_SOCKET_TIMEOUT;	
		}catch(ConnectException e){
			Log.d(TAG,"ConnectException.");
			return LoaderErrors.HTTP_CANNOT_REMOTE_HOST_PORT;
		}catch (IOException e) {
			Log.d(TAG, "Caught Exception while sending request", e);
			return LoaderErrors.HTTP_UNKNOWN_ERROR;
		}finally {
			// Runs on every return path, including success, so the stream is closed and the
			// connection dropped after each call.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					// ignore 
				}
			}

			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
		}
				
		// Reached only when every attempt ended in a 408 or 504 retry.
		return LoaderErrors.ERROR_UNKNOWN;
		
	}
	
	
	@Override
	public boolean cancelLoad() {
		Log.enter(TAG, "cancelLoad", "connection=" + mConnection + ", isCancelled=" + isCancelled);
		// The flag is set before disconnecting so the loader thread sees the cancel once the
		// disconnect wakes its blocked read.
		isCancelled = true;
		// Copied to a local because the loader thread may set the field to null at any moment.
		HttpURLConnection conn = mConnection;
		if (conn != null) {
			conn.disconnect();
		}
		return super.cancelLoad();
	}	
}
