/*
 * Maps a delivery attribute by exact, case-sensitive match of "progressive" or "streaming"; null,
 * empty or any other text gives UNKNOWN.
 */
package jp.co.welnono.videoads;

import android.text.TextUtils;

public enum MediaDelivery {
	UNKNOWN, STREAMING, PROGRESSIVE,

	;

	public static MediaDelivery fromString(String string) {
		MediaDelivery result;

		if (TextUtils.isEmpty(string)) {
			result = UNKNOWN;
		} else if (string.equals("progressive")) {
			result = PROGRESSIVE;
		} else if (string.equals("streaming")) {
			result = STREAMING;
		} else {
			result = UNKNOWN;
		}

		return result;
	}

}
