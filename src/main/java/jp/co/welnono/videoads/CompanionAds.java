/*
 * A creative that holds a list of companions and a Required setting, assembled through its Builder
 * and parceled after the shared Creative fields. mergeWithSecondary folds a secondary CompanionAds
 * into this one. Each own companion that fits a secondary companion pushes its data into that
 * companion and is then dropped, and every secondary companion is appended. The parcel form is the
 * base fields, the Required name, a count, then each companion.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

public class CompanionAds extends Creative {

    private static final String TAG = CompanionAds.class.getSimpleName();

    private Required mRequired;

    private List<Companion> mCompanionList;

    public Required getRequired() {
        return mRequired;
    }

    public List<Companion> getCompanionList() {
        return mCompanionList;
    }

    private CompanionAds() {
        mRequired = Required.NONE;
        mCompanionList = new ArrayList<Companion>();
    }

    /**
     * Only the base sequence check applies; the companions themselves were checked by their own
     * builders.
     */
    @Override
    protected void validate() throws VideoAdsException {
        super.validate();
    }

    /**
     * Example: this holds A (0x0, no resources) and B (300x250 with one resource), and the
     * secondary holds C (300x250, no resources). A and then B each merge into C, so C gains A's
     * tracking and B's resource, both are removed, and the list becomes [C]. Because C changes in
     * place as it merges, later canMerge checks see the resources it has gained. One own companion
     * may also merge into several secondary companions.
     */
    public void mergeWithSecondary(CompanionAds secondary) {
        if (secondary == null) {
            return;
        } else if (secondary.mCompanionList == null || secondary.mCompanionList.isEmpty()) {
            Log.d(TAG, "No Companion was set in secondary");
        } else if (mCompanionList != null && !mCompanionList.isEmpty()) {
            List<Companion> merged = new ArrayList<Companion>();
            for (Companion companion : mCompanionList) {
                boolean mergeOnce = false;
                for (Companion secondaryCompanion : secondary.mCompanionList) {
                    if (companion.canMerge(secondaryCompanion)) {
                        mergeOnce = true;
                        // The merge runs into the secondary companion, so the secondary object
                        // itself is changed and later ends up in this list.
                        secondaryCompanion.mergeWithSecondary(companion);
                        Log.d(TAG, "Merged Companion(" + companion + ") into secondary(" + secondaryCompanion + ")");
                    }
                }
                if (mergeOnce) {
                    merged.add(companion);
                }
            }
            if (!merged.isEmpty()) {
                for (Companion companion : merged) {
                    // Companion defines no equals, so each remove takes out that same object.
                    mCompanionList.remove(companion);
                }
            }
            mCompanionList.addAll(secondary.mCompanionList);
        } else {
            if (mCompanionList == null) {
                mCompanionList = new ArrayList<Companion>();
            }
            mCompanionList.addAll(secondary.mCompanionList);
        }
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        super.writeToParcel(p, flags);
        // A null Required is written as NONE, so it reads back as NONE, not null.
        p.writeString(mRequired != null ? mRequired.name() : Required.NONE.name());
        if (mCompanionList != null && !mCompanionList.isEmpty()) {
            p.writeInt(mCompanionList.size());
            for (Companion companion : mCompanionList) {
                Log.d("CompanionAds", "write companion: " + companion);
                companion.writeToParcel(p, flags);
            }
        } else {
            p.writeInt(0);
        }
    }

    public CompanionAds(Parcel p) {
        super(p);
        String requiredString = p.readString();
        // A non-empty string must be an exact constant name for valueOf; an empty one falls back
        // to NONE.
        if (!TextUtils.isEmpty(requiredString)) {
            mRequired = Required.valueOf(requiredString);
        } else {
            mRequired = Required.NONE;
        }
        mCompanionList = new ArrayList<Companion>();
        int companionCount = p.readInt();
        for (int i = 0; i < companionCount; i++) {
            mCompanionList.add(Companion.CREATOR.createFromParcel(p));
        }
    }

    /**
     * The setters return the builder so calls can be chained before build().
     */
    public static class Builder {

        private final CompanionAds newInstance;

        public Builder() throws VideoAdsException {
            super();
            newInstance = new CompanionAds();
        }

        public CompanionAds build() throws VideoAdsException {
            newInstance.validate();
            return newInstance;
        }

        public Builder setIdentifier(String identifier) {
            newInstance.mIdentifier = identifier;
            return this;
        }

        public Builder setSequence(int sequence) {
            newInstance.mSequence = sequence;
            return this;
        }

        public Builder setAdIdentifier(String adIdentifier) {
            newInstance.mAdIdentifier = adIdentifier;
            return this;
        }

        public Builder setRequired(Required required) {
            newInstance.mRequired = required;
            return this;
        }

        public Builder addCompanion(Companion companion) {
            newInstance.mCompanionList.add(companion);
            return this;
        }
    }

    public static enum Required {
        ALL, ANY, NONE
    }

    public static final Parcelable.Creator<CompanionAds> CREATOR = new Parcelable.Creator<CompanionAds>() {
        @Override
        public CompanionAds[] newArray(int size) {
            return new CompanionAds[size];
        }

        @Override
        public CompanionAds createFromParcel(Parcel source) {
            return new CompanionAds(source);
        }
    };

}
