/*
 * Abstract base that makes one object serve as both the ExoPlayer DrmSessionManager and the
 * DrmSession it hands out, adding an event-listener setter and an explicit closeSession.
 * Subclasses must implement both. The releaseSession here only logs, because teardown is expected
 * through closeSession.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * DrmSessionManagerの実装を行うためのマーカー
 */
public abstract class DrmSessionManager2 implements DrmSessionManager, DrmSession<FrameworkMediaCrypto> {

    /**
     * DRMイベントリスナーの設定。
     */
    public abstract void setEventListener(ExoMediaDrm.OnEventListener<FrameworkMediaCrypto> listener);

    /**
     * DRMセッションの切断処理
     */
    public abstract void closeSession();

    @Override
    public void releaseSession(DrmSession session) {
        Log.d("DrmSessionManager", "Enter close, however close may be available yet, please call closeSession");
    }
}
