/*
 * Describes one media file of a linear ad: URI, delivery type, format, frame size, bitrates,
 * scaling flags, API framework and codec. Instances come from the Builder, which writes fields
 * straight into a private instance and checks them in build, or from the Parcel constructor, which
 * reads fields in exactly the order writeToParcel writes them. Enum fields travel as constant
 * names and booleans as the strings "true" or "false".
 */
package jp.co.welnono.videoads;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MediaStream implements Parcelable {
	private String mIdentifier;
	private String mUri;
	/**
	 * Defaults to UNKNOWN, which validate rejects, so a builder must set a known delivery type.
	 */
	private MediaDelivery mDeliveryType = MediaDelivery.UNKNOWN;
	/**
	 * Same rule as the delivery type: UNKNOWN here fails validate.
	 */
	private MediaFormat mMediaFormat = MediaFormat.UNKNOWN;

	private int mWidth;
	private int mHeight;
	private int mBitrate;
	private int mMinBitrate;
	private int mMaxBitrate;
	private boolean mScalable;
	private boolean mMaintainAspectRatio;
	private String mApiFramework;
	/**
	 * Codec defaults to UNKNOWN, and validate does not check it.
	 */
	private MediaCodec mCodec = MediaCodec.UNKNOWN;

	private MediaStream() {
	}

	/**
	 * Read order must match writeToParcel field for field; changing one side alone shifts every
	 * later value.
	 */
	public MediaStream(Parcel source) {
	    mIdentifier = source.readString();
	    mUri = source.readString();
	    String deliveryType = source.readString();
	    if (!TextUtils.isEmpty(deliveryType)) {
	        // valueOf expects the constant name as writeToParcel writes it, such as "PROGRESSIVE",
	        // not the attribute text that MediaDelivery.fromString parses, and throws for a name
	        // not in the enum.
	        mDeliveryType = MediaDelivery.valueOf(deliveryType);
	    } else {
	        mDeliveryType = MediaDelivery.UNKNOWN;
	    }
	    String mediaFormat = source.readString();
	    if (!TextUtils.isEmpty(mediaFormat)) {
	        mMediaFormat = MediaFormat.valueOf(mediaFormat);
	    } else {
	        mMediaFormat = MediaFormat.UNKNOWN;
	    }
	    mWidth = source.readInt();
	    mHeight = source.readInt();
	    mBitrate = source.readInt();
	    mMinBitrate = source.readInt();
	    mMaxBitrate = source.readInt();
	    // parseBoolean gives true only for "true" in any letter case, so null or other text reads
	    // as false.
	    mScalable = Boolean.parseBoolean(source.readString());
	    mMaintainAspectRatio = Boolean.parseBoolean(source.readString());
	    mApiFramework = source.readString();
	    String codec = source.readString();
        if (!TextUtils.isEmpty(codec)) {
            mCodec = MediaCodec.valueOf(codec);
        } else {
            mCodec = MediaCodec.UNKNOWN;
        }
	}

	/**
	 * Checks run in order and report only the first failure: delivery type, then media format,
	 * then positive width and height. Example: PROGRESSIVE, MP4, width 640 and height 0 fails on
	 * the third check.
	 */
	private void validate() throws VideoAdsException {
		if (mDeliveryType == null || mDeliveryType == MediaDelivery.UNKNOWN) {
			throw new VideoAdsException("Delivery Type was not set yet", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		} else if (mMediaFormat == null || mMediaFormat == MediaFormat.UNKNOWN) {
			throw new VideoAdsException("Media Type was not set yet", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		} else if (mWidth <= 0 || mHeight <= 0) {
			throw new VideoAdsException("Height and/or Width were not set yet", VideoAdsException.REASON_XML_SCHEMA_ERROR);
		}
	}

	//--------------------
	// Getters
	//--------------------
	public String getIdentifier() {
		return mIdentifier;
	}
	public String getUri() {
		return mUri;
	}
	public MediaDelivery getDeliveryType() {
		return mDeliveryType;
	}
	public MediaFormat getMediaFormat() {
		return mMediaFormat;
	}
	public int getWidth() {
		return mWidth;
	}
	public int getHeight() {
		return mHeight;
	}
	public int getBitrate() {
		return mBitrate;
	}
	public int getMinBitrate() {
		return mMinBitrate;
	}
	public int getMaxBitrate() {
		return mMaxBitrate;
	}
	public boolean isScalable() {
		return mScalable;
	}
	public boolean isMaintainAspectRatio() {
		return mMaintainAspectRatio;
	}
	public String getApiFramework() {
		return mApiFramework;
	}
	public MediaCodec getCodec() {
		return mCodec;
	}
	//--------------------
	// -Getters
	//--------------------


	public static final class Builder {
		/**
		 * The single instance every setter changes and build returns, so a second build returns
		 * the same object, and setters called after build still change it.
		 */
		private final MediaStream newInstance;

		// Constructor perform as the Factory method
		public Builder() {
			newInstance = new MediaStream();
		}

		public Builder setApiFramework(String apiFramework) {
			newInstance.mApiFramework = apiFramework;
			return this;
		}
		public Builder setBitrate(int bitrate) {
			newInstance.mBitrate = bitrate;
			return this;
		}
		public Builder setCodec(MediaCodec codec) {
			newInstance.mCodec = codec;
			return this;
		}
		public Builder setDeliveryType(MediaDelivery deliveryType) {
			newInstance.mDeliveryType = deliveryType;
			return this;
		}
		public Builder setHeight(int height) {
			newInstance.mHeight = height;
			return this;
		}
		public Builder setIdentifier(String identifier) {
			newInstance.mIdentifier = identifier;
			return this;
		}
		public Builder setMaintainAspectRatio(boolean maintainAspectRatio) {
			newInstance.mMaintainAspectRatio = maintainAspectRatio;
			return this;
		}
		public Builder setMaxBitrate(int maxBitrate) {
			newInstance.mMaxBitrate = maxBitrate;
			return this;
		}
		public Builder setMediaFormat(MediaFormat mediaFormat) {
			newInstance.mMediaFormat = mediaFormat;
			return this;
		}
		public Builder setMinBitrate(int minBitrate) {
			newInstance.mMinBitrate = minBitrate;
			return this;
		}
		public Builder setScalable(boolean scalable) {
			newInstance.mScalable = scalable;
			return this;
		}
		public Builder setUri(String uri) {
			newInstance.mUri = uri;
			return this;
		}
		public Builder setWidth(int width) {
			newInstance.mWidth = width;
			return this;
		}

		public MediaStream build() throws VideoAdsException {
			newInstance.validate();
			return newInstance;
		}

	}

	@Override
	public String toString() {
		return "MediaStream [mIdentifier=" + mIdentifier + ", mUri=" + mUri + ", mDeliveryType=" + mDeliveryType + ", mMediaFormat=" + mMediaFormat + ", mWidth=" + mWidth + ", mHeight=" + mHeight + ", mBitrate=" + mBitrate + ", mMinBitrate=" + mMinBitrate + ", mMaxBitrate=" + mMaxBitrate + ", mScalable=" + mScalable + ", mMaintainAspectRatio=" + mMaintainAspectRatio + ", mApiFramework=" + mApiFramework + ", mCodec=" + mCodec + "]";
	}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mIdentifier);
        dest.writeString(mUri);
        // A null enum is written as its UNKNOWN name, and an empty string would also read back as
        // UNKNOWN, so these three fields come back non-null.
        dest.writeString(mDeliveryType != null ? mDeliveryType.name() : MediaDelivery.UNKNOWN.name());
        dest.writeString(mMediaFormat != null ? mMediaFormat.name() : MediaFormat.UNKNOWN.name());
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mBitrate);
        dest.writeInt(mMinBitrate);
        dest.writeInt(mMaxBitrate);
        // Booleans are written as "true" or "false" strings, and the constructor reads them back
        // with parseBoolean.
        dest.writeString(Boolean.toString(mScalable));
        dest.writeString(Boolean.toString(mMaintainAspectRatio));
        dest.writeString(mApiFramework);
        dest.writeString(mCodec != null ? mCodec.name() : MediaCodec.UNKNOWN.name());
    }

    public static final Parcelable.Creator<MediaStream> CREATOR = new Parcelable.Creator<MediaStream>() {
        @Override
        public MediaStream createFromParcel(Parcel source) {
            return new MediaStream(source);
        }

        @Override
        public MediaStream[] newArray(int size) {
            return new MediaStream[size];
        }
    };
}
