/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public interface CompanionAdSlot {
    void setContainer(ViewGroup container);

    void setSize(int width, int height);

    boolean isFilled();

    int getWidth();

    int getHeight();
}
