/*
 * Base for parcelable ad creatives that holds an identifier, a sequence and an ad identifier.
 * Subclasses write these three fields first and read them back through the Parcel constructor, in
 * the same order, before their own fields. validate rejects a negative sequence with code 1002, so
 * a sequence of 0 is allowed.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class Creative implements Parcelable {

    protected String mIdentifier;

    protected int mSequence;

    protected String mAdIdentifier;

    public Creative() {
        super();
        mIdentifier = null;
        mSequence = 0;
        mAdIdentifier = null;
    }

    public Creative(Parcel p) {
        super();
        mIdentifier = p.readString();
        mSequence = p.readInt();
        mAdIdentifier = p.readString();
    }

    protected void validate() throws VideoAdsException {
        if (mSequence < 0) {
            throw new VideoAdsException("Sequence should be more than or equal to 0", 1002);
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public int getSequence() {
        return mSequence;
    }

    public String getAdIdentifier() {
        return mAdIdentifier;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A subclass must call this before writing its own fields, to match the read order in
     * Creative(Parcel).
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mIdentifier);
        p.writeInt(mSequence);
        p.writeString(mAdIdentifier);
    }

}
