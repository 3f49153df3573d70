/*
 * Stand-in for ExoPlayer 2.6's DashManifest, part of the ExoPlayer stand-in (a player engine).
 * Times are in milliseconds; C.TIME_UNSET where the MPD gives none.
 */
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.Collections;
import java.util.List;

public class DashManifest {
    public final long duration;
    public final boolean dynamic;
    public final long timeShiftBufferDepth;
    public final long suggestedPresentationDelay;
    private final List<Period> periods;

    public DashManifest(long duration, boolean dynamic, long timeShiftBufferDepth,
            long suggestedPresentationDelay, List<Period> periods) {
        this.duration = duration;
        this.dynamic = dynamic;
        this.timeShiftBufferDepth = timeShiftBufferDepth;
        this.suggestedPresentationDelay = suggestedPresentationDelay;
        this.periods = Collections.unmodifiableList(periods);
    }

    public final int getPeriodCount() {
        return periods.size();
    }

    public final Period getPeriod(int index) {
        return periods.get(index);
    }
}
