/*
 * Loads remote environment settings in the background through the shared RemoteEnv instance. It
 * reports the outcome as a status code in a Result, which the base loader caches and redelivers.
 * Only an auth failure gives a not-loaded status. A missing URL, no network, or any other failure
 * reports STATUS_LOADED_ALREADY, so callers keep whatever settings the singleton already holds.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.net.NetworkInfo;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.ads.loader.ResultCacheLoader;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class RemoteEnvLoader extends ResultCacheLoader<RemoteEnvLoader.Result> {

    public static final int STATUS_NOT_LOADED_REASON_UNDEFINED = 1000;
    public static final int STATUS_NOT_LOADED_REASON_UNKNOWN = 1001;
    public static final int STATUS_NOT_LOADED_REASON_AUTH_FAILED = 1002;
    public static final int STATUS_LOADED_COMPLETELY = 0;
    public static final int STATUS_LOADED_ALREADY = 1;

    private static final String TAG = RemoteEnvLoader.class.getSimpleName();

    public static class Result {

        /**
         * Stays -1 only for a Result built outside loadInBackground, since every path there sets
         * one of the STATUS_* codes.
         */
        public int status = -1;
        public RemoteEnv remoteEnv = null;

    }

    private final String mRemoteEnvUrl;

    public RemoteEnvLoader(Context context, String url) {
        super(context);
        mRemoteEnvUrl = url;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", "url=" + mRemoteEnvUrl);
        Result result = new Result();
        RemoteEnv remoteEnv = RemoteEnv.getInstance();
        // The singleton is attached before loading, so every outcome, failures included, hands
        // back the instance callers read settings from.
        result.remoteEnv = remoteEnv;
        if (TextUtils.isEmpty(mRemoteEnvUrl) || !isNetworkAvailable()) {
            Log.d(TAG, "Network is unavailable, use default");
            result.status = STATUS_LOADED_ALREADY;
        } else {
            try {
                remoteEnv.loadRemote(getContext(), mRemoteEnvUrl);
                result.status = STATUS_LOADED_COMPLETELY;
            } catch (HttpUnauthorizedException e) {
                Log.e(TAG, "Failed to load Env", e);
                result.status = STATUS_NOT_LOADED_REASON_AUTH_FAILED;
            } catch (Exception e) {
                // Any other failure is swallowed without logging and treated like the offline
                // case.
                result.status = STATUS_LOADED_ALREADY;
            }
        }
        return result;
    }

    private boolean isNetworkAvailable() {
        boolean result = false;
        NetworkInfo nwInfo = NetworkUtils.getNetworkInfo(getContext());
        // Requires both availability and a connected or connecting state; a null NetworkInfo
        // counts as offline.
        if (nwInfo != null && nwInfo.isAvailable() && nwInfo.isConnectedOrConnecting()) {
            result = true;
        }
        return result;
    }

}
