/*
 * Defines the callbacks through which a player reports an ad's playback events to a tracker. Each
 * callback receives the IAdvertisingInfo of the playing ad, whose asset URL, position, last error
 * and advertising id feed the tracking URL macros.
 */
package jp.co.welnono.videoads.tracking;

import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Turns the player's events for an ad into its tracking events.
 */
public interface IAdTracker {

    void onStart(IAdvertisingInfo advertisingInfo);

    void onSkip(IAdvertisingInfo advertisingInfo);

    void onStop(IAdvertisingInfo advertisingInfo);

    void onPlaying(IAdvertisingInfo advertisingInfo);

    void onResume(IAdvertisingInfo advertisingInfo);

    void onPause(IAdvertisingInfo advertisingInfo);

    void onCompletion(IAdvertisingInfo advertisingInfo);

    void onError(IAdvertisingInfo advertisingInfo);

    void onOpenClickThroughUrl(IAdvertisingInfo advertisingInfo);

    void onConfigurationChanged(IAdvertisingInfo advertisingInfo);
}
