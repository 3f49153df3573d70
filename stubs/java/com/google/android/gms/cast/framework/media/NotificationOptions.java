/*
 * Stand-in for the Google Cast framework (a device): the options of the media notification, which
 * the stand-in does not show. Called members only.
 */
package com.google.android.gms.cast.framework.media;

import java.util.List;

public class NotificationOptions {
    private List<String> mActions;
    private int[] mCompatActionIndices;
    private int mStopLiveStreamDrawableResId;
    private String mTargetActivityClassName;

    public static class Builder {
        private final NotificationOptions mOptions = new NotificationOptions();

        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            mOptions.mActions = actions;
            mOptions.mCompatActionIndices = compatActionIndices;
            return this;
        }

        public Builder setStopLiveStreamDrawableResId(int resId) {
            mOptions.mStopLiveStreamDrawableResId = resId;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            mOptions.mTargetActivityClassName = className;
            return this;
        }

        public NotificationOptions build() {
            return mOptions;
        }
    }
}
