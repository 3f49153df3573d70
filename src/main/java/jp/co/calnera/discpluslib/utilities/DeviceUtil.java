package jp.co.calnera.discpluslib.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Formatter;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

import jp.co.calnera.discpluslib.helper.ExtendedApplication;

/**
 * Device, screen and storage helpers.
 */
public class DeviceUtil {

    private static final String UNIQUE_ID_KEY = "unique_id";

    /**
     * @return an id made once per installation and kept in the preferences
     */
    public static String getUniqueID(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String id = sp.getString(UNIQUE_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            sp.edit().putString(UNIQUE_ID_KEY, id).apply();
        }
        return id;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return true on a screen of 600dp or more in its smallest width (a tablet)
     */
    public static boolean isSw600dp(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isVertical(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * @return pixels per dp
     */
    public static float getDP(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float convertDp2Px(int dp, Context context) {
        return dp * getDP(context);
    }

    /**
     * @return the screen width in pixels
     */
    public static float getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * @return the screen height in pixels
     */
    public static float getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * @return the free bytes where the app keeps its files
     */
    public static long getAvailableSpaceLong() {
        return new File(ExtendedApplication.getFilesDirPath()).getUsableSpace();
    }

    public static String getAvailableSpace() {
        return Formatter.formatFileSize(ExtendedApplication.getContext(), getAvailableSpaceLong());
    }

    /**
     * @return the size of the app's files, for display
     */
    public static String getUsingSpace(Context context) {
        return Formatter.formatFileSize(context, size(context.getFilesDir()));
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }
}
