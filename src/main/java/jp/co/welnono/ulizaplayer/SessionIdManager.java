/*
 * Holds one session id for the whole process in a static map and falls back to webkit cookies read
 * through WebApiHelper when no String id is stored. All methods are static and synchronized on the
 * class.
 */
package jp.co.welnono.ulizaplayer;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.co.welnono.ulizaplayer.net.WebApiHelper;

public class SessionIdManager {
    private static SessionIdManager instance;

    private static final String KEY_SESSION_ID = "sid";
    private static final Map<String, Object> map = new HashMap<String, Object>();

    private SessionIdManager() {
        // prevent to be instantiated
    }

    public synchronized static SessionIdManager getInstance() {
        if (instance == null) {
            instance = new SessionIdManager();
        }
        return instance;
    }

    public synchronized static void setSessionId(String sessionId) {
        map.put(KEY_SESSION_ID, sessionId);
    }

    public synchronized static String getSessionId(Context context) {

        // The stored map is ignored until getInstance() has run once, and clear() does nothing
        // before that.
        if (instance == null || map == null || !map.containsKey(KEY_SESSION_ID)) {
            return WebApiHelper.getCookiesFromWebkit(context);
        }

        Object obj = map.get(KEY_SESSION_ID);
        // A stored null, for example after setSessionId(null), fails the instanceof check and also
        // falls back to the cookies.
        return (obj instanceof String) ? (String)obj : WebApiHelper.getCookiesFromWebkit(context);
    }

    public synchronized static void clear() {

        if (instance == null || map == null) {
            return;
        }

        map.clear();
    }
}
