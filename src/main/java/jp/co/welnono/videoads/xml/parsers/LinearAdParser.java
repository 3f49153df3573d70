/*
 * Builds a single LinearAd from a Linear element by walking the shared pull parser from the Linear
 * start tag to its end tag. Skip offset, duration and ad parameters are read inline. MediaFiles
 * and TrackingEvents go to sub-parsers built on the same context, and VideoClicks goes to a local
 * loop. Each of these consumes the parser up to its own closing tag before control returns here.
 * Creative identifiers and the wrapper flag come from the caller through params, and the builder
 * collects everything until the Linear end tag triggers build.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URI;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.LinearAd;
import jp.co.welnono.videoads.MediaStream;
import jp.co.welnono.videoads.VideoAdsException;
import jp.co.welnono.videoads.tracking.Tracking;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinearAdParser extends ParserBase implements IParser<LinearAd> {
    private static final String TAG = LinearAdParser.class.getSimpleName();

    public LinearAdParser(IXmlContext vastDoc) throws VideoAdsException {
        super(vastDoc);
    }

    /**
     *
     * @param params [0] AdParser.CreativeParams (Optional), [2] Boolean wrapper flag (Optional)
     *
     * @return LinearAd instance or null
     * @throws VideoAdsException
     */
    @Override
    public LinearAd[] parse(Object... params) throws VideoAdsException {
        // Stays null unless the Linear end tag is reached; in that case null is returned instead
        // of an array.
        LinearAd linearAd = null;

        try {
            if (mXmlContext == null || mXmlContext.getParser() == null) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            XmlPullParser parser = mXmlContext.getParser();
            // The parser must be on the Linear start tag in the root namespace. The first loop
            // pass handles that same tag.
            if (TextUtils.isEmpty(parser.getName())
                    ||  !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                    ||  !parser.getName().equals("Linear")
                    ||  parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }

            LinearAd.Builder linearAdBuilder = new LinearAd.Builder();

            // set the CreativeInfomation parsed by AdParser
            if (params != null && params.length > 0 && params[0] instanceof AdParser.CreativeParams)
            {
                AdParser.CreativeParams cParams = (AdParser.CreativeParams)params[0];
                linearAdBuilder.setIdentifier(cParams.identifier);
                linearAdBuilder.setAdIdentifier(cParams.adIdentifier);
                linearAdBuilder.setSequence(cParams.sequence);
            }

            // params[1] is not read here. The wrapper flag stays false unless params[2] is a
            // Boolean, and it is handed to build at the end.
            Boolean isWrapper = false;
            if (params != null && params.length > 2 && params[2] instanceof Boolean) {
                isWrapper = (Boolean)params[2];
            }

            int eventType = parser.getEventType();
            boolean finish = false;

            while (!finish) {
                String attrValue, offsetValueString;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Elements outside the root namespace are skipped without reading their
                        // content here.
                        if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            break;
                        }
                        if (parser.getName().equals("Linear")) {
                            // Example: "00:00:05" gives 5000 ms. A value with no HH:MM:SS match,
                            // such as a percentage, gets -1 from ParserUtils, and that -1 is still
                            // passed to the builder.
                            attrValue = parser.getAttributeValue(null, "skipoffset");

                            if (!TextUtils.isEmpty(attrValue)) {
                                linearAdBuilder.setSkipOffset(ParserUtils.getOffsetMilliSecondFromString(attrValue));
                            }
                        } else if (parser.getName().equals("AdParameters")) {
                            // nextText moves the parser onto the AdParameters end tag, which the
                            // END_TAG case ignores because it only reacts to Linear.
                            linearAdBuilder.setAdParameters(parser.nextText().trim());
                        } else if (parser.getName().equals("Duration")) {
                            // Example: "01:02:03" becomes (3600 + 120 + 3) * 1000 = 3723000 ms.
                            // Any digits after the seconds, such as ".500", are ignored because
                            // ParserUtils uses find().
                            offsetValueString = parser.nextText().trim();
                            linearAdBuilder.setDuration(ParserUtils.getOffsetMilliSecondFromString(offsetValueString));
                        } else if (parser.getName().equals("MediaFiles")) {
                            // The sub-parser reads from the same parser instance held by
                            // mXmlContext and stops on the MediaFiles end tag. The next() call
                            // below then moves past that tag.
                            parseMediaFilesNode(parser, linearAdBuilder);
                        } else if (parser.getName().equals("TrackingEvents")) {
                            parseTrackingEventsNode(parser, linearAdBuilder);
                        } else if (parser.getName().equals("VideoClicks")) {
                            parserVideoClicksNode(parser, linearAdBuilder);
                        } else if (parser.getName().equals("Icons")) {
                            // Icons are not parsed
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("Linear")) {
                            // The loop stops on the Linear end tag without advancing past it,
                            // which leaves the caller positioned there.
                            linearAd = linearAdBuilder.build(isWrapper);
                            finish = true;
                        }
                        break;
                }

                if (!finish) eventType = parser.next();
            }
        } catch (XmlPullParserException ex) {
            throw new VideoAdsException(ex);
        } catch (IOException ex) {
            throw new VideoAdsException(ex);
        }

        return (linearAd != null) ? new LinearAd[] { linearAd } : null;
    }

    /**
     * Appends each parsed stream to the builder. A null result from MediaFilesParser, meaning no
     * usable MediaFile, adds nothing.
     */
    private void parseMediaFilesNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
        MediaFilesParser mfParser = new MediaFilesParser(mXmlContext);
        MediaStream[] mediaFiles = mfParser.parse(parser);
        if (mediaFiles != null) {
            for (MediaStream mediaFile : mediaFiles) {
                builder.addMediaStream(mediaFile);
            }
        }
    }

    /**
     * Appends each tracking entry from TrackingEvnetsParser to the builder. A null result adds
     * nothing.
     */
    private void parseTrackingEventsNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
        TrackingEvnetsParser trackingEvnetsParser = new TrackingEvnetsParser(mXmlContext);
        Tracking[] trackingEvents = trackingEvnetsParser.parse(parser);
        if (trackingEvents != null) {
            for (Tracking event : trackingEvents) {
                builder.addTracking(event);
            }
        }
    }

    /**
     * Runs from the VideoClicks start tag to its end tag. Each ClickThrough, ClickTracking and
     * CustomClick text is checked with URI.create. Text that fails is logged and skipped; text
     * that passes is stored as the original string, not as the URI.
     */
    private void parserVideoClicksNode(XmlPullParser parser, LinearAd.Builder builder) throws VideoAdsException {
        try {

            int eventType = parser.getEventType();
            boolean finish = false;
            String text;
            while (!finish) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            break;
                        }
                        if (parser.getName().equals("ClickThrough")) {
                            text = parser.nextText().trim();
                            try {
                                URI clickThroughUri = URI.create(text);
                                builder.setClickThroughUri(text);
                            } catch (IllegalArgumentException ex) {
                                Log.w(TAG, "ClickThrough was ignored: " + text);
                            }

                        } else if (parser.getName().equals("ClickTracking")) {
                            text = parser.nextText().trim();
                            try {
                                URI clickTrackingUri = URI.create(text);
                                // ClickTracking and CustomClick become Tracking entries with their
                                // own event types, added alongside those from TrackingEvents.
                                builder.addTracking(new Tracking(Tracking.Event.LinearVideoClickTracking, text));
                            } catch (IllegalArgumentException ex) {
                                Log.w(TAG, "ClickTracking was ignored: " + text);
                            }
                        } else if (parser.getName().equals("CustomClick")) {
                            text = parser.nextText().trim();
                            try {
                                URI customClickUri = URI.create(text);
                                builder.addTracking(new Tracking(Tracking.Event.LinearVideoCustomClick, text));
                            } catch (IllegalArgumentException ex) {
                                Log.w(TAG, "CustomClick was ignored: " + text);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("VideoClicks")) {
                            finish = true;
                        }
                        break;
                }

                if (!finish) eventType = parser.next();
            }
        } catch (XmlPullParserException ex) {
            throw new VideoAdsException(ex);
        } catch (IOException ex) {
            throw new VideoAdsException(ex);
        }
    }
}
