package com.google.android.exoplayer_v159.util;

/**
 * Interface for a clock which can provide the current time.
 */
public interface Clock {

    /**
     * Same as {@link android.os.SystemClock#elapsedRealtime()}.
     */
    long elapsedRealtime();

}
