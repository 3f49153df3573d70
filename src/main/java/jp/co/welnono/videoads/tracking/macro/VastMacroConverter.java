/*
 * Expands four fixed VAST macros: an error code, the content playhead, the asset URL and a random
 * cache-busting number. All four are registered in the constructor, and conversion compares the
 * macro text exactly; values that cannot be produced become empty strings.
 */
package jp.co.welnono.videoads.tracking.macro;

import android.content.Context;
import android.text.TextUtils;

import java.util.Random;

import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.AdsError;

/**
 * A converter class to support VAST macros
 */
public class VastMacroConverter extends MacroConverterBase {
	private static final String _MACRO_CACHEBUSTING = "[CACHEBUSTING]";

	private static final String _MACRO_ASSETURI = "[ASSETURI]";

	private static final String _MACRO_CONTENTPLAYHEAD = "[CONTENTPLAYHEAD]";

	private static final String _MACRO_ERRORCODE = "[ERRORCODE]";
	
	private final Context mContext;
	
	public VastMacroConverter(Context context) {
		super("MacroConverter_VAST");
		mContext = context;
		addSupportedMacro(_MACRO_CACHEBUSTING);
		addSupportedMacro(_MACRO_ASSETURI);
		addSupportedMacro(_MACRO_CONTENTPLAYHEAD);
		addSupportedMacro(_MACRO_ERRORCODE);
	}

	@Override
	public String convertMacroString(String aMacro, IAdvertisingInfo ad) {
		if (aMacro.equals(_MACRO_ERRORCODE)) {
			if (ad == null) {
				return "";

			} else if (ad.getLastError() == 0) {
				return "";
			} else {
				return String.valueOf(AdsError.UNDEFINED_ERROR);
			}

		} else if (aMacro.equals(_MACRO_CONTENTPLAYHEAD)) {
			if (ad == null) {
				return "";

			} else {
				// Milliseconds are truncated to whole seconds and shown as HH:MM:SS.000; for
				// example 3725000 ms gives 3725 s, hours 3725/3600 = 1, minutes 62 % 60 = 2,
				// seconds 5, so 01:02:05.000.
				int pos_sec = ad.getAdvertiseVideoPosition() / 1000;
				if (pos_sec < 0) {
					return "";

				} else {
					StringBuilder sb = new StringBuilder();
					sb.append(String.format("%02d",  (pos_sec / 60 / 60)));
					sb.append(":");
					sb.append(String.format("%02d",  (pos_sec / 60) % 60));
					sb.append(":");
					sb.append(String.format("%02d",  (pos_sec % 60)));
					sb.append(".000");
					return sb.toString();
				}
			}

		} else if (aMacro.equals(_MACRO_ASSETURI)) {
			if (ad == null) {
				return "";

			} else if (TextUtils.isEmpty(ad.getAdvertiseAssetUrl())) {
				return "";

			} else {
				return ad.getAdvertiseAssetUrl();
			}
		} else if (aMacro.equals(_MACRO_CACHEBUSTING)) {
			Random rand = new Random(System.currentTimeMillis());
			// The remainder is below 100000000 in magnitude, so after Math.abs it is zero-padded
			// to exactly eight digits; for example 1234 becomes 00001234.
			return String.format("%08d", Math.abs(rand.nextLong() % 100000000L));
		}
		// Unrecognized macros also yield an empty string here, not null.
		return "";
	}
	

}
