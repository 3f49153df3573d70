/*
 * Runs one HTTP, HTTPS or non-HTTP URL request described by an HttpTraffic, either blocking on the
 * caller's thread or on a shared cached thread pool. execSync and execAsync store the context and
 * traffic, then send handles retries and redirects, writes any POST body, and copies the status,
 * headers and body into the traffic object. finish then disconnects, calls the success or failure
 * hook and, for async calls, posts the listener call to a Handler. Non-HTTP URLs are read directly
 * through loadFromFile. HTTPS connections can use a socket factory built from a certificate asset,
 * cached in static fields keyed by asset path.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.welnono.ulizaplayer.utility.Log;

/*
 * <p>
 * HttpURLConnectionによる同期または非同期に対応したHTTP通信クライアント
 * </p>
 */
public class HttpClient<T extends HttpTraffic> implements Callable<Integer> {

	private static String TAG = HttpClient.class.getSimpleName();

	/**
	 * Request method names. createConnection rejects any traffic.method not in mAllowMethods,
	 * which starts out holding these three.
	 */
	public final static String GET = "GET";
	public final static String POST = "POST";
	public final static String HEAD = "HEAD";

	// HTTP通信を非同期で行う場合のエグゼキューター
	protected static final ExecutorService sExecutor = Executors.newCachedThreadPool(Executors.defaultThreadFactory());

	// HTTP通信結果を非同期で取得する場合のリスナー
	protected Listener<T> mListener;

	// 使用可能なリクエストメソッド
	protected ArrayList<String> mAllowMethods = new ArrayList<String>() {{
		// Instance initializer of an anonymous ArrayList subclass. Because the list is protected
		// and mutable, subclasses can change which methods are allowed.
		add(GET);
		add(POST);
		add(HEAD);
	}};

	/**
	 * Traffic of the request in flight. It is read by setPrivateCertificate for the certificate
	 * path and cleared to null once send returns.
	 */
	protected HttpTraffic mTraffic;

	/**
	 * Kept only between exec* and the end of send, so that call() on the pool thread can reach it.
	 */
	private Context mContext;

	/**
	 * volatile because cancel() normally runs on a different thread from the one running send or
	 * the posted listener Runnable.
	 */
	protected volatile boolean mIsCanceled = false;

	/**
	 * When true, finish skips callback, so synchronous callers read the results straight from the
	 * traffic object.
	 */
	protected boolean isSync = false;


	// 取り消し要求を発信する
	public void cancel() {
		Log.enter(TAG, "cancel");
		// Cancellation is cooperative: send checks it before each attempt, input after each chunk,
		// and finish and the posted Runnable before reporting. A connect or read already in
		// progress is not interrupted.
		mIsCanceled = true;
	}

	// 取り消し要求を確認する
	public boolean isCanceled() {
		return mIsCanceled;
	}

	@Override
	protected void finalize() throws Throwable {
		Log.enter(TAG, "finalize");
	}

	/*
	 * <p>
	 * HTTP通信を同期で開始する
	 * </p>
	 * @param context Android Context
	 * @param traffic HTTP通信設定
	 */
	public void execSync(Context context, HttpTraffic traffic) {
		Log.enter(TAG, "execSync");
		mContext = context;
		mTraffic = traffic;
		isSync = true;
		// Runs on the calling thread and blocks through every retry and redirect. No listener is
		// called; results are left in traffic.
		send(context, traffic);
		// Dropping the references lets the Context and traffic be collected; the caller still
		// holds its own traffic.
		mContext = null;
		mTraffic = null;
	}

	/*
	 * <p>
	 * HTTPトラフィックを非同期で開始する
	 * </p>
	 * @param context Android Context
	 * @param traffic HTTP通信設定 通信結果がこれに保存される
	 * @param listener 通信結果を返すリスナー
	 */
	public void execAsync(Context context, HttpTraffic traffic, Listener<T> listener) {
		Log.enter(TAG, "execAsync");
		mContext = context;
		mTraffic = traffic;
		isSync = false;
		// The listener is called later from callback, on traffic.looper or on the main looper.
		mListener = listener;
		// The instance itself is the task, so call() runs send on a pool thread with the fields
		// just stored. The returned Future is discarded.
		sExecutor.submit(this);
	}

