package jp.co.welnono.ulizaplayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * Test support: points the player's hosts (the URL settings that raw/application gives, on
 * http://localhost:8080) at the local stand-in server, waits for answers on the main looper and
 * finds the player's views and hands a player its surface.
 */
public final class PlayerHosts {

    private static final String BUNDLED_HOST = "http://localhost:8080";

    private PlayerHosts() {
    }

    @SuppressWarnings("unchecked")
    public static void pointAt(String baseUrl) throws Exception {
        Field field = RemoteEnv.class.getDeclaredField("mMap");
        field.setAccessible(true);
        Map<String, Object> settings = (Map<String, Object>) field.get(RemoteEnv.getInstance());
        // The settings live as long as the process: values an earlier test's server gave (its
        // environment) point at that server, which is gone, and move to this one too.
        for (Map.Entry<String, Object> e : settings.entrySet()) {
            if (e.getValue() instanceof String) {
                e.setValue(((String) e.getValue()).replaceFirst("^(" + BUNDLED_HOST + "|http://127\\.0\\.0\\.1:\\d+)", baseUrl));
            }
        }
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Does the device's part for a SurfaceView: hands its callbacks the surface. */
    public static void createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    /** The first view of the type in the tree (depth first), or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
