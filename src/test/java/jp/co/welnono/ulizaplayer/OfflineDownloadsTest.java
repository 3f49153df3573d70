/*
 * Each test hands a download link to the app, then feeds the requests DownloadService enqueues
 * through deliver, runDownloads or idle until the item's row in the player's content provider
 * shows download_status 3. The field delivered ties deliver to the shadow DownloadManager's ids,
 * which run consecutively, so tests that enqueue or drop requests adjust it to keep delivery in
 * step. Checks then read the files under AppSettings.getSavePath(), the .j file in the app's files
 * dir, provider columns through column, and the first row of the downloads list. idle wraps
 * PlayerHosts.await with a 100 ms step of the main looper each round.
 */
package jp.co.welnono.ulizaplayer;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Pair;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import stubserver.OfflineKeys;
import stubserver.StubServer;

/**
 * The player's offline downloads: a download handed on to MainActivity2 runs in DownloadService,
 * with the test playing DownloadManager's part (each enqueued request is fetched from the local
 * server into its destination, then its completion is broadcast), and shows in the Downloads list.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineDownloadsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<MainActivity2> controller;
    /**
     * The controller for the most recent DownloadService that request built; tests reuse it to
     * send the service further commands.
     */
    private ServiceController<DownloadService> service;
    /** The last request delivered (the shadow's ids start at 0). */
    private long delivered = -1;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        // The session is in the cookie before any activity is built, so the app's requests in
        // every test go out with it.
        WebApiHelper.restoreSessionIdInCookie(app, "sid-4f2a9c");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void anMp4DownloadShowsItsProgressAndEndsCompleteWithItsFilesAndMeta() throws Exception {
        request("/media/movie.mp4", "movie1");
        // Waits for the service to enqueue its first request, which has id 0.
        await(() -> request(0) != null);
        ShadowDownloadManager.ShadowRequest movie = Shadow.extract(request(0));
        movie.setStatus(DownloadManager.STATUS_RUNNING);
        // 62 of 248 bytes is one quarter, so the row's details read 25% and its description reads
        // downloading.
        movie.setTotalSize(248);
        movie.setBytesSoFar(62);
        idle(() -> "25%".equals(rowText(R.id.details)));
        assertEquals("ダウンロード中", rowText(R.id.description));

        runDownloads("movie1");
        File save = new File(AppSettings.getSavePath());
        // The finished movie is stored as its video id with an .mp4 extension, at the full 248
        // bytes, beside a non-empty .t file, while a .j file goes to the app's files dir.
        assertEquals(248, new File(save, "movie1.mp4").length());
        assertTrue(new File(save, "movie1.t").length() > 0);
        assertTrue(new File(app.getFilesDir(), "movie1.j").isFile());
        // After completion the row shows the title and description from the item's metadata in
        // place of the progress text.
        idle(() -> "ダウンロードできるサンプルの動画です".equals(rowText(R.id.description)));
        assertEquals("サンプル動画", rowText(R.id.title));
    }

    @Test
    public void afterAPortalLoginAnHlsDownloadStoresItsKeyEncryptedWithTheDeviceKey() throws Exception {
        // The user logs in on the portal's login page; the WebView keeps the session it issues.
        HttpURLConnection login = (HttpURLConnection) new URL(server.url() + "/player/login").openConnection();
        // Redirects are not followed so the 302 and its Set-Cookie header can be read; copying the
        // cookie into CookieManager lets the app's later requests carry the new session.
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        login.getOutputStream().write("Mail=user%40example.com&Password=discplus".getBytes("UTF-8"));
        assertEquals(302, login.getResponseCode());
        CookieManager.getInstance().setCookie(server.url(), login.getHeaderField("Set-Cookie"));

        request("/media/hlskey/master.m3u8", "hlskey1");
        runDownloads("hlskey1");
        File dir = new File(AppSettings.getSavePath(), "hlskey1");
        String playlist = new String(Files.readAllBytes(new File(dir, "media.m3u8").toPath()), "UTF-8");
        // The key URI in the saved playlist is replaced by the hash of the key's full URL, and the
        // key file is stored under the hash of that hash.
        String masked = Util.generateHashString(server.url() + "/player/key/hlskey1.key");
        assertTrue(playlist.contains("URI=\"" + masked + "\""));
        byte[] stored = Files.readAllBytes(new File(dir, Util.generateHashString(masked)).toPath());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        byte[] key = Base64.decode(sp.getString("pref_key_hls_Key_Encryption_Key", null), Base64.DEFAULT);
        byte[] iv = Base64.decode(sp.getString("pref_key_hls_Key_Encryption_IV", null), Base64.DEFAULT);
        // The stored key decrypts with the AES key and IV kept in the default preferences to the
        // server's key bytes.
        assertArrayEquals(Files.readAllBytes(server.data("offline/keys/hlskey1.key").toPath()),
                EncryptionUtil.decryptAES(key, iv, stored));
        assertArrayEquals(Files.readAllBytes(server.data("media/hlskey/seg1.ts").toPath()),
                Files.readAllBytes(new File(dir, "seg1.ts").toPath()));
        assertTrue(new File(dir, "seg0.ts").isFile());
        // The .v file records DownloadVersion 3; the row counts 2 movie files and a 10 s duration.
        assertEquals("{\"DownloadVersion\":3}", new String(Files.readAllBytes(new File(dir, "hlskey1.v").toPath()), "UTF-8"));
        assertEquals(2, column("hlskey1", "movie_file_total"));
        assertEquals(10, column("hlskey1", "duration"));
    }

    @Test
    public void aDownloadedHlsItemPlaysWithItsKeyFromTheSavedResumePosition() throws Exception {
        request("/media/hlskey/master.m3u8", "hlskey1");
        runDownloads("hlskey1");
        String playlist = AppSettings.getSavePath() + "/hlskey1/media.m3u8";
        // Saves a resume position of 4, which the launch URI carries as start=4 and the player
        // turns into about 4000 ms.
        assertTrue(LocalPlaybackInfoFile.savePlaybackInfoFile(playlist, MediaType.MediaContentType.HLS, 4, app, "onPause"));
        ListView list = list();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] view = new Intent[1];
        idle(() -> (view[0] = shadowOf(app).getNextStartedActivity()) != null);
        // clearQuery removes start and any other parameters so only the local playlist path is
        // compared.
        assertEquals("discplusplayer:" + playlist, view[0].getData().buildUpon().clearQuery().build().toString());
        assertEquals("4", view[0].getData().getQueryParameter("start"));

        // The player is built from the captured intent and given focus and a surface the same way
        // MovieActivityTest does.
        ActivityController<MovieActivity> player = Robolectric.buildActivity(MovieActivity.class, view[0]).setup();
        player.windowFocusChanged(true);
        idle(() -> surface(player.get().getWindow().getDecorView()) != null);
        SurfaceView surface = surface(player.get().getWindow().getDecorView());
        PlayerHosts.createSurface(surface);
        MoviePlayerFragment fragment = (MoviePlayerFragment) player.get().getSupportFragmentManager().findFragmentByTag("tag_video_player");
        idle(() -> fragment.getVideoAccessor().getCurrentPosition() > 0);
        assertEquals(4000, fragment.getVideoAccessor().getCurrentPosition(), 500);
        player.pause().stop().destroy();
    }

    @Test
    public void aDashDownloadFetchesTheManifestAndEveryRepresentation() throws Exception {
        request("/media/dash/manifest.mpd", "dash1");
        runDownloads("dash1");
        File dir = new File(AppSettings.getSavePath(), "dash1");
        assertTrue(new File(dir, "movie.mpd").isFile());
        // The manifest is saved as movie.mpd, beside a 248-byte video track and a 200-byte audio
        // track; 248 + 200 gives the 448 in movie_byte_total.
        assertEquals(248, new File(dir, "video.mp4").length());
        assertEquals(200, new File(dir, "audio.mp4").length());
        assertEquals(448, column("dash1", "movie_byte_total"));
        assertEquals(8, column("dash1", "duration"));
        assertTrue(new File(app.getFilesDir(), "dash1.j").isFile());
    }

    @Test
    public void aRequestWithAnUnsupportedVideoIdLetsTheRunningDownloadFinish() throws Exception {
        // Id 0 means "nothing enqueued" in the rows, so the running download must get another.
        delivered = ((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(Uri.parse(server.url())));
        request("/media/dash/manifest.mpd", "dash1");
        // The dash download's requests start at id 1.
        await(() -> request(1) != null);
        // A second request, marked as arriving while a download runs, for the video id a:b, which
        // the test name calls unsupported.
        Intent rejected = new Intent(app, DownloadService.class).setAction(DownloadService.ACTION_DOWNLOAD_REQUEST)
                .putExtra(DownloadService.EXTRA_DOWNLOAD_INTENT_DATA, "discplusplayer://"
                        + server.url().substring("http://".length()) + "/media/movie.mp4?mode=download&wvstreamid=a:b")
                .putExtra(DownloadService.EXTRA_DOWNLOAD_RUNNING, true);
        service.withIntent(rejected).startCommand(0, 2);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy(); // as the system does with a service that stopped itself
        }
        // The refused id gets a row with status 2, and the dash download still reaches 3.
        assertEquals(2, column("a:b", "download_status"));
        idle(() -> deliver() && column("dash1", "download_status") == 3);
    }

    @Test
    public void aLastTrackLeftPendingIsEnqueuedAgainAndTheDownloadCompletes() throws Exception {
        request("/media/dash/manifest.mpd", "dash1");
        // The manifest and the video track arrive; the audio track, the last, stays pending.
        idle(() -> request(2) != null || !deliver());
        ShadowDownloadManager.ShadowRequest audio = Shadow.extract(request(2));
        audio.setStatus(DownloadManager.STATUS_PENDING);
        // Six seconds of looper time with the audio request left pending; per the test name, the
        // service enqueues the last track again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Skipping id 2 makes the next deliver start with the request enqueued in its place.
        delivered = 2; // the stalled request was removed
        idle(() -> deliver() && column("dash1", "download_status") == 3);
    }

    @Test
    public void aDuplicateOrAMobileDownloadIsRefusedWithItsMessage() throws Exception {
        request("/media/movie.mp4", "movie1");
        runDownloads("movie1");
        // A second request for a finished id starts no service with the link, so request returns
        // false and a toast explains why.
        assertFalse(request("/media/movie.mp4", "movie1"));
        assertEquals(app.getString(R.string.msg_already_downloaded_movie), ShadowToast.getTextOfLatestToast());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_key_allow_download_via_mobile_network", false).commit();
        // With mobile-network downloads turned off the dash request is refused with its own
        // message.
        assertFalse(request("/media/dash/manifest.mpd", "dash1"));
        assertEquals(app.getString(R.string.msg_not_allowed_3g_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredItemOffersDeleteAndTheServerHearsOfIt() throws Exception {
        request("/media/movie.mp4", "old1");
        runDownloads("old1");
        ListView list = list();
        // For the item the test name calls expired, tapping the row opens the delete dialog
        // instead of playing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.movie_delete_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertDeleted("old1", "old1.mp4");
    }

    @Test
    public void itemsCheckedInEditModeAreDeletedWithTheirFiles() throws Exception {
        request("/media/movie.mp4", "movie1");
        runDownloads("movie1");
        // Clicking the edit action's view puts the list into edit mode, so the row tap below
        // checks the item rather than opening it.
        shadowOf(controller.get()).getOptionsMenu().findItem(R.id.action_edit).getActionView().performClick();
        ListView list = list();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_delete));
        assertDeleted("movie1", "movie1.mp4");
    }

    /** Hands a download link to MainActivity2, as the player does, and starts the service it asks for. */
    private boolean request(String path, String videoId) throws Exception {
        String link = "discplusplayer://" + server.url().substring("http://".length()) + path
                + "?mode=download&wvstreamid=" + videoId;
        Intent intent = new Intent("jp.co.welnono.ulizaplayer.intent.action.ATTEMPT_DOWNLOAD");
        intent.putExtra("download_data", Uri.parse(link));
        // Each call builds a fresh MainActivity2 into controller; an earlier one is left as it is.
        controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        await(() -> content() instanceof MovieListFragment);
        boolean started = false;
        // Every started DownloadService intent is run through a new service controller, and the
        // last one is kept; the result is true only when one of them carried exactly this link.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(service.getComponent().getClassName())) {
                this.service = Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
                started |= link.equals(service.getStringExtra(DownloadService.EXTRA_DOWNLOAD_INTENT_DATA));
            }
        }
        return started;
    }

    /** Delivers every request until the item's row is complete, lets the renames run and the list show it. */
    private void runDownloads(String videoId) throws Exception {
        // First delivers until the provider row is complete, then gives the service 2 s for its
        // renames, then waits until the list's first row shows the same status.
        idle(() -> {
            deliver();
            return column(videoId, "download_status") == 3;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle(() -> {
            Cursor row = (Cursor) list().getItemAtPosition(0);
            return row != null && row.getInt(row.getColumnIndex("download_status")) == 3;
        });
    }

    /** DownloadManager's part: fetches each new request (with its headers) and broadcasts its completion. */
    private boolean deliver() throws Exception {
        // Fetches every request after the last delivered id in turn, stopping when the next id has
        // none; the request headers are copied onto the connection so the server sees the same
        // request the app built.
        for (DownloadManager.Request r; (r = request(delivered + 1)) != null; ) {
            ShadowDownloadManager.ShadowRequest request = Shadow.extract(r);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                for (int b; (b = in.read()) >= 0; ) {
                    data.write(b);
                }
            }
            // Writes the body to the request's destination and reports the full size as both total
            // and received, as a finished download would.
            Files.write(new File(request.getDestination().getPath()).toPath(), data.toByteArray());
            request.setTotalSize(data.size());
            request.setBytesSoFar(data.size());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // Incremented before the broadcast so the completion carries this request's id, and
            // the next loop round looks one further.
            delivered++;
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, delivered));
        }
        // Always true, so deliver can sit inside && conditions purely for its side effect.
        return true;
    }

    private DownloadManager.Request request(long id) {
        return ((ShadowDownloadManager) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).getRequest(id);
    }

    private void assertDeleted(String videoId, String fileName) throws Exception {
        // First waits until the server side has recorded the deletion, then checks the file, the
        // .j file, the provider row (-1 means no row) and the empty list.
        idle(() -> OfflineKeys.deleted().contains(videoId));
        assertFalse(new File(AppSettings.getSavePath(), fileName).exists());
        assertFalse(new File(app.getFilesDir(), videoId + ".j").exists());
        assertEquals(-1, column(videoId, "_id"));
        idle(() -> list().getCount() == 0);
    }

    /** Runs the main looper, its clock moving on, until the condition holds. */
    private void idle(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Each round advances the main looper 100 ms before testing, so posted and delayed work
        // runs while the outer await polls.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    private long column(String videoId, String name) {
        // Reads one column of the row for the video id; -1 when there is no such row.
        try (Cursor c = app.getContentResolver().query(PlayerContract.getContentUri(app), new String[] {name},
                "videoid=?", new String[] {videoId}, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private ListView list() {
        return ((MovieListFragment) content()).getListView();
    }

    private static SurfaceView surface(View view) {
        // Depth-first, returning the first SurfaceView found; for a view that is not a group the
        // loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SurfaceView found = surface(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof SurfaceView ? (SurfaceView) view : null;
    }

    private String rowText(int id) {
        View row = list().getChildAt(0);
        // Null while the list has no first row yet; callers compare a constant against it with
        // equals, so null just means not yet.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
