package jp.co.calnera.discplus;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;

/**
 * The services the app's screens bind, run in the app's process and bound as on a device (an
 * unbind does not call onServiceDisconnected), and the stand-in user's login through UserService.
 */
public final class AppServices {

    private AppServices() {
    }

    /** Sets up AudioPlayerService and DownloadFileService and binds the screens to them. */
    public static void runInProcess() {
        for (Class<? extends Service> service : Arrays.asList(AudioPlayerService.class, DownloadFileService.class)) {
            bind(service, Robolectric.setupService(service).onBind(null));
        }
    }

    /** Binds the intents for a service to the given binder. */
    public static void bind(Class<? extends Service> service, IBinder binder) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
                new ComponentName(app, service), binder);
    }

    /** Logs the stand-in user in; the password goes as the login screen sends it: hex SHA-1. */
    public static void logIn() throws Exception {
        final List<Object> result = new ArrayList<>();
        new UserService().login("user@example.com", new String(Hex.encodeHex(DigestUtils.sha1("discplus"))), new CallBacks() {
            public void completed(Object r) { result.add("ok"); }
            public void failed(String msgCd, String errCode) { result.add(msgCd + "/" + errCode); }
        });
        await(() -> !result.isEmpty());
        assertEquals("ok", result.get(0));
    }
}
