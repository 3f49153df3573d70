/*
 * Stand-in for ExoPlayer 2.6's DrmSession, part of the ExoPlayer stand-in (a player engine).
 */
package com.google.android.exoplayer2.drm;

import java.util.Map;

public interface DrmSession<T extends ExoMediaCrypto> {
    int STATE_RELEASED = 0;
    int STATE_ERROR = 1;
    int STATE_OPENING = 2;
    int STATE_OPENED = 3;
    int STATE_OPENED_WITH_KEYS = 4;

    class DrmSessionException extends Exception {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }

    int getState();

    T getMediaCrypto();

    DrmSessionException getError();

    Map<String, String> queryKeyStatus();

    byte[] getOfflineLicenseKeySetId();
}
