/*
 * Releases a forced screen orientation once the device is physically held that way. After the
 * activity has requested portrait or landscape, sensor callbacks compare the device angle with
 * that request; when they agree, the handler sets the requested orientation back to UNSPECIFIED
 * and stops listening. setActivity must come first: it stores the activity, registers an observer
 * on the auto-rotate system setting and works out the device's natural orientation. The observer
 * turns listening on or off as the setting changes, or off for a panorama MovieActivity. release
 * unregisters the observer and drops the activity, and the object's lock guards mActivity across
 * these paths.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.utility.Log;

class OrientationResetHandler extends OrientationEventListener {

    private static final String TAG = OrientationResetHandler.class.getSimpleName();
    private static final boolean DDEBUG = false;
    /**
     * Natural orientation of the device (ORIENTATION_PORTRAIT, ORIENTATION_LANDSCAPE or
     * ORIENTATION_UNDEFINED), used to shift sensor angles so they are measured from upright
     * portrait.
     */
    private int mDefaultOrientation;
    private Activity mActivity = null;

    /**
     * Created with no Handler; it takes the handler's lock so release cannot clear mActivity
     * partway through the check.
     */
    private final ContentObserver mAutoRotateChangedObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.enter(TAG, "onChange", "");
            synchronized (OrientationResetHandler.this) {
                if (mActivity == null) {
                    return;
                }
                if (mActivity instanceof MovieActivity) {
                    MovieActivity movieActivity = (MovieActivity) mActivity;
                    if (movieActivity.isPanorama()) {
                        disable();
                        return;
                    }
                }
                if (isAutoRotateEnabled()) {
                    enable();
                } else {
                    disable();
                }
            }
        }
    };

    public OrientationResetHandler(Context context, int rate) {
        super(context, rate);
    }

    public OrientationResetHandler(Context context) {
        this(context, SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * Accepts only the first non-null activity. Later calls are ignored with a warning, and a null
     * argument is ignored silently, so release must run before another activity can be set.
     */
    synchronized void setActivity(Activity activity) {
        if (activity == null || mActivity != null) {
            if (activity != null) {
                Log.w(TAG, "Already set the activity");
            }
            return;
        }

        this.mActivity = activity;
        if (this.mActivity != null) {
            // 自動回転の ON・OFF 変化を監視する。
            this.mActivity.getContentResolver().registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true,
                    mAutoRotateChangedObserver);

            this.checkDefaultDisplayOrientation(this.mActivity);
        }
    }

    /**
     * Infers the natural orientation from the current configuration and display rotation. For
     * example, landscape at ROTATION_0, or portrait at ROTATION_90, means a landscape-natural
     * device. A configuration that is neither portrait nor landscape leaves ORIENTATION_UNDEFINED.
     */
    private void checkDefaultDisplayOrientation(Context context) {
        this.mDefaultOrientation = Configuration.ORIENTATION_UNDEFINED;
        if (context == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final int configurationOrientation = context.getResources().getConfiguration().orientation;
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        if (configurationOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                // デバイスの標準の画面の向きが横
                this.mDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                this.mDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
        } else if (configurationOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                // デバイスの標準の画面の向きが横
                this.mDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
            } else {
                this.mDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
            }
        }
    }

    /**
     * Unregisters the observer and clears mActivity; sensor callbacks arriving afterwards see null
     * and disable the listener.
     */
    synchronized void release() {
        if (this.mActivity != null) {
            this.mActivity.getContentResolver().unregisterContentObserver(mAutoRotateChangedObserver);
        }
        this.mActivity = null;
    }

    /**
     * Stops listening once the device pose matches the requested orientation. For a landscape
     * request, |angle-180| in 75..105 means within 15 degrees of 90 or 270; for example, 95 gives
     * 85. For a portrait request, angle mod 180 must be at most 15 or at least 165; for example,
     * 350 gives 170. Any other requested orientation leaves the listener running.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        Log.enter(TAG, "onOrientationChanged", "");

        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        if (orientation < 0) {
            return;
        }

        // enable state checking
        if (mActivity == null) {
            disable();
            return;
        }

        int orientationFromDefaultOrientation = orientation;
        // Example: a landscape-natural device reporting 0 is treated as 90, which is sideways
        // relative to portrait.
        if (this.mDefaultOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 「標準の画面の向きが横」の場合は、90°移動する。
            orientationFromDefaultOrientation = (orientationFromDefaultOrientation + 90) % 360;
        }

        boolean enableSensor = false;
        switch (mActivity.getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                int delta = Math.abs(orientationFromDefaultOrientation - 180);
                if (delta >= 75 && delta <= 105) {
                    enableSensor = true;
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                int mod = orientationFromDefaultOrientation % 180;
                if (mod <= 15 || mod >= 165) {
                    enableSensor = true;
                }
                break;
        }

        // Hands rotation back to the system and stops listening; enableIfNecessary or the observer
        // must enable it again.
        if (enableSensor) {
            Log.d(TAG, "make disable the Orientation Event Listener");
            this.mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            disable();
        }
    }

    /**
     * Call only after setActivity, because isAutoRotateEnabled reads mActivity's ContentResolver.
     * Unlike the observer, this path does not check for panorama.
     */
    public void enableIfNecessary() {
        if (isAutoRotateEnabled()) {
            enable();
        }
    }

    @Override
    public void enable() {
        Log.enter(TAG, "enable", "make enable the Orientation Event Listener");
        super.enable();
    }

    @Override
    public void disable() {
        Log.enter(TAG, "disable", "make disable the Orientation Event Listener");
        super.disable();
    }

    /**
     * ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing value defaults to 0, which
     * counts as off.
     */
    private boolean isAutoRotateEnabled() {
        final int rotateSetting = Settings.System.getInt(mActivity.getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        return rotateSetting == 1;
    }
}
