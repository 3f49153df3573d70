/*
 * A Tracking that carries a playback offset and is only sent once the ad's position has reached
 * that offset; the offset is written to and read from a Parcel after the base fields.
 */
package jp.co.welnono.videoads.tracking;

import android.os.Parcel;

import jp.co.welnono.videoads.IAdvertisingInfo;

public class ProgressTracking extends Tracking {
	/**
	 * -1 means no offset was given; setOffsetFromDuration only fills in negative offsets.
	 */
	private int mOffset;

	public ProgressTracking(Event eventType, String uri, int offset) {
		super(eventType, uri);
		mOffset = offset;
	}
	public ProgressTracking(Event eventType, String uri) {
		this(eventType, uri, -1);
	}

	public ProgressTracking(Parcel in) {
		super(in);
		mOffset = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		super.writeToParcel(parcel, flags);
		parcel.writeInt(mOffset);
	}

	@Override
	public String toString() {
		return "ProgressTracking [eventType=" + mEventType.name() + ", uri=" + mUri
				+ ", offset=" + mOffset + "]";
	}

	@Override
	public ProgressTracking clone() {
        ProgressTracking clone = new ProgressTracking(mEventType, new String(mUri));
		clone.mOffset = mOffset;
		return clone;
	}

	public int getOffset() {
		return mOffset;
	}

	/**
	 * VASTプレイヤーのセット時間によって値を設定する。
	 * 
	 * @param duration
	 *            デフォルトのセット時間
	 */
	public void setOffsetFromDuration(int duration) {
		// Uses integer division: duration 10 gives FirstQuartile 2, Midpoint 5 and ThirdQuartile 5
		// + 2 = 7. Other events keep -1.
		if (mOffset < 0) {
			switch (getEventType()) {
			case FirstQuartile:
				mOffset = duration / 4;
				break;
			case Midpoint:
				mOffset = duration / 2;
				break;
			case ThirdQuartile:
				mOffset = (duration / 2) + (duration / 4);
				break;
			}
		}
	}

	@Override
	protected boolean isIgnoreSending(IAdvertisingInfo advertisingInfo) {
		// Sending waits while the offset is past the current position, so an offset of -1 does not
		// hold it back.
		return (advertisingInfo == null || mIsSent || mOffset > advertisingInfo.getAdvertiseVideoPosition());
	}
}
