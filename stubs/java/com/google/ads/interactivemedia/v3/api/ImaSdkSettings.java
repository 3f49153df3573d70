/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api;

/**
 * Settings of the SDK.
 */
public class ImaSdkSettings {
    private String mLanguage;

    public void setLanguage(String language) {
        mLanguage = language;
    }
}
