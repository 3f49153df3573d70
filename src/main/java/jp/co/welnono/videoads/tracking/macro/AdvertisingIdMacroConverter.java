/*
 * Supplies the advertising id for a single macro, whose text comes from the app's string resource
 * named vast.macro.advertisingid. The constructor registers that text as the only supported macro,
 * and conversion answers with the id taken from the given ad info.
 */
package jp.co.welnono.videoads.tracking.macro;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * An implementation of IMacroConverter class to convert an advertising id macro
 */
public class AdvertisingIdMacroConverter extends MacroConverterBase {

	private final Context mContext;
	private final String mAdvertisingIdMacro;

	public AdvertisingIdMacroConverter(Context context) {
		super("MacroConverter_AdvertisingID");
		mContext = context;
		// When the resource is missing, the macro stays null and nothing is registered, so
		// isSupportedMacro is false for every input.
		mAdvertisingIdMacro = findStringFromResource(mContext, "vast.macro.advertisingid");
		if(!TextUtils.isEmpty(mAdvertisingIdMacro)) {
			addSupportedMacro(mAdvertisingIdMacro);
		}
	}
	
	private String findStringFromResource(Context context, String resourceName) {
		Resources res = context.getResources();
		int id = res.getIdentifier(resourceName, "string", context.getPackageName());
		// getIdentifier yields 0 for a name with no matching resource, which is mapped to null
		// here.
		if(id <= 0) {
			return null;
		} else {
			return res.getString(id);
		}
	}

	@Override
	public String convertMacroString(String macroString, IAdvertisingInfo ad) {
		if (ad == null) {
			return "";

		} else if (TextUtils.isEmpty(mAdvertisingIdMacro)) {
			return "";

		} else if (macroString.equals(mAdvertisingIdMacro)) {
			String id = ad.getAdvertisingId();
			if (TextUtils.isEmpty(id)) {
				return "";
			} else {
				return String.valueOf(id);
			}
		}

		// Null, unlike the empty strings above, marks a macro this converter does not handle.
		return null;
	}
}
