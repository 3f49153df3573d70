package jp.co.calnera.discpluslib.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.activity.view.ToastCustom;
import jp.co.calnera.discpluslib.utilities.GraphicUtil;

/**
 * Base of every screen: resource lookups shared by the screens, the download-complete toast and
 * the keep-awake switch.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * How long the toast of showToast stays, in milliseconds.
     */
    protected static final int TOAST_DURATION = 3000;

    public Drawable getDrawableResource(int resId) {
        return ContextCompat.getDrawable(this, resId);
    }

    /**
     * Returns a string resource as text. A colour resource comes back as "#AARRGGBB", which
     * Color.parseColor reads.
     */
    public String getTextString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Resolves a color resource. API 23 and up use ContextCompat, and older levels use
     * Resources.getColor(int).
     */
    public static final int getColor(Context context, int id) {
        if (Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.getColor(context, id);
        } else {
            return context.getResources().getColor(id);
        }
    }

    /**
     * Shows message with the package's small jacket image at the bottom of the screen for
     * TOAST_DURATION.
     */
    public void showToast(String message, int imageJacketSId) {
        if (isFinishing()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.custom_toast, null);
        ((TextView) view.findViewById(R.id.custom_toast_message)).setText(message);
        ImageView image = (ImageView) view.findViewById(R.id.custom_toast_image);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.custom_toast_progress);
        if (imageJacketSId != 0) {
            GraphicUtil.setWebImage(this, image, imageJacketSId, progressBar);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        ToastCustom toast = new ToastCustom(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toast.setDuration(TOAST_DURATION);
        toast.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Keeps the screen on while keepAwake is true, and lets it sleep again when false.
     */
    public void setSleepScreen(boolean keepAwake) {
        if (keepAwake) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
