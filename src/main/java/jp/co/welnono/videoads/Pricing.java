/*
 * Holds an ad's pricing model, currency and integer value, read through getters, copied through
 * clone and passed between components as a Parcelable.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class Pricing implements Cloneable, Parcelable {
	public enum Model {
		CPC, CPM, CPE, CPV,

		;
	}

	private Model mModel;
	private String mCurrency;
	private int mValue;

	public Pricing() {
		super();
	}

	public Model getModel() {
		return mModel;
	}

	public String getCurrency() {
		return mCurrency;
	}

	public int getValue() {
		return mValue;
	}

	@Override
	protected Pricing clone() {
		Pricing clonedInstance = null;

		try {
			clonedInstance = (Pricing) super.clone();
		} catch (Exception exception) {
			// If super.clone throws, this returns null, because clonedInstance has not been
			// assigned yet.
			return clonedInstance;
		}

		clonedInstance.mModel = mModel;
		// new String gives the clone its own String object; a null currency stays null.
		clonedInstance.mCurrency = mCurrency != null ? new String(mCurrency) : null;
		clonedInstance.mValue = mValue;

		return clonedInstance;
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null model is written as an empty string, which the parcel constructor's isEmpty check
        // turns back into a null model.
        dest.writeString(mModel != null ? mModel.name() : "");
        dest.writeString(mCurrency);
        dest.writeInt(mValue);
    }

    public Pricing(Parcel source) {
        String model = source.readString();
        if (!TextUtils.isEmpty(model)) {
            // valueOf throws IllegalArgumentException for a name that is not a Model constant.
            mModel = Model.valueOf(model);
        }
        mCurrency = source.readString();
        mValue = source.readInt();
    }

    public static final Parcelable.Creator<Pricing> CREATOR = new Parcelable.Creator<Pricing>() {
        @Override
        public Pricing createFromParcel(Parcel source) {
            return new Pricing(source);
        }

        @Override
        public Pricing[] newArray(int size) {
            return new Pricing[size];
        }
    };
}
