package jp.co.welnono.videoads.xml.parsers;

import java.io.InputStream;

import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;

/**
 * A document being parsed: the pull parser positioned on its root element, shared by the parsers.
 */
public interface IXmlContext {

    /**
     * Reads the document as UTF-8 and positions the parser on the root element.
     */
    void setStream(InputStream is) throws VideoAdsException;

    /**
     * Reads the document in the given charset and positions the parser on the root element.
     */
    void setStream(InputStream is, String charset) throws VideoAdsException;

    /**
     * Checks the root element and moves to its first child to parse.
     *
     * @return 0 when the document holds something to parse, 1 when it holds no ad
     */
    int validate() throws VideoAdsException;

    String getVersion();

    String getRootElementName();

    String getRootElementNamespace();

    XmlPullParser getParser();
}
