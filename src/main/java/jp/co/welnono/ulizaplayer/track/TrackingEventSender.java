/*
 * Sends tracking requests as GET calls on the IntentService worker thread, one intent at a time.
 * It broadcasts ACTION_SEND_FAILED with the URL and a status code whenever the outcome is not a
 * 2xx response. Each request carries the WebView CookieManager cookies for its URL, and Set-Cookie
 * headers in the reply are written back to that store, so tracking calls and web content share one
 * cookie jar. Codes from 1000 up stand for failures that have no HTTP status.
 */
package jp.co.welnono.ulizaplayer.track;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.net.HttpTraffic;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class TrackingEventSender extends IntentService {

    /** unknown status code */
    public static final int STATUS_UNKNOWN = 1000;
    /** status code when request was timed out */
    public static final int STATUS_REQUEST_TIMEOUT = 1001;
    /** status code when the URL is malformed */
    public static final int STATUS_URL_MALFORMED = 1002;

    /**
     * These extra keys are used both in the incoming ACTION_SEND intent and in the outgoing
     * failure broadcast.
     */
    public static final String PARAM_KEY_REQUEST_URL = "request_url";
    public static final String PARAM_KEY_STATUS_CODE = "status_code";

    public static final String ACTION_SEND = "jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND";
    public static final String ACTION_SEND_FAILED = "jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED";

    private static final String TAG = TrackingEventSender.class.getSimpleName();

    /** Connection timeout in msecs for the tracking request */
    private final static int HEAD_REQUEST_CONNECT_TIMEOUT = 3000;
    /** Read timeout in msecs for the tracking request */
    private final static int HEAD_REQUEST_READ_TIMEOUT = 3000;

    /**
     * Creates an IntentService named after this class.
     */
    public TrackingEventSender() {
        this(TrackingEventSender.class.getSimpleName());
    }

    /**
     * Creates an IntentService
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public TrackingEventSender(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.enter(TAG, "onHandleIntent", "");
        // Intents with any other action, or without the URL extra, are ignored and send no
        // broadcast.
        if (intent != null && !TextUtils.isEmpty(intent.getAction()) && ACTION_SEND.equals(intent.getAction()) && intent.hasExtra(PARAM_KEY_REQUEST_URL)) {
            sendRequest(intent);
        }
    }

    protected void sendRequest(Intent intent) {
        Log.enter(TAG, "sendRequest", "");

        // Starts as STATUS_UNKNOWN, so a failure before any response code is read still gets
        // broadcast.
        int statusCode = STATUS_UNKNOWN;
        HttpURLConnection con = null;
        BufferedReader reader = null;

        // for logging purpose, keep the requested url
        String requestUrl = null;
        try {
            requestUrl = intent.getStringExtra(PARAM_KEY_REQUEST_URL);
            // A missing extra gives a null string, which makes the URL constructor throw
            // MalformedURLException, and the result is STATUS_URL_MALFORMED.
            URL url = new URL(requestUrl);
            con = (HttpURLConnection) url.openConnection();

            if (RemoteEnv.isCustomUserAgentEnabled()) {
                final String ua = HttpTraffic.makeUserAgent(null);
                con.setRequestProperty("User-Agent", ua);
            }
            final CookieManager cookieManager = CookieManager.getInstance();
            final String cookie = cookieManager.getCookie(requestUrl);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }

            con.setConnectTimeout(HEAD_REQUEST_CONNECT_TIMEOUT);
            con.setReadTimeout(HEAD_REQUEST_READ_TIMEOUT);
            con.connect();

            statusCode = con.getResponseCode();

            // dump content
            InputStream in = con.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder buf = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                buf.append(line);
            }

            Map<String, List<String>> headerFields = con.getHeaderFields();
            List<String> cookieList = headerFields.get("Set-Cookie");
            if (cookieList != null) {
                for (String cookieTemp : cookieList) {
                    // Stored under con.getURL(), which can differ from requestUrl when a redirect
                    // was followed.
                    cookieManager.setCookie(con.getURL().toString(), cookieTemp);
                    Log.d(TAG, "setCookie");
                }
            }

            Log.v(TAG, "Sent Tracking Completely: " + requestUrl);

        } catch (MalformedURLException e) {
            Log.d(TAG, "URL is malformed: " + requestUrl, e);
            statusCode = STATUS_URL_MALFORMED;

        } catch (SocketTimeoutException e) {
            Log.d(TAG, "Socket Timeout: " + requestUrl, e);
            statusCode = STATUS_REQUEST_TIMEOUT;

        } catch (IOException e) {
            // an authentication challenge may surface as an exception; otherwise retry reading the status code
            Log.d(TAG, "Caught Exception while sending request", e);
            String exceptionMsg = e.getMessage();
            // The message text is matched literally, and a match is taken as 401 without asking
            // the connection again.
            if (exceptionMsg != null && exceptionMsg.indexOf("Received authentication challenge is null") != -1) {
                // assume the status as Unauthorized (401)
                statusCode = 401;
            } else {
                try {
                    if (con != null) {
                        statusCode = con.getResponseCode();
                    }

                } catch (IOException ex2) {
                    Log.d(TAG, "Caught IOException with 2nd getResponseCode", ex2);
                    statusCode = STATUS_UNKNOWN;
                }
            }

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
            if (con != null) {
                con.disconnect();
            }
        }

        // Failure means anything outside 200 to 299: the custom codes 1000 to 1002, 401, and an
        // unfollowed 3xx are all broadcast, while 204 is not.
        if (statusCode < HttpURLConnection.HTTP_OK || statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            // failed to send
            Intent broadCastIntent = new Intent(ACTION_SEND_FAILED);
            broadCastIntent.putExtra(PARAM_KEY_REQUEST_URL, requestUrl);
            broadCastIntent.putExtra(PARAM_KEY_STATUS_CODE, statusCode);

            sendBroadcast(broadCastIntent);
        }
    }
}
