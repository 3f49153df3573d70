package jp.co.welnono.videoads.xml.parsers;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Context for a VMAP document. validate returns 0 when an AdBreak is found and 1 otherwise; in the
 * 1 case the caller may treat the response as non-VMAP.
 */
public class VmapXmlContext extends XmlContextBase {
    private static final String TAG = VmapXmlContext.class.getSimpleName();
    private String mVersion = null;

    /**
     * Constructs the instance with allocating the field "mRootName" by "VMAP"
     */
    public VmapXmlContext() {
        super("VMAP");
    }

    /* (non-Javadoc)
     * @see jp.co.welnono.videoads.xml.parsers.XmlContextBase#validate()
     */
    @Override
    public int validate() throws VideoAdsException {
        Log.enter(TAG, "validate", "");

        if (null == mParser) {
            throw new VideoAdsException("Parser was not set, or released already");
        }

        int rtn = -1;
        try {
            /* current pointer is VMAP element */
            if (mParser.getDepth() != 1 || mParser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Current pointer is not root element");
            }

            /* parse the version */
            this.parseVersion();

            /* Start parse */
            boolean foundAdBreak = false;
            // Under the root, only AdBreak and Extensions are allowed; anything else throws error
            // 1002. The scan stops at an AdBreak and also at the end tag of the root element.
            int eventType = mParser.getEventType();
            while ((eventType != XmlPullParser.END_TAG || mParser.getDepth() > 1) && !foundAdBreak) {
                switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (mParser.getDepth() == 2) {
                        if (!mParser.getNamespace().equals(mRootElementNamespace)) {
                            throw new VideoAdsException("Syntax Error: Unknown Element found under VMAP: "
                                    + mParser.getName() + " (NS=" + mParser.getNamespace() + ")",
                                    1002);
                        } else if (mParser.getName().equals("AdBreak")) {
                            foundAdBreak = true;

                        } else if (!mParser.getName().equals("Extensions")) {
                            throw new VideoAdsException("Syntax Error: Unknown Element found under VMAP: "
                                    + mParser.getName(), 1002);
                        }
                    }
                    break;

                default:
                    break;
                }

                // Not advancing once found leaves the parser on the AdBreak start tag for the next
                // parser.
                if (!foundAdBreak) {
                    eventType = mParser.next();
                }
            }

            /* Part of VMAP Ad Response should have AdBreak, thus, found the start element successfully.
             * Otherwise, might process as Non-VMAP ad response. in the case, returns 1
             */
            rtn = (foundAdBreak) ? 0 : 1;

        } catch (XmlPullParserException e) {
            throw new VideoAdsException(e);

        } catch (IOException e) {
            throw new VideoAdsException(e);

        } finally {
            // -1 here means an exception escaped the try block. Resetting the input stops later
            // calls from reading a half-parsed document.
            if (rtn == -1) {
                /* release the parser */
                try {
                    mParser.setInput(null);
                } catch (org.xmlpull.v1.XmlPullParserException exception) {
                    // do nothing, never happen any error
                }
            }
        }

        return rtn;
    }

    private void parseVersion() throws VideoAdsException {
        assert mParser.getDepth() == 1;

        // A missing version attribute fails validation with the same code 1002 used for other
        // syntax errors.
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
        if (null == mVersion) {
            Log.w(TAG, "Version is null still, might be never parsed yet");
        }

        return mVersion;
    }

}