	/*
	 * <p>
	 * HTTPトラフィックを非同期で開始する
	 * </p>
	 */
	@Override
	public Integer call() {
		Log.enter(TAG, "call");
		send(mContext, mTraffic);
		mContext = null;
		mTraffic = null;
		// The Integer is not a result; results travel through the traffic object and the listener.
		return -1;
	}

	/**
	 * Makes at most retryMax+1 attempts, and only an IOException while reading the status counts
	 * as one. Failures creating the connection or writing the POST body end at once through
	 * finish. Redirects loop with the new URL and do not raise retryCount. Example: retryMax=2
	 * with every status read failing gives retryCount 0,1,2,3, then the loop ends with statusCode
	 * 0.
	 */
	protected void send(@Nullable Context context, HttpTraffic traffic) {
		URLConnection con = null;
		// Stays 0 when no attempt produced a status, which is how failure is detected after the
		// loop.
		int statusCode = 0;
		// Last status-read failure, passed to finish if every retry fails.
		IOException e = null;
		boolean loadFromFile = false;
		// ステータスコード取得に失敗した場合のみ再試行回数を加算する
		int retryCount = 0;
		// Redirect targets already followed. If Location repeats one of them, the loop breaks and
		// the 3xx response itself becomes the result.
		List<String> redirectedUrls = new ArrayList<String>();
		while (retryCount <= traffic.retryMax) {
			if (retryCount > 0) {
				Log.d(TAG, "Retry count=" + retryCount);
			}

			if (isCanceled()) {
				// Returns without finish, so a cancelled request neither disconnects nor notifies
				// anyone.
				return;
			}

			try {
				con = createConnection(traffic);
				// Schemes other than http or https give a plain URLConnection. These skip status
				// handling and are read by loadFromFile.
				if ((con instanceof HttpURLConnection) == false) {
					loadFromFile = true;
					break;
				}
			} catch (IOException exception) {
				finish(con, traffic, exception);
				return;
			}

			if (traffic.httpAuthUserName != null) {
				// Authenticator.setDefault is process-wide, so it applies to every connection
				// opened afterwards, not only this one.
				Authenticator.setDefault(traffic.authenticator);
			}

			if (con instanceof HttpsURLConnection) {
				// Only acts when a context exists and traffic names a certificate asset.
				setPrivateCertificate(context, (HttpsURLConnection) con);
			}

			if (POST.equals(traffic.method)) {
				try {
					// Writing the body opens the connection, so every request property must
					// already be set.
					output((HttpURLConnection)con, traffic);
				} catch (IOException exception) {
					finish(con, traffic, exception);
					return;
				}
			}

			try {
				// For GET and HEAD, getResponseCode is what actually sends the request and reads
				// the status line.
				statusCode = getStatusCode((HttpURLConnection) con);
				traffic.responseContentType = con.getContentType();
				if (statusCode == HttpURLConnection.HTTP_OK) {
					Log.i(TAG, "HTTP statusCode=" + statusCode + " contentType=" + traffic.responseContentType);
				} else {
					Log.e(TAG, "HTTP statusCode=" + statusCode + " contentType=" + traffic.responseContentType);
				}
			} catch (IOException exception) {
				e = exception;
				((HttpURLConnection) con).disconnect();
				retryCount++;
				continue;
			}

			// Only 301, 302 and 303 are followed here. Any other 3xx falls through as the final
			// response.
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
					statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
					statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
				if (traffic.originalUrl == null) {
					// Set only once, so across a chain of redirects originalUrl keeps the first
					// URL.
					traffic.originalUrl = traffic.url;
				}
				String newUrl = con.getHeaderField("Location");
				if (redirectedUrls.contains(newUrl)) {
					break;
				}
				redirectedUrls.add(newUrl);
				((HttpURLConnection) con).disconnect();
				// traffic.url is overwritten, so after send it holds the last URL requested.
				traffic.url = newUrl;
				continue;
			}
			// Any non-redirect status, including 404 or 500, ends the loop; only IOExceptions are
			// retried.
			break;
		}

		if (loadFromFile) {
			try {
				loadFromFile(con, traffic);
			} catch (IOException e1) {
				finish(con, traffic, e1);
				return;
			}
			// loadFromFile has already called finish on both of its outcomes.
			return;
		}

