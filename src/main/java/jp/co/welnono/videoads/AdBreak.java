package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import jp.co.welnono.videoads.tracking.Tracking;

/**
 * Advertisement information for break. 
 * 
 * <b>Important:</b> Use {@link AdBreak.Builder} in order to create new AdBreak.
 *
 */
public class AdBreak implements Parcelable {
	/**
	 * Represent Pre-roll break
	 */
	public static final TimeOffset TIME_OFFSET_START = new TimeOffset(0, TimeOffset.Type.SECOND);
	
	/**
	 * Represent Post-roll break
	 */
	public static final TimeOffset TIME_OFFSET_END = new TimeOffset(-1, TimeOffset.Type.SECOND);

	/**
	 * Undefined Break type
	 */
	public static final int BREAK_TYPE_NONE = 0;

	/**
	 * Break type means Ads break contains only {@link LinearAd}
	 */
	public static final int BREAK_TYPE_LINEAR = 1;

	/**
	 * Break type means Ads break contains only {@link NonLinearAds}
	 */
	public static final int BREAK_TYPE_NON_LINEAR = 2;

	/**
	 * Break type means Ads break contains only {@link CompanionAds}
	 */
	public static final int BREAK_TYPE_COMPANION = 4;

	/**
	 * Contains Time offset information for this Ads break
	 */
	public static class TimeOffset implements Parcelable {
		/**
		 * Time offset type
		 */
		public enum Type {
			/**
			 * Decides how value is read: seconds, percentage or position. UNKNOWN pairs with
			 * Integer.MIN_VALUE from unknownTimeOffset.
			 */
			UNKNOWN,
			SECOND,
			PERCENTAGE,
			POSITION
		}

		private final int value;
		private final Type type;


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The type is stored by enum name and read back with Type.valueOf. Renaming a constant
			// breaks reading. A null type fails here.
			dest.writeInt(value);
			dest.writeString(type.name());
		}

		public TimeOffset(Parcel parcel) {
			value = parcel.readInt();
			type = Type.valueOf(parcel.readString());
		}

		public TimeOffset(TimeOffset origin) {
			this.value = origin.value;
			this.type = origin.type;
		}

		public static final TimeOffset unknownTimeOffset() {
			return new TimeOffset(Integer.MIN_VALUE, Type.UNKNOWN);
		}

		public TimeOffset(final int value, final Type type) {
			this.value = value;
			this.type = type;
		}

		/**
		 * Get time offset value
		 * @return Time offset value
		 */
		public int getValue() {
			return value;
		}


		/**
		 * Get time offset type
		 * @return {@link Type Time offset type}
		 */
		public Type getType() {
			return type;
		}

		/**
		 * Both value and type must match. For example, 0 PERCENTAGE is not equal to
		 * TIME_OFFSET_START, which is 0 SECOND.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			TimeOffset that = (TimeOffset) o;

			if (value != that.value) {
				return false;
			}
			if (type != that.type) {
				return false;
			}

			return true;
		}

		@Override
		public String toString() {
			return "TimeOffset ["
					+ "value=" + value
					+ ", type=" + type.name()
					+ "]";
		}
	}


	private TimeOffset mTimeOffset;
	private int mBreakType = BREAK_TYPE_NONE;
	private String mBreakId = null;
	private boolean mAllowMultipleAds = false;
	private boolean mFollowRedirects = false;
	private String mUri = null;
	private AdTemplateType mAdTemplateType = AdTemplateType.UNKNOWN;
	private Set<Tracking> mTrackingList = null;
	private List<String> mExtensions = null;

	/**
	 * Collections start non-null. The time offset stays null until set, or until validate fills it
	 * in.
	 */
	private AdBreak() {
		mTrackingList = new HashSet<Tracking>();
		mExtensions = new ArrayList<String>();
	}

