/*
 * Maps MIME-type strings such as "video/mp4" to MediaFormat values by exact, case-sensitive match;
 * null, empty or unlisted types give UNKNOWN.
 */
package jp.co.welnono.videoads;

import android.text.TextUtils;

public enum MediaFormat {
	UNKNOWN, AVI, MP4, OGG, WEB_M, QUICK_TIME, FLASH_VIDEO,

	;

	/**
	 * Example: "video/MP4" differs in case from "video/mp4", so it yields UNKNOWN.
	 */
	public static MediaFormat fromString(String attrValue) {
		MediaFormat result;

		if (TextUtils.isEmpty(attrValue)) {
			result = UNKNOWN;
		} else if (attrValue.equals("video/avi")) {
			result = AVI;
		} else if (attrValue.equals("video/mp4")) {
			result = MP4;
		} else if (attrValue.equals("video/ogg")) {
			result = OGG;
		} else if (attrValue.equals("video/webm")) {
			result = WEB_M;
		} else if (attrValue.equals("video/quicktime")) {
			result = QUICK_TIME;
		} else if (attrValue.equals("video/flv")) {
			result = FLASH_VIDEO;
		} else {
			result = UNKNOWN;
		}

		return result;
	}

}
