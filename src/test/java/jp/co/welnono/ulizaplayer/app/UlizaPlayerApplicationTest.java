/*
 * Checks the Application's start-up under Robolectric, which has already created the app before
 * the test body runs. The launch scheme, the streaming-only flag and the save path come from the
 * bundled settings, and an HLS key and IV are expected in the default shared preferences.
 */
package jp.co.welnono.ulizaplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/** The player's start-up (through the app's Application): settings from raw/application, the launch scheme, the HLS key pair. */
@RunWith(RobolectricTestRunner.class)
public class UlizaPlayerApplicationTest {

    @Test
    public void startUpLoadsSettingsAndKeepsTheKeyPair() {
        UlizaPlayerApplication app = (UlizaPlayerApplication) RuntimeEnvironment.getApplication();
        assertEquals("discplusplayer", AppSettings.getLaunchPlayerScheme());
        assertFalse(RemoteEnv.isStreamingOnly());
        assertNotNull(AppSettings.getSavePath());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Both values are read before the second onCreate so the comparison below shows whether
        // start-up rewrote them.
        String key = sp.getString("pref_key_hls_Key_Encryption_Key", null);
        String iv = sp.getString("pref_key_hls_Key_Encryption_IV", null);
        assertNotNull(key);
        assertNotNull(iv);
        // A second onCreate must leave the key and IV unchanged: a pair that is already stored is
        // kept.
        app.onCreate();
        assertEquals(key, sp.getString("pref_key_hls_Key_Encryption_Key", null));
        assertEquals(iv, sp.getString("pref_key_hls_Key_Encryption_IV", null));
    }
}