	/**
	 * The read order must match writeToParcel.
	 */
	public AdBreak(Parcel parcel) {
		mTimeOffset = new TimeOffset(parcel);
		mBreakType = parcel.readInt();
		mBreakId = parcel.readString();
		// Booleans travel as "true"/"false" strings. parseBoolean gives false for any other text,
		// including null.
		mAllowMultipleAds = Boolean.parseBoolean(parcel.readString());
		mFollowRedirects = Boolean.parseBoolean(parcel.readString());
		mUri = parcel.readString();

		// writeToParcel writes VAST in place of a null type, so the name read back here is always
		// a valid constant.
		mAdTemplateType = AdTemplateType.valueOf(parcel.readString());

		mTrackingList = new HashSet<Tracking>();
		int trackingCount = parcel.readInt();
		for (int i = 0; i < trackingCount; i++) {
			// Entries carry no class-name tag, unlike Ad's event tracking, so every entry is read
			// through Tracking.CREATOR.
			mTrackingList.add(Tracking.CREATOR.createFromParcel(parcel));
		}
		mExtensions = new ArrayList<String>();
		int extensionCount = parcel.readInt();
		for (int i = 0; i < extensionCount; i++) {
			mExtensions.add(parcel.readString());
		}
	}

	/**
	 * Requires origin.mTimeOffset to be non-null, which validate guarantees for built breaks. The
	 * collections are new, but the Tracking elements are shared.
	 */
	public AdBreak(AdBreak origin) {
		mTrackingList = new HashSet<Tracking>(origin.mTrackingList);
		mExtensions = new ArrayList<String>(origin.mExtensions);
		mTimeOffset = new TimeOffset(origin.mTimeOffset.getValue(), origin.mTimeOffset.getType());
		mBreakType = origin.mBreakType;
		mAllowMultipleAds = origin.mAllowMultipleAds;
		mFollowRedirects = origin.mFollowRedirects;
		mAdTemplateType = origin.mAdTemplateType;

		if (origin.mBreakId != null)
			mBreakId = new String(origin.mBreakId);
		if (origin.mUri != null)
			mUri = new String(origin.mUri);
	}

	/**
	 * Filling in an unknown offset here lets isPreRoll, isPostRoll and writeToParcel rely on a
	 * non-null offset.
	 */
	private void validate() throws VideoAdsException {
		if (mTimeOffset == null) {
			mTimeOffset = TimeOffset.unknownTimeOffset();
		}

		// Any positive value passes. The value is not compared against the named BREAK_TYPE
		// constants.
		if (mBreakType <= 0) {
			throw new VideoAdsException("Break Type was not specified", 1002);
		}

		if (mAdTemplateType == null || mAdTemplateType == AdTemplateType.UNKNOWN) {
			throw new VideoAdsException("TemplateType was not set yet", 1002);
		}

		if (TextUtils.isEmpty(mUri)) {
			throw new VideoAdsException("URI was not set yet", 1002);
		}
	}

	public static final class Builder {
		private final AdBreak newAdBreak;

		/**
		 * Creates new default {@link AdBreak} Builder
		 */
		public Builder() {
			newAdBreak = new AdBreak();
		}

		/**
		 * Creates {@link AdBreak} Builder for specified AdBreak
		 * @param origin {@link AdBreak} to copy
		 */
		public Builder(AdBreak origin) {
			newAdBreak = new AdBreak(origin);
		}

		/**
		 * Set up Time offset by value and type
		 * @param value Time offset
		 * @param type Time offset type
		 * @return This object for chaining
		 */
		public Builder setTimeOffset(int value, TimeOffset.Type type) {
			newAdBreak.mTimeOffset = new TimeOffset(value, type);
			return this;
		}

		/**
		 * Sets Time offset object for this Break.
		 * @param timeOffset Time offset
		 * @return {@link AdBreak.Builder}
		 */
		public Builder setTimeOffset(TimeOffset timeOffset) {
			newAdBreak.mTimeOffset = timeOffset;
			return this;
		}

