/*
 * Holds the XML context shared by parser subclasses and rejects a null context, so subclasses can
 * use mXmlContext directly.
 */
package jp.co.welnono.videoads.xml.parsers;

import jp.co.welnono.videoads.VideoAdsException;

public class ParserBase {
    protected IXmlContext mXmlContext;

    public ParserBase(IXmlContext xmlContext) throws VideoAdsException {
        if (xmlContext == null) {
            throw new VideoAdsException("Illegal argument");
        }
        mXmlContext = xmlContext;
    }
}
