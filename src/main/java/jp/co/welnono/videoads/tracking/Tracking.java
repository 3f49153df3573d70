/*
 * Represents one tracking request: an event type and a URL that may contain bracketed macros. send
 * decides whether to fire from the event's consume policy, the sent flag and the subclass hook
 * isIgnoreSending. It then fills in macros through the converter, checks that the result parses as
 * a URI, hands it to the sender and marks the entry sent. Equality and hashing use only the event
 * and the URL, which lets the trackers' sets drop duplicates.
 */
package jp.co.welnono.videoads.tracking;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.UnsupportedException;
import jp.co.welnono.videoads.tracking.macro.IMacroConverter;

public class Tracking implements Cloneable, Parcelable {
	private static final String TAG = Tracking.class.getSimpleName();

	public enum Event {
		Unknown, CreativeView, Start, FirstQuartile, Midpoint, ThirdQuartile,
		Complete, Mute, Unmute, Pause, Rewind, Resume, Fullscreen, ExitFullscreen, Expand, Collapse,
		AcceptInvitation, AcceptInvitationLinear, Close, CloseLinear, Skip, Progress,
        Impression, Error, LinearVideoClickTracking, LinearVideoCustomClick, AdBreakStart, AdBreakEnd,
		CompanionClickTracking;

		/**
		 * Matching is exact and case-sensitive; a null or empty string and any unlisted string
		 * give Unknown. Both "Error" and "error" map to Error, "VideoClick" maps to
		 * LinearVideoClickTracking, and no string gives CompanionClickTracking.
		 */
		public static Event fromString(String type) {
			if (TextUtils.isEmpty(type)) {
				return Unknown;
			}

			if (type.equals("creativeView")) {
				return CreativeView;
			} else if (type.equals("start")) {
				return Start;
			} else if (type.equals("firstQuartile")) {
				return FirstQuartile;
			} else if (type.equals("midpoint")) {
				return Midpoint;
			} else if (type.equals("thirdQuartile")) {
				return ThirdQuartile;
			} else if (type.equals("complete")) {
				return Complete;
			} else if (type.equals("mute")) {
				return Mute;
			} else if (type.equals("unmute")) {
				return Unmute;
			} else if (type.equals("pause")) {
				return Pause;
			} else if (type.equals("rewind")) {
				return Rewind;
			} else if (type.equals("resume")) {
				return Resume;
			} else if (type.equals("fullscreen")) {
				return Fullscreen;
			} else if (type.equals("exitFullscreen")) {
				return ExitFullscreen;
			} else if (type.equals("expand")) {
				return Expand;
			} else if (type.equals("collapse")) {
				return Collapse;
			} else if (type.equals("acceptInvitation")) {
				return AcceptInvitation;
			} else if (type.equals("acceptInvitationLinear")) {
				return AcceptInvitationLinear;
			} else if (type.equals("close")) {
				return Close;
			} else if (type.equals("closeLinear")) {
				return CloseLinear;
			} else if (type.equals("skip")) {
				return Skip;
			} else if (type.equals("progress")) {
				return Progress;
            } else if (type.equals("Impression")) {
                return Impression;
            } else if (type.equals("Error")) {
                return Error;
            } else if (type.equals("error")) {
                return Error;
            } else if (type.equals("VideoClick")) {
                return LinearVideoClickTracking;
            } else if (type.equals("VideoCustomClick")) {
                return LinearVideoCustomClick;
            } else if (type.equals("breakStart")) {
                return AdBreakStart;
            } else if (type.equals("breakEnd")) {
                return AdBreakEnd;
            } else {
				return Unknown;
			}

		}
	}

	protected final Event mEventType;
	protected final String mUri;
	/**
	 * Set only after the URL has been handed to the sender. It is not part of equals, hashCode,
	 * clone or the Parcel data, so copies and restored objects start unsent.
	 */
	protected boolean mIsSent;
	/**
	 * Matches a bracketed name of letters, digits and underscores, such as [FOO_1].
	 */
	private static final String MACRO_STRING_REGEX = "\\[[A-Za-z0-9\\_]+\\]";

	public Tracking(Event event, String uri) {
		mEventType = event;
		mUri = uri;
		mIsSent = false;
	}

	public Event getEventType() {
		return mEventType;
	}

	public String getUri() {
		return mUri;
	}

	public boolean isSent() {
		return mIsSent;
	}

