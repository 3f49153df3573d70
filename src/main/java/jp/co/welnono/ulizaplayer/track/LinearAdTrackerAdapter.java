/*
 * Reports linear-ad playback to a LinearAdTracker. The VideoTracker hooks are forwarded as start
 * or resume, playing, pause, stop, completion, skip and error calls, and click-through is reported
 * through onOpenClickThroughUrl, each with the stored advertising info. Tracking URLs the tracker
 * produces are fetched by ContentVideoTracker.sendEvent through adTrackingSender.
 * mIsStoppedAlready is set by the first stop, completion or skip, so only one of those reaches the
 * tracker, and later start, playing, pause and click-through calls do nothing. While the ad plays,
 * WHAT_SEND_PLAYING re-queues itself roughly every second, aligned to whole-second positions.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;
import jp.co.welnono.videoads.tracking.ITrackingSender;
import jp.co.welnono.videoads.tracking.LinearAdTracker;
import jp.co.welnono.videoads.tracking.Tracking;

/**
 * リニア広告のトラッキングを送信する.
 */
public class LinearAdTrackerAdapter extends VideoTracker {
    protected static final String TAG = LinearAdTrackerAdapter.class.getSimpleName();
    /**
     * One second, used both as the playing-tick period and as the threshold that separates a start
     * from a resume.
     */
    private static final int DELAY_PLAYING_INTERVAL_MSEC = 1000;

    private LinearAdTracker mAdTracker = null;
    /**
     * すでに再生停止したかを示すフラグ
     */
    private boolean mIsStoppedAlready;

    private IAdvertisingInfo mAdvertisingInfo;

    /**
     * context is the field inherited from VideoTracker. Headers and body are not used; only the
     * URL is requested.
     */
    ITrackingSender adTrackingSender = new ITrackingSender() {
        @Override
        public void send(String requestUrl, Map<String, String> headers, byte[] body) {
            ContentVideoTracker.sendEvent(context, requestUrl);
        }
    };

    /**
     * Creates a new instance. リニア広告のトラッキング送信を行う.
     *
     * @param context アプリケーションコンテキスト（必須）
     * @param ad      広告情報（必須）
     */
    public LinearAdTrackerAdapter(Context context, Ad ad, IAdvertisingInfo advertisingInfo) {
        super(context);
        mAdTracker = new LinearAdTracker(context, adTrackingSender, ad); // 第2引数にトラッキングを送信するsender
        mIsStoppedAlready = false;
        mAdvertisingInfo = advertisingInfo;
    }

    public void addTracking(Collection<Tracking> trackingCollection) {
        mAdTracker.addTracking(trackingCollection);
    }

    @Override
    protected void onStart(int msec) {
        Log.enter(TAG, "onStart", "");
        handler.removeMessages(WHAT_SEND_START);
        if (! mIsStoppedAlready) {
            if (mAdTracker != null) {
                // A position below 1000 ms counts as a fresh start: 0 or 500 call onStart, while
                // 4200, or any negative msec, calls onResume.
                if (msec >= 0 && msec < DELAY_PLAYING_INTERVAL_MSEC) {
                    mAdTracker.onStart(mAdvertisingInfo);
                } else {
                    mAdTracker.onResume(mAdvertisingInfo);
                }
            }
            // The first playing tick is queued one second after start, even when the tracker call
            // is skipped.
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, DELAY_PLAYING_INTERVAL_MSEC);
        }
    }

    /**
     * VideoTracker#onStop(int) フック実装
     * {@inheritDoc}
     */
    @Override
    protected void onStop(int msec) {
        Log.enter(TAG, "onStop", "");
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_PLAYING);

        // Only the first terminal event is reported, and later playing ticks stop because the
        // pending one was just removed.
        if (! mIsStoppedAlready) {
            // 停止トラッキングの送信は最後の１回だけ
            mIsStoppedAlready = true;
            if (mAdTracker != null) {
                mAdTracker.onStop(mAdvertisingInfo);
            }
        }
    }

    @Override
    protected void onPlaying() {
        handler.removeMessages(WHAT_SEND_PLAYING);

        if (! mIsStoppedAlready) {
            if (mAdTracker != null) {
                mAdTracker.onPlaying(mAdvertisingInfo);
            }
            // The next tick is timed to land on the next whole second of position: at 4300 ms the
            // delay is 700, at 5000 it is 1000, and at 0 or a negative position it is 1000.
            int position = getPlayerCurrentPosition();
            int delay = DELAY_PLAYING_INTERVAL_MSEC;
            if (position > 0) {
                if (position % DELAY_PLAYING_INTERVAL_MSEC == 0) {
                    delay = DELAY_PLAYING_INTERVAL_MSEC;
                } else {
                    delay = DELAY_PLAYING_INTERVAL_MSEC - (position % DELAY_PLAYING_INTERVAL_MSEC);
                }
            }
            handler.sendEmptyMessageDelayed(WHAT_SEND_PLAYING, delay);
        }
    }

    /**
     * VideoTracker#onComplete(int) フック実装
     * {@inheritDoc}
     */
    @Override
    protected void onComplete(int msec) {
        Log.enter(TAG, "onCompletion", "");

        // Clears complete, playing, pause, stop and skip messages, so no queued tick follows
        // completion.
        handler.removeMessages(WHAT_SEND_COMPLETE);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_PAUSE);
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_SKIP);

        if (! mIsStoppedAlready) {
            // 停止トラッキングの送信は最後の１回だけ
            mIsStoppedAlready = true;

            if (mAdTracker != null) {
                mAdTracker.onCompletion(mAdvertisingInfo);
            }
        }
    }

    /**
     * VideoTracker#onPause(int) フック実装
     * {@inheritDoc}
     */
    @Override
    protected void onPause(int msec) {
        Log.enter(TAG, "onPause", "");
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_PAUSE);

        if (!mIsStoppedAlready) {
            if (mAdTracker != null) {
                mAdTracker.onPause(mAdvertisingInfo);
            }
        }
    }

    /**
     * VideoTracker#onError(Object) フック実装
     * {@inheritDoc}
     */
    @Override
    protected void onError(Object msg) {
        // Not gated by mIsStoppedAlready, so errors are still reported after a stop, completion or
        // skip.
        Log.enter(TAG, "onError", "");
        if (mAdTracker != null) {
            mAdTracker.onError(mAdvertisingInfo);
        }
    }

    /**
     * VideoTracker#onSkip(int) フック実装
     * {@inheritDoc}
     */
    @Override
    public void onSkip(int msec) {
        Log.enter(TAG, "onSkip", "");

        // Clears the same message types as onComplete before the skip is recorded.
        handler.removeMessages(WHAT_SEND_COMPLETE);
        handler.removeMessages(WHAT_SEND_PLAYING);
        handler.removeMessages(WHAT_SEND_PAUSE);
        handler.removeMessages(WHAT_SEND_STOP);
        handler.removeMessages(WHAT_SEND_SKIP);

        if (!mIsStoppedAlready) {
            // 停止トラッキングの送信は最後の１回だけ
            mIsStoppedAlready = true;

            if (mAdTracker != null) {
                mAdTracker.onSkip(mAdvertisingInfo);
            }
        }
    }

    /**
     * クリックスルー URL を開いたことをトラッキングする
     */
    public void onOpenClickThroughUrl(int msec, int extra) {
        // Click-throughs after a stop, completion or skip are not reported.
        if (!mIsStoppedAlready) {
            if (mAdTracker != null) {
                mAdTracker.onOpenClickThroughUrl(mAdvertisingInfo);
            }
        }
    }
}
