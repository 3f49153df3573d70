/*
 * Stand-in for ExoPlayer 2.6's SinglePeriodTimeline, part of the ExoPlayer stand-in (a player
 * engine): one window holding one period that starts at the window's start.
 */
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Timeline;

public final class SinglePeriodTimeline extends Timeline {
    private final long durationMs;
    private final long defaultPositionMs;
    private final boolean isDynamic;

    public SinglePeriodTimeline(long durationMs, long defaultPositionMs, boolean isDynamic) {
        this.durationMs = durationMs;
        this.defaultPositionMs = defaultPositionMs;
        this.isDynamic = isDynamic;
    }

    @Override
    public int getWindowCount() {
        return 1;
    }

    @Override
    public Window getWindow(int windowIndex, Window window) {
        window.durationMs = durationMs;
        window.defaultPositionMs = defaultPositionMs;
        window.isDynamic = isDynamic;
        window.isSeekable = true;
        return window;
    }

    @Override
    public int getPeriodCount() {
        return 1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period) {
        period.durationMs = durationMs;
        period.positionInWindowMs = 0;
        return period;
    }
}