		/**
		 * Set Break type for this {@link AdBreak}
		 * @param breakType Break type
		 * @return This object for chaining
		 * @see {@link AdBreak#BREAK_TYPE_LINEAR}, {@link AdBreak#BREAK_TYPE_NON_LINEAR}, {@link AdBreak#BREAK_TYPE_COMPANION}
		 */
		public Builder setBreakType(int breakType) {
			newAdBreak.mBreakType = breakType;
			return this;
		}

		/**
		 * Set Break ID
		 * @param breakId Break ID
		 * @return This object for chaining
		 */
		public Builder setBreakId(String breakId) {
			newAdBreak.mBreakId = breakId;
			return this;
		}

		/**
		 * Marks the {@link AdBreak} for a single ad in the pod when FALSE and multiple ads in a pod when TRUE.
		 * @param allowMultipleAds Allows multiple ads for this AdBreak
		 * @return This object for chaining
		 */
		public Builder setAllowMultipleAds(boolean allowMultipleAds) {
			newAdBreak.mAllowMultipleAds = allowMultipleAds;
			return this;
		}

		/**
		 * Sets Ad template URI for this Break.
		 * @param uri Valid Ad template URI
		 * @return This object for chaining
		 */
		public Builder setUri(String uri) {
			newAdBreak.mUri = uri;
			return this;
		}

		/**
		 * Sets Template Type for this Ad Break
		 * @param adTemplateType Ad template Type
		 * @return This object for chaining
		 */
		public Builder setAdTemplateType(AdTemplateType adTemplateType) {
			newAdBreak.mAdTemplateType = adTemplateType;
			return this;
		}

		/**
		 * Defines whether the AdTag URI should follow redirects or not. Default is false.
		 * @param followRedirects {@code true} if it should follow redirection, otherwise {@code false}.
		 */
		public Builder setFollowRedirects(boolean followRedirects) {
			newAdBreak.mFollowRedirects = followRedirects;
			return this;
		}

		/**
		 * Adds Tracking URI for this Ad Break.
		 * @param tracking Valid {@link Tracking}.
		 * @return This object for chaining
		 */
		public Builder addTracking(Tracking tracking) {
			newAdBreak.addTracking(tracking);
			return this;
		}

		/**
		 * Gets {@link AdBreak} that was created by this Builder object.
		 * @return New {@link AdBreak}
		 * @throws VideoAdsException If parameters was not satisfied requirements
		 */
		public AdBreak build() throws VideoAdsException {
			// The ID is generated before validation, so it is assigned even if validate then
			// throws.
			if (TextUtils.isEmpty(newAdBreak.mBreakId)) {
				newAdBreak.mBreakId = generateInternalBreakId();
			}

			newAdBreak.validate();
			return newAdBreak;
		}

		/**
		 * Gives the class name, "_" and 32 hex digits, two for each of the 16 random bytes.
		 */
		private String generateInternalBreakId() {
			byte[] buf = new byte[16];
			Random rand = new Random();
			rand.nextBytes(buf);
			StringBuilder builder = new StringBuilder();
			builder.append(AdBreak.class.getName()).append("_");
			for (byte b: buf) {
				// A negative byte prints as its unsigned value. For example, byte -1 gives "ff"
				// and byte 10 gives "0a".
				builder.append(String.format("%02x", b));
			}
			return builder.toString();
		}
	}

	/**
	 * Get Ads Time offset
	 * @return {@link TimeOffset}
	 */
	public TimeOffset getTimeOffset() {
		return mTimeOffset;
	}

	/**
	 * Get Break type
	 * @return Break type
	 * @see {@link AdBreak#BREAK_TYPE_LINEAR}, {@link AdBreak#BREAK_TYPE_NON_LINEAR}, {@link AdBreak#BREAK_TYPE_COMPANION}
	 */
	public int getBreakType() {
		return mBreakType;
	}

