package jp.co.welnono.videoads;

/**
 * Values of the playing ad and the device that the macros of tracking and ad-tag URLs take.
 */
public interface IAdvertisingInfo {

    /**
     * @return the URL of the ad being played, or null
     */
    String getAdvertiseAssetUrl();

    /**
     * @return the play position of the ad in milliseconds
     */
    int getAdvertiseVideoPosition();

    /**
     * @return the last error of the ad, 0 for none
     */
    int getLastError();

    /**
     * @return the advertising id, or null
     */
    String getAdvertisingId();
}
