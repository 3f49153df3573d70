/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

/**
 * Plays the ads of one request.
 */
public interface AdsManager {
    void init();

    void start();

    void pause();

    void resume();

    void destroy();

    void addAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void removeAdErrorListener(AdErrorEvent.AdErrorListener listener);

    void addAdEventListener(AdEvent.AdEventListener listener);

    void removeAdEventListener(AdEvent.AdEventListener listener);

    /**
     * @return the ad break times in seconds, -1 for a post-roll
     */
    List<Float> getAdCuePoints();
}
