/*
 * Builds HTTP requests to the API host with OkHttp and sends them either asynchronously through a
 * Callback or synchronously, returning the Response. Each URL is the mutable base URL plus a path
 * and query built by getURLParam, and every request carries the session ID stored in application
 * preferences as a Cookie header. setCookie saves that session ID from a response's Set-Cookie
 * headers and removeCookie clears it, so later requests send whatever those calls last left. Every
 * request builds a new client with 10 second connect and write timeouts and a 30 second read
 * timeout.
 */
package jp.co.calnera.discpluslib.helper.api;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.UserService;

import okhttp3.Callback;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * APIを利用するためのメイン処理群
 *
 */
public class APIHelper {

    private static final String TAG = "APIHelper";

    /**
     * Paths for which the asynchronous get first performs a login when the current user is logged
     * in.
     */
    private static final List<String> authApiList = Arrays.asList(
            APIConstants.API_USERPACKAGELIST,
            APIConstants.API_USERPACKAGECOUNT,
            APIConstants.API_USERPACKAGE,
            APIConstants.API_DOWNLOADEND,
            APIConstants.API_DOWNLOAD);
    private static final List<String> noAuthApiList = Arrays.asList(
            APIConstants.API_ERROR_DEFINE,
            APIConstants.API_INFORMATIONLIST,
            APIConstants.API_NEWPACKAGELIST,
            APIConstants.API_NEWPACKAGECOUNT,
            APIConstants.API_NEWPACKAGE,
            APIConstants.API_LOGIN,
            APIConstants.API_LOGOUT,
            APIConstants.API_DOWNLOADCOUNT,
            APIConstants.API_APPVER,
            APIConstants.API_WEBPAGE,
            APIConstants.API_IMAGE);


    /**
     * GETリクエストを行い、コールバックを返却
     *
     * @param method    String
     * @param parameter Map
     * @param callback  Callback
     */
    public static void get(final String method, final Map<String, String> parameter, final Callback callback) {
        Log.d(TAG, method);
        // For an auth path with a logged-in user, UserService.login runs first and the request is
        // sent only from its callback, after the login attempt finishes. The success and failure
        // handlers send the same request, so the caller's callback is reached either way.
        if (authApiList.contains(method)
                && CurrentUserHelper.getInstance().isLogin()) {
            UserService userService = new UserService();
            userService.login(new LoginCallbacks() {
                @Override
                public void loginCompleted(APILoginEntity entity) {
                    Log.d(TAG, "Login Success");
                    String url = getHost() + getURLParam(method, parameter);
                    Request.Builder builder = new Request.Builder().url(url).get();
                    // The cookie is read inside the login callback, so if the login saved a new
                    // session ID, that value is the one sent.
                    String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
                    if (cookie.isEmpty() == false) {
                        builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
                    }
                    Request req = builder.build();
                    // Each request gets its own ACCEPT_ALL CookieManager as the client's cookie
                    // jar, so cookies received through one jar are not seen by other requests;
                    // carrying the session across requests relies on the stored preference.
                    CookieManager cookieMgr = new CookieManager();
                    cookieMgr.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    // Only for the login path is this manager also installed as the process-wide
                    // default CookieHandler.
                    if (method.equals(APIConstants.API_LOGIN)) {
                        CookieHandler.setDefault(cookieMgr);
                    }
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .cookieJar(new JavaNetCookieJar(cookieMgr))
                            .build();
                    // enqueue returns at once; OkHttp later calls the callback's onFailure or
                    // onResponse on a background thread, and the callback must close the response.
                    client.newCall(req).enqueue(callback);
                }

                @Override
                public void loginFailed(String errorCode, String oldCode) {
                    Log.d(TAG, "Login Failed");
                    String url = getHost() + getURLParam(method, parameter);
                    Request.Builder builder = new Request.Builder().url(url).get();
                    String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
                    if (cookie.isEmpty() == false) {
                        builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
                    }
                    Request req = builder.build();
                    CookieManager cookieMgr = new CookieManager();
                    cookieMgr.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                    if (method.equals(APIConstants.API_LOGIN)) {
                        CookieHandler.setDefault(cookieMgr);
                    }
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .writeTimeout(10, TimeUnit.SECONDS)
                            .readTimeout(30, TimeUnit.SECONDS)
                            .cookieJar(new JavaNetCookieJar(cookieMgr))
                            .build();
                    client.newCall(req).enqueue(callback);
                }
            });

        } else {
            // Paths that need no login, and auth paths when no user is logged in, are sent
            // immediately with the stored cookie.
            String url = getHost() + getURLParam(method, parameter);
            Request.Builder builder = new Request.Builder().url(url).get();
            String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
            if (cookie.isEmpty() == false) {
                builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
            }
            Request req = builder.build();
            CookieManager cookieMgr = new CookieManager();
            cookieMgr.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            if (method.equals(APIConstants.API_LOGIN)) {
                CookieHandler.setDefault(cookieMgr);
            }
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(new JavaNetCookieJar(cookieMgr))
                    .build();
            client.newCall(req).enqueue(callback);
        }
    }

