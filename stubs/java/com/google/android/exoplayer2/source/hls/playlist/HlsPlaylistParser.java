/*
 * Stand-in for ExoPlayer 2.6's HlsPlaylistParser, part of the ExoPlayer stand-in (a player engine):
 * parses master playlists (EXT-X-STREAM-INF) and media playlists (EXTINF, EXT-X-TARGETDURATION,
 * EXT-X-MEDIA-SEQUENCE, EXT-X-KEY, EXT-X-ENDLIST) as RFC 8216 describes.
 */
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the whole stream as UTF-8 lines, decides between master and media by the first tag that
 * tells them apart, and builds the playlist only from the tags named in the header comment; any
 * other tag is skipped. ExoPlayer also reads EXT-X-MEDIA renditions into the master playlist, and
 * EXT-X-BYTERANGE, EXT-X-DISCONTINUITY and EXT-X-MAP into the media playlist's segments.
 */
public final class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        List<String> lines = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        if (lines.isEmpty() || !lines.get(0).replace("\uFEFF", "").startsWith("#EXTM3U")) {
            throw new ParserException("Input does not start with the #EXTM3U header.");
        }
        for (String l : lines) {
            if (l.startsWith("#EXT-X-STREAM-INF")) {
                return parseMaster(uri.toString(), lines);
            }
            if (l.startsWith("#EXTINF") || l.startsWith("#EXT-X-TARGETDURATION")) {
                break;
            }
        }
        return parseMedia(uri.toString(), lines);
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) throws ParserException {
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (!line.startsWith("#") && streamInf != null) {
                int width = Format.NO_VALUE;
                int height = Format.NO_VALUE;
                String resolution = streamInf.get("RESOLUTION");
                if (resolution != null) {
                    String[] size = resolution.split("x");
                    width = parseInt(size[0]);
                    height = size.length > 1 ? parseInt(size[1]) : Format.NO_VALUE;
                }
                String bandwidth = streamInf.get("BANDWIDTH");
                Format format = new Format(Integer.toString(variants.size()), "application/x-mpegURL",
                        streamInf.get("CODECS"), bandwidth == null ? Format.NO_VALUE : parseInt(bandwidth),
                        width, height, null);
                variants.add(new HlsMasterPlaylist.HlsUrl(line, format));
                streamInf = null;
            }
        }
        return new HlsMasterPlaylist(baseUri, variants);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) throws ParserException {
        long mediaSequence = 0;
        long targetDurationUs = 0;
        boolean hasEndTag = false;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        long segmentDurationUs = 0;
        long startTimeUs = 0;
        String keyUri = null;
        String keyIv = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDurationUs = parseInt(value(line)) * 1000000L;
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Long.parseLong(value(line));
            } else if (line.startsWith("#EXTINF:")) {
                String duration = value(line);
                int comma = duration.indexOf(',');
                segmentDurationUs = (long) (parseDouble(comma >= 0 ? duration.substring(0, comma) : duration) * 1000000);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> key = attributes(line);
                if ("NONE".equals(key.get("METHOD"))) {
                    keyUri = null;
                    keyIv = null;
                } else {
                    keyUri = key.get("URI");
                    keyIv = key.get("IV");
                }
            } else if (line.equals("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationUs, startTimeUs, keyUri,
                        keyIv, mediaSequence + segments.size()));
                startTimeUs += segmentDurationUs;
                segmentDurationUs = 0;
            }
        }
        return new HlsMediaPlaylist(baseUri, mediaSequence, targetDurationUs, hasEndTag, segments);
    }

    private static String value(String line) {
        return line.substring(line.indexOf(':') + 1).trim();
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(value(line));
        while (matcher.find()) {
            String value = matcher.group(2);
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    private static int parseInt(String value) throws ParserException {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new ParserException(e);
        }
    }

    private static double parseDouble(String value) throws ParserException {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            throw new ParserException(e);
        }
    }
}
