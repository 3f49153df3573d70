/*
 * Part of the ExoPlayer stand-in (a player engine): the picture size that its video renderer
 * reports for an HLS segment, read as ITU-T H.264 7.3.2.1.1 describes from the sequence parameter
 * set (SPS) in the segment's MPEG-TS packets. Used when no master playlist gave a RESOLUTION.
 */
package com.google.android.exoplayer2.source.hls;

import java.io.ByteArrayOutputStream;

final class H264VideoSize {

    private final byte[] rbsp;
    private int bit;

    private H264VideoSize(byte[] rbsp) {
        this.rbsp = rbsp;
    }

    /** Returns {width, height} of the first SPS in the transport stream, or null when it has none. */
    static int[] read(byte[] ts) {
        ByteArrayOutputStream payloads = new ByteArrayOutputStream();
        for (int p = 0; p + 188 <= ts.length && ts[p] == 0x47; p += 188) {
            int control = (ts[p + 3] >> 4) & 3;
            int start = p + 4 + ((control & 2) != 0 ? 1 + (ts[p + 4] & 0xff) : 0);
            if ((control & 1) != 0 && start < p + 188) {
                payloads.write(ts, start, p + 188 - start);
            }
        }
        byte[] es = payloads.toByteArray();
        for (int i = 0; i + 4 < es.length; i++) {
            if (es[i] == 0 && es[i + 1] == 0 && es[i + 2] == 1 && (es[i + 3] & 0x1f) == 7) {
                ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
                for (int j = i + 4, zeros = 0; j < es.length; j++) {
                    if (zeros >= 2 && es[j] == 3) {
                        zeros = 0;
                        continue;
                    }
                    if (zeros >= 2 && (es[j] & 0xff) <= 1) {
                        break;
                    }
                    zeros = es[j] == 0 ? zeros + 1 : 0;
                    rbsp.write(es[j]);
                }
                return new H264VideoSize(rbsp.toByteArray()).parse();
            }
        }
        return null;
    }

    private int[] parse() {
        int profile = bits(8);
        bits(16);
        ue();
        int chromaFormat = 1;
        if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44
                || profile == 83 || profile == 86 || profile == 118 || profile == 128) {
            chromaFormat = ue();
            if (chromaFormat == 3) {
                bits(1);
            }
            ue();
            ue();
            bits(1);
            if (bits(1) == 1) {
                for (int i = 0; i < (chromaFormat == 3 ? 12 : 8); i++) {
                    if (bits(1) == 1) {
                        for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                            next = (last + se() + 256) % 256;
                            last = next == 0 ? last : next;
                        }
                    }
                }
            }
        }
        ue();
        int pocType = ue();
        if (pocType == 0) {
            ue();
        } else if (pocType == 1) {
            bits(1);
            se();
            se();
            for (int i = ue(); i > 0; i--) {
                se();
            }
        }
        ue();
        bits(1);
        int widthInMbs = ue() + 1;
        int heightInMapUnits = ue() + 1;
        int frameMbsOnly = bits(1);
        if (frameMbsOnly == 0) {
            bits(1);
        }
        bits(1);
        int width = widthInMbs * 16;
        int height = (2 - frameMbsOnly) * heightInMapUnits * 16;
        if (bits(1) == 1) {
            int cropX = chromaFormat == 1 || chromaFormat == 2 ? 2 : 1;
            int cropY = (chromaFormat == 1 ? 2 : 1) * (2 - frameMbsOnly);
            width -= (ue() + ue()) * cropX;
            height -= (ue() + ue()) * cropY;
        }
        return new int[] {width, height};
    }

    private int bits(int n) {
        int value = 0;
        for (int i = 0; i < n; i++, bit++) {
            int b = bit / 8 < rbsp.length ? (rbsp[bit / 8] >> (7 - bit % 8)) & 1 : 0;
            value = (value << 1) | b;
        }
        return value;
    }

    private int ue() {
        int zeros = 0;
        while (bits(1) == 0 && zeros < 32) {
            zeros++;
        }
        return (1 << zeros) - 1 + bits(zeros);
    }

    private int se() {
        int code = ue();
        return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
    }
}
