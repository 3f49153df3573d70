/*
 * Holds an ordered list of ad breaks and a flag that marks a playlist deliberately carrying no
 * ads, and carries both across Android parcels. Adding, copying out, parceling out and the parcel
 * constructor all take the same private lock object on the list. Readers get a fresh copy, so
 * later additions do not show through a list already returned. The parcel form is a break count,
 * each break in turn, then the flag as a string, and the constructor reads them in that order.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AdPlaylist implements Parcelable {

    private List<AdBreak> mAdBreakList;

    /**
     * Guards every access to mAdBreakList; the list reference itself is never exposed.
     */
    private final Object mAdBreakListBlock = new Object();

    private boolean mIsNoAd;

    public AdPlaylist() {
        mAdBreakList = new ArrayList<>();
        mIsNoAd = false;
    }

    public AdPlaylist(Parcel p) {
        synchronized (mAdBreakListBlock) {
            mAdBreakList = new ArrayList<>();
            int adBreakCount = p.readInt();
            for (int i = 0; i < adBreakCount; i++) {
                mAdBreakList.add(AdBreak.CREATOR.createFromParcel(p));
            }
            mIsNoAd = Boolean.parseBoolean(p.readString());
        }
    }

    public static AdPlaylist createNoAdInstance() {
        AdPlaylist instance = new AdPlaylist();
        // The no-ad instance starts with an empty list, so it writes a count of 0 and the string
        // "true".
        instance.mIsNoAd = true;
        return instance;
    }

    public synchronized void addAdBreak(AdBreak adBreak) {
        synchronized (mAdBreakListBlock) {
            // Duplicates are skipped using AdBreak's equals, so adding an equal break twice leaves
            // one entry.
            if (!mAdBreakList.contains(adBreak)) {
                mAdBreakList.add(adBreak);
            }
        }
    }

    public List<AdBreak> allAdBreak() {
        synchronized (mAdBreakListBlock) {
            return new ArrayList<>(mAdBreakList);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (mAdBreakListBlock) {
            // A null or empty list writes a count of 0, which reads back as an empty list.
            if (mAdBreakList != null && !mAdBreakList.isEmpty()) {
                dest.writeInt(mAdBreakList.size());
                for (AdBreak adBreak : mAdBreakList) {
                    adBreak.writeToParcel(dest, flags);
                }
            } else {
                dest.writeInt(0);
            }
        }
        // Reading uses parseBoolean, so "true" gives true and any other string gives false.
        dest.writeString(Boolean.toString(mIsNoAd));
    }

    public static final Parcelable.Creator<AdPlaylist> CREATOR = new Parcelable.Creator<AdPlaylist>() {
        @Override
        public AdPlaylist createFromParcel(Parcel source) {
            return new AdPlaylist(source);
        }

        @Override
        public AdPlaylist[] newArray(int size) {
            return new AdPlaylist[size];
        }
    };

}
