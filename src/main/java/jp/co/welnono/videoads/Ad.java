/*
 * Holds one ad entry: its descriptive fields, a set of event tracking URIs, optional linear,
 * non-linear and companion parts, and extension strings. New instances come only from Builder,
 * whose build runs validate, or from a Parcel. A wrapper ad, one with a secondary URI, absorbs the
 * ad it points to through mergeWithSecondary or mergeWithSecondaryTracking. writeToParcel and the
 * Parcel constructor must stay in the same field order. clone copies the collections and rebuilds
 * the linear and companion parts through their builders.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

/**
 * Contains information for single {@link Ad}.
 * 
 * <b>Important:</b> Use {@link Ad.Builder} in order to create new Ad.
 *
 */
public class Ad implements Cloneable, Parcelable {
	private String mIdentifier = null;
	/**
	 * Both constructors overwrite this default, and isAdPods treats this value and 0 alike as not
	 * being in a pod.
	 */
	private int mSequence = Integer.MIN_VALUE;
	private String mAdSystem = null;
	private String mAdTitle = null;
	private String mDescription = null;
	private String mAdvertiser = null;
	private Pricing mPricing = null;
	private String mSurvey = null;
	private String mSecondaryUri = null;

	/**
	 * A set, so an event tracking entry equal to one already held is not stored twice; equality
	 * comes from Tracking.
	 */
	private Set<Tracking> mEventTracking = null;
	private LinearAd mLinearAd = null;
	private NonLinearAds mNonLinearAds = null;
	private CompanionAds mCompanionAds = null;
	private List<String> mExtensions = null;

	/**
	 * Only mergeWithSecondaryTracking changes this, and clone copies it through super.clone.
	 */
	private int mRedirectCount = 0;

