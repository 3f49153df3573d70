package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;

/**
 * Ad debug logging; does nothing in this build.
 */
public class AdDebug {

	/**
	 * Both arguments are ignored, so callers may pass null for either.
	 */
	public static void log(Context context, String str) {
	}
}
