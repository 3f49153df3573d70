/*
 * Moves a web session ID between the WebView cookie store and the app, and dumps HTTP response
 * headers to the log. getCookiesFromWebkit and restoreSessionIdInCookie read and write the same
 * cookie. That cookie is addressed by RemoteEnv's session domain plus session path and named by
 * its session name, so a value stored by one can be read back by the other. Both methods create
 * and sync CookieSyncManager before using CookieManager.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Web API にアクセスするためのヘルパークラス .
 */
public class WebApiHelper {

    /** ログ用タグ */
	private static final String TAG = WebApiHelper.class.getSimpleName();
	
    /**
     * WebKit経由でブラウザからセッションIDを取得します.
     */
	public static String getCookiesFromWebkit(Context c) {
		String cookie = null;
		String sessionId = null;

		// createInstance must run before CookieSyncManager can be used, and the sync pushes
		// pending WebView cookies so the lookup below sees them.
		CookieSyncManager.createInstance(c).sync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookie = cookieManager.getCookie(RemoteEnv.getSessionDomain() + RemoteEnv.getSessionPath());
		if (cookie != null && !cookie.isEmpty()) {
			// Spaces are removed so entries after "; " start with the name. For a session name
			// SID, "a=1; SID=xyz" becomes "a=1;SID=xyz" and yields "xyz".
			cookie = cookie.replaceAll(" ", "");

			int index = cookie.indexOf(";");
			if (index != -1) {
				String[] cookies = cookie.split(";");

				for (String value : cookies) {
					Log.d(TAG, "cookie value: " + value);
					if (value.startsWith(RemoteEnv.getSessionName() + "=")) {
						// The first matching entry wins. The method returns null when no entry
						// matches or there is no cookie.
						sessionId = value.replaceAll(RemoteEnv.getSessionName() + "=", "");
						break;
					}
				}
			} else if (cookie.startsWith(RemoteEnv.getSessionName() + "=")) {
                sessionId = cookie.replaceAll(RemoteEnv.getSessionName() + "=", "");
			}
		}

		Log.d(TAG, "cookie:" + cookie);
		return sessionId;
	}

	/**
     * セッションIDをクッキーへストア
     * @param context
     * @param sessionId
     */
    public static void restoreSessionIdInCookie(Context context, String sessionId) {
        // A null or empty ID leaves the cookie store untouched.
        if (!TextUtils.isEmpty(sessionId)) {
            CookieSyncManager.createInstance(context).sync();
            CookieManager.getInstance()
                    .removeExpiredCookie();
            String sessionName = RemoteEnv.getSessionName();
            String url = RemoteEnv.getSessionDomain() + RemoteEnv.getSessionPath();
            CookieManager.getInstance()
                    .setCookie(url, sessionName + "=" + sessionId);
            // A second sync writes the new cookie to storage, so a later getCookiesFromWebkit call
            // can read it back.
            CookieSyncManager.getInstance()
                    .sync();
        }
    }

    /**
     * HTTPレスポンスヘッダをオールダンプ
     * @param logtag
     * @param headerFields
     */
    public static void dumpHttpResponseHeaders(String logtag, Map<String, List<String>> headerFields) {

        // Each header becomes one "key=[values]" line. A null map or a map with no headers logs
        // nothing.
        if (headerFields != null && headerFields.size() != 0) {
            StringBuilder b = new StringBuilder();
            b.append("[DUMP] ");
            for (String key : headerFields.keySet()) {
                b.append(key + "=" + headerFields.get(key) + "\n");
            }
            Log.d(logtag, b.toString());
        }
    }

}
