/*
 * Describes one HTTP exchange as a mutable object: callers fill in the request fields, then call
 * sendRequestSync or sendRequest, and the same object receives the response fields and is handed
 * back to the listener. send builds the final URL from url plus queryParameters, gathers the body
 * and headers (user agent, WebView cookies), and passes the object to a fresh HttpClient.
 * handleResponse then stores cookies, runs the analyzeResponse hook, notifies the listener and
 * drops the client and context. Subclasses can override getRequestBody, analyzeResponse and
 * handleResponse, and the response helpers turn responseData into a cached string, a JSON object
 * or a bitmap.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTraffic {
    private static String TAG = HttpTraffic.class.getSimpleName();
    public static final String CONTENT_TYPE_FORM_URLENCODED = "application/x-www-form-urlencoded; charset=utf-8";
    public static final String CONTENT_TYPE_JSON = "application/json; charset=utf-8";
    /**
     * Default for timeoutMilli: 10 * 1000 = 10000 ms, ten seconds.
     */
    public static int TIMEOUT_DEFAULT = 10*1000;
    public String url;
    public Looper looper;
    public int timeoutMilli = TIMEOUT_DEFAULT;
    public int retryMax = 1;
    public String method = "GET";
    public byte[] requestData;
    public String requestContentType;
    public String requestDataStr;
    /**
     * Filled in place by getRequestHeaders on every send; a key that is set again keeps only its
     * last value.
     */
    public final Map<String, String> additionalHeaders = new TreeMap<>();
    /**
     * TreeMap keeps keys sorted, so parameters added as b=2 then a=1 are appended as a=1&b=2.
     */
    public final Map<String, String> queryParameters = new TreeMap<>();
    public boolean useCookie = true;
    public int dumpSize = -1;

    public String httpAuthUserName;
    public String httpAuthPassword;
    /**
     * Reads the credential fields at the moment it is asked, so they may be set after
     * construction; httpAuthPassword must be non-null by then because toCharArray is called on it.
     */
    public Authenticator authenticator=new Authenticator() {
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            Log.enter(TAG, "getPasswordAuthentication", "userName="+httpAuthUserName);
            return new PasswordAuthentication(httpAuthUserName, httpAuthPassword.toCharArray());
        }
    };

    protected Context mContext;
    protected HttpClient<HttpTraffic> mClient;
    public String sereverCertificationPath;

    // response
    public byte[] responseData;
    public String responseContentType;
    public int responseContentLength=-1;
    public int countOfBytesReceived =-1;
    public int statusCode=0;
    public Map<String, List<String>> responseHeaders;
    /**
     * Set by HttpTrafficFallback to the first URL before it switches to a fallback URL.
     */
    public String originalUrl;
    /**
     * Cache for getStringFromResponse, cleared by initResponse before each execution.
     */
    private String mResponseStr;
    /**
     * mBaseUrl is url before query parameters are appended, and mRequestUrl is the URL actually
     * built; send compares them to detect a resend.
     */
    private String mBaseUrl;
    private String mRequestUrl;
    /**
     * Exception from the last execution, null when none occurred; reset by initResponse and passed
     * to the listener.
     */
    public Exception e;

    @Override
    protected void finalize() throws Throwable {
        Log.enter(TAG, "finalize");
    }

    public static String createQueryString(Map<String, String> queryParameters) {
        Log.enter(TAG, "createQueryString");
        if(queryParameters==null || queryParameters.size() == 0) {
            return "";
        }

        // A placeholder base lets Uri.Builder do the percent-encoding of the parameters.
        final String DUMMY_URL = "http://dummy.com/";
        Uri.Builder builder=Uri.parse(DUMMY_URL).buildUpon();
        for(String key : queryParameters.keySet()) {
            builder.appendQueryParameter(key, queryParameters.get(key));
        }

        String dest=builder.toString().substring(DUMMY_URL.length()+1);

        return dest;
    }

    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c"; returns "" if the UTF-8
     * encoding call throws.
     */
    public static String encodeRFC2396(String src) {
        String dest = "";
        try {
            dest = URLEncoder.encode(src, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return dest;
    }

    /**
     * Inverse of encodeRFC2396: "+" decodes to a space; returns "" if the decoding call throws.
     */
    public static String decode(String encodedStr) {
        String decodedStr = "";
        try {
            decodedStr = URLDecoder.decode(encodedStr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return decodedStr;
    }

    public void sendRequestSync() {
        sendRequestSync(null);
    }

    /**
     * Runs the exchange on the calling thread, then handleResponse runs on that same thread with
     * no listener.
     */
    public void sendRequestSync(@Nullable Context context) {
        Log.enter(TAG, "sendRequestSync");
        send(context, null);
    }

    public void sendRequest(HttpClient.Listener<? extends HttpTraffic> listener) {
        sendRequest(null, listener);
    }

    /**
     * Hands the exchange to execAsync; the listener receives this object only after handleResponse
     * has processed the response.
     */
    public void sendRequest(@Nullable Context context, HttpClient.Listener<? extends HttpTraffic> listener) {
        Log.enter(TAG, "sendRequest");
        send(context, listener);
    }

    protected void send(@Nullable Context context, HttpClient.Listener<? extends HttpTraffic> listener) {
        mContext = context;
        if (mRequestUrl != null && mRequestUrl.equals(url)) {
            url = mBaseUrl;
        }
        mBaseUrl = url;
        url = getUrl();
        mRequestUrl = url;
        // Only POST takes its body from getRequestBody; for other methods requestData stays as the
        // caller set it.
        if(method.equals("POST")) {
            requestData = getRequestBody();
        }
        // The return value is not needed because the headers are written into additionalHeaders;
        // this must follow the URL building, since the cookie lookup uses this.url.
        getRequestHeaders();
        // A new client per send means cancel acts on this exchange only.
        mClient = new HttpClient<>();
        clientExec(listener);
    }

    protected void clientExec(final HttpClient.Listener<? extends HttpTraffic> listener){
        initResponse();
        if (listener != null) {
            // The inner listener ignores its arguments; results are read from this object's
            // fields, which the client fills.
            mClient.execAsync(mContext, getMe(), new HttpClient.Listener<HttpTraffic>() {
                @Override
                public void onResponse(HttpTraffic response, int statusCode, Exception e) {
                    handleResponse(listener);
                }
            });
        } else {
            mClient.execSync(mContext, getMe());
            handleResponse(null);
        }
    }

    /**
     * Order matters: analyzeResponse runs before the listener so subclasses can parse results
     * first, and close runs last, so mClient is still set during the callback.
     */
    protected <T extends HttpTraffic> void handleResponse(HttpClient.Listener<T> listener) {
        Log.enter(TAG, "handleResponse");
        dump();
        saveResponseCookie();
        analyzeResponse(mContext);
        if (listener != null) {
            listener.onResponse(getMe(), statusCode, e);
        }
        close();
    }

    /**
     * Unchecked cast; if the caller's T does not match the runtime class, a ClassCastException
     * occurs where the result is used.
     */
    protected <T extends HttpTraffic>  T getMe() {
        return (T)this;
    }

    /**
     * After this, cancel does nothing because mClient is null.
     */
    protected void close() {
        mContext = null;
        mClient = null;
    }

    private void dump() {
    }

    /**
     * Hook for subclasses to parse the response; empty here.
     */
    protected void analyzeResponse(@Nullable Context context) {
    }

    public void cancel() {
        if (mClient != null) {
            mClient.cancel();
        }
    }

    //---------------------------------------------------------------------------------------
    // utilities
    //---------------------------------------------------------------------------------------
    protected String getUrl() {
        // Each parameter is added after any query already in url, in the sorted key order of the
        // TreeMap.
        Uri.Builder builder=Uri.parse(url).buildUpon();
        for(String key : queryParameters.keySet()) {
            builder.appendQueryParameter(key, queryParameters.get(key));
        }

        return builder.toString();
    }

    public void appendQueryParameter(String key, String value) {
        // An empty key or a null value is ignored silently; an empty string value is accepted, and
        // an existing key is overwritten.
        if(TextUtils.isEmpty(key) || value == null) {
            // invalid parameter
            return;
        }
        queryParameters.put(key, value);
    }

    public void appendQueryParameters(Map<String, String> params) {
        if(params == null) {
            return;
        }
        // Unlike appendQueryParameter, entries are copied without the empty-key and null-value
        // checks.
        queryParameters.putAll(params);
    }

    protected byte[] getRequestBody() {
        return requestData;
    }

    protected Map<String, String> getRequestHeaders() {
        setRequestUserAgent(additionalHeaders);
        setRequestCookie(additionalHeaders);
        if ("HEAD".equals(method))
        {
            // A HEAD request sends Accept-Encoding with an empty value.
            additionalHeaders.put("Accept-Encoding", "");
        }
        return additionalHeaders;
    }

    public static void setRequestUserAgent(Map<String, String> headers) {
        // The header is added only when RemoteEnv enables a custom user agent; otherwise the map
        // is left unchanged.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            String userAgent = makeUserAgent(null);
            headers.put("User-Agent", userAgent);
        }
    }

    public static void setRequestCookie(Map<String, String> headers, String url) {
        if(TextUtils.isEmpty(url)) return;
        // Uses the WebView CookieManager, so these cookies are shared with the app's WebViews.
        CookieManager cookieManager = CookieManager.getInstance();
        String cookie = cookieManager.getCookie(url);
        // When no cookie is stored for the URL, no Cookie header is added.
        if (cookie != null) {
            headers.put("Cookie", cookie);
            Log.d(TAG, "Cookie:" + cookie);
        }
    }

    protected void setRequestCookie(Map<String, String> headers) {
        if (useCookie) {
            setRequestCookie(headers, this.url);
        }
    }

    protected void saveResponseCookie() {
        // Cookies are stored only for status 200; each Set-Cookie value is saved under the current
        // url.
        if (useCookie && statusCode == 200) {
            CookieManager cookieManager = CookieManager.getInstance();
            List<String> cookieList = responseHeaders.get("Set-Cookie");
            if (cookieList != null) {
                for (String cookieTemp : cookieList) {
                    cookieManager.setCookie(url, cookieTemp);
                    Log.d(TAG, "setCookie:" + cookieTemp);
                }
            }
        }
    }

    public static String makeUserAgent(String base) {
        String androidVersion;
        // With a null base the string starts with the product token; otherwise the base and a
        // space come first. For example, makeUserAgent("X") gives "X UlizaPlayer_Android/…
        // (Android/<release>; <model>; Build/<display>; Radio/<baseband>)".
        if(base == null) {
            base = "";
        } else {
            base += " ";
        }

        if (UiManagerHelper.getUiMode(AppSettings.getContext()) == UiManagerHelper.UiMode.TELEVISION){
            androidVersion = "AndroidTV/" + Build.VERSION.RELEASE;
        } else {
            androidVersion = "Android/" + Build.VERSION.RELEASE;
        }

        String modelName = Build.MODEL;

        String buildName = "Build/" + Build.DISPLAY;
        // The radio version is trimmed, and a null or empty value becomes "Unknown".
        String baseBandVersion = Build.getRadioVersion();
        if (baseBandVersion!=null) {
            baseBandVersion = baseBandVersion.trim();
        }
        if(TextUtils.isEmpty(baseBandVersion)) {
            baseBandVersion = "Unknown";
        }
        String baseBandVersionForUserAgent = "Radio/" + baseBandVersion;

        base += "UlizaPlayer_Android/2.11.1" +
                " (" +
                androidVersion + "; " +
                modelName + "; " +
                buildName + "; " +
                baseBandVersionForUserAgent +
                ")";
        return base;
    }

    //---------------------------------------------------------------------------------------
    // Response
    //---------------------------------------------------------------------------------------
    void initResponse() {
        e = null;
        responseContentType = null;
        mResponseStr = null;
        responseContentLength = -1;
        countOfBytesReceived = -1;
        statusCode = 0;
        responseHeaders = null;
    }

    public byte[] getResponseData() {
        return responseData;
    }

    /**
     * Decodes with InputStreamReader's default charset, which is UTF-8 on Android. The result is
     * cached, and null is returned when responseData is null or the read fails.
     */
    public String getStringFromResponse() {
        String responseStr = null;

        if (responseData != null) {
            if (mResponseStr != null) {
                responseStr = mResponseStr;
            } else {
                BufferedReader br = null;
                StringBuilder builder = new StringBuilder();
                char[] buffer = new char[1024];
                try {
                    br = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(responseData)));
                    int size = 0;
                    while ((size = br.read(buffer)) != -1) {
                        if (size > 0) {
                            builder.append(buffer, 0, size);
                        }
                    }

                    // The text after the first ";" is used only for the log, e.g. "text/html;
                    // charset=utf-8" logs "charset=utf-8".
                    int index = responseContentType == null ? -1 : responseContentType.indexOf(";");
                    String charset = index == -1 ? "" : responseContentType.substring(index + 1);
                    Log.d(TAG, "getResponseString" + charset.trim());

                    responseStr = builder.toString();
                    mResponseStr = responseStr;
                } catch (IOException e) {
                    Log.e(TAG, "getResponseString", e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        }

        return responseStr;
    }

    /**
     * Returns null when there is no text or it does not parse as a JSON object, for example a
     * top-level array.
     */
    public JSONObject getJsonFromResponse() {
        JSONObject json = null;
        String responseStr = null;
        responseStr = getStringFromResponse();
        if (responseStr != null) {
            try {
                json = new JSONObject(responseStr);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return json;
    }

    public Bitmap getBitmapFromResponse() {
        Bitmap bitmap = null;
        if (responseData != null) {
            // The result is null when the bytes are not a decodable image.
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(responseData));
            if (bitmap != null) {
                Log.i(TAG, "responseBitmap=" + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }

        return bitmap;
    }
}
