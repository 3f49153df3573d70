package jp.co.welnono.videoads.tracking.macro;

import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Converts a macro such as [CACHEBUSTING] in a URL into its value.
 */
public interface IMacroConverter {

    boolean isSupportedMacro(String macro);

    String convertMacroString(String macro, IAdvertisingInfo advertisingInfo);
}
