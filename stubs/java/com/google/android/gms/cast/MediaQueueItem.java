/*
 * Stand-in for the Google Cast framework (a device): one item of the receiver's play queue.
 * Called members only.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Holds one play-queue entry built through Builder, with autoplay on and a start time of zero by
 * default; unlike the framework, which rejects null media and a negative or NaN start time, build
 * here checks nothing.
 */
public class MediaQueueItem {
    private final MediaInfo mMedia;
    private boolean mAutoplay = true;
    private double mStartTime;
    private JSONObject mCustomData;

    private MediaQueueItem(MediaInfo media) {
        mMedia = media;
    }

    public MediaInfo getMedia() {
        return mMedia;
    }

    public boolean getAutoplay() {
        return mAutoplay;
    }

    /** @return the start position in seconds */
    public double getStartTime() {
        return mStartTime;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public static class Builder {
        private final MediaQueueItem mItem;

        public Builder(MediaInfo media) {
            mItem = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            mItem.mAutoplay = autoplay;
            return this;
        }

        public Builder setStartTime(double startTime) {
            mItem.mStartTime = startTime;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mItem.mCustomData = customData;
            return this;
        }

        public MediaQueueItem build() {
            return mItem;
        }
    }
}
