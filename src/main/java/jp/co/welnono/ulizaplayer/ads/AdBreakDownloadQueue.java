/*
 * Holds ad breaks waiting to be downloaded, ordered by offset value, and hands them out earliest
 * first. Both addQueue overloads drop null breaks and those whose offset is missing or not of type
 * SECOND, then re-sort the whole list. popQueue removes from the front and returns null when the
 * queue is empty. All public methods are synchronized on the instance.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;

public class AdBreakDownloadQueue {
    private static final String TAG = AdBreakDownloadQueue.class.getSimpleName();
    private final List<AdBreak> mQueue;

    public AdBreakDownloadQueue() {
        this.mQueue = new ArrayList<AdBreak>();
    }

    public synchronized boolean isEmpty() {
        return this.mQueue.isEmpty();
    }

    /**
     * Takes the earliest-offset break because the list is kept sorted after every add.
     */
    public synchronized AdBreak popQueue() {
        AdBreak first = null;
        if (!this.mQueue.isEmpty()) {
            first = this.mQueue.remove(0);
        }
        return first;
    }

    /**
     * The same break may be queued more than once, since nothing checks for duplicates.
     */
    public synchronized void addQueue(AdBreak adBreak) {
        if (adBreak != null) {
            if (adBreak.getTimeOffset() != null
                    && adBreak.getTimeOffset().getType() == AdBreak.TimeOffset.Type.SECOND) {
                this.mQueue.add(adBreak);
                sortQueue();
            }
        }
    }

    /**
     * Sorts once after the whole batch rather than per element; a null or empty list leaves the
     * queue unchanged.
     */
    public synchronized void addQueue(List<AdBreak> adBreakList) {
        if (adBreakList != null) {
            if (!adBreakList.isEmpty()) {
                for (AdBreak adBreak : adBreakList) {
                    if (adBreak != null) {
                        if (adBreak.getTimeOffset() != null
                                && adBreak.getTimeOffset().getType() == AdBreak.TimeOffset.Type.SECOND) {
                            this.mQueue.add(adBreak);
                        }
                    }
                }

                sortQueue();
            }
        }
    }

    private void sortQueue() {
        Collections.sort(
                this.mQueue
                , new Comparator<AdBreak>() {
                    @Override
                    public int compare(AdBreak t1, AdBreak t2) {
                        Log.enter(TAG, "compare", "");
                        // Ascending by offset value, and Collections.sort is stable, so breaks at
                        // equal offsets keep their insertion order.
                        return t1.getTimeOffset().equals(t2.getTimeOffset()) ? 0 : t1.getTimeOffset().getValue() - t2.getTimeOffset().getValue();
                    }
                }
        );
    }

    public synchronized void clearQueue() {
        this.mQueue.clear();
    }

    public synchronized int size() {
        return this.mQueue.size();
    }
}
