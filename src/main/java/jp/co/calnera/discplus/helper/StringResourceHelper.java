package jp.co.calnera.discplus.helper;

import android.content.Context;

/**
 * Gives string resources to code that has no Context at hand, such as ErrorMessageManager.
 * LoadResrouce must run first; AppBaseActivity calls it in onCreate.
 */
public class StringResourceHelper {

    private static Context context;

    public static void LoadResrouce(Context appContext) {
        context = appContext.getApplicationContext();
    }

    /**
     * Returns the text of resId, or null before LoadResrouce.
     */
    public static String getString(int resId) {
        if (context == null) {
            return null;
        }
        return context.getResources().getString(resId);
    }
}