    /**
     * GETリクエストを行い、レスポンスを返却
     *
     * @param method    String
     * @param parameter Map
     * @return Response
     */
    public static Response get(String method, Map<String, String> parameter) throws DPException {
        // Blocks until the response arrives, so it must be called off the Android main thread.
        String url = getHost() + getURLParam(method, parameter);

        Request.Builder builder = new Request.Builder().url(url).get();
        String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        if (cookie.isEmpty() == false) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
        }
        Request req = builder.build();
        // Unlike the callback version, this client has no cookie jar and skips the login step, so
        // the only cookie sent is the stored session ID.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        try {
            // A non-200 response is returned rather than thrown, so callers check the code and
            // close the response; only transport failures become DPException 650.
            Response res = client.newCall(req).execute();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "get request error");
            throw new DPException("650");
        }
    }

    /**
     * HEADリクエストを行い、レスポンスを返却
     *
     * @param method String
     * @return Response
     */
    public static Response head(String method) throws DPException {
        // Sends HEAD to an API path without query parameters; DownloadHelper.downloadSize uses it
        // to read Content-Length without fetching the body. Every IOException becomes 651.
        String url = getHost() + getURLParam(method, null);

        Request.Builder builder = new Request.Builder().url(url).head();
        String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        if (cookie.isEmpty() == false) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
        }
        Request req = builder.build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        try {
            Response res = client.newCall(req).execute();
            return res;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "head request error");
            throw new DPException("651");
        }
    }

    /**
     * Same as head but takes a full URL, so no host is prepended; an unknown host or a failed
     * connection gives 652 and any other IOException gives 651. The two subclass catches must stay
     * above IOException, because Java rejects a catch for an exception that an earlier catch
     * already handles.
     */
    public static Response headUrl(String url) throws DPException {

        Request.Builder builder = new Request.Builder().url(url).head();
        String cookie = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        if (cookie.isEmpty() == false) {
            builder.addHeader("Cookie", APIConstants.SESSION_KEY + "=" + cookie);
        }
        Request req = builder.build();
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        try {
            return client.newCall(req).execute();
        } catch (UnknownHostException e) {
            // 接続エラー
            throw new DPException("652");
        } catch (ConnectException e) {
            // 接続エラー
            throw new DPException("652");
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "head request error");
            throw new DPException("651");
        }
    }


    /**
     * レスポンスヘッダーからセッションID(PHPSESSID)を取得して保存
     *
     * @param res Response
     */
    public static void setCookie(Response res) {
        // Example: the header "PHPSESSID=abc; path=/" splits into "PHPSESSID=abc" and " path=/",
        // and the first segment yields the key and the value abc, which is saved. Segments are not
        // trimmed, so the key matches only at the start of a segment, as in the leading name=value
        // pair. If several headers carry the key, the last one wins.
        List<String> cookieList = res.headers().values("Set-Cookie");
        for (int i = 0; i < cookieList.size(); i++) {
            String[] params = cookieList.get(i).split(";", 0);
            for (int j = 0; j < params.length; j++) {
                // A limit of 2 keeps any "=" inside the value intact.
                String[] keyValue = params[j].split("=", 2);
                if (keyValue[0].equals(APIConstants.SESSION_KEY)) {
                    ExtendedApplication.setPreferencesString(keyValue[0], keyValue[1]);
                }
            }
        }
    }

    /**
     * セッションID(PHPSESSID)を消去
     */
    public static void removeCookie() {
        // Later requests read this preference with an empty default and leave out the Cookie
        // header when it is empty.
        ExtendedApplication.removePreference(APIConstants.SESSION_KEY);
    }

    /**
     * APIのベースURLを取得
     *
     * @return String
     */
    public static String getHost() {
        return APIConstants.BASE_URL;
    }

    /**
     * ベースURLにパラメータの追加
     *
     * @param api      String
     * @param paramMap Map
     * @return String
     */
    public static String getURLParam(String api, Map<String, String> paramMap) {
        // Example: api "/api/newpackage" with {page=2, id=5} becomes
        // "/api/newpackage?page=2&id=5". Pairs follow the map's iteration order and keys and
        // values are appended as given. A null or empty map returns api unchanged.
        if (paramMap != null && paramMap.size() > 0) {
            StringBuilder sb = new StringBuilder(String.valueOf(api));
            // difCount only tells the first pair, which gets "?", from later ones, which get "&".
            int difCount = 0;
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                if (difCount == 0) {
                    sb.append("?");
                } else {
                    sb.append("&");
                }
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                difCount++;
            }
            api = sb.toString();
        }
        return api;
    }

    /**
     * 画像のパス取得
     *
     * @param imgid
     * @return String
     */
    public static String getImagePath(int imgid) {
        // Example: imgid 12 gives the base URL followed by "/api/image?imgid=12".
        return getHost() + APIConstants.API_IMAGE + "?imgid=" + imgid;
    }
}