	/**
	 * Get Break Id
	 * @return Break Id
	 */
	public String getBreakId() {
		return mBreakId;
	}

	/**
	 * Marks the <AdBreak> for a single ad in the pod when FALSE and multiple ads in a pod when TRUE. Default value is false.
	 * @return 
	 */
	public boolean isAllowMultipleAds() {
		return mAllowMultipleAds;
	}

	/**
	 * Defines whether the AdTag URI should follow redirects or not. Default is false.
	 * @return 
	 */
	public boolean isFollowRedirects() {
		return mFollowRedirects;
	}

	/**
	 * Get Ad template URI
	 * @return Template URI
	 */
	public String getUri() {
		return mUri;
	}

	/**
	 * Get Ad Template Type
	 * @return Template Type
	 */
	public AdTemplateType getAdTemplateType() {
		return mAdTemplateType;
	}

	/**
	 * Get {@link Tracking} URIs
	 * @return {@link Tracking} URIs
	 */
	public Set<Tracking> getTrackingList() {
		return mTrackingList;
	}

	/**
	 * Add {@link Tracking} URI to Ads Break
	 * @param tracking Valid {@link Tracking}
	 */
	public void addTracking(Tracking tracking) {
		mTrackingList.add(tracking);
	}

	public List<String> getExtensions() {
		return mExtensions;
	}

	/**
	 * Add custom extension URI
	 * @param extension Extension URI
	 */
	public synchronized void addExtension(String extension) {
		mExtensions.add(extension);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("AdBreak [");
		sb.append("mTimeOffset=").append(mTimeOffset);
		sb.append(", mBreakType=").append(mBreakType);
		sb.append(", mBreakId=").append(mBreakId);
		sb.append(", mAllowMultipleAds=").append(mAllowMultipleAds);
		sb.append(", mFollowRedirects=").append(mFollowRedirects);
		sb.append(", mUri=").append(mUri);
		sb.append(", mAdTemplateType=").append(mAdTemplateType);
		sb.append(", mTrackingList=").append(mTrackingList);
		sb.append(", mExtensions=").append(mExtensions);
		sb.append("]");
		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// mTimeOffset must be non-null. Built breaks always have one after validate.
		mTimeOffset.writeToParcel(dest, flags);
		dest.writeInt(mBreakType);
		dest.writeString(mBreakId);
		// Written as strings to match the parseBoolean reads in the Parcel constructor.
		dest.writeString(Boolean.toString(mAllowMultipleAds));
		dest.writeString(Boolean.toString(mFollowRedirects));
		dest.writeString(mUri);
		dest.writeString(mAdTemplateType != null ? mAdTemplateType.name() : AdTemplateType.VAST.name());
		if (mTrackingList != null && !mTrackingList.isEmpty()) {
			dest.writeInt(mTrackingList.size());
			for (Tracking tracking: mTrackingList) {
				tracking.writeToParcel(dest, flags);
			}
		}
		else {
			dest.writeInt(0);
		}

		if (mExtensions != null && !mExtensions.isEmpty()) {
			dest.writeInt(mExtensions.size());
			for (String ext: mExtensions) {
				dest.writeString(ext);
			}
		}
		else {
			dest.writeInt(0);
		}
	}

	/**
	 * True only for exactly 0 seconds. A 0 offset of any other type does not count as pre-roll.
	 */
	public boolean isPreRoll() {
		return mTimeOffset.equals(TIME_OFFSET_START);
	}

	/**
	 * Post-roll is the marker -1 seconds, not a real position in the content.
	 */
	public boolean isPostRoll() {
		return mTimeOffset.equals(TIME_OFFSET_END);
	}

	public static final Parcelable.Creator<AdBreak> CREATOR = new Parcelable.Creator<AdBreak>()
    {
        public AdBreak createFromParcel(Parcel in)
        {
            return new AdBreak(in);
        }

        public AdBreak[] newArray(int size)
        {
            return new AdBreak[size];
        }
    };
}
