package jp.co.calnera.discplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;

/**
 * The services the app's screens bind, run in the app's process and bound as on a device: an
 * unbind does not call onServiceDisconnected.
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
}