	public void send(ITrackingSender handler, IAdvertisingInfo advertisingInfo, IMacroConverter macroConverter) {
		if (handler == null) {
			throw new IllegalArgumentException("handler must be set");
		}

		// 送信処理
		TrackingConsumePolicy consume;
		// If the policy lookup throws UnsupportedException, the request is skipped with only a
		// warning.
		try {
			consume = TrackingConsumePolicy.fromTrackingEvent(mEventType);
		} catch (UnsupportedException e) {
			Log.w(TAG, e.getMessage());
			return;
		}

		// Once events are sent at most once per instance; Never events pass this check every time.
		if (consume == TrackingConsumePolicy.Once && mIsSent) {
			return;
		}

		if (isIgnoreSending(advertisingInfo)) {
			return;
		}

		// 変換対象のURLを作成。変換する場合はIMacroConverterを渡す
		String aUrlString = mUri;
		// Without both the info and a converter, the URL is sent as stored, macros included.
		if (advertisingInfo != null && macroConverter != null) {
			aUrlString = convertUri(advertisingInfo, macroConverter);
		}

		try {
			// The parse only validates the URL: an unparsable URL is logged and left unsent, so a
			// later call tries again.
			new URI(aUrlString);
			// send request
			handler.send(aUrlString, null, null);
			mIsSent = true;
		} catch (URISyntaxException e) {
			Log.w(TAG, "Uri was illegal", e);
		}
	}

	protected boolean isIgnoreSending(IAdvertisingInfo advertisingInfo) {
		return false;
	}

	/**
	 * Each macro found in the stored URL is offered to the converter. A supported macro is
	 * replaced by its UTF-8 URL-encoded value, and an unsupported or empty one is removed. For
	 * example, a=[FOO]&b=[BAR], with only FOO supported and converting to "x y", becomes a=x+y&b=.
	 */
	protected String convertUri(IAdvertisingInfo advertisingInfo, IMacroConverter macroConverter) {
		String aUrlString = null;
		String aMacroString = null;
		String aReplaceString = null;

		aUrlString = new String(mUri);
		Pattern aPattern = Pattern.compile(MACRO_STRING_REGEX);
		// The matcher walks the original string, so reassigning aUrlString does not disturb it.
		// String.replace swaps every occurrence of a token at once, so a repeated token finds
		// nothing left to replace.
		Matcher aMatcher = aPattern.matcher(aUrlString);
		while (aMatcher.find()) {
			aMacroString = aMatcher.group();
			// 変換できるマクロ文字列かどうかをIMacroConverterから判断
			// 変換したURLを再代入
			aReplaceString = null;
			if (macroConverter.isSupportedMacro(aMacroString)) {
				try {
					aReplaceString = URLEncoder.encode(macroConverter.convertMacroString(aMacroString, advertisingInfo), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, "Unexpected Problem happened", e);
				}
			}
			if (!TextUtils.isEmpty(aReplaceString)) {
				aUrlString = aUrlString.replace(aMacroString, aReplaceString);
			} else {
				// 空文字列
				aUrlString = aUrlString.replace(aMacroString, "");
			}

		}

		return aUrlString;
	}

	@Override
	public String toString() {
		return "Tracking [mEventType=" + mEventType.name() + ", mUri=" + mUri
				+ "]";
	}

	@Override
    public Tracking clone() {
		return new Tracking(mEventType, new String(mUri));
	}

	/**
	 * Built from the event and the URL only, to match equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mEventType == null) ? 0 : mEventType.hashCode());
		result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class check keeps a ProgressTracking from equaling a plain Tracking. Two
		// ProgressTrackings with the same event and URL are still equal whatever their offsets.
		if (getClass() != obj.getClass())
			return false;
		Tracking other = (Tracking) obj;
		if (mEventType != other.mEventType)
			return false;
		if (mUri == null) {
			if (other.mUri != null)
				return false;
		} else if (!mUri.equals(other.mUri))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The event is stored by enum name, and the Parcel constructor reads it back with
		// Event.valueOf in the same order.
		parcel.writeString(mEventType.name());
		parcel.writeString(mUri);
	}

	public static final Parcelable.Creator<Tracking> CREATOR = new Parcelable.Creator<Tracking>() {
		@Override
		public Tracking createFromParcel(Parcel source) {
			return new Tracking(source);
		}

		@Override
		public Tracking[] newArray(int size) {
			return new Tracking[size];
		}
	};

	public Tracking(Parcel parcel) {
		mEventType = Event.valueOf(parcel.readString());
		mUri = parcel.readString();
	}

}
