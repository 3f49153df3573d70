/*
 * Stand-in for ExoPlayer 2.6's Timeline, part of the ExoPlayer stand-in (a player engine): the
 * windows and periods of the prepared media, in milliseconds.
 */
package com.google.android.exoplayer2;

/**
 * Window and Period keep their times directly in millisecond fields; the real Timeline stores
 * microsecond fields and derives the Ms getters from them.
 */
public abstract class Timeline {

    public static final Timeline EMPTY = new Timeline() {
        @Override
        public int getWindowCount() {
            return 0;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            throw new IndexOutOfBoundsException();
        }

        @Override
        public int getPeriodCount() {
            return 0;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period) {
            throw new IndexOutOfBoundsException();
        }
    };

    public static final class Window {
        public long defaultPositionMs;
        public long durationMs;
        public boolean isSeekable;
        public boolean isDynamic;

        public long getDefaultPositionMs() {
            return defaultPositionMs;
        }

        public long getDurationMs() {
            return durationMs;
        }
    }

    public static final class Period {
        public long durationMs;
        public long positionInWindowMs;

        public long getDurationMs() {
            return durationMs;
        }

        public long getPositionInWindowMs() {
            return positionInWindowMs;
        }
    }

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public abstract int getPeriodCount();

    public abstract Period getPeriod(int periodIndex, Period period);
}
