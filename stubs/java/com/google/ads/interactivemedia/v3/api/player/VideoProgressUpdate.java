/*
 * Stand-in for the Google IMA SDK 3 (com.google.ads.interactivemedia.v3), an ad service: see
 * ImaSdkFactory.
 */
package com.google.ads.interactivemedia.v3.api.player;

/**
 * A play position and duration in milliseconds.
 */
public class VideoProgressUpdate {
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long mCurrentTime;
    private final long mDuration;

    public VideoProgressUpdate(long currentTime, long duration) {
        mCurrentTime = currentTime;
        mDuration = duration;
    }

    @Override
    public String toString() {
        return "VideoProgressUpdate [currentTime=" + mCurrentTime + ", duration=" + mDuration + "]";
    }
}
