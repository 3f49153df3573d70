/*
 * Runs process-wide setup at start: logging, the remote environment, app settings, and an
 * encryption key and IV kept in default shared preferences. On termination it releases the cast
 * manager when casting is available.
 */
package jp.co.welnono.ulizaplayer.app;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

public class UlizaPlayerApplication extends Application {
    private static final String TAG = UlizaPlayerApplication.class.getSimpleName();
    private RemoteEnv mRemoteEnv;
    private AppSettings mAppSettings;

    @Override
    public void onCreate() {
        // The logger is created before super.onCreate because Log.enter on the next line already
        // depends on it.
        Log.createInstance(this);

        Log.enter(TAG, "onCreate", "");
        super.onCreate();
        mRemoteEnv = RemoteEnv.createInstance(this);
        mAppSettings = AppSettings.createInstance(this, true);
        // Save-path values are only logged when the app is not restricted to streaming.
        if (!RemoteEnv.isStreamingOnly()) {
            Log.i("UlizaPlayer", "getSavedPath: " + AppSettings.getSavePath());
            Log.i("UlizaPlayer", "getCorrectSavePath: " + AppSettings.getCorrectSavePath());
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String prefEncryptionKey = getString(R.string.pref_key_hls_Key_Encryption_Key);
        String prefEncryptionIv = getString(R.string.pref_key_hls_Key_Encryption_IV);
        // If either value is missing, both are generated again and stored, so the key and IV that
        // are saved always come from the same run.
        if( (sp.getString(prefEncryptionKey, null) == null) || (sp.getString(prefEncryptionIv, null) == null)){
            Log.d(TAG,"Encrypt key,iv are null. Generate EncryptKey");
            byte [] encryptKey = EncryptionUtil.generateKey();
            byte [] encryptIv = EncryptionUtil.generateIv();
            // Values are stored Base64-encoded because preferences hold strings; apply writes in
            // the background.
            sp.edit().putString(prefEncryptionKey, Base64.encodeToString(encryptKey,Base64.DEFAULT)).apply();
            sp.edit().putString(prefEncryptionIv, Base64.encodeToString(encryptIv,Base64.DEFAULT)).apply();
        }
    }

    @Override
    public void onTerminate() {
        Log.enter(TAG, "onTerminate");

        if (CastManager.isCastAvailable(this)) {
            CastManager.getInstance().release();
        }

        super.onTerminate();
    }
}
