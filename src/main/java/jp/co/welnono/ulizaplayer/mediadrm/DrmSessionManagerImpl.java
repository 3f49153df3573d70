/*
 * Adapts a MediaDrmCryptoSession to ExoPlayer's DrmSessionManager and DrmSession contracts by
 * delegation. acquireSession returns this same object, and the state, MediaCrypto, DRM properties
 * and event listener are all read from or passed to the wrapped session. The wrapped session is
 * opened and given keys elsewhere; this class only reports on it and tears it down through
 * closeSession. releaseSession only logs, so the player releasing its session leaves the DRM
 * session open until closeSession is called.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.util.Util;

import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * MediaDrm API 対応用DrmSessionManager
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DrmSessionManagerImpl extends DrmSessionManager2 {
    private static final String TAG = DrmSessionManagerImpl.class.getSimpleName();

    /**
     * Shared with the code that opens the session and loads keys, so every state or crypto read
     * here reflects whatever that code last did.
     */
    private final MediaDrmCryptoSession mediaDrmCryptoSession;

    private Exception lastException;

    public DrmSessionManagerImpl(MediaDrmCryptoSession mediaDrmCryptoSession) {
        this.mediaDrmCryptoSession = mediaDrmCryptoSession;
    }

    @Override
    public final int getState() {
        return mediaDrmCryptoSession.state;
    }

    @Override
    public final FrameworkMediaCrypto getMediaCrypto() {
        // Only the two open states are accepted. In STATE_OPENED the returned crypto can still be
        // null if initCryptoSession has not yet run on the wrapped session.
        final int internalState = mediaDrmCryptoSession.state;
        if (internalState != MediaDrmCryptoSession.STATE_OPENED && internalState != MediaDrmCryptoSession.STATE_OPENED_WITH_KEYS) {
            throw new IllegalStateException();
        }
        return mediaDrmCryptoSession.mediaCrypto;
    }

    @Override
    public final DrmSession.DrmSessionException getError() {
        return (DrmSession.DrmSessionException) lastException;
    }

    @Override
    public Map<String, String> queryKeyStatus() {
        return null;
    }

    @Override
    public byte[] getOfflineLicenseKeySetId() {
        return new byte[0];
    }

    public final String getPropertyString(String key) {
        return mediaDrmCryptoSession.frameworkMediaDrm.getPropertyString(key);
    }

    public final void setPropertyString(String key, String value) {
        mediaDrmCryptoSession.frameworkMediaDrm.setPropertyString(key, value);
    }

    public final byte[] getPropertyByteArray(String key) {
        return mediaDrmCryptoSession.frameworkMediaDrm.getPropertyByteArray(key);
    }

    public final void setPropertyByteArray(String key, byte[] value) {
        mediaDrmCryptoSession.frameworkMediaDrm.setPropertyByteArray(key, value);
    }

    @Override
    public void closeSession() {
        Log.enter(TAG, "closeSession", "");

        // A repeated call finds STATE_CLOSED and returns here without touching the wrapped
        // session.
        if (mediaDrmCryptoSession.state == MediaDrmCryptoSession.STATE_CLOSED) {
            Log.d(TAG, "Session has been closed already");
            return;
        }
        lastException = null;

        mediaDrmCryptoSession.closeSession();
    }

    @Override
    public void setEventListener(ExoMediaDrm.OnEventListener<FrameworkMediaCrypto> listener) {
        mediaDrmCryptoSession.frameworkMediaDrm.setOnEventListener(listener);
    }

    @Override
    public boolean canAcquireSession(DrmInitData drmInitData) {
        Log.enter(TAG, "canAcquireSession");

        // Support requires Widevine scheme data. A null or cenc type is accepted on any SDK, and
        // any unlisted type is also accepted. cbc1, cbcs and cens need SDK 24 or later; for
        // example, a cbcs stream on SDK 23 returns false.
        boolean drmSessionManagerSupported = true;
        DrmInitData.SchemeData schemeData = drmInitData.get(DashDrmConstants.WIDEVINE_UUID);
        if (schemeData == null) {
            drmSessionManagerSupported = false;
        } else {
            String schemeType = schemeData.type;
            if (schemeType != null && !"cenc".equals(schemeType)) {
                if (("cbc1".equals(schemeType) || "cbcs".equals(schemeType) || "cens".equals(schemeType)) && Util.SDK_INT < 24) {
                    drmSessionManagerSupported = false;
                }
            }
        }
        return drmSessionManagerSupported;
    }

    @Override
    public DrmSession acquireSession(Looper looper, DrmInitData drmInitData) {
        Log.enter(TAG, "open", "");

        // The manager is its own session, so each call returns the same object and opens nothing
        // new.
        return this;
    }

    @Override
    public void releaseSession(DrmSession session) {
        Log.enter(TAG, "close", "");
    }
}