		// Retries exhausted without a status; e holds the last failure.
		if (statusCode == 0) {
			finish((HttpURLConnection)con, traffic, e);
			return;
		}
		traffic.statusCode = statusCode;

		byte[] body = null;
		Map<String, List<String>> headers = ((HttpURLConnection) con).getHeaderFields();
		traffic.responseHeaders = headers;

		// Content-Lengthでレスポンスボディのバイト数を取得
		traffic.responseContentLength = ((HttpURLConnection) con).getContentLength();
		Log.i(TAG, "HTTP ContentLength=" + traffic.responseContentLength);

		// HTTP HEADメソッドの場合、コネクションを切断して終了
		if (HEAD.equals(traffic.method)) {
			// HEAD has no body, so the status, headers and length are reported without reading.
			finish((HttpURLConnection) con, traffic, null);
			return;
		}

		// A 200 with length -1 (for example a chunked response) is still read. For 4xx or 5xx with
		// a positive length, HttpURLConnection.getInputStream throws, so a 404 with Content-Length
		// 120 ends in failure with statusCode already 404.
		if (traffic.responseContentLength > 0 || statusCode == 200) {
			// データ通信を行う
			try {
				body = input((HttpURLConnection)con, traffic);
				if (body == null) {
					// null means the request was cancelled mid-read, so finish stays silent.
					finish((HttpURLConnection)con, traffic, null);
					return;
				}
				// Replaces the header value with the real byte count; for example, -1 from a
				// chunked response becomes the size read.
				traffic.responseContentLength = body.length;
				traffic.countOfBytesReceived = traffic.responseContentLength;
			} catch (IOException exception) {
				finish((HttpURLConnection)con, traffic, exception);
				return;
			}
		}
		// Remains null when nothing was read, for example a 204 or a non-200 response without
		// Content-Length.
		traffic.responseData = body;

