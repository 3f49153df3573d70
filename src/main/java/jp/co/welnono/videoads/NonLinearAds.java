/*
 * Creative subtype with no state of its own: parceling writes and reads only the superclass data,
 * and the merge method leaves this instance unchanged.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;

public class NonLinearAds extends Creative {
	private NonLinearAds() {
	}

	public void mergeWithSecondary(NonLinearAds secondary) {
	}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }


    /**
     * Reads back exactly what writeToParcel wrote, which is only superclass data, so the two must
     * stay in step.
     */
    public NonLinearAds(Parcel source) {
        super(source);
    }

    public static class Builder {
		private final NonLinearAds newInstance;

		// Constructor perform as the Factory method
		public Builder() throws VideoAdsException {
			newInstance = new NonLinearAds();
		}

		public NonLinearAds build() throws VideoAdsException {
			return null;
		}

	}

    public static final Parcelable.Creator<NonLinearAds> CREATOR = new Parcelable.Creator<NonLinearAds>() {
        @Override
        public NonLinearAds createFromParcel(Parcel source) {
            return new NonLinearAds(source);
        }

        @Override
        public NonLinearAds[] newArray(int size) {
            return new NonLinearAds[size];
        }
    };
}
