/*
 * Stand-in for ExoPlayer 2.6's DrmSessionManager, part of the ExoPlayer stand-in (a player
 * engine): the stand-in player acquires a session from it for protected media.
 */
package com.google.android.exoplayer2.drm;

import android.os.Looper;

public interface DrmSessionManager<T extends ExoMediaCrypto> {
    boolean canAcquireSession(DrmInitData drmInitData);

    DrmSession<T> acquireSession(Looper playbackLooper, DrmInitData drmInitData);

    void releaseSession(DrmSession<T> drmSession);
}