		finish((HttpURLConnection) con, traffic, null);
	}

	/*
	 * <p>
	 * HTTP通信を行う通信クライアントを作成する
	 * </p>
	 * @param traffic HTTP通信設定
	 * @return URLConnection
	 */
	protected URLConnection createConnection(HttpTraffic traffic) throws IOException {
		if (traffic == null) {
			throw new IOException();
		}

		Log.enter(TAG, "createConnection", " method=" + traffic.method + " url=" + traffic.url);

		// 使用可能メソッドの範囲内か確認する
		if (mAllowMethods.contains(traffic.method) == false) {
			// A disallowed method surfaces as a message-less IOException, which send reports
			// through finish as a failure.
			throw new IOException();
		}

		URL url = new URL(traffic.url);
		// openConnection does not connect yet, so the settings below take effect.
		URLConnection con = url.openConnection();
		if ((con instanceof HttpURLConnection) == false) {
			// Non-HTTP connections get no method, timeout, cache or header settings.
			return con;
		}

		((HttpURLConnection)con).setRequestMethod(traffic.method);

		// タイムアウト設定
		((HttpURLConnection)con).setConnectTimeout(traffic.timeoutMilli);
		((HttpURLConnection)con).setReadTimeout(traffic.timeoutMilli);

		//キャッシュ無効
		((HttpURLConnection)con).setUseCaches(false);

		//HTTPヘッダー
		Iterator<Map.Entry<String, String>> iterator = traffic.additionalHeaders.entrySet().iterator();
		Map.Entry<String, String> entry;
		// Copies every extra header; additionalHeaders must not be null.
		while (iterator.hasNext()) {
			entry = iterator.next();
			((HttpURLConnection)con).setRequestProperty(entry.getKey(), entry.getValue());
		}

		return con;
	}

	/**
	 * <p>
	 * プライベートなサーバー証明書を設定する
	 * </p>
	 * @param context Context
	 */
	private void setPrivateCertificate(Context context, HttpsURLConnection conSsl) {
		// Without a context the assets can't be opened, so the connection keeps the default
		// factory.
		if (context == null ||
				conSsl == null) {
			return;
		}

		Log.enter(TAG, "setPrivateCertificate", "certificatePath=" + mTraffic.sereverCertificationPath);

		// A null or empty path means no private certificate is used.
		if (TextUtils.isEmpty(mTraffic.sereverCertificationPath)) {
			return;
		}

		InputStream is;
		try {
			Resources res = context.getResources();
			is = res.getAssets().open(mTraffic.sereverCertificationPath);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			return;
		}

		try {
			// The cached factory is reused while the path matches the one it was built from.
			// Requests with paths a, a, b build a factory twice.
			if(sSSLSocketFactory == null ||
					!mTraffic.sereverCertificationPath.equals(sSSLSocketFactoryPath)){
				// getSSLSocketFactory closes the stream through loadX509Certificate, so only the
				// reuse branch closes it here.
				sSSLSocketFactory = getSSLSocketFactory(context, is);
				sSSLSocketFactoryPath = mTraffic.sereverCertificationPath;
			} else {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (sSSLSocketFactory == null) {
				return;
			}
		} catch (CertificateException | NoSuchAlgorithmException | IOException | KeyStoreException | KeyManagementException e) {
			Log.e(TAG, "setPrivateCertificate", e);
			return;
		}

		// Also replaces the process-wide default, so later HttpsURLConnections without their own
		// factory use this one.
		HttpsURLConnection.setDefaultSSLSocketFactory(sSSLSocketFactory);
		conSsl.setSSLSocketFactory(sSSLSocketFactory);
	}

	/**
	 * <p>
	 * HTTPPOST
	 * </p>
	 * @param con URLConnection
	 * @param traffic HTTP通信設定
	 */
	private void output(HttpURLConnection con, HttpTraffic traffic) throws IOException {
		if (con == null) {
			return;
		}

		// requestDataStr takes precedence over requestData and is encoded with the platform
		// default charset.
		byte[] buff = traffic.requestData;
		if (traffic.requestDataStr != null) {
			buff = traffic.requestDataStr.getBytes();
		}
		if (buff == null ||
				buff.length == 0) {
			// With no body, nothing is written and no Content-Length is set; the POST goes out
			// empty.
			return;
		}

		long length = buff.length;

		con.setDoOutput(true);
		// The length counts bytes, not characters, so a three-character multibyte string can give
		// 9.
		con.setRequestProperty("Content-Length", String.valueOf(length));

		if (traffic.requestContentType != null) {
			con.setRequestProperty("Content-Type", traffic.requestContentType);
		}

		Log.d(TAG, "output" + "  Content-Length=" + length + " Content-Type=" + traffic.requestContentType);
		if (traffic.requestDataStr != null) {
			Log.d(TAG, "body=" + traffic.requestDataStr);
		}

		DataOutputStream os = null;
		try {
			// getOutputStream connects, so it must come after setDoOutput and every request
			// property.
			os = new DataOutputStream(con.getOutputStream());
			os.write(buff);
			os.flush();
		} finally {
			// Errors on close are ignored, but errors from write or flush reach send and end as a
			// failure.
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * <p>
	 * Read data stream from connection
	 * </p>
	 * @param con URLConnection
	 * @param traffic HTTP通信設定
	 * @return byte[] read data
	 */
	private byte[] input(URLConnection con, HttpTraffic traffic) throws IOException {
		byte[] bs = null;
		if (con == null) {
			return bs;
		}

		ByteArrayOutputStream responseArray = new ByteArrayOutputStream();
		BufferedInputStream bi = null;
		try {
			// Reads in 1 KB chunks, adding each to countOfBytesReceived so progress grows during
			// the read.
			byte[] buff = new byte[1024];
			bi = new BufferedInputStream(con.getInputStream());

			int len;
			while ((len = bi.read(buff)) != -1) {
				if (isCanceled()) {
					// On cancel it returns null and discards what was read; callers take null as a
					// silent stop.
					return bs;
				}
				if (len > 0) {
					responseArray.write(buff, 0, len);
					traffic.countOfBytesReceived += len;
				}
			}
			Log.d(TAG, "byte size=" + responseArray.size());
			// The whole body is held in memory.
			return responseArray.toByteArray();
		} finally {
			if (bi != null) {
				try {
					bi.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/*
	 * HTTP返信ステータスコードを取得する
	 */
	public static int getStatusCode(HttpURLConnection con) throws IOException {
		int statusCode;
		try {
			statusCode = con.getResponseCode();
		} catch (IOException e) {
			/* getInputStream, getErrorStream内で発生しているBasic認証に関するエラーかどうか判断 */
			IOException orgE = e;
			try {
				// A second getResponseCode may succeed after the first threw. If it throws too,
				// the first exception's message decides what happens.
				statusCode = con.getResponseCode();
			} catch (IOException ee) {
				e = ee;

				String message = orgE.getMessage();
				Log.d(TAG, "message=" + message);

				/* Basic認証が必要な場合はステータスコードを数値にセットする */
				if (message != null) {
					if (message.contains("Received authentication challenge is null")) {
						// The message marks an authentication challenge the connection could not
						// answer. It is mapped to 401 so send treats it as a normal response
						// instead of retrying.
						statusCode = 401;
					} else {
						// Rethrows the second failure, which send counts as a retry.
						throw e;
					}
				} else {
					throw e;
				}
			}
		}
		return statusCode;
	}

	/*
	 * <p>
	 * パスから読み出す
	 * </p>
	 * @param con URLConnection
	 * @param traffic HTTP通信設定
	 */
	private boolean loadFromFile(URLConnection con, HttpTraffic traffic) throws IOException {
		Log.enter(TAG, "loadFromFile");
		byte[] body;
		try {
			body = input(con, traffic);
		} catch (IOException e) {
			throw e;
		}

		if (body == null) {
			finish(con, traffic, null);
			return false;
		}

		// A synthesized 200 with no headers lets callers treat a non-HTTP read like a successful
		// HTTP response.
		traffic.statusCode = 200;
		traffic.responseHeaders = null;
		traffic.responseData = body;
		traffic.responseContentLength = body.length;
		traffic.countOfBytesReceived = traffic.responseContentLength;

		finish(con, traffic, null);
		return true;
	}

	/*
	 * <p>
	 * 通信の終了処理 例外の有無で成功か失敗かを判定 リスナーへ通信結果を返す
	 * </p>
	 * @param con URLConnection
	 * @param traffic HTTP通信設定 ステータスコードや受信データが保存される
	 * @param e 例外
	 */
	protected void finish(URLConnection con, HttpTraffic traffic, IOException e) {
		Log.enter(TAG, "finish");
		if (con != null &&
				con instanceof HttpURLConnection) {
			((HttpURLConnection)con).disconnect();
		}

		// Cancelled requests end silently: no hook and no listener.
		if (! isCanceled()) {
			if (e == null) {
				// e == null means no exception, not HTTP 2xx, so success also receives codes like
				// 404.
				success(traffic, traffic.statusCode);
			} else {
				// Stored so synchronous callers can detect the failure from traffic alone.
				traffic.e = e;

				if (e instanceof SocketTimeoutException) {
					Log.e(TAG, "Communication Timeout: " + e.getClass() + " " + e.getMessage());
				} else {
					Log.e(TAG, "Communication Error: " + e.getClass() + " " + e.getMessage());
				}

				failure(traffic, e);
			}

			if (! isSync) {
				callback(traffic, e);
			}
		}
	}

	/*
	 * <p>
	 * 通信に成功した場合の処理
	 * </p>
	 * @param traffic HTTP通信設定 ステータスコードや受信データが保存される
	 * @param responseCode 返信ステータスコード
	 */
	protected void success(HttpTraffic traffic, int responseCode) {
	}

	/*
	 * <p>
	 * 通信に失敗した場合の処理
	 * </p>
	 * @param traffic HTTP通信設定 ステータスコードや受信データが保存される
	 * @param ex 例外
	 */
	protected void failure(HttpTraffic traffic, Exception ex) {
	}

	/**
	 * Main-thread handler shared by all instances, created on the first async callback.
	 */
	private static Handler sMainHandler = null;

	/*
	 * <p>
	 * リスナーへ通信結果を返す
	 * </p>
	 * @param traffic HTTP通信設定 ステータスコードや受信データが保存される
	 * @param e 例外
	 */
	protected void callback(final HttpTraffic traffic, final Exception e) {
		Log.enter(TAG, "callback");
		// リスナーが未設定の場合、処理を行わない
		if (mListener == null) {
			Log.d(TAG, "mListener == null");
			return;
		}

		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}

		Handler handler;
		if (traffic.looper == null) {
			// Without traffic.looper, the listener runs on the main thread.
			handler = sMainHandler;
		} else {
			// A new Handler for each callback on a custom looper; that looper must be running for
			// the message to be delivered.
			handler = new Handler(traffic.looper);
		}

		// postAtFrontOfQueue puts the result ahead of messages already queued on that looper.
		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			@SuppressWarnings("unchecked")
			public void run() {
				// リスナーへ通信結果を返す
				if (! isCanceled()) {
					// Cancel is checked again on the target thread, so a cancel between finish and
					// delivery still suppresses the listener. The unchecked cast needs traffic to
					// really be a T.
					mListener.onResponse((T) traffic, traffic.statusCode, e);
				}
			}
		});
	}

	/**
	 * HTTP通信で返却される通信結果を受け取るリスナー
	 */
	public interface Listener<T extends HttpTraffic> {
		/**
		 * <p>
		 * HTTP通信の結果を返却する
		 * </p>
		 * @param response 通信設定・通信結果
		 * @param responseCode 通信を行った結果のレスポンスコード
		 * @param e 例外が発生した場合のオブジェクト　発生していなければnull
		 */
		public void onResponse(T response, int responseCode, Exception e);
	}

	/**
	 * HTTPS通信に使用するSSLSocketFactory
	 */
	protected static SSLSocketFactory sSSLSocketFactory = null;

	// sSSLSocketFactoryの作成に使用した証明書のパス
	private static String sSSLSocketFactoryPath = null;

	// 標準のホストチェッカ
	private static final HostnameVerifier sDefaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * 証明書を指定しSSLSocketFactoryを作成する
	 *
	 * @param context Context
	 * @param is 証明書のInputStream
	 * @return SSLSocketFactory 生成したSSLSocketFactory
	 */
	public static SSLSocketFactory getSSLSocketFactory(Context context, InputStream is) throws
			CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, KeyManagementException {
		Log.enter(TAG, "getSSLSocketFactory");
		SSLSocketFactory factory;
		if (context == null ||
				is == null) {
			// Without a context or a stream, the factory comes from TLSSocketFactory instead of a
			// certificate.
			factory = new TLSSocketFactory();
		} else {
			// Trusting a keystore that holds only the loaded certificate means servers pass only
			// if they chain to it.
			KeyStore ks = getEmptyKeyStore();
			// 証明書を読み込む
			loadX509Certificate(ks, is);

			// ホストチェッカ
			HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					// Delegates to the verifier captured at class load, so hostname checks stay
					// the platform default while the verifier is set process-wide.
					return sDefaultHostnameVerifier.verify(hostname, session);
				}
			});

			TrustManagerFactory trustManager = TrustManagerFactory.getInstance(
					TrustManagerFactory.getDefaultAlgorithm());
			trustManager.init(ks);

			// SSLSocketFactoryを生成
			SSLContext sslCon = SSLContext.getInstance("TLS");
			// No key managers are given, so no client certificate is offered.
			sslCon.init(null, trustManager.getTrustManagers(), new SecureRandom());

			factory = sslCon.getSocketFactory();
		}

		return factory;
	}

	/**
	 * <p>
	 * 空のKeyStoreを取得する
	 * </p>
	 *
	 * @return KeyStore 空のKeyStore
	 */
	public static KeyStore getEmptyKeyStore() throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		Log.enter(TAG, "getEmptyKeyStore");
		KeyStore ks = KeyStore.getInstance("BKS");
		// load(null) creates an empty store of the BKS type.
		ks.load(null);
		return ks;
	}

	/**
	 * <p>
	 * InputStreamから証明書を読み込む
	 * </p>
	 *
	 * @param ks KeyStore
	 * @param is InputStream
	 */
	public static void loadX509Certificate(KeyStore ks, InputStream is)
			throws CertificateException, KeyStoreException {
		Log.enter(TAG, "loadX509Certificate");
		try {
			CertificateFactory certificateFacotry = CertificateFactory.getInstance("X509");
			// generateCertificate reads one certificate from the stream, so only one is stored.
			X509Certificate x509 = (X509Certificate) certificateFacotry.generateCertificate(is);
			// The subject DN name is used as the alias, so a later certificate with the same
			// subject replaces the earlier one.
			String alias = x509.getSubjectDN().getName();
			ks.setCertificateEntry(alias, x509);
		} finally {
			try {
				// The stream is closed in every case, including when parsing fails.
				is.close();
			} catch (IOException e) {
			}
		}
	}

}
