/*
 * Stand-in for ExoPlayer 2.6's DrmInitData, part of the ExoPlayer stand-in (a player engine): the
 * DRM scheme data of a track, as the DASH manifest parser reads it.
 */
package com.google.android.exoplayer2.drm;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class DrmInitData {

    public static final class SchemeData {
        public final UUID uuid;
        public final String type;
        public final String mimeType;
        public final byte[] data;

        public SchemeData(UUID uuid, String type, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.type = type;
            this.mimeType = mimeType;
            this.data = data;
        }

        public boolean matches(UUID schemeUuid) {
            return uuid.equals(schemeUuid);
        }
    }

    private final List<SchemeData> schemeDatas;
    public final int schemeDataCount;

    public DrmInitData(SchemeData... schemeDatas) {
        this(Arrays.asList(schemeDatas));
    }

    public DrmInitData(List<SchemeData> schemeDatas) {
        this.schemeDatas = schemeDatas;
        this.schemeDataCount = schemeDatas.size();
    }

    /** Returns the first scheme data for the given scheme, or null. */
    public SchemeData get(UUID uuid) {
        for (SchemeData schemeData : schemeDatas) {
            if (schemeData.matches(uuid)) {
                return schemeData;
            }
        }
        return null;
    }

    public SchemeData get(int index) {
        return schemeDatas.get(index);
    }
}
