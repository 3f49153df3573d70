/*
 * Holds the parsed cues in parse order and answers time-based queries during playback. The
 * constructor flattens every cue's start and end time into one sorted array, which getEventTime,
 * getEventTimeCount and getNextEventIndex use to find when the displayed set can change. findCues
 * scans the cue list forward from a cursor, mCurrentIndex, which it also updates. The scan depends
 * on cues having non-decreasing start times and on each cue's index equalling its list position,
 * both of which WebVttSubtitleParser sets up.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.Cue;
import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;
import jp.co.welnono.ulizaplayer.utility.Log;

public class WebVttSubtitle implements ISubtitle{

    private static final String TAG = WebVttSubtitle.class.getSimpleName();

    /**
     * Copied in the constructor, so later changes to the caller's list do not affect this object.
     */
    private final List<WebVttCue> mCuesList;
    private final int mNumCues;
    /**
     * Two entries per cue, with duplicates kept; cues [1000,3000] and [2000,4000] give
     * [1000,2000,3000,4000].
     */
    private final long[] mSortedCueTimesArr;
    /**
     * Index of the last cue returned by a scan; used as the start point when findCues is given an
     * empty current list.
     */
    private int mCurrentIndex;

    // リージョン領域のリスト
    private HashMap<String, WebVttRegion> mRegions;

    public HashMap<String, WebVttRegion> getRegions() {
        return mRegions;
    }

    /**
     * Regions are stored as given.
     */
    public void setRegions(HashMap<String, WebVttRegion> regions) {
        Log.enter(TAG, "setRegions");
        mRegions = regions;
    }

    public WebVttSubtitle(List<WebVttCue> cues) {

        Log.enter(TAG, "WebVttSubtitle");

        mCuesList = new ArrayList<WebVttCue>(cues);
        mNumCues = mCuesList.size();
        // Entries alternate start and end time for each cue before sorting.
        long[] cueTimesArr = new long[mNumCues * 2];
        for(int cueIndex = 0; cueIndex < mNumCues; cueIndex++) {
            WebVttCue cue = mCuesList.get(cueIndex);
            int arrayIndex = cueIndex * 2;
            cueTimesArr[arrayIndex] = cue.startTime;
            cueTimesArr[arrayIndex+1] = cue.endTime;
        }
        // Only the sorted copy is kept; the unsorted array is not retained.
        mSortedCueTimesArr = Arrays.copyOf(cueTimesArr, cueTimesArr.length);

        // 配列を昇順にソートする
        Arrays.sort(mSortedCueTimesArr);
    }

    /**
     * キューの数を取得する
     * @return キューリストのサイズ
     */
    @Override
    public int getCueCount() {
        return mNumCues;
    }

    @Override
    public List getAllCue() {
        Log.enter(TAG, "getAllCue");
        return mCuesList;
    }

    /**
     * 時間を取得する
     * @param index 取得する時間のID
     * @return イベント時間
     */
    @Override
    public long getEventTime(int index) {

        Log.enter(TAG, "getEventTime");

        // Valid indices are 0 to 2 * cue count - 1.
        if(index < 0 || index >= mSortedCueTimesArr.length) {
            throw new IllegalArgumentException();
        }

        return mSortedCueTimesArr[index];
    }

    @Override
    public int getEventTimeCount() {
        return mSortedCueTimesArr.length;
    }

    @Override
    public int getNextEventIndex(long time) {
        // 指定時間より後の最初のイベント時間の位置を求めて返す
        int index = binarySearchCeil(mSortedCueTimesArr, time, false, false);
        // With times [1000,2000,3000,4000], time 2000 gives index 2 (3000), time 500 gives 0, and
        // time 4000 runs past the end, so -1 is returned.
        return index < mSortedCueTimesArr.length ? index : -1;
    }

    @Override
    public List<WebVttCue> findCues(long time, List<WebVttCue> currentCues) {
        // A null list restarts the scan from the first cue, while an empty list resumes from the
        // cursor.
        if(currentCues == null || currentCues.isEmpty()) {
            if(currentCues == null) {
                mCurrentIndex = 0;
            }
            List<WebVttCue> newCues = findCues(time, mCurrentIndex);
            if (!newCues.isEmpty()) {
                // Moves the cursor to the last cue just found, so the next empty-list call starts
                // there.
                mCurrentIndex = newCues.get(newCues.size() - 1).index;
            }
            return newCues;
        }

        ArrayList<WebVttCue> foundCues = new ArrayList<>();
        for (int i = 0; i < currentCues.size(); i++) {
            WebVttCue cue = currentCues.get(i);
            // Keeps the current cues that are still active; the end time is exclusive.
            if (cue.startTime <= time && time < cue.endTime) {
                foundCues.add(cue);
            }
        }

        // New cues are searched from the cue after the last one in currentCues, using its index as
        // a list position.
        int lastFoundIndex = currentCues.get(currentCues.size() - 1).index;
        List<WebVttCue> newCues = findCues(time, lastFoundIndex + 1);
        if (!newCues.isEmpty()) {
            mCurrentIndex = newCues.get(newCues.size() - 1).index;
        }

        foundCues.addAll(newCues);
        return foundCues;
    }

    @Override
    public List<WebVttCue> findCues(long time, int startIndex) {
        Log.enter(TAG, "findCues", "startIndex="+startIndex);
        ArrayList<WebVttCue> foundCues = new ArrayList<>();
        // Because start times never decrease, the loop stops at the first cue that starts after
        // time; at time 2500 with starts 1000, 2000 and 3000, it stops at the third cue.
        for(int i = startIndex; i < mNumCues; i++) {
            WebVttCue cue = mCuesList.get(i);
            if(cue.startTime <= time && time < cue.endTime) {
                foundCues.add(cue);
            } else if (cue.startTime > time) {
                break;
            }
        }
        return foundCues;
    }

    @Override
    public Cue getCueOfIndex(int index) {
        // An out-of-range index throws from the list.
        return mCuesList.get(index);
    }

    /**
     * Returns the first position whose value is above the target, or at or above it when inclusive
     * is true; with stayInBounds the result is clamped to the last index, otherwise it can equal
     * array.length.
     */
    private static int binarySearchCeil(long[] array, long value, boolean inclusive, boolean stayInBounds) {
        int index = Arrays.binarySearch(array, value);
        // index^-1 equals -(index+1), which recovers the insertion point from a miss. When the
        // value is found, the index is moved past every equal value unless inclusive is set.
        index = index < 0 ? index^-1 : (inclusive ? index : index + 1);
        // Arrays.binarySearch may land on any of several equal values, so this walks past the
        // rest; for [1000,2000,2000,3000] and 2000 the result is 3.
        while (!inclusive && index < array.length && array[index] == value) {
            index++;
        }
        return stayInBounds ? Math.min(array.length - 1, index) : index;
    }
}