	/**
	 * Only Builder calls this constructor; it creates both collections so the add methods never
	 * meet null.
	 */
	private Ad() {
		mRedirectCount = 0;
		mSequence = 0;
		mEventTracking = new HashSet<Tracking>();
		mExtensions = new ArrayList<String>();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one must be
	 * mirrored in the other.
	 */
	public Ad(Parcel parcel) {
		mIdentifier = parcel.readString();
		mSequence = parcel.readInt();
		mAdSystem = parcel.readString();
		mAdTitle = parcel.readString();
		mDescription = parcel.readString();
		mAdvertiser = parcel.readString();

		// A positive int means a Pricing payload follows; 0 means the field stays null.
		if (parcel.readInt() > 0) {
			mPricing = Pricing.CREATOR.createFromParcel(parcel);
		}
		mSurvey = parcel.readString();
		mSecondaryUri = parcel.readString();
		mEventTracking = new HashSet<Tracking>();
		// Each entry is preceded by its class name so that a ProgressTracking comes back as a
		// ProgressTracking; only these two class names are recognised.
		int eventTrackingCount = parcel.readInt();
		for (int i = 0; i < eventTrackingCount; i++) {
			String className = parcel.readString();
			if (Tracking.class.getName().equals(className)) {
				mEventTracking.add(new Tracking(parcel));
			}
			else if (ProgressTracking.class.getName().equals(className)) {
				mEventTracking.add(new ProgressTracking(parcel));
			}

		}

		if (parcel.readInt() > 0) {
			mLinearAd = LinearAd.CREATOR.createFromParcel(parcel);
		}
		if (parcel.readInt() > 0) {
			mNonLinearAds = NonLinearAds.CREATOR.createFromParcel(parcel);
		}
		if (parcel.readInt() > 0) {
			mCompanionAds = CompanionAds.CREATOR.createFromParcel(parcel);
		}

		// An empty or null list was written as count 0, so the result is always a non-null list.
		mExtensions = new ArrayList<String>();
		int extensionCount = parcel.readInt();
		for (int i = 0; i < extensionCount; i++) {
			mExtensions.add(parcel.readString());
		}
	}

	/**
	 * Every setter writes straight into one Ad instance, and build returns that same instance, so
	 * setters called after build still change the built Ad.
	 */
	public static final class Builder {
		private final Ad newAd;

		public Builder() {
			newAd = new Ad();
		}

		public Builder setIdentifier(String identifier) {
			newAd.mIdentifier = identifier;
			return this;
		}

		/**
		 * Nothing is checked here; a negative sequence is rejected later, when build calls
		 * validate.
		 */
		public Builder setSequence(int sequence) throws VideoAdsException {
			newAd.mSequence = sequence;
			return this;
		}

		public Builder setAdSystem(String adSystem) {
			newAd.mAdSystem = adSystem;
			return this;
		}

		public Builder setAdTitle(String adTitle) {
			newAd.mAdTitle = adTitle;
			return this;
		}

		public Builder setDescription(String description) {
			newAd.mDescription = description;
			return this;
		}

		public Builder setAdvertiser(String advertiser) {
			newAd.mAdvertiser = advertiser;
			return this;
		}

		public Builder setPricing(Pricing pricing) {
			newAd.mPricing = pricing;
			return this;
		}

		public Builder setSurvey(String survey) {
			newAd.mSurvey = survey;
			return this;
		}

		public Builder setSecondaryUri(String secondaryUri) {
			newAd.mSecondaryUri = secondaryUri;
			return this;
		}

		public Builder addErrorTracking(String uri) {
			newAd.addErrorTracking(uri);
			return this;
		}

		public Builder addImpressionTracking(String uri) {
			newAd.addImpressionTracking(uri);
			return this;
		}

		public Builder setLinearAd(LinearAd linearAd) {
			newAd.mLinearAd = linearAd;
			return this;
		}

		public Builder setNonLinearAds(NonLinearAds nonLinearAds) {
			newAd.mNonLinearAds = nonLinearAds;
			return this;
		}

		public Builder setCompanionAds(CompanionAds companionAds) {
			newAd.mCompanionAds = companionAds;
			return this;
		}

		public Builder addExtension(String extension) {
			newAd.addExtension(extension);
			return this;
		}

		/**
		 * Throws VideoAdsException with code 1002 when validate rejects the fields.
		 */
		public Ad build() throws VideoAdsException {
			newAd.validate();
			return newAd;
		}
	}

	/**
	 * For example, a linear ad with one media stream plus secondary URI "x" fails the first check,
	 * and sequence -1 fails the second; an empty secondary URI or an empty media stream list
	 * passes the first.
	 */
	private void validate() throws VideoAdsException {
		if (mLinearAd != null && mLinearAd.getMediaStreamList().size() > 0) {
			if (!TextUtils.isEmpty(mSecondaryUri)) {
				throw new VideoAdsException("Ad has any available ads, however Secondary URI was set", 1002);
			}
		}

		if (mSequence < 0) {
			throw new VideoAdsException("Sequence should be more than or equals to 0", 1002);
		}
	}

	/**
	 * Gets identifier for Ad.
	 * @return Identifier
	 */
	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * Add Error Tracking URI into Ad.
	 * @param uri Valid URI
	 */
	public void addErrorTracking(String uri) {
		addTracking(uri, Tracking.Event.Error);
	}

	/**
	 * Add Impression Tracking URI to this Ad
	 * @param uri Valid URI
	 */
	public void addImpressionTracking(String uri) {
		addTracking(uri, Tracking.Event.Impression);
	}

	/**
	 * Add Tracking URI. According to Event type, this Tracking URI will be fired.
	 * @param uri Valid URI
	 * @param eventType Event type
	 */
	public void addTracking(String uri, Tracking.Event eventType) {
		// Builds the entry from type and URI and adds it only when no equal entry is already in
		// the set.
		Tracking event = new Tracking(eventType, uri);
		if (!mEventTracking.contains(event)) {
			mEventTracking.add(event);
		}
	}

	/**
	 * Add custom Extension into Ad.
	 * @param extension Extension URI
	 */
	public void addExtension(String extension) {
		mExtensions.add(extension);
	}

	/**
	 * Get AdPods sequence number
	 * @return Sequence number
	 */
	public int getSequence() {
		return mSequence;
	}

	/**
	 * Get AdSystem name
	 * @return AdSystem name
	 */
	public String getAdSystem() {
		return mAdSystem;
	}

	/**
	 * Get Ad Title
	 * @return Ad Title
	 */
	public String getAdTitle() {
		return mAdTitle;
	}

	/**
	 * Get description for Ad
	 * @return Ad description
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Get advertiser name
	 * @return Advertiser name
	 */
	public String getAdvertiser() {
		return mAdvertiser;
	}

	/**
	 * Get pricing
	 * @return Ad {@link Pricing}
	 */
	public Pricing getPricing() {
		return mPricing;
	}

	/**
	 * Get Survey URI
	 * @return Survey URI
	 */
	public String getSurvey() {
		return mSurvey;
	}

	/**
	 * Get secondary VAST/VPAID URI
	 * @return Secondary URI
	 */
	public String getSecondaryUri() {
		return mSecondaryUri;
	}

	/**
	 * Get Linear Ad from Ad
	 * @return {@link LinearAd}
	 */
	public LinearAd getLinearAd() {
		return mLinearAd;
	}

	/**
	 * Get NonLinear Ads from Ad
	 * @return {@link NonLinearAds}
	 */
	public NonLinearAds getNonLinearAds() {
		return mNonLinearAds;
	}

	/**
	 * Get Companion Ads from Ad
	 * @return {@link CompanionAds}
	 */
	public CompanionAds getCompanionAds() {
		return mCompanionAds;
	}

	/**
	 * Get Extensions URI from Ad
	 * @return Extension URIs
	 */
	public List<String> getExtensions() {
		return mExtensions;
	}

	/**
	 * Get number of Redirects
	 * @return Number of redirect
	 */
	public int getRedirectCount() {
		return mRedirectCount;
	}

	/**
	 * Get all {@link Tracking} URI from Ad
	 * @return {@link Tracking}
	 */
	public synchronized Set<Tracking> getEventTracking() {
		return mEventTracking;
	}

	public void setSequence(int sequence) {
		mSequence = sequence;
	}

	/**
	 * Unlike mergeWithSecondary, this needs no secondary URI. It merges only event tracking, the
	 * linear ad and companion ads, and counts one redirect more than the secondary, the wrapper
	 * that led here. Identity fields and non-linear ads are left as they are.
	 */
	public void mergeWithSecondaryTracking(Ad secondary) throws VideoAdsException {
		// The count is one more than the secondary's, so a secondary with count 2 gives this ad 3.
		mRedirectCount = secondary.mRedirectCount + 1;
		mEventTracking.addAll(secondary.mEventTracking);

		// For the linear and companion parts, a missing part on this ad is taken by reference from
		// the secondary, and an existing one merges the secondary's part into itself.
		if (secondary.mLinearAd != null) {
			if (mLinearAd == null) {
				mLinearAd = secondary.mLinearAd;
			}
			else {
				mLinearAd.mergeWithSecondary(secondary.mLinearAd);
			}
		}

		if (secondary.mCompanionAds != null) {
			if (mCompanionAds == null) {
				mCompanionAds = secondary.mCompanionAds;
			}
			else {
				mCompanionAds.mergeWithSecondary(secondary.mCompanionAds);
			}
		}
	}

	/**
	 * Requires this ad to be a wrapper; otherwise it throws with code 1002 before changing
	 * anything.
	 */
	public void mergeWithSecondary(Ad secondary) throws VideoAdsException {
		if (TextUtils.isEmpty(mSecondaryUri)) {
			throw new VideoAdsException("Secondary URI was not set, maybe it's not wrapper Ad", 1002);
		}

		// A secondary with no secondary URI of its own ends the chain, so its descriptive fields
		// replace this ad's; the extensions list is then the secondary's own list object, not a
		// copy.
		if (TextUtils.isEmpty(secondary.mSecondaryUri)) {
			mIdentifier = secondary.mIdentifier;
			mSequence = secondary.mSequence;
			mAdTitle = secondary.mAdTitle;
			mDescription = secondary.mDescription;
			mAdvertiser = secondary.mAdvertiser;
			mPricing = secondary.mPricing;
			mSurvey = secondary.mSurvey;
			mExtensions = secondary.mExtensions;
		}

		// Taking the secondary's URI keeps this ad a wrapper while the chain goes on and makes it
		// a non-wrapper once it ends.
		mSecondaryUri = secondary.mSecondaryUri;
		// The names build up along the chain, for example "A" then "B" gives "A/B".
		mAdSystem = mAdSystem + "/" + secondary.mAdSystem;
		mEventTracking.addAll(secondary.mEventTracking);

		if (secondary.mLinearAd != null) {
			if (mLinearAd == null) {
				mLinearAd = secondary.mLinearAd;
			}
			else {
				mLinearAd.mergeWithSecondary(secondary.mLinearAd);
			}
		}
		if (secondary.mNonLinearAds != null) {
			if (mNonLinearAds == null) {
				mNonLinearAds = secondary.mNonLinearAds;
			}
			else {
				mNonLinearAds.mergeWithSecondary(secondary.mNonLinearAds);
			}
		}
		if (secondary.mCompanionAds != null) {
			if (mCompanionAds == null) {
				mCompanionAds = secondary.mCompanionAds;
			}
			else {
				mCompanionAds.mergeWithSecondary(secondary.mCompanionAds);
			}
		}

	}

	/**
	 * super.clone first makes a shallow copy, so mRedirectCount and mNonLinearAds, which are not
	 * reassigned below, are shared or copied as is.
	 */
	@Override
	public Ad clone() {
		Ad newAd = null;
		try {
			newAd = (Ad) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// newAd is still null here, so the caller receives null.
			return newAd;
		}

		newAd.mIdentifier = mIdentifier != null ? new String(mIdentifier) : null;
		newAd.mSequence = mSequence;
		newAd.mAdSystem = mAdSystem != null ? new String(mAdSystem) : null;
		newAd.mAdTitle = mAdTitle != null ? new String(mAdTitle) : null;
		newAd.mDescription = mDescription != null ? new String(mDescription) : null;
		newAd.mAdvertiser = mAdvertiser != null ? new String(mAdvertiser) : null;
		newAd.mPricing = mPricing != null ? mPricing.clone() : null;
		newAd.mSurvey = mSurvey != null ? new String(mSurvey) : null;
		newAd.mSecondaryUri = mSecondaryUri != null ? new String(mSecondaryUri) : null;

		// A new set and, further down, a new list; the Tracking objects and extension strings
		// inside are the same ones.
		newAd.mEventTracking = new HashSet<Tracking>(mEventTracking);

		// When the companion builder throws, the exception is swallowed and the copy keeps the
		// original's CompanionAds reference from super.clone.
		if (mCompanionAds != null) {
			try {
				CompanionAds.Builder companionBuilder = new CompanionAds.Builder();
				companionBuilder.setIdentifier(mCompanionAds.getIdentifier());
				companionBuilder.setAdIdentifier(mCompanionAds.getAdIdentifier());
				companionBuilder.setSequence(mCompanionAds.getSequence());
				companionBuilder.setRequired(mCompanionAds.getRequired());
				for (Companion companion: mCompanionAds.getCompanionList()) {
					companionBuilder.addCompanion(companion);
				}

				newAd.mCompanionAds = companionBuilder.build();
			}
			catch (VideoAdsException e) {}
		}

		// The rebuilt linear ad reuses the original's Tracking and MediaStream objects; if build
		// throws, the copy keeps the original's LinearAd reference.
		if (mLinearAd != null) {
			LinearAd.Builder builder = new LinearAd.Builder();
			builder.setIdentifier(mLinearAd.getIdentifier())
				.setSequence(mLinearAd.getSequence())
				.setAdIdentifier(mLinearAd.getAdIdentifier())
				.setDuration(mLinearAd.getDuration())
				.setSkipOffset(mLinearAd.getSkipOffset())
				.setAdParameters(mLinearAd.getAdParameters())
				.setClickThroughUri(mLinearAd.getClickThroughUri());
			for (Tracking t: mLinearAd.getTrackingList()) {
				builder.addTracking(t);
			}
			for (MediaStream m: mLinearAd.getMediaStreamList()) {
				builder.addMediaStream(m);
			}

			try {
				// The flag passed is whether mSecondaryUri is non-null at all, not whether it is
				// non-empty as in isWrapper.
				newAd.mLinearAd = builder.build(mSecondaryUri != null);
			}
			catch (VideoAdsException e) {}
		}


		newAd.mExtensions = new ArrayList<String>(mExtensions);

		return newAd;
	}

	/**
	 * True for any non-empty secondary URI; mergeWithSecondary relies on the same test.
	 */
	public boolean isWrapper() {
		return !TextUtils.isEmpty(mSecondaryUri);
	}

	/**
	 * For example, sequence 2 gives true, while 0 or Integer.MIN_VALUE gives false.
	 */
	public boolean isAdPods() {
		return mSequence != 0 && mSequence != Integer.MIN_VALUE;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Write order must match the Parcel constructor; null optional parts are written as a 0 flag.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mIdentifier);
		dest.writeInt(mSequence);
		dest.writeString(mAdSystem);
		dest.writeString(mAdTitle);
		dest.writeString(mDescription);
		dest.writeString(mAdvertiser);
		if (mPricing != null) {
			dest.writeInt(1);
			mPricing.writeToParcel(dest, flags);
		}
		else {
			dest.writeInt(0);
		}
		dest.writeString(mSurvey);
		dest.writeString(mSecondaryUri);
		// A null or empty set is written as count 0, so reading it back gives an empty set rather
		// than null.
		if (mEventTracking != null && !mEventTracking.isEmpty()) {
			dest.writeInt(mEventTracking.size());
			for (Tracking tracking: mEventTracking) {
				// The runtime class name lets the reader choose between Tracking and
				// ProgressTracking.
				dest.writeString(tracking.getClass().getName());
				tracking.writeToParcel(dest, flags);
			}
		}
		else {
			dest.writeInt(0);
		}
		if (mLinearAd != null) {
			dest.writeInt(1);
			mLinearAd.writeToParcel(dest, flags);
		}
		else {
			dest.writeInt(0);
		}
		if (mNonLinearAds != null) {
			dest.writeInt(1);
			mNonLinearAds.writeToParcel(dest, flags);
		}
		else {
			dest.writeInt(0);
		}
		if (mCompanionAds != null) {
			dest.writeInt(1);
			mCompanionAds.writeToParcel(dest, flags);
		}
		else {
			dest.writeInt(0);
		}

		// Null and empty lists both become count 0.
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
	 * Required by Parcelable; delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>()
    {
        public Ad createFromParcel(Parcel in)
        {
            return new Ad(in);
        }

        public Ad[] newArray(int size)
        {
            return new Ad[size];
        }
    };

	@Override
	public String toString() {
		return "Ad ["
				+ "mIdentifier=" + mIdentifier
				+ ", mSequence=" + mSequence
				+ ", mAdSystem=" + mAdSystem
				+ ", mAdTitle=" + mAdTitle
				+ ", mDescription=" + mDescription
				+ ", mAdvertiser=" + mAdvertiser
				+ ", mPricing=" + mPricing
				+ ", mSurvey=" + mSurvey
				+ ", mSecondaryUri=" + mSecondaryUri
				+ ", mEventTracking=" + mEventTracking
				+ ", mLinearAd=" + mLinearAd
				+ ", mNonLinearAds=" + mNonLinearAds
				+ ", mCompanionAds=" + mCompanionAds
				+ ", mExtensions=" + mExtensions
				+ ", mRedirectCount=" + mRedirectCount
				+ "]";
	}
}
