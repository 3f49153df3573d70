/*
 * Plays a Widevine-protected DASH manifest through MovieActivity against a local StubServer and
 * the ShadowMediaDrm device shadow. The tests cover streaming with a launch ticket, a refused
 * licence, and downloads whose offline licence id is stored as a keysetid file next to the
 * manifest. Helpers build a launch URI that carries wvstreamid and sid, wait for the SurfaceView
 * and then for playback; close() lets a test end one activity and open another. Downloads are set
 * up by copying the manifest under AppSettings' save path and inserting a provider row for the
 * video id.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerHosts;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubdevice.ShadowMediaDrm;
import stubserver.StubServer;

/**
 * Widevine DASH through MovieActivity: the licence loader, the ticket and licence endpoints of
 * the local server, and the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashDrmLicenseTest {

    private static final String SESSION = "sid-4f2a9c";
    private static final String VIDEO_ID = "widevine_movie";

    /**
     * The Robolectric application, used for the content resolver and the licence controller.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<MovieActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
    }

    @After
    public void tearDown() {
        close();
        server.stop();
    }

    /**
     * Nulls controller after shutting it down, so tearDown does not destroy an activity that a
     * test already closed and play can be called again.
     */
    private void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Opens the player on a launch URI (for this video, with a known session) and a surface. */
    private MovieActivity open(String uri) throws Exception {
        // Appends wvstreamid and sid with ? or &, e.g. a file path with no query gets
        // ?wvstreamid=widevine_movie&sid=sid-4f2a9c.
        controller = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(uri + (uri.contains("?") ? "&" : "?") + "wvstreamid=" + VIDEO_ID + "&sid=" + SESSION)));
        controller.setup();
        controller.windowFocusChanged(true);
        final MovieActivity activity = controller.get();
        // The SurfaceView is awaited before it is handed to createSurface.
        await(() -> find(activity.getWindow().getDecorView()) != null);
        PlayerHosts.createSurface(find(activity.getWindow().getDecorView()));
        return activity;
    }

    private void play(String uri) throws Exception {
        final MovieActivity activity = open(uri);
        await(() -> {
            // Done once the player fragment exists and its position has passed 0.
            MoviePlayerFragment fragment = (MoviePlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_video_player");
            return fragment != null && fragment.getVideoAccessor().getCurrentPosition() > 0;
        });
    }

    /**
     * Depth-first search of the view tree that returns the first SurfaceView it meets, or null.
     */
    private static SurfaceView find(View view) {
        if (view instanceof SurfaceView) {
            return (SurfaceView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Polls up to 1000 times with 100 ms of main-looper virtual time and a 10 ms real sleep each,
     * then checks the condition once more so that a timeout fails with "timed out".
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /** A ticket for the video, as the portal gets one for the launch. */
    private String ticket() {
        // SessionIdManager is obtained before its session id is set to SESSION, and the licence
        // request follows.
        SessionIdManager.getInstance();
        SessionIdManager.setSessionId(SESSION);
        LicenseController controller = new LicenseController(app, RemoteEnv.getTicketApi2(), VIDEO_ID);
        // The request is sent synchronously here, and the ticket field is read after it.
        controller.sendRequestSync();
        return controller.ticket;
    }

    /** The protected MPD as a finished download under the save path, with its provider row. */
    private File download() throws Exception {
        // The manifest goes to wv/widevine.mpd under the save path; its directory later holds
        // keysetid as well.
        File mpd = new File(AppSettings.getSavePath(), "wv/widevine.mpd");
        mpd.getParentFile().mkdirs();
        Files.copy(server.data("media/dash/widevine.mpd").toPath(), mpd.toPath());
        ContentValues row = new ContentValues();
        row.put(PlayerContract.Movie.KEY_VIDEO_ID, VIDEO_ID);
        row.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, "wv/widevine.mpd");
        // The provider row ties VIDEO_ID to the file name; deleting this row is what the last test
        // checks.
        app.getContentResolver().insert(PlayerContract.getContentUri(app), row);
        return mpd;
    }

    private String stream() {
        return "discplusplayer://127.0.0.1:" + Uri.parse(server.url()).getPort() + "/media/dash/widevine.mpd?protocol=http";
    }

    @Test
    public void streamPlaysWithALicenceForTheLaunchTicket() throws Exception {
        // ticket() fetches a ticket first, so playback must reach a position above 0.
        play(stream() + "&ticket=" + ticket());
    }

    @Test
    public void licenceRefusedForAForgedTicketShowsTheDrmError() throws Exception {
        // The server has not issued this ticket, so the licence is refused and the alert must show
        // 12002.
        final MovieActivity activity = open(stream() + "&ticket=forged");
        await(() -> {
            View text = activity.findViewById(R.id.alert_text_description);
            return text != null && text.isShown() && ((TextView) text).getText().toString().contains("12002");
        });
    }

    @Test
    public void downloadGetsAnOfflineLicenceOnceAndReusesIt() throws Exception {
        File mpd = download();
        // The launch URI is the scheme followed by the file path, with no host.
        play("discplusplayer:" + mpd.getPath());
        // keysetid is written next to the manifest by the first play, and ShadowMediaDrm must hold
        // an offline licence under those bytes.
        byte[] keySetId = Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath());
        assertTrue(ShadowMediaDrm.hasOfflineLicence(keySetId));
        close();

        // A second play must leave keysetid byte for byte the same, so the stored licence was
        // reused.
        play("discplusplayer:" + mpd.getPath());
        assertArrayEquals(keySetId, Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath()));
    }

    @Test
    public void aDownloadWithAnUnprotectedSubtitleSetAfterTheVideoPlays() throws Exception {
        File mpd = download();
        // Inserts an unencrypted WebVTT AdaptationSet before </Period>; the match needs the exact
        // two-space indent of the copied manifest, otherwise nothing is replaced.
        String text = new String(Files.readAllBytes(mpd.toPath()), "UTF-8").replace("  </Period>",
                "    <AdaptationSet id=\"1\" contentType=\"text\" mimeType=\"text/vtt\" lang=\"ja\">\n"
                + "      <Representation id=\"sub\" bandwidth=\"1000\"><BaseURL>sub.vtt</BaseURL></Representation>\n"
                + "    </AdaptationSet>\n  </Period>");
        Files.write(mpd.toPath(), text.getBytes("UTF-8"));
        // Passes only if the video still plays with the text track present.
        play("discplusplayer:" + mpd.getPath());
    }

    @Test
    public void deletingTheDownloadRemovesItsOfflineLicence() throws Exception {
        File mpd = download();
        play("discplusplayer:" + mpd.getPath());
        close();
        byte[] keySetId = Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath());

        // delete must report one row for the video id, after which both the offline licence and
        // the download directory must be gone.
        assertEquals(1, app.getContentResolver().delete(PlayerContract.getContentUri(app),
                PlayerContract.Movie.KEY_VIDEO_ID + "=?", new String[] {VIDEO_ID}));
        assertFalse(ShadowMediaDrm.hasOfflineLicence(keySetId));
        assertFalse(mpd.getParentFile().exists());
    }
}
