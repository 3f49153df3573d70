package com.google.android.exoplayer_v159.util;

/**
 * The standard implementation of {@link Clock} which uses
 * {@link android.os.SystemClock} to provide the current time.
 */
public final class SystemClock implements Clock {

    /**
     * {@inheritDoc}
     * <p>
     * This implementation simply returns {@link android.os.SystemClock#elapsedRealtime()}.
     */
    @Override
    public long elapsedRealtime() {
        // Counts milliseconds since boot, including deep sleep, so wall-clock changes do not
        // affect it.
        return android.os.SystemClock.elapsedRealtime();
    }

}
