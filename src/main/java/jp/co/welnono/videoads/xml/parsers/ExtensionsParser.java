/*
 * Reads an Extensions element from the shared pull parser and rebuilds each Extension child as a
 * standalone DOM Document, then serializes each Document to an XML string. The pull loop keeps a
 * stack of open elements. Start tags in the root namespace push a new element, other end tags pop
 * the innermost element into its parent, and the Extension end tag makes the bottom of the stack
 * the Document root. The parser must be on the Extensions start tag on entry and is left on the
 * Extensions end tag on return.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import jp.co.welnono.videoads.VideoAdsException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExtensionsParser extends ParserBase implements IParser<String> {
    private static final String TAG_NAME_EXTENSIONS = "Extensions";
    private static final String TAG_NAME_EXTENSION = "Extension";

    public ExtensionsParser(IXmlContext xmlContext) throws VideoAdsException {
        super(xmlContext);
    }

    /**
     * Returns one XML string per Extension element in document order, or null when none was found
     * or serialization failed. params are not read.
     */
    @Override
    public String[] parse(Object... params) throws VideoAdsException {
        List<Node> extensions = new ArrayList<Node>();
        try {
            if (mXmlContext == null || mXmlContext.getParser() == null) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            XmlPullParser parser = mXmlContext.getParser();
            // The entry check requires the parser to sit on the Extensions start tag in the root
            // namespace. The first loop pass therefore sees that tag and skips it by name.
            if (TextUtils.isEmpty(parser.getName())
                ||  !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                ||  !parser.getName().equals(ExtensionsParser.TAG_NAME_EXTENSIONS)
                ||  parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }

            int eventType = parser.getEventType();
            boolean finish = false;

            // Each Extension gets its own Document so that its element can be that Document's
            // single root. A fresh Document is made after each Extension closes.
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            // A start tag sets allowText, and the first text event or any end tag clears it. Only
            // text directly after a start tag is kept, so text that follows a child's end tag is
            // dropped.
            boolean allowText = false;
            // Stack of open elements: index 0 is the Extension element and the last entry is the
            // innermost open child.
            List<Element> elements = new ArrayList<Element>();
            String attr, value;
            while (!finish) {
                Element element, chilElement;
                int i;
                Text textContents;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            // ignore Extensions tag
                            if (!parser.getName().equals(ExtensionsParser.TAG_NAME_EXTENSIONS)) {
                                // start parse tags below Extension tag
                                if (mXmlContext.getRootElementNamespace() != null
                                        && parser.getName().equals(ExtensionsParser.TAG_NAME_EXTENSION))
                                {
                                    // Only the Extension element carries the root namespace;
                                    // nested elements are created without a namespace.
                                    element = document.createElementNS(mXmlContext.getRootElementNamespace(), parser.getName());
                                } else {
                                    element = document.createElement(parser.getName());
                                }

                                // parse all attributes
                                for (i = 0; i < parser.getAttributeCount(); i++) {
                                    attr = parser.getAttributeName(i);
                                    value = parser.getAttributeValue(i);
                                    // Attributes are copied by local name only, without their
                                    // namespace.
                                    element.setAttribute(attr, value);
                                }
                                allowText = true;
                                elements.add(element);
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (allowText) {
                            try {
                                // The text is trimmed, so whitespace between tags becomes an empty
                                // text node on the open element.
                                textContents = document.createTextNode(parser.getText().trim());
                                elements.get(elements.size()-1).appendChild(textContents);
                                allowText = false;
                            } catch (Exception ex) {
                                throw new VideoAdsException(ex);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // when the end of Extension Tag extract from the elements list
                        if (parser.getName().equals(ExtensionsParser.TAG_NAME_EXTENSION)) {
                             // Every child has been popped into its parent by now, which leaves
                             // the Extension element at index 0.
                             element = elements.get(0);
                            document.appendChild(element);
                            extensions.add(document);

                            // generate Document instance for next extension tag
                            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                            // Clearing the stack makes the next Extension start from an empty
                            // list.
                            elements.clear();
                        } else if (parser.getName().equals(ExtensionsParser.TAG_NAME_EXTENSIONS)) {
                            // The loop stops without calling next(), which leaves the parser on
                            // the Extensions end tag for the caller.
                            finish = true;
                        } else if (!elements.isEmpty()
                                && parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            // Example: for <Extension><A>1</A></Extension> the stack is
                            // [Extension, A] when A closes. A is appended to Extension and popped,
                            // leaving [Extension] for the Extension end tag.
                            chilElement = elements.get(elements.size()-1);
                            elements.get(elements.size()-2).appendChild(chilElement);
                            elements.remove(elements.size()-1);
                        }
                        allowText = false;
                        break;
                }

                if (!finish) eventType = parser.next();
            }

        } catch (XmlPullParserException ex) {
            throw new VideoAdsException(ex);
        } catch (IOException ex) {
            throw new VideoAdsException(ex);
        } catch (ParserConfigurationException ex) {
            throw new VideoAdsException(ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw new VideoAdsException(ex);
        } catch (RuntimeException ex) {
            throw new VideoAdsException(ex);
        }

        return parseNodeToString(extensions);
    }

    /**
     * Serializes each Document with a default Transformer into its own StringWriter. It returns
     * null for a null or empty list, and one TransformerException discards every result by
     * returning null.
     */
    private String[] parseNodeToString(List<Node> extensions) {
        String[] rtn = null;

        if (extensions != null && !extensions.isEmpty()) {
            try {
                rtn = new String[extensions.size()];
                for (int i=0 ; i< extensions.size() ; i++) {
                    StringWriter writer = new StringWriter();
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.transform(new DOMSource(extensions.get(i)), new StreamResult(writer));
                    rtn[i] = writer.toString();
                }
            } catch (TransformerException ex) {
                rtn = null;
            }
        }

        return rtn;
    }
}
