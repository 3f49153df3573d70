/*
 * Stand-in for the Google VR SDK video widget VrVideoView (a 360-degree video renderer, not
 * served by any registry). It renders nothing: it holds a SurfaceView child, reports a load
 * success for each loadVideo and seekTo on the main looper, and keeps a play position that
 * advances with the clock while playing. The duration is unknown (-1), as a live stream's is.
 */
package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.widget.FrameLayout;

public class VrVideoView extends FrameLayout {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener mListener;
    private int mDisplayMode = 1;
    private boolean mPlaying;
    private long mPosition;
    private long mPlayingSince;

    public VrVideoView(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    /**
     * These switches do nothing here; in the SDK they take effect on the widget's buttons, views
     * and touch tracking.
     */
    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    public void setEventListener(VrVideoEventListener listener) {
        mListener = listener;
    }

    /**
     * The uri and options are ignored and success is always reported; the SDK loads the video and
     * may call onLoadError instead.
     */
    public void loadVideo(Uri uri, Options options) {
        mPlaying = false;
        mPosition = 0;
        postLoadSuccess();
    }

    /**
     * Nothing is rendered, so onNewFrame and onCompletion never fire, unlike the SDK.
     */
    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        mHandler.removeCallbacksAndMessages(null);
        mPlaying = false;
    }

    public void playVideo() {
        if (!mPlaying) {
            mPlayingSince = SystemClock.uptimeMillis();
            mPlaying = true;
        }
    }

    public void pauseVideo() {
        mPosition = getCurrentPosition();
        mPlaying = false;
    }

    public void seekTo(long positionMs) {
        mPosition = positionMs;
        mPlayingSince = SystemClock.uptimeMillis();
        postLoadSuccess();
    }

    public long getCurrentPosition() {
        return mPlaying ? mPosition + SystemClock.uptimeMillis() - mPlayingSince : mPosition;
    }

    public long getDuration() {
        return -1;
    }

    public void setDisplayMode(int displayMode) {
        if (mDisplayMode != displayMode) {
            mDisplayMode = displayMode;
            if (mListener != null) {
                mListener.onDisplayModeChanged(displayMode);
            }
        }
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    private void postLoadSuccess() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onLoadSuccess();
                }
            }
        });
    }

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }
}
