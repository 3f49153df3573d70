/*
 * Keeps the ad breaks of one video and tracks which have been played, so a player can ask which
 * pre-rolls, post-rolls or mid-rolls are still due. add accepts only breaks whose offset is of
 * type SECOND and stores them in two lists kept sorted by offset value: one of every break and one
 * of distinct offsets. The getters skip played entries, and mid-roll selection looks up the latest
 * offset at or before a playback position. markAdBreakHasBeenPlayer and unmarkAdBreak flip the
 * played flag that these getters read, and every public method is synchronized on the instance.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.AdBreak;

public class AdBreakDataModel {
    private static final String TAG = AdBreakDataModel.class.getSimpleName();
    private static final boolean DDEBUG = false;

    /**
     * The description of which mid-rolls will be played during video playback.
     *  Note given values do not make sense for any other types of ad-breaks.
     */
    public static class AdBreakDataModelConfiguration {
        /** Do not handle mid-rolls when 0 is set. */
        public int midrollMax;
    }

    /**
     * Selector handed to unmarkAdBreak: the base evaluate returns false, so a subclass must
     * override it to pick which played breaks become playable again.
     */
    public static abstract class Condition {
        public boolean evaluate(AdBreak adBreak) {
            return false;
        }
    }

    /**
     * One stored break, with its offset cached at construction and a played flag that starts false
     * and is changed only by the mark and unmark methods.
     */
    private class AdBreakData {
        private AdBreak adBreak;
        private AdBreak.TimeOffset timeOffset;
        private boolean isPlayed;

        public AdBreakData(AdBreak adBreak) {
            this.adBreak = adBreak;
            this.timeOffset = adBreak.getTimeOffset();
            this.isPlayed = false;
        }

        /**
         * Equality also compares the played flag, so the same break before and after being marked
         * is not equal.
         */
        @Override
        public boolean equals(Object o) {
            Log.enter(TAG, "equals", "");
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AdBreakData that = (AdBreakData) o;

            return    isPlayed == that.isPlayed
                   && (adBreak != null     ? adBreak.equals(that.adBreak)        : that.adBreak == null)
                   && (timeOffset != null  ? timeOffset.equals(that.timeOffset)  : that.timeOffset == null);

        }
    }

    /**
     * Every accepted break in ascending offset order; breaks sharing an offset keep their
     * insertion order because Collections.sort is stable.
     */
    private final List<AdBreakData> mAdBreakDataList;
    /**
     * Distinct offsets of the accepted breaks in ascending value order; mid-roll windows are cut
     * from this list by index.
     */
    private final List<AdBreak.TimeOffset> mTimeOffsetList;
    private final AdBreakDataModelConfiguration mConfig;

    /**
     * Blocks construction without a configuration, which getMidRollsWithSeekPosition reads.
     */
    private AdBreakDataModel() {
        throw new IllegalStateException();
    }

    public AdBreakDataModel(AdBreakDataModelConfiguration config) {
        this.mAdBreakDataList = new ArrayList<AdBreakData>();
        this.mTimeOffsetList = new ArrayList<AdBreak.TimeOffset>();
        this.mConfig = config;
    }

    /**
     * Silently ignores null breaks, a null offset, offsets of another type, and negative values
     * unless the break is a post-roll; the same break added twice gets two entries.
     */
    public synchronized void add(AdBreak adBreak) {
        Log.enter(TAG, "add", "adBreak=" + adBreak);

        if (adBreak != null) {
            if (adBreak.getTimeOffset() != null
                    && adBreak.getTimeOffset().getType() == AdBreak.TimeOffset.Type.SECOND) {
                if (adBreak.isPostRoll() || (adBreak.getTimeOffset().getValue() >= 0)) {
                    AdBreakData newData = new AdBreakData(adBreak);

                    // Only a new offset value is added, so the offset list holds distinct entries
                    // while the break list may hold several breaks per offset.
                    if (!this.mTimeOffsetList.contains(newData.timeOffset)) {
                        this.mTimeOffsetList.add(newData.timeOffset);
                        Collections.sort(
                                this.mTimeOffsetList
                                , new Comparator<AdBreak.TimeOffset>() {
                                    @Override
                                    public int compare(AdBreak.TimeOffset t1, AdBreak.TimeOffset t2) {
                                        Log.enter(TAG, "compare", "");
                                        int rtn;
                                        if (t1.equals(t2)) {
                                            rtn = 0;
                                        } else {
                                            assert t1.getType() == AdBreak.TimeOffset.Type.SECOND;
                                            assert t2.getType() == AdBreak.TimeOffset.Type.SECOND;
                                            // Orders by the difference of the offset values,
                                            // giving an ascending sort.
                                            rtn = t1.getValue() - t2.getValue();
                                        }
                                        return rtn;
                                    }
                                }
                        );
                    }

                    this.mAdBreakDataList.add(newData);
                    Collections.sort(
                            this.mAdBreakDataList
                            , new Comparator<AdBreakData>() {
                                @Override
                                public int compare(AdBreakData t1, AdBreakData t2) {
                                    Log.enter(TAG, "compare", "");
                                    return t1.timeOffset.equals(t2.timeOffset) ? 0 : t1.timeOffset.getValue() - t2.timeOffset.getValue();
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Counts every stored entry, played or not.
     */
    public synchronized int getAdCount() {
        Log.enter(TAG, "getAdCount");
        return this.mAdBreakDataList.size();
    }

    /**
     * Returns the unplayed pre-rolls in stored order, or null rather than an empty list when there
     * are none, so callers must check for null.
     */
    public synchronized List<AdBreak> getPreRolls() {
        List<AdBreak> rtn;
        if (this.mAdBreakDataList.isEmpty()) {
            rtn = null;
        } else {
            rtn = new ArrayList<AdBreak>();
            for (AdBreakData adBreakData : this.mAdBreakDataList) {
                if (adBreakData.adBreak.isPreRoll()) {
                    if (adBreakData.isPlayed == false) {
                        rtn.add(adBreakData.adBreak);
                    }
                }
            }
            if (rtn.isEmpty()) {
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Same as getPreRolls but for post-rolls; returns null when none are unplayed.
     */
    public synchronized List<AdBreak> getPostRolls() {
        List<AdBreak> rtn;
        if (this.mAdBreakDataList.isEmpty()) {
            rtn = null;
        } else {
            rtn = new ArrayList<AdBreak>();
            for (AdBreakData adBreakData : this.mAdBreakDataList) {
                if (adBreakData.adBreak.isPostRoll()) {
                    if (adBreakData.isPlayed == false) {
                        rtn.add(adBreakData.adBreak);
                    }
                }
            }
            if (rtn.isEmpty()) {
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Used after a seek: returns the unplayed mid-rolls that fall in the allowed window ending at
     * the latest offset at or before position, and marks earlier mid-rolls outside the window as
     * played so they are not shown later. Returns null when nothing qualifies, and always returns
     * null when midrollMax is 0.
     */
    public synchronized List<AdBreak> getMidRollsWithSeekPosition(int position) {
        List<AdBreak> rtn = null;
        if (this.mAdBreakDataList.isEmpty()) {
            rtn = null;
        } else if (this.mConfig.midrollMax == 0) {
            // Do not handle mid-rolls.

            // However, we have to make all of mid-rolls that are before current play position
            // as 'has been played already' so that we don't play mid-rolls when user seek.
            for (AdBreakData adBreakData : this.mAdBreakDataList) {
                if (adBreakData.isPlayed != true) {
                    if (adBreakData.adBreak.isPreRoll() == false
                        && adBreakData.adBreak.isPostRoll() == false )
                    {
                        AdBreak.TimeOffset timeOffset = adBreakData.timeOffset;
                        // This branch includes a mid-roll exactly at position, while the windowed
                        // branch below marks only those strictly before it.
                        if (timeOffset.getValue() <= position) {
                            markAdBreakHasBeenPlayer(adBreakData.adBreak);
                        }
                    }
                }
            }
        } else {
            AdBreak.TimeOffset nearestTimeOffset = findNearestTimeOffset(position);
            if (nearestTimeOffset != null && nearestTimeOffset.getType() == AdBreak.TimeOffset.Type.SECOND) {
                int rangePos = 0;
                // Window of at most midrollMax offsets ending at the nearest one. With offsets
                // [30, 60, 90], midrollMax 1 and position 75, the nearest offset is 60 at index 1,
                // so rangeLen 2 exceeds 1, giving rangePos 1 and rangeLen 1, and the window is
                // [60].
                int rangeLen = this.mTimeOffsetList.indexOf(nearestTimeOffset) + 1;
                if (rangeLen > this.mConfig.midrollMax) {
                    rangePos = rangeLen - this.mConfig.midrollMax;
                    rangeLen = this.mConfig.midrollMax;
                }
                List<AdBreak.TimeOffset> availableTimeOffsetList =
                        this.mTimeOffsetList.subList(rangePos, rangePos+rangeLen);

                rtn = new ArrayList<AdBreak>();
                for (AdBreakData adBreakData : this.mAdBreakDataList) {
                    if (adBreakData.adBreak.isPreRoll() != true) {
                        if (adBreakData.adBreak.isPostRoll() != true) {
                            if (adBreakData.isPlayed == false) {
                                if (availableTimeOffsetList.contains(adBreakData.timeOffset)) {
                                    rtn.add(adBreakData.adBreak);
                                } else {
                                    // In the example, the break at 30 lies outside the window and
                                    // before 75, so it is marked played; the break at 90 is later
                                    // than position and stays untouched.
                                    if (adBreakData.timeOffset.getValue() < position) {
                                        // We have to make all of mid-rolls that are before current play position
                                        // as 'has been played already' so that we don't play mid-rolls when user seek.
                                        markAdBreakHasBeenPlayer(adBreakData.adBreak);
                                    }
                                }
                            }
                        }
                    }
                }

                if (rtn.isEmpty()) {
                    rtn = null;
                }
            }
        }
        return rtn;
    }

    /**
     * Used during normal playback: returns only the unplayed mid-rolls at the latest offset
     * reached, or null. The same breaks come back on every call until they are marked played.
     */
    public synchronized List<AdBreak> getMidRollsWithPlayingPosition(int position) {
        List<AdBreak> rtn;
        if (this.mAdBreakDataList.isEmpty()) {
            rtn = null;
        } else {
            AdBreak.TimeOffset nearestTimeOffset = findNearestTimeOffset(position);
            if (nearestTimeOffset != null && nearestTimeOffset.getType() == AdBreak.TimeOffset.Type.SECOND) {
                rtn = new ArrayList<AdBreak>();
                for (AdBreakData adBreakData : this.mAdBreakDataList) {
                    if (adBreakData.adBreak.isPreRoll() != true) {
                        if (adBreakData.adBreak.isPostRoll() != true) {
                            if (adBreakData.isPlayed == false) {
                                if (nearestTimeOffset.equals(adBreakData.timeOffset)) {
                                    rtn.add(adBreakData.adBreak);
                                }
                            }
                        }
                    }
                }
                if (rtn.isEmpty()) {
                    rtn = null;
                }
            } else {
                rtn = null;
            }
        }
        return rtn;
    }

    /**
     * Compares with equals and marks only the first matching entry, so a break added twice keeps
     * its second entry unplayed.
     */
    public synchronized void markAdBreakHasBeenPlayer(AdBreak adBreak) {
        for (AdBreakData adBreakData : this.mAdBreakDataList) {
            if (adBreakData.adBreak.equals(adBreak)) {
                Log.d(TAG, "Mark AdBreak has been played: adBreak=" + adBreakData.adBreak);
                adBreakData.isPlayed = true;
                break;
            }
        }
    }

    /**
     * Resets to unplayed every played entry the condition accepts, making it eligible again in the
     * getters.
     */
    public synchronized void unmarkAdBreak(Condition condition) {
        if (!this.mAdBreakDataList.isEmpty()) {
            for (AdBreakData adBreakData : this.mAdBreakDataList) {
                if (adBreakData.isPlayed == true) {
                    if (condition.evaluate(adBreakData.adBreak)) {
                        Log.d(TAG, "Unmark AdBreak: adBreak=" + adBreakData.adBreak);
                        adBreakData.isPlayed = false;
                    }
                }
            }
        }
    }

    /**
     * Matches by reference identity, unlike markAdBreakHasBeenPlayer; returns false when the break
     * is not stored.
     */
    public synchronized boolean wasPlayedAlready(AdBreak adBreak) {
        boolean rtn = false;
        if (!this.mAdBreakDataList.isEmpty()) {
            for (AdBreakData adBreakData : this.mAdBreakDataList) {
                if (adBreakData.adBreak == adBreak) {
                    rtn = adBreakData.isPlayed;
                    break;
                }
            }
        }
        return rtn;
    }

    /**
     * Removes all break entries and the offsets collected by add.
     */
    public synchronized void clear() {
        this.mAdBreakDataList.clear();
        this.mTimeOffsetList.clear();
    }

    //--- private methods --//
    private AdBreak.TimeOffset findNearestTimeOffset(int position) {
        // Walks a reversed copy of the ascending offset list, so the first offset at or below
        // position is the latest one reached. With [30, 60, 90], position 75 gives 60 and position
        // 20 gives null.
        AdBreak.TimeOffset nearestTimeOffset = null;

        // A position of 0 or less yields null, so no mid-roll is chosen at the very start.
        if (position > 0) {
            List<AdBreak.TimeOffset> timeOffsetReverseList =
                    new ArrayList<AdBreak.TimeOffset>(this.mTimeOffsetList);
            Collections.reverse(timeOffsetReverseList);

            for (AdBreak.TimeOffset offset : timeOffsetReverseList) {
                if (offset.getType() == AdBreak.TimeOffset.Type.SECOND) {
                    // The start and end markers are skipped so that pre-roll and post-roll offsets
                    // are never taken as mid-roll positions.
                    if (!(offset.equals(AdBreak.TIME_OFFSET_START) || offset.equals(AdBreak.TIME_OFFSET_END))) {
                        if (offset.getValue() <= position) {
                            nearestTimeOffset = offset;
                            break;
                        }
                    }
                }
            }
        }
        return nearestTimeOffset;
    }
}
