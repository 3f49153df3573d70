package jp.co.welnono.ulizaplayer.utility;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks Google Play services (needed by Google Cast) and offers their update.
 */
public class GooglePlayUtil {

    private static final String TAG = GooglePlayUtil.class.getSimpleName();

    /** Request code of the update dialog's activity; the caller finishes when it returns. */
    public static final int REQUEST_CODE_UPDATE_GOOGLE_PLAY_SERVICES = 8811;

    /**
     * @return ConnectionResult.SUCCESS when Google Play services are usable, else the error code
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Shows the update dialog when the installed Google Play services are too old or disabled.
     *
     * @param activity       the activity that shows the dialog and gets the result
     * @param cancelListener told when the user declines; may be null
     * @param showDialog     false only checks
     * @return true when an update is needed (the caller stops), false to go on
     */
    public static boolean updateGooglePlayServices(Activity activity, DialogInterface.OnCancelListener cancelListener,
                                                   boolean showDialog) {
        int result = isGooglePlayServicesAvailable(activity);
        Log.enter(TAG, "updateGooglePlayServices", "result=" + result);
        if (result != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED && result != ConnectionResult.SERVICE_DISABLED) {
            return false;
        }
        if (showDialog) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(activity, result,
                    REQUEST_CODE_UPDATE_GOOGLE_PLAY_SERVICES, cancelListener);
            if (dialog != null) {
                dialog.show();
            }
        }
        return true;
    }
}
