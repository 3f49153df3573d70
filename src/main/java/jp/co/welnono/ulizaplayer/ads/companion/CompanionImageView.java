/*
 * An image view that carries one companion and reports its clicks and its appearance on screen to
 * a listener. Clicks are reposted through a handler created in the constructor, and draw and
 * visibility changes notify the listener whenever the view is shown. A static helper fits an image
 * into a bounding box while keeping its aspect ratio.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;

public class CompanionImageView extends ImageView {
    protected final static String TAG = CompanionImageView.class.getSimpleName();

    private CompanionListener mCompanionListener;
    private Companion mCompanion;
    private Handler mHandler;

    public interface CompanionListener {
        void onCompanionClicked(CompanionImageView companionImageView, Companion companion);
        void onCompanionDraw(CompanionImageView companionImageView, Companion companion);

    }

    /**
     * The click is posted to the handler, so the listener runs after the current click dispatch
     * has returned.
     */
    private OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.enter(TAG, "onClick", "");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    onClickCompanion();
                }
            });
        }
    };
    public void setCompanionListener(CompanionListener listener) {
        mCompanionListener = listener;
    }
    public CompanionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The Handler binds to the looper of the thread that builds the view, and clicks are
        // delivered there.
        mHandler = new Handler();
        setOnClickListener(mClickListener);
    }
    private void onClickCompanion() {
        Log.enter(TAG, "onClickCompanion", "");
        if (mCompanionListener != null) {
            mCompanionListener.onCompanionClicked(this, mCompanion);
        }
    }
    public CompanionImageView(Context context) {
        this(context, null);
    }

    /**
     * Only the first companion sticks; a later call is logged, with the rejected argument, and
     * ignored.
     */
    public synchronized void setCompanion(Companion companion) {
        Log.enter(TAG, "setCompanion", "");
        if (mCompanion != null) {
            Log.w(TAG, "Already set Companion: " + companion);
        } else {
            mCompanion = companion;
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.enter(TAG, "onVisibilityChanged", "");
        super.onVisibilityChanged(changedView, visibility);
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.enter(TAG, "onDraw", "");
        super.onDraw(canvas);
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    /**
     * Scales the image size using the maximum available space while maintaining the image ratio.
     * @param width
     * @param height
     * @param availableMaxSpaceWidth
     * @param availableMaxSpaceHeight
     * @param destParams
     */

    public static void scaleSize(int width, int height, int availableMaxSpaceWidth, int availableMaxSpaceHeight, ViewGroup.LayoutParams destParams) {
        // Compares width-to-height ratios to pick the limiting side. A 320x50 image (6.4) in a
        // 640x200 box (3.2) fills the width and becomes 640x100, while a 300x250 image (1.2) in
        // the same box fills the height and becomes 240x200.
        final float availableRatio = (float)availableMaxSpaceWidth / availableMaxSpaceHeight;
        final float srcRatio = (float)width / height;
        if (availableRatio > srcRatio) {
            // Aligned to HEIGHT
            int newWidth = (int) (((float)availableMaxSpaceHeight / height) * width);
            destParams.width = newWidth;
            destParams.height = availableMaxSpaceHeight;
        } else if (availableRatio < srcRatio) {
            // Aligned to WIDTH
            int newHeight = (int) (((float)availableMaxSpaceWidth / width) * height);
            destParams.width = availableMaxSpaceWidth;
            destParams.height = newHeight;
        } else {
            destParams.width = availableMaxSpaceWidth;
            destParams.height = availableMaxSpaceHeight;
        }
    }
}
