/*
 * Plays media through MovieActivity under Robolectric, with WidevineApplication as the
 * application, against a local server that each test starts on a free port. open launches the
 * activity on an ACTION_VIEW intent with a custom-scheme URI that carries a known session, gives
 * it window focus, then creates the surface the player renders into; play also waits until the
 * position moves. Tests then advance the main looper's clock and read labels, the seek bar, the
 * player position, alert text and result codes. The activity held in controller is torn down after
 * each test, so a test that opens a second player destroys the first itself.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.welnono.ulizaplayer.PlayerHosts.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import stubserver.StubServer;

/** Playing a movie through MovieActivity, with the stand-in engine and the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidevineApplication.class)
public class MovieActivityTest {

    /** A session that the stand-in server's player portal knows (data/player/sessions.json). */
    private static final String SESSION = "sid-4f2a9c";

    private StubServer server;
    private ActivityController<MovieActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
    }

    @After
    public void tearDown() {
        // controller stays null if a test failed before building one. Pausing, stopping and
        // destroying the activity before the server stops lets the player wind down while its
        // source is still reachable.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens the player on a launch URI for a path of the server and waits until it plays. */
    private MovieActivity play(String pathAndQuery) throws Exception {
        final MovieActivity activity = open("discplusplayer://127.0.0.1:" + Uri.parse(server.url()).getPort() + pathAndQuery);
        await(() -> position(activity) > 0);
        return activity;
    }

    /** Opens the player on a launch URI (with a known session) and hands it a window and a surface. */
    private MovieActivity open(String uri) throws Exception {
        // Adds the session with & when a query exists, otherwise with ?; /media/movie.mp4 becomes
        // /media/movie.mp4?sid=…, while /media/hls/master.m3u8?title=Sea becomes
        // …?title=Sea&sid=….
        uri += (uri.contains("?") ? "&" : "?") + "sid=" + SESSION;
        controller = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        controller.setup();
        controller.windowFocusChanged(true);
        final MovieActivity activity = controller.get();
        // A rejected URI makes the activity finish during setup; returning here skips waiting for
        // a surface that would never appear.
        if (activity.isFinishing()) {
            return activity;
        }
        // The SurfaceView may be added only after setup, so it is polled for rather than looked up
        // once.
        await(() -> find(activity.getWindow().getDecorView(), SurfaceView.class) != null);
        SurfaceView surfaceView = find(activity.getWindow().getDecorView(), SurfaceView.class);
        PlayerHosts.createSurface(surfaceView);
        return activity;
    }

    /**
     * Each of up to 1000 rounds advances the main looper's clock 100 ms and then sleeps 10 ms of
     * real time so the server's threads can answer; the limit is about 100 s of looper time before
     * the test fails.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            advance(100);
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private static void advance(long ms) {
        // Runs every task due within the given span, moving the looper's clock forward by it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MovieActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    private static MoviePlayerFragment fragment(MovieActivity activity) {
        return (MoviePlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_video_player");
    }

    private static int position(MovieActivity activity) {
        MoviePlayerFragment fragment = fragment(activity);
        // Returns -1 while the player fragment is missing, so a wait on position > 0 keeps
        // polling.
        return fragment == null ? -1 : fragment.getVideoAccessor().getCurrentPosition();
    }

    private static String alert(MovieActivity activity) {
        View description = activity.findViewById(R.id.alert_text_description);
        // Empty while the alert view is missing or hidden, so a contains check fails until the
        // alert is actually on screen.
        return description == null || !description.isShown() ? "" : ((TextView) description).getText().toString();
    }

    private static void click(MovieActivity activity, int id) {
        // performClick returns true only when a click listener ran, so this also checks the
        // control is wired; the 100 ms step lets posted work run.
        assertTrue(activity.findViewById(id).performClick());
        advance(100);
    }

    @Test
    public void playsHlsStreamWithTitleTimeAndSeekBar() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8?title=Sea");
        // After 3 s of looper time the labels read 00:03 of 00:10, and a progress of 300 matches 3
        // s of the 10 s stream on a bar of 1000 steps.
        advance(3000);
        assertEquals("Sea", text(activity, R.id.videoTitle));
        assertEquals("00:10", text(activity, R.id.mediacontroller_seekbar_right_label));
        assertEquals("00:03", text(activity, R.id.mediacontroller_seekbar_left_label));
        assertEquals(300, ((SeekBar) activity.findViewById(R.id.mediacontroller_progress)).getProgress(), 10);
    }

    @Test
    public void playsMp4ToTheEndAndCloses() throws Exception {
        MovieActivity activity = play("/media/movie.mp4");
        assertEquals("00:08", text(activity, R.id.mediacontroller_seekbar_right_label));
        // The mp4 lasts 8 s, so advancing 9 s reaches its end and the activity finishes with the
        // completed result.
        advance(9000);
        assertTrue(activity.isFinishing());
        assertEquals(MovieActivity.ACTIVITY_RESULT_PLAYBACK_COMPLETED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pausesResumesSeeksAndSkips() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8");
        // The first click pauses, so the position must not move over 2 s; the second resumes it.
        click(activity, R.id.mc_play_large);
        int paused = position(activity);
        advance(2000);
        assertEquals(paused, position(activity));
        click(activity, R.id.mc_play_large);
        advance(1100);
        assertTrue(position(activity) > paused);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Acts out a drag: start tracking, move to 200, report the change as from the user, stop.
        // 200 of 1000 on the 10 s stream is 2000 ms, and 1.1 s of play brings it to about 3000 ms.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(200);
        listener.onProgressChanged(seekBar, 200, true);
        listener.onStopTrackingTouch(seekBar);
        advance(1100);
        assertEquals(3000, position(activity), 150);

        // Skipping forward 15 s passes the end, so the seek lands the rewind period (5 s) before it.
        click(activity, R.id.mc_fw_image);
        // Landing at 5 s and playing 1 s gives about 6000 ms.
        advance(1000);
        assertEquals(6000, position(activity), 150);
        click(activity, R.id.mc_bw_image);
        advance(1000);
        assertEquals(1000, position(activity), 150);
    }

    @Test
    public void liveStreamShowsLiveAndDvrShowsTheLiveButton() throws Exception {
        MovieActivity live = play("/media/live/master.m3u8");
        assertEquals("LIVE", text(live, R.id.mediacontroller_seekbar_left_label));
        assertEquals(View.GONE, live.findViewById(R.id.live_button).getVisibility());
        // Destroys the live player before play replaces controller with the DVR one, which
        // tearDown would otherwise never reach.
        controller.pause().stop().destroy();

        MovieActivity dvr = play("/media/live/dvr_master.m3u8");
        assertEquals(View.VISIBLE, dvr.findViewById(R.id.live_button).getVisibility());
    }

    @Test
    public void changesThePlaybackRate() throws Exception {
        // The rates are passed as URL-encoded JSON with the values 1.0 and 2.0; one click of the
        // speed button moves to 2.0, so 2 s of looper time advances the position by about 4 s.
        MovieActivity activity = play("/media/hls/master.m3u8?playbackrates=" + Uri.encode("{\"values\":[1.0,2.0]}"));
        click(activity, R.id.speed_button);
        int before = position(activity);
        advance(2000);
        assertEquals(before + 4000, position(activity), 300);
    }

    @Test
    public void speedVariantPlaylistStartsAtRateOneAndSwitchesVariant() throws Exception {
        final MovieActivity activity = play("/media/speed.json");
        // The speed playlist starts on the master.m3u8 variant; after one click of the speed
        // button the player must switch its asset to master15.m3u8 and be playing again.
        assertTrue(fragment(activity).getVideoAccessor().getAssetUrl().endsWith("/media/hls/master.m3u8"));
        click(activity, R.id.speed_button);
        await(() -> fragment(activity).getVideoAccessor().getAssetUrl().endsWith("/media/hls/master15.m3u8")
                && position(activity) > 0);
    }

    @Test
    public void playsALocalFileAndReportsAMissingOne() throws Exception {
        File movie = File.createTempFile("movie", ".mp4");
        // The server's mp4 is copied to a temp file so the player reads it as a local path in the
        // scheme's opaque form.
        Files.copy(server.data("media/movie.mp4").toPath(), movie.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        final MovieActivity local = open("discplusplayer:" + movie.getPath());
        await(() -> position(local) > 0);
        controller.pause().stop().destroy();

        final MovieActivity missing = open("discplusplayer:" + movie.getPath() + ".none");
        // A missing local file shows an alert containing 12000 and the not-found message.
        await(() -> alert(missing).contains("12000"));
        assertTrue(alert(missing).contains(missing.getString(R.string.msg_not_found_play_contents)));
    }

    @Test
    public void serverErrorsShowTheirStatus() throws Exception {
        String base = "discplusplayer://127.0.0.1:" + Uri.parse(server.url()).getPort();
        // Both URIs name the same nonexistent playlist; the one without a protocol parameter fails
        // with 12001, while the one with protocol=http shows 12003 together with E-1001.
        final MovieActivity head = open(base + "/media/none.m3u8");
        await(() -> alert(head).contains("12001"));
        controller.pause().stop().destroy();

        final MovieActivity playback = open(base + "/media/none.m3u8?protocol=http");
        await(() -> alert(playback).contains("12003"));
        assertTrue(alert(playback).contains("E-1001"));
    }

    @Test
    public void unknownSchemeClosesWithAnError() throws Exception {
        // open returns early here because the activity already finished during setup, with the
        // general-error result.
        MovieActivity activity = open("otherscheme://127.0.0.1/media/movie.mp4");
        assertTrue(activity.isFinishing());
        assertEquals(MovieActivity.ACTIVITY_RESULT_GENERAL_ERROR, shadowOf(activity).getResultCode());
    }

    @Test
    public void backKeyClosesThePlayer() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8");
        // Both the down and the up event are sent, and the player finishes with the
        // stopped-by-user result.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        advance(500);
        assertTrue(activity.isFinishing());
        assertEquals(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER, shadowOf(activity).getResultCode());
    }

    @Test
    public void closeBroadcastFromTheShellClosesThePlayer() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8");
        // As MainActivity2 asks a running player to close when it starts.
        Intent close = new Intent(MoviePlayerFragment.ACTION_FROM_MAIN_ACTIVITY);
        // The broadcast's data URI is built from the fragment's own constants, and
        // sendBroadcastSync delivers it before returning.
        close.setData(new Uri.Builder().scheme(MoviePlayerFragment.SCHEME_FROM_MAIN_ACTIVITY)
                .path(MoviePlayerFragment.PATH_FROM_MAIN_ACTIVITY)
                .appendQueryParameter(MoviePlayerFragment.KEY_ACTION_FROM_MAIN_ACTIVITY, MoviePlayerFragment.ACTION_CLOSE_PLAYER).build());
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcastSync(close);
        advance(500);
        assertTrue(activity.isFinishing());
        assertEquals(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER, shadowOf(activity).getResultCode());
    }

    @Test
    public void backgroundPlaybackNotificationControlsThePlayer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the setting is in place before the player starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_allow_background_playback", true).commit();
        MovieActivity activity = play("/media/hls/master.m3u8?title=Sea");
        controller.pause();
        Intent toService = null;
        // Pausing with background playback allowed starts a service whose URI has
        // key_show_bg_controller=true; every started service is drained and the last match kept.
        for (Intent started; (started = shadowOf((android.app.Application) app).getNextStartedService()) != null; ) {
            if (started.getData() != null && "true".equals(started.getData().getQueryParameter("key_show_bg_controller"))) {
                toService = started;
            }
        }
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent; its start command posts the notification read below.
        ServiceController<BGControllerService> service = Robolectric.buildService(BGControllerService.class, toService).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Sea", notification.extras.getString(Notification.EXTRA_TITLE));

        // The intent saved in the first action's PendingIntent is delivered as a second start
        // command; it pauses the player, so the position stays put over 2 s.
        Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(pause).startCommand(0, 2);
        int paused = position(activity);
        advance(2000);
        assertEquals(paused, position(activity));
    }
}
