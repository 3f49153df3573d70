package jp.co.calnera.discplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.time.Duration;

import jp.co.calnera.discplus.activity.MainActivity;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.welnono.ulizaplayer.PlayerHosts;
import stubserver.StubServer;

/**
 * The start command's example (see README): does the host's part. It starts the local stand-in
 * server, points the app's and the player's settings at it, starts MainActivity (or the entry given as
 * -Dentry=: an activity class name, or a launch URI such as discplusplayer://{server}/media/movie.mp4
 * for a stream or discplusplayer:/path/of/a/file for a local file), does the device's part (window
 * focus, a player's surface), lets the main looper run with its clock, prints the visible texts of
 * the screen and writes a screenshot to target/.
 * Not part of the test run (surefire excludes it); the README's start command names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = startServer();
        APIConstants.BASE_URL = server.url();
        PlayerHosts.pointAt(server.url());
        System.out.println("stand-in server: " + server.url());
        Application app = RuntimeEnvironment.getApplication();
        AppServices.runInProcess();

        // {server} in a launch URI stands for the stand-in server's host and port.
        String entry = System.getProperty("entry", MainActivity.class.getName());
        Intent intent = entryIntent(app, entry.replace("{server}", server.url().substring("http://".length())));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
        // The device's part: the window gets focus, a SurfaceView (a player's) gets its surface.
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        boolean surfaceGiven = false;
        // Let the screen load what it asks the server for, the clock running in small steps.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            SurfaceView surfaceView = surfaceGiven ? null : PlayerHosts.find(activity.getWindow().getDecorView(), SurfaceView.class);
            if (surfaceView != null) {
                PlayerHosts.createSurface(surfaceView);
                surfaceGiven = true;
            }
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * The server on the player's bundled port (raw/sidemenu's Help page is there, on
     * http://localhost:8080) when it is free, else on a free port.
     */
    private static StubServer startServer() throws IOException {
        try {
            return StubServer.start(8080);
        } catch (BindException e) {
            System.out.println("port 8080 is taken: the side menu's Help page is not served");
            return StubServer.start(0);
        }
    }

    /** An activity class name, or a launch URI resolved as the system would. */
    private static Intent entryIntent(Application app, String entry) {
        if (!entry.contains(":")) {
            return new Intent().setComponent(new ComponentName(app, entry));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(entry)).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            throw new IllegalArgumentException("no screen takes " + entry);
        }
        return intent.setComponent(new ComponentName(app, info.activityInfo.name));
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
