/*
 * Stand-in for the Akamai Media Analytics plug-in (an analytics service, not served by any
 * registry). It keeps the session's data in memory and logs the reported player events instead
 * of sending them; the player's adapter runs through it unchanged.
 */
package com.akamai.android.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsPlugin {
    private static final String TAG = "AnalyticsPlugin";
    private static String sViewerId;

    private final String mConfigUrl;
    private final Map<String, String> mData = new HashMap<>();
    private PluginCallBacks mCallBacks;

    public AnalyticsPlugin(Context context, String configUrl) {
        mConfigUrl = configUrl;
    }

    public static void setViewerId(String viewerId) {
        sViewerId = viewerId;
    }

    public static void handleApplicationClose() {
        Log.d(TAG, "application close");
    }

    public void setData(String key, String value) {
        mData.put(key, value);
    }

    public void handleSessionInit(PluginCallBacks callBacks, boolean isSeekable) {
        mCallBacks = callBacks;
        record("init " + mConfigUrl + " viewer=" + sViewerId + " " + mData);
    }

    public void handlePlay() {
        record("play");
    }

    public void handlePause() {
        record("pause");
    }

    public void handleResume(boolean isBuffering) {
        record("resume");
    }

    public void handleSeekStart(int position) {
        record("seekStart " + position);
    }

    public void handleSeekEnd(int position) {
        record("seekEnd " + position);
    }

    public void handleEnterBackground() {
        record("background");
    }

    public void handlePlayEnd(String reason) {
        record("end " + reason);
        mCallBacks = null;
    }

    private void record(String event) {
        if (mCallBacks != null) {
            event += " @" + mCallBacks.streamHeadPosition();
        }
        Log.d(TAG, event);
    }
}
