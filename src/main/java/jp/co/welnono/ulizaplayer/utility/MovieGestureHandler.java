/*
 * Turns GestureDetector callbacks into player gestures for a single listener held through a
 * WeakReference, so the handler does not keep that listener alive. Taps, double taps and long
 * presses are forwarded as they arrive. A fling becomes a left or right swipe only when its
 * horizontal travel exceeds FLICK_THRESHOLD_X and RemoteEnv.allowSeekWithSwipe() is true. If no
 * listener was set, or it has been collected, events are dropped.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.lang.ref.WeakReference;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;

public class MovieGestureHandler extends GestureDetector.SimpleOnGestureListener {

	private static final String TAG = MovieGestureHandler.class.getSimpleName();
	// フリック判定用のしきい値
	private static final int FLICK_THRESHOLD_X = 150;

	private WeakReference<OnGestureDetectedListener> mListener;
	
	/**
	 * Replaces any earlier listener, only logging a warning.
	 */
	public void setGestureDetectedListener(OnGestureDetectedListener aListener) {
		if (mListener != null) {
			Log.w(TAG, "Already any Listner has been assigned");
		}
		mListener = new WeakReference<OnGestureDetectedListener>(aListener);
	}
	
	private OnGestureDetectedListener getListener() {
		return (mListener == null) ? null : mListener.get();
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.enter(TAG, "onFling", "");
		// Only the horizontal distance counts. For example, a start at 400 and an end at 200 gives
		// dx = -200, which exceeds 150 and is reported as right-to-left. A dx of exactly 150 is
		// ignored.
		float dx = e2.getX() - e1.getX();
		// フリック判定
		if (Math.abs(dx) > FLICK_THRESHOLD_X) {
			boolean isRightToLeft = (dx > 0) ? false : true;
			// スワイプでのシークが許可されている場合のみ通知する
			final OnGestureDetectedListener gestureListener = getListener();
			if (gestureListener != null) {
				if (isRightToLeft) {
					if (RemoteEnv.allowSeekWithSwipe()) {
						gestureListener.onFlingRightToLeft();
					}
				} else {
					if (RemoteEnv.allowSeekWithSwipe()) {
						gestureListener.onFlingLeftToRight();
					}
				}
			}
		}
		// The fling is reported as consumed even when nothing was forwarded.
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		Log.enter(TAG, "onDown", "");
		// Claims the down event so the detector goes on to report the later gesture callbacks.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.enter(TAG, "onLongPress", "");

		final OnGestureDetectedListener gestureListener = getListener();
		if (gestureListener != null) {
			gestureListener.onLongPress();
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Log.enter(TAG, "onSingleTapUp", "");
		final OnGestureDetectedListener gestureListener = getListener();
		if (gestureListener != null) {
			gestureListener.onSingleTap();
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Log.enter(TAG, "onDoubleTap", "");
		final OnGestureDetectedListener gestureListener = getListener();
		if (gestureListener != null) {
			gestureListener.onDoubleTap(e);
		}
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		Log.enter(TAG, "onSingleTapConfirmed", "");
		final OnGestureDetectedListener gestureListener = getListener();
		if (gestureListener != null) {
			gestureListener.onSingleTapConfirmed(e);
		}
		return true;
	}


	
	public interface OnGestureDetectedListener {
		public void onSingleTap();
		public void onSingleTapConfirmed(MotionEvent e);
		public void onDoubleTap(MotionEvent e);
		public void onFlingRightToLeft();
		public void onFlingLeftToRight();
		public void onLongPress();
	}
}
