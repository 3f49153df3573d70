/*
 * Codec value set; fromString returns UNKNOWN for any input.
 */
package jp.co.welnono.videoads;

public enum MediaCodec {
	UNKNOWN,

	;

	public static MediaCodec fromString(String attrValue) {
		return UNKNOWN;
	}

}
