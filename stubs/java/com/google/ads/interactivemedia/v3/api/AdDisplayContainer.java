/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.Collection;

public interface AdDisplayContainer {
    void setPlayer(VideoAdPlayer player);

    void setAdContainer(ViewGroup container);

    void setCompanionSlots(Collection<CompanionAdSlot> slots);

    Collection<CompanionAdSlot> getCompanionSlots();
}
