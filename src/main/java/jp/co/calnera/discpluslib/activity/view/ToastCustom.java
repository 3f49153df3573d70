/*
 * A PopupWindow that acts as a toast and closes itself after duration milliseconds. showAtLocation
 * posts this object to a Handler, run calls dismiss, and dismiss removes any pending post. An
 * early or manual close therefore leaves no stray callback.
 */
package jp.co.calnera.discpluslib.activity.view;

import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;

public class ToastCustom extends PopupWindow implements Runnable {
    protected int userDefinedAnimationStyle = -1;
    protected int duration = 1000;
    protected Handler handler = new Handler();

    public ToastCustom(View contentView, int w, int h) {
        super(contentView, w, h);
    }

    public void run() {
        dismiss();
    }

    public void setAnimationStyle(int animationStyle) {
        this.userDefinedAnimationStyle = animationStyle;
        super.setAnimationStyle(animationStyle);  // Activate animation style
    }

    public void showAtLocation(View v, int gravity, int x, int y) {
        // -1 means no style was chosen, so the current style is left alone. A chosen style is
        // applied again here because dismissNow overwrites it.
        if (userDefinedAnimationStyle != -1) {
            super.setAnimationStyle(userDefinedAnimationStyle);  // Activate animation style
        }
        // A duration of zero or less shows the popup without any automatic dismissal.
        if (duration > 0) {
            // Schedule a handler on the main thread with a time offset
            handler.postDelayed(this, duration);
        }
        super.showAtLocation(v, gravity, x, y);
    }

    public void dismiss() {
        handler.removeCallbacks(this);
        super.dismiss();
    }

    public void dismissNow()
    {
        super.setAnimationStyle(-1);  // Reset to the default animation style
        update();
        dismiss();
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
