/*
 * Checks that a document loaded through setStream is a VAST response and records its version.
 * validate expects the parser on the root start tag and stores the required version attribute. It
 * then scans to the first depth-2 element, which must be Ad or Error in the root namespace, or to
 * the root end tag. It returns 0 when an Ad comes first and 1 for Error or an empty root. When
 * validate ends without a result, the parser's input is cleared.
 */
package jp.co.welnono.videoads.xml.parsers;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastXmlContext extends XmlContextBase {
    private static final String TAG = VastXmlContext.class.getSimpleName();
    
    /**
     * Stays null until parseVersion succeeds inside validate.
     */
    private String mVersion = null;

    /**
     * Constructs the instance with allocating the field "mRootName" by "VAST"
     */
    public VastXmlContext() {
        super("VAST");
    }

    /* (non-Javadoc)
     * @see jp.co.welnono.videoads.xml.parsers.XmlContextBase#validate()
     */
    @Override
    public int validate() throws VideoAdsException {
        Log.enter(TAG, "validate", "");

        // setStream must have been called first.
        if (null == mParser) {
            throw new VideoAdsException("Parser was not set, or released already");
        }

        // -1 means no result yet; the finally block uses it to decide whether to clear the
        // parser's input.
        int rtn = -1;
        try {
            /* current pointer is VAST element */
            if (mParser.getDepth() != 1 || mParser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Current pointer is not root element");
            }

            /* parse the version */
            this.parseVersion();

            /* Start parse */
            boolean foundErrorOrAd = false;
            // The scan begins on the root start tag at depth 1, which the depth-2 check ignores.
            int eventType = mParser.getEventType();
            // The scan stops at the first end tag of any kind; because a depth-2 start tag ends it
            // earlier, that end tag can only be the root's, as in an empty VAST element.
            while (eventType != XmlPullParser.END_TAG && !foundErrorOrAd) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (mParser.getDepth() == 2) {
                        // A depth-2 element in another namespace, or with any other name such as
                        // Extensions, fails with code 1002.
                        if (!mParser.getNamespace().equals(mRootElementNamespace)
                                || (!mParser.getName().equals("Ad")
                                    && !mParser.getName().equals("Error"))) {
                            throw new VideoAdsException("Syntax Error: Unknown Element found under VAST: "
                                    + mParser.getName() + " (NS=" + mParser.getNamespace() + ")",
                                    1002);
                        }
                        // Not advancing leaves the parser on the Ad or Error start tag for the
                        // parsers that follow.
                        foundErrorOrAd = true;
                    }
                    break;

                default:
                    break;
                }

                if (!foundErrorOrAd) {
                    eventType = mParser.next();
                }
            }

            /* for the case that VAST doesn't have any Ad */
            if (mParser.getName().equals("Error")) {
                rtn = 1;

            } else if (mParser.getName().equals("Ad")) {
                rtn = 0;

            }  else if (eventType == XmlPullParser.END_TAG  && mParser.getName().equals(this.mRootName)) {
                // The root closed with no child element, which is also reported as 1.
                rtn = 1;

            }

        } catch (XmlPullParserException e) {
            throw new VideoAdsException(e);

        } catch (IOException e) {
            throw new VideoAdsException(e);

        } finally {
            // Reached with -1 when an exception is propagating, including one from parseVersion;
            // setInput(null) drops the parser's input.
            if (rtn == -1) {
                /* release the parser */
                try {
                    mParser.setInput(null);
                } catch (final XmlPullParserException e) {
                    // never happen to make an exception
                }
            }
        }

        return rtn;
    }

    /**
     * Must run while the parser is on the root start tag; the attribute is looked up without a
     * namespace, and an empty version string is accepted.
     */
    private void parseVersion() throws VideoAdsException {
        assert mParser.getDepth() == 1;

        String versionString = mParser.getAttributeValue(null, "version");
        if (null == versionString) {
            throw new VideoAdsException("Syntax Error: Version is not specified", 1002);
        }

        mVersion = versionString;
    }

    /* (non-Javadoc)
     * @see jp.co.welnono.videoads.xml.parsers.IXmlContext#getVersion()
     */
    @Override
    public final String getVersion() {
        // Returns null if validate has not yet reached parseVersion.
        Log.enter(TAG, "getVersion", "");

        if (null == mVersion) {
            Log.w(TAG, "Version is null still, might be never parsed yet");
        }

        return mVersion;
    }

}
