/*
 * Stand-in for ExoPlayer 2.6's Id3Decoder, part of the ExoPlayer stand-in (a player engine):
 * decodes the text frames (T***, TXXX) of an ID3v2.3/2.4 tag; other frames are skipped.
 */
package com.google.android.exoplayer2.metadata.id3;

import com.google.android.exoplayer2.metadata.Metadata;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class Id3Decoder {
    public static final int ID3_HEADER_LENGTH = 10;

    /** Returns the whole tag length (header included) if data starts with an ID3v2 tag, else 0. */
    public static int tagLength(byte[] data) {
        // Only ID3v2 text frames are read here: every other frame is skipped and frame flags and
        // unsynchronization are not applied. ExoPlayer's Id3Decoder also decodes comment, private,
        // picture and URL frames and undoes unsynchronization.
        if (data.length < ID3_HEADER_LENGTH || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        return ID3_HEADER_LENGTH + syncSafe(data, 6);
    }

    /** Decodes the tag at the start of data; returns null when there is no tag or no text frame. */
    public Metadata decode(byte[] data, int size) {
        int end = Math.min(size, tagLength(data));
        if (end == 0) {
            return null;
        }
        int majorVersion = data[3];
        int position = ID3_HEADER_LENGTH;
        if ((data[5] & 0x40) != 0) {
            position += majorVersion == 4 ? syncSafe(data, position) : 4 + readInt(data, position);
        }
        List<Id3Frame> frames = new ArrayList<>();
        while (position + 10 <= end && data[position] != 0) {
            String id = new String(data, position, 4, Charset.forName("ISO-8859-1"));
            int frameSize = majorVersion == 4 ? syncSafe(data, position + 4) : readInt(data, position + 4);
            int body = position + 10;
            if (frameSize < 0 || body + frameSize > end) {
                break;
            }
            if (id.charAt(0) == 'T' && frameSize > 0) {
                frames.add(decodeText(id, data, body, frameSize));
            }
            position = body + frameSize;
        }
        // Returns null when the tag has no text frame, whereas ExoPlayer's decoder returns a
        // Metadata even when it holds no frames.
        return frames.isEmpty() ? null : new Metadata(frames);
    }

    private static TextInformationFrame decodeText(String id, byte[] data, int offset, int length) {
        int encoding = data[offset];
        Charset charset = Charset.forName(encoding == 1 ? "UTF-16" : encoding == 2 ? "UTF-16BE"
                : encoding == 3 ? "UTF-8" : "ISO-8859-1");
        int terminatorLength = encoding == 1 || encoding == 2 ? 2 : 1;
        int start = offset + 1;
        int end = offset + length;
        String description = null;
        if ("TXXX".equals(id)) {
            int terminator = findTerminator(data, start, end, terminatorLength);
            description = new String(data, start, terminator - start, charset);
            start = Math.min(end, terminator + terminatorLength);
        }
        int valueEnd = findTerminator(data, start, end, terminatorLength);
        return new TextInformationFrame(id, description, new String(data, start, valueEnd - start, charset));
    }

    private static int findTerminator(byte[] data, int from, int end, int terminatorLength) {
        for (int i = from; i + terminatorLength <= end; i += terminatorLength) {
            if (data[i] == 0 && (terminatorLength == 1 || data[i + 1] == 0)) {
                return i;
            }
        }
        return end;
    }

    private static int syncSafe(byte[] data, int offset) {
        return ((data[offset] & 0x7F) << 21) | ((data[offset + 1] & 0x7F) << 14)
                | ((data[offset + 2] & 0x7F) << 7) | (data[offset + 3] & 0x7F);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }
}
