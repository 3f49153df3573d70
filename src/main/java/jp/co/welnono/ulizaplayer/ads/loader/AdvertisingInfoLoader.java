/*
 * Fetches the device's advertising ID and limit-ad-tracking flag on a background thread and packs
 * them into a GoogleServiceAdvertisingInfo. Starting the loader always forces a fresh load,
 * because no earlier result is kept here. loadInBackground blocks on AdvertisingIdClient and
 * passes whatever it obtained to a builder. A failed lookup still ends in a built object, just
 * without the ID fields set.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * An asynchronous Loader for obtaining Android Advertising ID. Wraps {@link AdvertisingIdClient#getAdvertisingIdInfo(Context)}
 *
 * @see {@link AsyncTaskLoader}
 * @see {@link AdvertisingIdClient}
 */
public class AdvertisingInfoLoader extends AsyncTaskLoader<GoogleServiceAdvertisingInfo> {
    private static final String TAG = AdvertisingInfoLoader.class.getSimpleName();

    public AdvertisingInfoLoader(Context context) {
        super(context);
    }

    /**
     * Starts the loading process
     *
     * @see android.support.v4.content.AsyncTaskLoader#onStartLoading()
     */
    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", "");
        super.onStartLoading();
        // Runs on every start, so each start or restart repeats the Play services lookup instead
        // of redelivering an earlier result.
        forceLoad();
    }

    /**
     * Loads the Android Advertising ID
     *
     * @see {@link AdvertisingIdClient#getAdvertisingIdInfo(Context)}
     */
    @Override
    public GoogleServiceAdvertisingInfo loadInBackground() {
        Log.enter(TAG, "loadInBackground", "");

        //
        // Gets AdvertisingId synchronously using AdvertisingIdClient
        //
        final GoogleServiceAdvertisingInfo.Builder builder = new GoogleServiceAdvertisingInfo.Builder();
        // Catches Throwable, so any failure from the client, unchecked errors included, leaves the
        // builder empty instead of escaping the loader thread.
        try {
            final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            // When no info is returned, the builder is left untouched.
            if (adInfo != null) {
                Log.d(TAG, "Acquired AdvertisingIdClient.Info: id=" + adInfo.getId() + ", isLAT=" + adInfo.isLimitAdTrackingEnabled());
                builder.setAdvertisingId(adInfo.getId());
                builder.setIsLimitAdTrackingEnabled(adInfo.isLimitAdTrackingEnabled());
            }
        } catch (Throwable t) {
            Log.d(TAG, "Failed to acquire AdvertisingIdInfo", t);
        }

        // Reached on every path, so the caller receives whatever build() produces even when the
        // lookup failed.
        return builder.build();
    }
}
