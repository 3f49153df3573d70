/*
 * Stand-in for ExoPlayer 2.6's DashManifestParser, part of the ExoPlayer stand-in (a player
 * engine): reads an MPD (ISO/IEC 23009-1) with its periods, adaptation sets, representations,
 * BaseURLs (resolved level by level), SegmentBase index ranges and ContentProtection elements
 * (scheme UUID, cenc:pssh data, and the scheme type from the mp4protection descriptor).
 */
package com.google.android.exoplayer2.source.dash.manifest;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.UriUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DashManifestParser implements ParsingLoadable.Parser<DashManifest> {
    private static final Pattern XS_DURATION = Pattern.compile(
            "^(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?$");

    @Override
    public DashManifest parse(Uri uri, InputStream inputStream) throws IOException {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(inputStream, null);
            if (xpp.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
                throw new ParserException("inputStream does not contain a valid media presentation description");
            }
            return parseMpd(xpp, uri.toString());
        } catch (XmlPullParserException e) {
            throw new ParserException(e);
        }
    }

    private DashManifest parseMpd(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
        long duration = parseDuration(xpp.getAttributeValue(null, "mediaPresentationDuration"));
        long timeShiftBufferDepth = parseDuration(xpp.getAttributeValue(null, "timeShiftBufferDepth"));
        long presentationDelay = parseDuration(xpp.getAttributeValue(null, "suggestedPresentationDelay"));
        List<Period> periods = new ArrayList<>();
        long nextStartMs = 0;
        while (next(xpp, "MPD")) {
            if ("BaseURL".equals(xpp.getName())) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if ("Period".equals(xpp.getName())) {
                long start = parseDuration(xpp.getAttributeValue(null, "start"));
                if (start == C.TIME_UNSET) {
                    start = nextStartMs;
                }
                long periodDuration = parseDuration(xpp.getAttributeValue(null, "duration"));
                nextStartMs = periodDuration == C.TIME_UNSET ? start : start + periodDuration;
                periods.add(parsePeriod(xpp, baseUrl, start));
            }
        }
        return new DashManifest(duration, dynamic, timeShiftBufferDepth, presentationDelay, periods);
    }

    private Period parsePeriod(XmlPullParser xpp, String baseUrl, long startMs) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        List<AdaptationSet> adaptationSets = new ArrayList<>();
        while (next(xpp, "Period")) {
            if ("BaseURL".equals(xpp.getName())) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if ("AdaptationSet".equals(xpp.getName())) {
                adaptationSets.add(parseAdaptationSet(xpp, baseUrl));
            }
        }
        return new Period(id, startMs, adaptationSets);
    }

    private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
        int id = parseInt(xpp.getAttributeValue(null, "id"), -1);
        String mimeType = xpp.getAttributeValue(null, "mimeType");
        String contentType = xpp.getAttributeValue(null, "contentType");
        String codecs = xpp.getAttributeValue(null, "codecs");
        int width = parseInt(xpp.getAttributeValue(null, "width"), Format.NO_VALUE);
        int height = parseInt(xpp.getAttributeValue(null, "height"), Format.NO_VALUE);
        String[] schemeType = new String[1];
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        List<Object[]> pending = new ArrayList<>();
        RangedUri indexUri = null;
        while (next(xpp, "AdaptationSet")) {
            String name = xpp.getName();
            if ("BaseURL".equals(name)) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if ("ContentProtection".equals(name)) {
                parseContentProtection(xpp, schemeType, schemeDatas);
            } else if ("SegmentBase".equals(name)) {
                indexUri = parseSegmentBase(xpp);
            } else if ("Representation".equals(name)) {
                pending.add(parseRepresentation(xpp, baseUrl, mimeType, codecs, width, height, indexUri, schemeType));
            }
        }
        List<Representation> representations = new ArrayList<>();
        int type = trackType(contentType, mimeType);
        for (Object[] r : pending) {
            @SuppressWarnings("unchecked")
            List<DrmInitData.SchemeData> all = new ArrayList<>((List<DrmInitData.SchemeData>) r[3]);
            all.addAll(schemeDatas);
            List<DrmInitData.SchemeData> typed = new ArrayList<>();
            for (DrmInitData.SchemeData data : all) {
                typed.add(new DrmInitData.SchemeData(data.uuid, schemeType[0], data.mimeType, data.data));
            }
            Format format = (Format) r[0];
            if (type == C.TRACK_TYPE_UNKNOWN) {
                type = trackType(null, format.containerMimeType);
            }
            representations.add(new Representation(new Format(format.id, format.containerMimeType,
                    format.codecs, format.bitrate, format.width, format.height,
                    typed.isEmpty() ? null : new DrmInitData(typed)), (String) r[1], (RangedUri) r[2]));
        }
        return new AdaptationSet(id, type, representations);
    }

    private Object[] parseRepresentation(XmlPullParser xpp, String baseUrl, String mimeType, String codecs,
            int width, int height, RangedUri indexUri, String[] schemeType) throws XmlPullParserException, IOException {
        String id = xpp.getAttributeValue(null, "id");
        int bandwidth = parseInt(xpp.getAttributeValue(null, "bandwidth"), Format.NO_VALUE);
        mimeType = attribute(xpp, "mimeType", mimeType);
        codecs = attribute(xpp, "codecs", codecs);
        width = parseInt(xpp.getAttributeValue(null, "width"), width);
        height = parseInt(xpp.getAttributeValue(null, "height"), height);
        List<DrmInitData.SchemeData> schemeDatas = new ArrayList<>();
        while (next(xpp, "Representation")) {
            String name = xpp.getName();
            if ("BaseURL".equals(name)) {
                baseUrl = UriUtil.resolve(baseUrl, xpp.nextText().trim());
            } else if ("ContentProtection".equals(name)) {
                parseContentProtection(xpp, schemeType, schemeDatas);
            } else if ("SegmentBase".equals(name)) {
                indexUri = parseSegmentBase(xpp);
            }
        }
        Format format = new Format(id, mimeType, codecs, bandwidth, width, height, null);
        return new Object[] {format, baseUrl, indexUri, schemeDatas};
    }

    private RangedUri parseSegmentBase(XmlPullParser xpp) {
        String indexRange = xpp.getAttributeValue(null, "indexRange");
        if (indexRange == null) {
            return null;
        }
        String[] range = indexRange.split("-");
        long start = Long.parseLong(range[0].trim());
        return new RangedUri(null, start, Long.parseLong(range[1].trim()) - start + 1);
    }

    private void parseContentProtection(XmlPullParser xpp, String[] schemeType,
            List<DrmInitData.SchemeData> schemeDatas) throws XmlPullParserException, IOException {
        String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
        UUID uuid = null;
        if (schemeIdUri != null) {
            schemeIdUri = schemeIdUri.toLowerCase(Locale.US);
            if ("urn:mpeg:dash:mp4protection:2011".equals(schemeIdUri)) {
                schemeType[0] = xpp.getAttributeValue(null, "value");
            } else if (schemeIdUri.startsWith("urn:uuid:")) {
                uuid = UUID.fromString(schemeIdUri.substring("urn:uuid:".length()));
            }
        }
        byte[] data = null;
        while (next(xpp, "ContentProtection")) {
            if ("cenc:pssh".equals(xpp.getName())) {
                data = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
            }
        }
        if (uuid != null) {
            schemeDatas.add(new DrmInitData.SchemeData(uuid, null, "video/mp4", data));
        }
    }

    /** Moves to the next start tag inside the element; returns false at the element's end tag. */
    private static boolean next(XmlPullParser xpp, String element) throws XmlPullParserException, IOException {
        while (true) {
            int event = xpp.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new ParserException("Unexpected end of the MPD inside " + element);
            }
            if (event == XmlPullParser.END_TAG && element.equals(xpp.getName())) {
                return false;
            }
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
    }

    private static int trackType(String contentType, String mimeType) {
        String type = contentType != null ? contentType : mimeType;
        if (type == null) {
            return C.TRACK_TYPE_UNKNOWN;
        } else if (type.startsWith("video")) {
            return C.TRACK_TYPE_VIDEO;
        } else if (type.startsWith("audio")) {
            return C.TRACK_TYPE_AUDIO;
        } else if (type.startsWith("text") || type.startsWith("application/ttml") || type.startsWith("application/mp4")) {
            return C.TRACK_TYPE_TEXT;
        }
        return C.TRACK_TYPE_UNKNOWN;
    }

    private static String attribute(XmlPullParser xpp, String name, String defaultValue) {
        String value = xpp.getAttributeValue(null, name);
        return value == null ? defaultValue : value;
    }

    private static int parseInt(String value, int defaultValue) {
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    /** Parses an xs:duration into milliseconds; C.TIME_UNSET when absent. */
    static long parseDuration(String value) throws ParserException {
        if (value == null) {
            return C.TIME_UNSET;
        }
        Matcher matcher = XS_DURATION.matcher(value.trim());
        if (!matcher.matches()) {
            throw new ParserException("Invalid xs:duration: " + value);
        }
        double seconds = 0;
        double[] unit = {0, 31556908.8, 2629739.52, 86400, 3600, 60, 1};
        for (int group = 2; group <= 7; group++) {
            if (matcher.group(group) != null) {
                seconds += Double.parseDouble(matcher.group(group)) * unit[group - 1];
            }
        }
        long ms = (long) (seconds * 1000);
        return matcher.group(1) != null ? -ms : ms;
    }
}
