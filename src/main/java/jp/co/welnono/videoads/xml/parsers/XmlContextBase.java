/*
 * Holds the pull parser, reader and root element identity that the VAST and VMAP contexts and the
 * element parsers share. setStream wraps the stream in a reader with the given charset and creates
 * an Android pull parser. It then advances to the root start tag, checking the name and, when one
 * was given, the namespace; otherwise it records the namespace it finds. The parser is left on the
 * root start tag, where the subclasses' validate methods expect it.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class XmlContextBase implements IXmlContext {
    private static final String TAG = XmlContextBase.class.getSimpleName();
    
    /**
     * When the constructor gets no namespace, this stays null until setStream records the root's
     * namespace.
     */
    protected String mRootElementNamespace = null;
    protected XmlPullParser mParser = null;
    protected Reader mReader = null;
    protected final String mRootName;
    
    public XmlContextBase(final String rootNode, final String namespace) {
        mRootName = rootNode;
        mRootElementNamespace = namespace;
    }

    public XmlContextBase(final String rootNode) {
        this(rootNode, null);
    }
    
    /** {@inheritDoc} */
    @Override
    public final void setStream(final InputStream is) throws VideoAdsException {
        // Streams without an explicit charset are decoded as UTF-8.
        this.setStream(is, "UTF-8");
    }

    @Override
    public void setStream(final InputStream is, final String charset) throws VideoAdsException {
        Log.enter(TAG, "setStream", "");
        
        // A null stream raises IllegalArgumentException, not VideoAdsException.
        if (is == null) {
            throw new IllegalArgumentException("InputStream is necessary");
        }
        
        try {
            // An unknown charset name throws UnsupportedEncodingException, an IOException, which
            // the catch below rethrows as VideoAdsException.
            mReader = new InputStreamReader(is, charset);
            // Each call replaces the previous reader and parser.
            mParser = Xml.newPullParser();
            mParser.setInput(mReader);
            
            /* check the root element is correct */
            int eventType = mParser.getEventType();
            // If the document ends before any root start tag, the method returns without error and
            // leaves the parser at the document end.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if ((eventType == XmlPullParser.START_TAG) && (mParser.getDepth() == 1)) {
                    /* check the root element name is matched with the predefined Root element's name  */
                    if (!mParser.getName().equals(mRootName)) {
                        throw new VideoAdsException("The root element is not matched with " + mRootName);
                    }
                    /* check the namespace is matched if the namespace is predefined */
                    if (null == mRootElementNamespace) {
                        /* If namespace is not predefined, assign an found namespace automatically */
                        mRootElementNamespace = mParser.getNamespace();
                    } else if (!mParser.getNamespace().equals(mRootElementNamespace)) {
                        // A predefined namespace must match exactly.
                        throw new VideoAdsException(
                                "The Namespace of root element is not matched with " + mRootElementNamespace);
                    }
                    // Breaking here leaves the parser on the root start tag.
                    break;
                }
                eventType = mParser.next();
            }
            
        }  catch (final XmlPullParserException e) {
            throw new VideoAdsException(e);
            
        }  catch (final IOException e) {
            throw new VideoAdsException(e);
            
        }
    }

    @Override
    public String getRootElementName() {
        return mRootName;
    }

    @Override
    public String getRootElementNamespace() {
        // After setStream this holds the root's namespace, which XmlPullParser reports as an empty
        // string when the root has none; the parsers compare child namespaces against it.
        return mRootElementNamespace;
    }
    
    @Override
    public XmlPullParser getParser() {
        return this.mParser;
    }

}
