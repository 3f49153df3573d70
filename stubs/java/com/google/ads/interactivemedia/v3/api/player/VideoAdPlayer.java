/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * The app's player that plays the ads.
 */
public interface VideoAdPlayer {

    interface VideoAdPlayerCallback {
        void onPlay();

        void onPause();

        void onResume();

        void onEnded();

        void onError();
    }

    void playAd();

    void loadAd(String url);

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();
}
