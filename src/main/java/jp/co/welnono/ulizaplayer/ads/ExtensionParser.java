/*
 * Pulls the DetailButtonText value out of an Extension XML string from a VAST ad. parse walks the
 * pull-parser events and keeps a list of the open tags as the path from the root. It stops at the
 * first matching text, at the end of Extension, at the end of the document, or as soon as the
 * first element is not Extension. The result is kept in a field that getDetailButtonTextFromAd
 * reads afterwards. Parse errors are logged and do not propagate.
 */
package jp.co.welnono.ulizaplayer.ads;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * VASTのExtensionパーサ.
 */
public class ExtensionParser {

    private static final String TAG = ExtensionParser.class.getSimpleName();

    // VASTのExtensionタグのNodeName
    private static final String TAG_NAME_EXTENSION = "Extension";
    private static final String TAG_NAME_DETAIL_BUTTON_TEXT = "DetailButtonText";

    /**
     * parse does not reset this, so a call that finds no value, or receives null, keeps the text
     * from an earlier call.
     */
    private String detailButtonText = null;

    /**
     * XMLをパースする.
     * ExtensionからDetailButtonTextを取得する.
     *
     * @param extension ExtensionのXML文字列
     */
    public void parse(String extension) {
        Log.d(TAG, "parse");
        if (extension != null) {
            try {

                XmlPullParserFactory factory = XmlPullParserFactory
                        .newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(extension));

                int xmlEventType = parser.getEventType();
                boolean finished = false;

                // Extensionタグが見つかったかのフラグ
                boolean foundTag = false;
                List<String> xmlHierarchyList = new ArrayList<>();
                while (!finished) {

                    switch (xmlEventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG: // タグ開始処理
                            String startTag = parser.getName();

                            String parentTag = null;
                            if (xmlHierarchyList.size() != 0) {
                                parentTag = xmlHierarchyList.get(xmlHierarchyList.size() - 1);
                            }

                            // Seeing Extension sets foundTag. Any other element before it ends the
                            // parse, so Extension must be the first element.
                            if (startTag.equals(TAG_NAME_EXTENSION)) {
                                foundTag = true;

                            } else if (xmlHierarchyList.size() == 1
                                    && parentTag.equals(TAG_NAME_EXTENSION)
                                    && startTag.equals(TAG_NAME_DETAIL_BUTTON_TEXT)) {

                                // Reached only for a DetailButtonText that is a direct child of
                                // the root Extension. nextText reads its text and moves to its end
                                // tag. For example,
                                // <Extension><DetailButtonText>More</DetailButtonText></Extension>
                                // yields "More", while a DetailButtonText nested one level deeper
                                // is skipped.
                                String value = parser.nextText();
                                // Empty text leaves the previous value in place. Parsing stops
                                // after this first direct-child match either way.
                                if (value != null && !value.isEmpty()) {
                                    detailButtonText = value;
                                }

                                finished = true;

                            } else if (!foundTag) {
                                finished = true;
                            }

                            xmlHierarchyList.add(startTag);

                            break;
                        case XmlPullParser.END_TAG: // タグ終了処理
                            // Pops the element closed here, so the list stays the path of open
                            // tags from the root.
                            xmlHierarchyList.remove(xmlHierarchyList.size() - 1);
                            String endTag = parser.getName();
                            if (endTag.equals(TAG_NAME_EXTENSION)) {
                                finished = true;
                            }
                            break;
                        case XmlPullParser.TEXT:
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            finished = true;
                            break;
                    }

                    // The parser advances only while the flag is unset, so the loop ends on the
                    // event that set it.
                    if (!finished) {
                        xmlEventType = parser.next();
                    }
                }

            } catch (XmlPullParserException e) {
                // Malformed XML and read errors are logged and swallowed. detailButtonText keeps
                // whatever it held before the error.
                Log.e(TAG, "XmlPullParserException ", e);

            } catch (IOException e) {
                Log.e(TAG, "IOException ", e);
            }
        }
    }

    public String getDetailButtonTextFromAd() {
        return this.detailButtonText;
    }
}
