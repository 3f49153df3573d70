/*
 * Models a linear video creative: duration, skip offset, ad parameters, click-through URI, a set
 * of tracking events and a set of media streams. A Builder fills a private instance, and build
 * then checks the duration and stream rules and pushes the duration into the quartile progress
 * trackings. mergeWithSecondary folds another LinearAd into this one. The Parcel constructor and
 * writeToParcel carry the whole object, superclass data first, in one fixed field order.
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

public class LinearAd extends Creative {
	private int mDuration;
	/**
	 * Stays -1 until the builder or a merged secondary sets it; no method here checks its range.
	 */
	private int mSkipOffset = -1;
	private String mAdParameters;
	private String mClickThroughUri;

	/**
	 * HashSet, so entries equal by equals are stored once and iteration order is unspecified.
	 */
	private Set<Tracking> mTrackingList;
	private Set<MediaStream> mMediaStreamList;

	/**
	 * Used only by Builder; both sets start empty so the add methods and validate need no null
	 * checks.
	 */
	private LinearAd() {
		mTrackingList = new HashSet<Tracking>();
		mMediaStreamList = new HashSet<MediaStream>();
	}

	public LinearAd(Parcel source) {
		super (source);

		mDuration = source.readInt();
		mSkipOffset = source.readInt();
		mAdParameters = source.readString();
		mClickThroughUri = source.readString();

		// Read mTrackingList
		mTrackingList = new HashSet<Tracking>();
		// Each entry is a class-name string followed by that object's own parcel data, as
		// writeToParcel writes it; the name picks Tracking or ProgressTracking.
		int trackingListCount = source.readInt();
		for (int i = 0; i < trackingListCount; i++) {
            String className = source.readString();
            if (Tracking.class.getName().equals(className)) {
                mTrackingList.add(new Tracking(source));
            } else if (ProgressTracking.class.getName().equals(className)) {
                mTrackingList.add(new ProgressTracking(source));
            }
		}

        // Read mMediaStreamList
        mMediaStreamList = new HashSet<MediaStream>();
        int mediaStreamListCount = source.readInt();
        for (int i = 0; i < mediaStreamListCount; i++) {
            mMediaStreamList.add(MediaStream.CREATOR.createFromParcel(source));
        }
	}

	/**
	 * Streams and a positive duration must come together. Example: 2 streams with duration 0
	 * throws, and 0 streams with duration 30 throws; 0 streams with duration 0 passes this check.
	 */
	protected void validate(boolean isWrapperVast) throws VideoAdsException {
		super.validate();
		if (mMediaStreamList.size() > 0 && mDuration <= 0) {
			throw new VideoAdsException("Duration was not set or illegal value was set (should be more than 0)", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		} else if (mMediaStreamList.size() == 0 && mDuration > 0)  {
			throw new VideoAdsException("Duration was set, but no Media Stream was set", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		}
		// A click-through URI with no streams is accepted only for a wrapper. Example: no streams,
		// a URI set and isWrapperVast true passes; the same with false throws.
		if (!TextUtils.isEmpty(mClickThroughUri) && mMediaStreamList.size() == 0 && !isWrapperVast) {
			throw new VideoAdsException("Click Through Uri was set but no Media Stream was set", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		}
	}


	//--------------------
	// Getters
	//--------------------
	public int getDuration() {
		return mDuration;
	}
	public String getAdParameters() {
		return mAdParameters;
	}
	public String getClickThroughUri() {
		return mClickThroughUri;
	}
	public int getSkipOffset() {
		return mSkipOffset;
	}
	/**
	 * Returns the live set, so changes made by callers reach this ad, unlike getMediaStreamList,
	 * which returns a read-only view.
	 */
	public Set<Tracking> getTrackingList() {
		return mTrackingList;
	}
	public Set<MediaStream> getMediaStreamList() {
		return Collections.unmodifiableSet(mMediaStreamList);
	}
	/**
	 * Returns the first stream whose format matches, or null if none does; with several streams of
	 * that format, HashSet order decides which comes back.
	 */
	public MediaStream findMediaStreamWithFormat(MediaFormat format) {
		MediaStream result = null;

		Iterator<MediaStream> iter = mMediaStreamList.iterator();
		while (iter.hasNext()) {
			MediaStream stream = iter.next();
			if (stream.getMediaFormat() == format) {
				result = stream;
				break;
			}
		}

		return result;
	}
	//--------------------
	// -Getters
	//--------------------

	public void addTracking(Tracking event) {
		mTrackingList.add(event);
	}

	public void addMediaStream(MediaStream stream) {
		mMediaStreamList.add(stream);
	}


	public static final class Builder {
		private final LinearAd newInstance;

		// Constructor perform as the Factory method
		public Builder() {
			newInstance = new LinearAd();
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
		public Builder setDuration(int duration) {
			newInstance.mDuration = duration;
			return this;
		}
		public Builder setSkipOffset(int skipOffset) {
			newInstance.mSkipOffset = skipOffset;
			return this;
		}
		public Builder setAdParameters(String adParameters) {
			newInstance.mAdParameters = adParameters;
			return this;
		}
		public Builder setClickThroughUri(String clickThroughUri) {
			newInstance.mClickThroughUri = clickThroughUri;
			return this;
		}
		public Builder addTracking(Tracking event) {
			newInstance.addTracking(event);
			return this;
		}
		public Builder addMediaStream(MediaStream mediaStream) {
			newInstance.addMediaStream(mediaStream);
			return this;
		}

		/**
		 * Validation runs first, so a rejected ad never gets progress offsets; the flag only
		 * affects the click-through rule.
		 */
		public LinearAd build(boolean isWrapperVast) throws VideoAdsException {
			newInstance.validate(isWrapperVast);
            newInstance.setDurationToProgressTracking();
			return newInstance;
		}

	}

	@Override
	public String toString() {
		return "LinearAd [mDuration=" + mDuration + ", mSkipOffset=" + mSkipOffset + ", mAdParameters=" + mAdParameters + ", mClickThroughUri=" + mClickThroughUri + ", count:mTrackingList=" + mTrackingList.size() + ", count:mMediaStreamList=" + mMediaStreamList.size() + "]";
	}

	/**
	 * A primary with a positive duration and at least one stream throws and takes nothing.
	 * Otherwise a secondary with streams replaces parameters, duration, click-through and skip
	 * offset and adds its streams, while a secondary without streams changes none of these.
	 * Whenever no exception is thrown, the secondary's trackings are added.
	 */
	public void mergeWithSecondary(LinearAd secondary) throws VideoAdsException {
    	if (mDuration > 0 && mMediaStreamList.size() > 0) {
    		// The primary is already complete, so the merge is refused
			throw new VideoAdsException("The primary has duration and mediaStream, ignored the merge", VideoAdsException.REASON_XML_SCHEMA_ERROR);

    	} else if (secondary.mMediaStreamList.size() > 0) {
    		// The secondary has media streams - take over its items
			mAdParameters = secondary.mAdParameters;
			mDuration = secondary.mDuration;
			mClickThroughUri = secondary.mClickThroughUri;
			mMediaStreamList.addAll(secondary.mMediaStreamList);
			mSkipOffset = secondary.mSkipOffset;
            setDurationToProgressTracking();
    	}

		mTrackingList.addAll(secondary.mTrackingList);
	}

	/**
	 * Only FirstQuartile, Midpoint and ThirdQuartile events held as ProgressTracking get an
	 * offset; a duration of 0 or less changes nothing.
	 */
	private void setDurationToProgressTracking() {
	    // Apply the duration to the quartile progress trackings so their offsets can be computed
        if (mDuration > 0) {
            for (Tracking track : mTrackingList) {
                if (track instanceof ProgressTracking) {
                    if (track.getEventType() == Tracking.Event.FirstQuartile
                        || track.getEventType() == Tracking.Event.Midpoint
                        || track.getEventType() == Tracking.Event.ThirdQuartile) {
                        ((ProgressTracking) track).setOffsetFromDuration(mDuration);
                    }
                }
            }
        }
	}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass data goes first, matching the constructor, which calls super(source) before
        // reading these fields.
        super.writeToParcel(dest, flags);
        dest.writeInt(mDuration);
        dest.writeInt(mSkipOffset);
        dest.writeString(mAdParameters);
        dest.writeString(mClickThroughUri);

        // mTrackingList
        if (mTrackingList != null && !mTrackingList.isEmpty()) {
            dest.writeInt(mTrackingList.size());
            for (Tracking tracking : mTrackingList) {
                dest.writeString(tracking.getClass().getName());
                tracking.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }

        // mMediaStreamList
        if (mMediaStreamList != null && !mMediaStreamList.isEmpty()) {
            dest.writeInt(mMediaStreamList.size());
            for (MediaStream stream : mMediaStreamList) {
                stream.writeToParcel(dest, flags);
            }
        } else {
            dest.writeInt(0);
        }
    }


    public static final Parcelable.Creator<LinearAd> CREATOR = new Parcelable.Creator<LinearAd>() {
        @Override
        public LinearAd createFromParcel(Parcel source) {
            return new LinearAd(source);
        }

        @Override
        public LinearAd[] newArray(int size) {
            return new LinearAd[size];
        }
    };
}
