package jp.co.calnera.discpluslib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.raizlabs.android.dbflow.config.FlowManager;

import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;

/**
 * The app's Application. It keeps the application context and the preferences for the static
 * callers, and opens the database before anything reads the current user.
 */
public class ExtendedApplication extends WidevineApplication {

    private static Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        // CurrentUserHelper reads the user table when it is first touched, so DBFlow comes first.
        FlowManager.init(context);
        super.onCreate();
    }

    public static Context getContext() {
        return context;
    }

    public static String getFilesDirPath() {
        return context.getFilesDir().getPath();
    }

    public static String getCacheFilesDirPath() {
        return context.getCacheDir().getPath();
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getPreferencesString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setPreferencesString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getPreferencesInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void setPreferencesInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void removePreference(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
