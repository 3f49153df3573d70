/*
 * Stand-in for ExoPlayer 2.6's PsshAtomUtil, part of the ExoPlayer stand-in (a player engine):
 * builds and reads PSSH boxes (ISO/IEC 23001-7, version 0 and 1).
 */
package com.google.android.exoplayer2.extractor.mp4;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class PsshAtomUtil {
    private static final int TYPE_PSSH = 0x70737368;

    private PsshAtomUtil() {
    }

    /** Builds a version 0 PSSH box holding data for the given system. */
    public static byte[] buildPsshAtom(UUID systemId, byte[] data) {
        int dataLength = data != null ? data.length : 0;
        ByteBuffer box = ByteBuffer.allocate(32 + dataLength);
        box.putInt(32 + dataLength);
        box.putInt(TYPE_PSSH);
        box.putInt(0);
        box.putLong(systemId.getMostSignificantBits());
        box.putLong(systemId.getLeastSignificantBits());
        box.putInt(dataLength);
        if (dataLength > 0) {
            box.put(data);
        }
        return box.array();
    }

    /** Returns the system id of a PSSH box, or null if the data is no well-formed PSSH box. */
    public static UUID parseUuid(byte[] atom) {
        Object[] parsed = parse(atom);
        return parsed == null ? null : (UUID) parsed[0];
    }

    /** Returns the system-specific data of a PSSH box for the given system, or null. */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        Object[] parsed = parse(atom);
        if (parsed == null || (uuid != null && !uuid.equals(parsed[0]))) {
            return null;
        }
        return (byte[]) parsed[1];
    }

    private static Object[] parse(byte[] atom) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ByteBuffer box = ByteBuffer.wrap(atom);
        if (box.getInt() != atom.length || box.getInt() != TYPE_PSSH) {
            return null;
        }
        int version = (box.getInt() >> 24) & 0xFF;
        if (version > 1) {
            return null;
        }
        UUID systemId = new UUID(box.getLong(), box.getLong());
        if (version == 1) {
            int keyIdCount = box.getInt();
            if (keyIdCount < 0 || box.remaining() < keyIdCount * 16L + 4) {
                return null;
            }
            box.position(box.position() + 16 * keyIdCount);
        }
        int dataSize = box.getInt();
        if (dataSize != box.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        box.get(data);
        return new Object[] {systemId, data};
    }
}
