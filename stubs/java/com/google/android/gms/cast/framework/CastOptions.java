/*
 * Stand-in for the Google Cast framework (a device): the options given by the app's
 * OptionsProvider. Called members only.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.CastMediaOptions;

/**
 * Holds the receiver application id and media options set through Builder; build returns the
 * builder's own instance, so later setter calls change it.
 */
public class CastOptions {
    private String mReceiverApplicationId;
    private CastMediaOptions mCastMediaOptions;

    public String getReceiverApplicationId() {
        return mReceiverApplicationId;
    }

    public CastMediaOptions getCastMediaOptions() {
        return mCastMediaOptions;
    }

    public static class Builder {
        private final CastOptions mOptions = new CastOptions();

        public Builder setReceiverApplicationId(String receiverApplicationId) {
            mOptions.mReceiverApplicationId = receiverApplicationId;
            return this;
        }

        public Builder setCastMediaOptions(CastMediaOptions castMediaOptions) {
            mOptions.mCastMediaOptions = castMediaOptions;
            return this;
        }

        public CastOptions build() {
            return mOptions;
        }
    }
}
