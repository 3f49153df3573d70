/*
 * Reads nothing: parse logs its entry and returns null for any params without moving the shared
 * parser, so callers get no NonLinearAds from it.
 */
package jp.co.welnono.videoads.xml.parsers;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.NonLinearAds;
import jp.co.welnono.videoads.VideoAdsException;

public class NonLinearAdsParser extends ParserBase implements IParser<NonLinearAds> {
    private static final String TAG = NonLinearAdsParser.class.getSimpleName();

    public NonLinearAdsParser(IXmlContext vastDoc) throws VideoAdsException {
        super(vastDoc);
    }

    @Override
    public NonLinearAds[] parse(Object... params) throws VideoAdsException {
        Log.enter(TAG, "parse", "");

        return null;
    }
}
