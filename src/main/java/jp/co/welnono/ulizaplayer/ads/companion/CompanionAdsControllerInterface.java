package jp.co.welnono.ulizaplayer.ads.companion;

import jp.co.welnono.videoads.Ad;

/**
 * Hands the companions of the ad being played to the registered slots.
 */
public interface CompanionAdsControllerInterface {

    void showCompanionAds(Ad ad);

    void addCompanionAdSlot(CompanionAdSlotInterface slot);
}
