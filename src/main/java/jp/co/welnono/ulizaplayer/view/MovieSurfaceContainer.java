/*
 * Sizes a FrameLayout to the largest box with the video's aspect ratio that fits the space
 * offered, once a video size is set, and measures every child to exactly that box. SubtitleLayout
 * children are instead clamped to the display size, and after layout they are shifted right by
 * however far the container sits left of its parent's origin. Until both video dimensions are
 * non-zero, ordinary FrameLayout measurement applies.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * 動画表示ViewContainerクラス
 * 
 *
 */
public class MovieSurfaceContainer extends FrameLayout {
    private static final String TAG = MovieSurfaceContainer.class.getSimpleName();

    /**
     * setVideoSize writes both fields and onMeasure reads them; a new size takes effect at the
     * next measure pass, which setVideoSize does not request.
     */
    public int mVideoWidth = 0;
    public int mVideoHeight = 0;

    public MovieSurfaceContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Requests filling the parent, centered, so a fitted box narrower or shorter than the
        // parent sits in its middle.
        FrameLayout.LayoutParams flLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        flLayoutParams.gravity = Gravity.CENTER;
        setLayoutParams(flLayoutParams);
    }

    /**
     * VideoSizeを設定する
     *
     * @param videoWidth - ビデオ横幅
     * @param videoHeight - ビデオ高さ
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
    }

    /**
     * VideoSizeが設定済みかチェックする
     *
     * @return true / false
     */
    public boolean hasVideoSize() {
        return !((mVideoHeight == 0) || (mVideoWidth == 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Negative sizes pass this check but skip the aspect fit below.
        if ((mVideoHeight != 0) && (mVideoWidth != 0)) {
            // ビデオサイズ設定済み: アスペクト比を保って子Viewを測定する
            int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
            int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // Cross-multiplying compares aspect ratios without division: video 1920x1080 in a
                // 1000x1000 space gives 1920000 > 1080000, so height = 1080*1000/1920 = 562 by
                // integer division; equal ratios leave both values unchanged.
                if (mVideoWidth * height > mVideoHeight * width) {
                    height = mVideoHeight * width / mVideoWidth;
                } else if (mVideoWidth * height < mVideoHeight * width) {
                    width = mVideoWidth * height / mVideoHeight;
                }
            }

            Log.d(TAG, "onMeasure: fixed size width=" + width + ", height=" + height);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // Every child gets the fitted box exactly, overriding its own layout params.
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                if (child instanceof SubtitleLayout) {
                    mesureSubtitle(child, childWidthMeasureSpec, childHeightMeasureSpec);
                } else {
                    child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
            }

            // The container reports the fitted box, which may be smaller than the space offered.
            setMeasuredDimension(width, height);

        } else {
            // ビデオサイズ未設定
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        }
    }

    private void mesureSubtitle(View child, int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics outMetrics = Util.getDisplayMetrics(getContext());

        // The fitted box is clamped to the display: a 2400x1350 box on a 1920x1080 display
        // measures the subtitle at 1920x1080.
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (newWidth > outMetrics.widthPixels)
            newWidth = outMetrics.widthPixels;

        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (newHeight > outMetrics.heightPixels)
            newHeight = outMetrics.heightPixels;

        Log.d(TAG, "newWidth=" + newWidth + " newHeight=" + newHeight);

        int newWidthMS = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
        int newHeightMS = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);

        child.measure(newWidthMS, newHeightMS);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.enter(TAG, "onLayout");
        // FrameLayout positions all children first; subtitle children are then moved again.
        super.onLayout(changed, left, top, right, bottom);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof SubtitleLayout) {
                layoutSubtitle(child, changed, left, top, right, bottom);
            }
        }
    }

    private void layoutSubtitle(View child, boolean changed, int left, int top, int right, int bottom) {
        // The changed flag and bounds arguments are only logged; positions come from getX and the
        // child's current bounds.
        Log.enter(TAG, "layoutSubtitle", "l=" + left + " t=" + top + " r=" + right + " b=" + bottom);
        // getX includes translationX, so a translated container also counts as overhanging.
        float fLeft = getX();

        // コンテナが左にはみ出している場合、字幕をはみ出し分だけ右にずらす
        if (fLeft < 0.0f) {
            // With getX() = -120 this gives l = 120, and fractions are truncated; the new right
            // edge is l plus the old right, which keeps the width only when the child's old left
            // was 0.
            int l = (int) (-1.F * fLeft);
            Log.d(TAG, "child: l=" + l + " t=" + child.getTop() + " r=" + (l + child.getRight()) + " b=" + child.getBottom());
            child.layout(l, child.getTop(), l + child.getRight(), child.getBottom());

        }
    }
}
