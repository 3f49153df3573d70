/*
 * Wraps one FrameworkMediaDrm and at most one open DRM session on it, tracking the session id, its
 * MediaCrypto and a state value that DrmSessionManagerImpl reports to the player. The expected
 * order is openSession, then initCryptoSession, then either getKeyRequest and provideKeyResponse
 * or restoreKey; the last two move state to STATE_OPENED_WITH_KEYS. closeSession then releases the
 * crypto, the session and the FrameworkMediaDrm itself. The static removeKeys works on its own
 * MediaDrm and shares no state with instances.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.media.UnsupportedSchemeException;
import android.os.Build;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * MediaDrm API に対応するための独自のFrameworkMediaDrmラッパーI/F
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class MediaDrmCryptoSession {
    private static final String TAG = MediaDrmCryptoSession.class.getSimpleName();

    /**
     * These values are returned unchanged by DrmSessionManagerImpl.getState, so the player reads
     * them as DrmSession states.
     */
    static final int STATE_CLOSED = 0;
    static final int STATE_OPENED = 3;
    static final int STATE_OPENED_WITH_KEYS = 4;

    final UUID uuid;
    int state = STATE_CLOSED;

    /**
     * closeSession sets this to null, after which every method that uses it fails. A closed
     * instance therefore cannot be reopened; a new one is needed.
     */
    FrameworkMediaDrm frameworkMediaDrm = null;
    FrameworkMediaCrypto mediaCrypto;
    /**
     * Set by openSession and cleared by closeSession. The key and crypto methods check it to
     * detect a closed session.
     */
    byte[] sessionId;

    private MediaDrmCryptoSession() {
        throw new IllegalStateException(); // forbidden
    }

    /**
     * Create a MediaDrmCryptoSession.
     *
     * @param uuid The scheme UUID.
     * @throws UnsupportedSchemeException If the specified DRM scheme is not supported.
     */
    public MediaDrmCryptoSession(UUID uuid) throws UnsupportedSchemeException {
        this.uuid = uuid;
        try {
            frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid);
        } catch (UnsupportedDrmException e) {
            throw new UnsupportedSchemeException(e.getMessage());
        }

        // This default listener only logs events; DrmSessionManagerImpl.setEventListener replaces
        // it.
        frameworkMediaDrm.setOnEventListener(new com.google.android.exoplayer2.drm.ExoMediaDrm.OnEventListener<FrameworkMediaCrypto>() {
            @Override
            public void onEvent(com.google.android.exoplayer2.drm.ExoMediaDrm<? extends FrameworkMediaCrypto> mediaDrm,
                                @Nullable byte[] sessionId,
                                int event,
                                int extra,
                                @Nullable byte[] data) {
                Log.enter(TAG, "ExoMediaDrm.OnEventListener#onEvent", "event=" + event + ", extra=" + extra);
            }
        });
    }

    // internal logic

    /**
     * 対応セッションのオープン
     *
     * @throws ResourceBusyException
     * @throws NotProvisionedException
     */
    public void openSession() throws ResourceBusyException, NotProvisionedException {
        // A call while a session is already open keeps the existing id, which lets restoreKey call
        // this unconditionally.
        if (sessionId == null) {
            sessionId = frameworkMediaDrm.openSession();
            state = STATE_OPENED;
        }
    }

    public void closeSession() {
        if (sessionId != null) {
            // Releases in reverse order of creation: the MediaCrypto built on the session first,
            // then the session, then the FrameworkMediaDrm.
            if (mediaCrypto != null) {
                mediaCrypto.getWrappedMediaCrypto().release();
                mediaCrypto = null;
            }

            if (frameworkMediaDrm != null) {
                frameworkMediaDrm.closeSession(sessionId);
            }

            sessionId = null;

            state = STATE_CLOSED;
        }
        // Runs even when no session was open, so the FrameworkMediaDrm is released by any call
        // that finds it non-null.
        if (frameworkMediaDrm != null) {
            frameworkMediaDrm.release();
            frameworkMediaDrm = null;
        }
    }

    /**
     * 対応セッションの初期設定を行う。
     *
     * @throws MediaCryptoException
     * @throws IllegalStateException
     */
    public void initCryptoSession() throws MediaCryptoException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }

        // Created once per session; a second call reuses the existing MediaCrypto.
        if (mediaCrypto == null) {
            mediaCrypto = frameworkMediaDrm.createMediaCrypto(uuid, sessionId);
        }
    }

    public ExoMediaDrm.KeyRequest getKeyRequest(
            byte[] initData, String mimeType, int keyType, HashMap<String, String> optionalParameters)
            throws NotProvisionedException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }

        return frameworkMediaDrm.getKeyRequest(sessionId, initData, mimeType, keyType, optionalParameters);
    }

    public byte[] provideKeyResponse(byte[] response)
            throws DeniedByServerException, NotProvisionedException, IllegalStateException {
        if (sessionId == null) {
            throw new IllegalStateException("session has been closed");
        }

        // The returned key set id is the value that restoreKey and removeKeys accept later.
        byte[] keySetId = frameworkMediaDrm.provideKeyResponse(sessionId, response);
        state = STATE_OPENED_WITH_KEYS;
        return keySetId;
    }

    /**
     * 継続ライセンス取得。
     * 対応セッションが未だ有効な場合は取得済みキー情報の復元を行うのみ。
     * セッションタイムアウトが発生している場合には対応セッションのオープンを行う。
     * keySetId が 空の場合は処理を無視する。愚直な初回処理後の利用を期待。
     * 内部結果を変更するので注意・・・
     *
     * @param keySetId 永続キー
     */
    public void restoreKey(byte[] keySetId) throws ResourceBusyException, NotProvisionedException, MediaCryptoException {
        Log.enter(TAG, "restoreKey", "");

        if (keySetId == null || keySetId.length == 0) {
            Log.d(TAG, "restoreKey: ignore empty keySetId");
            return;
        }

        openSession();
        initCryptoSession();
        // restoreKeys needs the open session id, so openSession and initCryptoSession must succeed
        // first. If either throws, the exception reaches the caller and state is left unchanged.
        frameworkMediaDrm.restoreKeys(sessionId, keySetId);
        state = STATE_OPENED_WITH_KEYS;
    }

    public void dumpSession() {
    }

    public boolean isExpired() {

        // Needs an open session, because sessionId is passed straight to queryKeyStatus.
        Map<String, String> keyStatus = frameworkMediaDrm.queryKeyStatus(sessionId);
        if (keyStatus.isEmpty()) {
            return false;
        }

        // Only Widevine sessions that report LicenseDurationRemaining can be judged expired.
        // License time above zero means valid. At zero, a PlaybackDurationRemaining of 0 also
        // counts as valid, while any other value, a missing key or an unparsable number returns
        // true. For example, license 0 with playback 300 gives true, and license 0 with playback 0
        // gives false.
        if (uuid.equals(DashDrmConstants.WIDEVINE_UUID)
                && keyStatus.containsKey("LicenseDurationRemaining")) {
            try {
                long licenseDurationRemaining = Long.parseLong(keyStatus.get("LicenseDurationRemaining"));
                if (licenseDurationRemaining > 0L) {
                    return false;
                }
                long playbackDurationRemaining = Long.parseLong(keyStatus.get("PlaybackDurationRemaining"));
                if (playbackDurationRemaining == 0L) {
                    return false;
                }
            } catch (NumberFormatException e) {
                // Do nothing.
            }
            return true;
        }
        return false;
    }

    /**
     * Deletes persisted keys by restoring keySetId into a short-lived session on a new MediaDrm
     * and then removing them. Null or empty input, an unsupported scheme or a session that cannot
     * be opened ends quietly, and restore or remove failures are only logged.
     */
    public static void removeKeys(UUID uuid, byte[] keySetId) {
        if (uuid == null || keySetId == null || keySetId.length == 0) {
            return;
        }

        MediaDrm mediaDrm;
        byte[] sessionId = null;
        try {
            mediaDrm = new MediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            return;
        }

        try {
            sessionId = mediaDrm.openSession();
        } catch (Exception e) {
            Log.w(TAG, "Unable to removeKeys: ");
        }

        if (sessionId == null || sessionId.length == 0) {
            Log.w(TAG, "Unable to open Session for UUID=" + uuid);
            mediaDrm.release();
            return;
        }

        try {
            mediaDrm.restoreKeys(sessionId, keySetId);
            mediaDrm.removeKeys(sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Unable to restore/remove keys: " + Util.dumpByteAsHex(keySetId));
        }
        // Reached after both success and a logged failure, so the session and the MediaDrm are
        // released either way.
        mediaDrm.closeSession(sessionId);
        mediaDrm.release();
    }

    //----- MediaDrm の独自実装用にアクセスメソッドを追加しておくとわかりやすい -----//

    public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        // Paired with provideProvisionResponse: the request from here is sent to a provisioning
        // server, and the reply is passed back there.
        return frameworkMediaDrm.getProvisionRequest();
    }

    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        frameworkMediaDrm.provideProvisionResponse(response);
    }
}
