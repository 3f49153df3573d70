/*
 * Reads the Tracking children of a VAST TrackingEvents element from the pull parser shared through
 * an IXmlContext, and turns each usable one into a Tracking object. parse checks that the parser
 * sits on the TrackingEvents start tag in the root namespace. It then walks forward to the
 * matching end tag and hands each Tracking start tag to parseTracking. parseTracking collects the
 * attributes, maps the event name, reads and checks the URI text, and builds a ProgressTracking
 * for quartile and Progress events or a plain Tracking otherwise; entries it rejects are logged
 * and dropped.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.ProgressTracking;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * VAST TrackingEvents Object is parsed by this parser
 *
 */
public class TrackingEvnetsParser extends ParserBase implements IParser<Tracking> {
    private static final String TAG = TrackingEvnetsParser.class.getSimpleName();

    /**
     * Constructs the Parser instance.
     * @param vastDoc the VAST document to parse
     */
    public TrackingEvnetsParser(final IXmlContext vastDoc) throws VideoAdsException {
        super(vastDoc);
    }

    /** {@inheritDoc} */
    @Override
    public Tracking[] parse(final Object... params) throws VideoAdsException {
        
        try {
            // The context must have had its stream set, otherwise there is no parser to read from.
            if (null == mXmlContext || null == mXmlContext.getParser()) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            final XmlPullParser parser = mXmlContext.getParser();
            
            // The caller must already have advanced the shared parser onto the TrackingEvents
            // start tag; any other position throws.
            if (TextUtils.isEmpty(parser.getName())
                    || !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                    || !parser.getName().equals("TrackingEvents")
                    || parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }
            
            // Entries that are equal under Tracking's equals and hashCode collapse into one, and
            // the returned array follows set order rather than document order.
            Set<Tracking> trackingEventList = new HashSet<Tracking>();
            boolean done = false;
            
            // The loop starts on the TrackingEvents start tag itself, which falls through the
            // START_TAG case without matching Tracking and is then advanced past.
            int xmlEventType = parser.getEventType();
            while (done == false) {
                switch (xmlEventType) {
                case XmlPullParser.START_TAG:
                    /* TrackingEvents -> Tracking */
                    if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                        // Elements in another namespace are only logged; the loop still walks into
                        // their children.
                        Log.d(TAG, "Not matched with the namespace of top element: " + parser.getName());
                    }  else {
                        if (parser.getName().equals("Tracking")) {
                            // When it reads the URI, parseTracking leaves the parser on the
                            // Tracking end tag, so the next() below continues after that element.
                            Tracking trackingEvent = parseTracking(parser);
                            if (trackingEvent != null) {
                                trackingEventList.add(trackingEvent);
                            }
                        }
                    }
                    break;
                    
                case XmlPullParser.END_TAG:
                    // Only the TrackingEvents end tag stops the loop; the end tags of Tracking and
                    // other children are passed over.
                    if (parser.getName().equals("TrackingEvents")) {
                        done = true;
                    }
                    break;
                    
                default:
                    break;
                }
                
                // Not advancing once done leaves the parser on the TrackingEvents end tag for the
                // caller.
                if (!done) {
                    xmlEventType = parser.next();
                }
            }
            
            // An empty set yields null rather than an empty array, so callers must handle null.
            return (trackingEventList != null && trackingEventList.size() > 0)
                       ? trackingEventList.toArray(new Tracking[0]) : null;
            
        } catch (final XmlPullParserException wrapped) {
            throw new VideoAdsException(wrapped);
        } catch (final IOException wrapped) {
            throw new VideoAdsException(wrapped);
        }
    }
    
    /**
     * Returns null for a missing or unsupported event, a blank URI, a URI that URI.create rejects,
     * or a Progress event whose offset is missing or negative.
     */
    private Tracking parseTracking(final XmlPullParser parser) throws XmlPullParserException, IOException {
        
        Map<String, String> attrMap = new HashMap<String, String>();
        Tracking rtn = null;
        
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            attrMap.put(attributeName, attributeValue);
        }

        // Whatever fromString returns for an absent event attribute, both null and Unknown are
        // rejected below.
        Tracking.Event eventType = Tracking.Event.fromString(attrMap.get("event"));

        if (eventType == null || eventType == Tracking.Event.Unknown) {
            Log.w(TAG, "Event is null or Event=\"" + attrMap.get("event") + "\" was not supported");
            return null;
        }

        // nextText must be called on a start tag and moves the parser to the matching end tag;
        // trimming drops surrounding whitespace, such as newlines around the URI text.
        String uri = parser.nextText().trim();
        if (TextUtils.isEmpty(uri)) {
            Log.w(TAG, "Empty uri was found for event=" + eventType.name());
            return null;
        }
        
        // URI.create serves only as a syntax check; the trimmed string, not the URI object, is
        // stored.
        try {
            // validation
            URI.create(uri);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Tracking[" + eventType.name() + "] uri was ignored: " + uri);
            return null;
        }

        // create instance of Tracking
        switch (eventType) {
        // Quartile events carry no offset.
        case Midpoint:
        case FirstQuartile:
        case ThirdQuartile:
            rtn = new ProgressTracking(eventType, uri);
            break;
            
        case Progress:
            // Progress needs an offset attribute; a negative result from
            // getOffsetMilliSecondFromString counts as invalid while zero is accepted, and each
            // break on failure leaves rtn null.
            String offsetString = attrMap.get("offset");
            if (TextUtils.isEmpty(offsetString)) {
                Log.w(TAG, "Empty or no offset for Progress: uri=" + uri);
                break;
            }
            int offset = ParserUtils.getOffsetMilliSecondFromString(offsetString);
            if (0 > offset) {
                Log.w(TAG, "Invalid offset for Progress: offset=" + offsetString + ", uri=" + uri);
                break;
            }
            rtn = new ProgressTracking(eventType, uri, offset);
            break;
            
        default:
            // Every other supported event becomes a plain Tracking.
            rtn = new Tracking(eventType, uri);
            break;
        }

        return rtn;
    }
}
