/*
 * Turns the MediaFile children of a MediaFiles element into MediaStream objects by walking the
 * shared pull parser from the MediaFiles start tag to its end tag. Each MediaFile's attributes and
 * URI text are fed to a MediaStream.Builder. A file whose URI or build step fails is logged and
 * left out, so the result holds only the streams that built.
 */
package jp.co.welnono.videoads.xml.parsers;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.MediaCodec;
import jp.co.welnono.videoads.MediaDelivery;
import jp.co.welnono.videoads.MediaFormat;
import jp.co.welnono.videoads.MediaStream;
import jp.co.welnono.videoads.VideoAdsException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFilesParser extends ParserBase implements IParser<MediaStream> {
    private static final String TAG = MediaFilesParser.class.getSimpleName();

    public MediaFilesParser(IXmlContext vastDoc) throws VideoAdsException {
        super(vastDoc);
    }

    /**
     * Returns the collected streams, or null when none survived. params are not read; the parser
     * comes from mXmlContext.
     */
    @Override
    public MediaStream[] parse(Object... params) throws VideoAdsException {
        Set<MediaStream> mediaStreamList = null;

        try {
            if (mXmlContext == null || mXmlContext.getParser() == null) {
                throw new VideoAdsException("VAST XML Context was not set or Parser was not initialized");
            }

            XmlPullParser parser = mXmlContext.getParser();
            if (TextUtils.isEmpty(parser.getName())
                    ||  !parser.getNamespace().equals(mXmlContext.getRootElementNamespace())
                    ||  !parser.getName().equals("MediaFiles")
                    ||  parser.getEventType() != XmlPullParser.START_TAG) {
                throw new VideoAdsException("Any parameters are illegal");
            }

            // The HashSet stores streams that are equal under MediaStream's equals and hashCode
            // only once. The returned array has no guaranteed document order.
            mediaStreamList = new HashSet<MediaStream>();
            int eventType = parser.getEventType();
            boolean finish = false;

            while (!finish) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (!parser.getNamespace().equals(mXmlContext.getRootElementNamespace())) {
                            // A start tag in another namespace is logged and skipped, but the loop
                            // still walks its content.
                            Log.d(TAG, "Not matched with the namespace of top element: " + parser.getName());
                            break;
                        }
                        if (parser.getName().equals("MediaFile")) {
                            MediaStream mediaFile = parseMediaFileNode(parser);
                            // parseMediaFileNode leaves the parser on the MediaFile end tag, which
                            // the END_TAG case ignores.
                            if (mediaFile != null) mediaStreamList.add(mediaFile);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("MediaFiles")) { finish = true; }
                        break;
                }

                if (!finish) eventType = parser.next();
            }

        } catch (XmlPullParserException ex) {
            throw new VideoAdsException(ex);
        } catch (IOException ex) {
            throw new VideoAdsException(ex);
        }

        // An empty set is reported as null rather than as an empty array.
        return ((mediaStreamList != null) && (mediaStreamList.size() > 0))
                ? (MediaStream[])mediaStreamList.toArray(new MediaStream[0])
                : null;
    }

    /**
     * Expects the parser on a MediaFile start tag and leaves it on the matching end tag after
     * reading the text. Returns null when the URI is rejected or the builder refuses the collected
     * values.
     */
    private MediaStream parseMediaFileNode(XmlPullParser parser) throws XmlPullParserException, IOException, VideoAdsException {
        MediaStream.Builder msBuilder = new MediaStream.Builder();

        // Unknown attributes are ignored. A non-numeric width, height or bitrate is logged
        // and that attribute is ignored.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attrName = parser.getAttributeName(i);
            String attrValue = parser.getAttributeValue(i);
            try {
            // Example: width="abc" makes parseInt throw NumberFormatException. Only that attribute
            // is logged and dropped, and the loop moves on to the next one.
            if (attrName.equals("delivery")){
                msBuilder.setDeliveryType(MediaDelivery.fromString(attrValue));
            } else if (attrName.equals("type")) {
                msBuilder.setMediaFormat(MediaFormat.fromString(attrValue));
            } else if (attrName.equals("width")) {
                msBuilder.setWidth(Integer.parseInt(attrValue));
            } else if (attrName.equals("height")) {
                msBuilder.setHeight(Integer.parseInt(attrValue));
            } else if (attrName.equals("codec")) {
                msBuilder.setCodec(MediaCodec.fromString(attrValue));
            } else if (attrName.equals("id")) {
                msBuilder.setIdentifier(attrValue);
            } else if (attrName.equals("bitrate")) {
                msBuilder.setBitrate(Integer.parseInt(attrValue));
            } else if (attrName.equals("minBitrate")) {
                msBuilder.setMinBitrate(Integer.parseInt(attrValue));
            } else if (attrName.equals("maxBitrate")) {
                msBuilder.setMaxBitrate(Integer.parseInt(attrValue));
            } else if (attrName.equals("scalable")) {
                // parseBoolean yields true only for "true" in any letter case; any other value,
                // including "1", gives false.
                msBuilder.setScalable(Boolean.parseBoolean(attrValue));
            } else if (attrName.equals("maintainAspectRatio")) {
                msBuilder.setMaintainAspectRatio(Boolean.parseBoolean(attrValue));
            } else if (attrName.equals("apiFramework")) {
                msBuilder.setApiFramework(attrValue);
            }
            } catch (NumberFormatException ex) {
                Log.w(TAG, "Attribute was ignored: " + attrName + "=" + attrValue);
            }
        }

        // Text of MediaFile tag are URI of media stream
        String uriText = parser.nextText().trim();

        try {
            // if invalid URI, the parameter will be ignored
            Uri uri = Uri.parse(uriText);
            // The trimmed text is stored, not the parsed Uri.
            msBuilder.setUri(uriText);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Media File was ignored: " + uriText);
            // Returning here skips build, so the caller adds nothing for this MediaFile.
            return null;
        }

        // if invalid parameter usage is exist, will be occurred VideoAdsException
        // and return null as MediaFile object
        MediaStream mediaFile = null;
        try {
            // A VideoAdsException from build is logged and becomes a null result instead of
            // failing the whole MediaFiles element.
            mediaFile = msBuilder.build();
        } catch (VideoAdsException ex) {
            Log.e(TAG, "Illegal parameter was included in MediaFile Object");
        }

        return mediaFile;
    }
}
