/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Requests ads.
 */
public interface AdsLoader {

    interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdsLoadedListener(AdsLoadedListener listener);

    void removeAdsLoadedListener(AdsLoadedListener listener);

    void requestAds(AdsRequest request);

    void contentComplete();
}
