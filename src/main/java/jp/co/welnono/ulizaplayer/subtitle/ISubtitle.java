package jp.co.welnono.ulizaplayer.subtitle;

import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;

/**
 * A parsed subtitle track that can be queried by event-time index or by playback time.
 */
public interface ISubtitle {
    public List<Cue> getAllCue();
    /**
     * @return Count of the event times in this {@link ISubtitle}.
     */
    public int getEventTimeCount();

    /**
     * Returns the event time at the specified index.
     *
     * @param index The index to query.
     * @return The event time.
     */
    public long getEventTime(int index);

    /**
     * Returns the index of the next event time which occurs after a given time.
     *
     * @param timeUs The specified time.
     * @return The index of the next event time.
     */
    public int getNextEventIndex(long timeUs);

    /**
     * @param index The index to query.
     * @return The cue at the specified index.
     */
    public Cue getCueOfIndex(int index);

    /**
     * Returns the cues that are displayed at the specified time.
     *
     * @return The cues that are displayed.
     */
    public List<? extends Cue> findCues(long timeUS, int mLastEventIndex);

    /**
     * Number of cues, which is counted separately from the event-time count.
     */
    public int getCueCount();

    /**
     * SubtitleHandler passes the cues it found last time. It passes null after a language change
     * or a backward jump.
     */
    public List<? extends Cue> findCues(long timeUS, List<WebVttCue> currentCues);
}
