/*
 * Drives MovieActivity under Robolectric against a local StubServer. Each test starts the server
 * and points the player hosts at it. It then opens a discplusplayer URI carrying a session and
 * polls the activity's views, the player fragment's position and the server's PlayerLog until the
 * expected state appears. Time moves only through the main looper, which await and advance idle in
 * steps of virtual time, so position changes are measured in that virtual time. One controller is
 * kept per test, and tearDown pauses, stops and destroys it before the server is stopped.
 */
package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.co.welnono.ulizaplayer.PlayerHosts.find;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.lang.reflect.Field;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PlayerHosts;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import stubserver.PlayerLog;
import stubserver.StubServer;

/** The features around playback, through MovieActivity, the stand-in engine and the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidevineApplication.class)
public class PlayerFeaturesTest {

    /** A session that the stand-in server's player portal knows (data/player/sessions.json). */
    private static final String SESSION = "sid-4f2a9c";

    /**
     * StubServer.start(0) in setUp gives each test its own server on a free port; its url() is the
     * base for every media, subtitle, beacon and analytics address below.
     */
    private StubServer server;
    /**
     * Set by open(); null until a test opens the player, which tearDown checks before shutting the
     * activity down.
     */
    private ActivityController<MovieActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Points the app's hosts at this server so that the player's requests are answered by it.
        PlayerHosts.pointAt(server.url());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is finished through pause, stop and destroy before the server it talks
            // to is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Opens the player on a path of the server with a session and waits until it plays. */
    private MovieActivity play(String pathAndQuery, String session) throws Exception {
        final MovieActivity activity = open(pathAndQuery, session);
        // position returns -1 until the player fragment exists, so a value above 0 means that the
        // fragment exists and that playback has advanced.
        await(() -> position(activity) > 0);
        return activity;
    }

    /** Opens the player on a path of the server with a session and hands it a surface. */
    private MovieActivity open(String pathAndQuery, String session) throws Exception {
        String uri = "discplusplayer://127.0.0.1:" + Uri.parse(server.url()).getPort() + pathAndQuery;
        // Joins with ? or & depending on whether a query is already there:
        // ...master.m3u8?beaconparams=x becomes ...?beaconparams=x&sid=<session>.
        uri += (uri.contains("?") ? "&" : "?") + "sid=" + session;
        controller = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // setup() takes the activity through create, start, resume and visible; window focus is
        // then given separately.
        controller.setup();
        controller.windowFocusChanged(true);
        final MovieActivity activity = controller.get();
        // The SurfaceView may appear only after looper work, so it is awaited before createSurface
        // is handed it.
        await(() -> find(activity.getWindow().getDecorView(), SurfaceView.class) != null);
        PlayerHosts.createSurface(find(activity.getWindow().getDecorView(), SurfaceView.class));
        return activity;
    }

    /**
     * Polls up to 1000 extra times. Each poll runs 100 ms of main-looper virtual time and sleeps
     * 10 ms of real time so background threads can deliver. After about 100 s of virtual time it
     * gives up with an AssertionError.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            if (i == 1000) {
                throw new AssertionError("timed out");
            }
            advance(100);
            Thread.sleep(10);
        }
    }

    private static void advance(long ms) {
        // Runs the tasks posted to the main looper that fall due within ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static MoviePlayerFragment fragment(MovieActivity activity) {
        // Looked up by tag, so it is null until MovieActivity has added the fragment.
        return (MoviePlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_video_player");
    }

    private static int position(MovieActivity activity) {
        MoviePlayerFragment fragment = fragment(activity);
        // -1 marks a missing fragment, a value no playing position takes.
        return fragment == null ? -1 : fragment.getVideoAccessor().getCurrentPosition();
    }

    private static String text(MovieActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String alert(MovieActivity activity) {
        View description = activity.findViewById(R.id.alert_text_description);
        // Gives an empty string when the description view is absent or hidden, so callers can test
        // contains() at any time.
        return description == null || !description.isShown() ? "" : ((TextView) description).getText().toString();
    }

    private static void click(MovieActivity activity, int id) {
        // performClick returns true only when a click listener ran, so this also asserts the
        // button is wired; the 100 ms advance lets posted work run.
        assertTrue(activity.findViewById(id).performClick());
        advance(100);
    }

    /** The shown subtitle lines. */
    private static String cues(MovieActivity activity) {
        // With no SubtitleLayout in the tree the result is ""; otherwise the texts of visible
        // children are joined with nothing between them, and hidden lines are skipped.
        SubtitleLayout layout = find(activity.getWindow().getDecorView(), SubtitleLayout.class);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; layout != null && i < layout.getChildCount(); i++) {
            View line = layout.getChildAt(i);
            if (line.getVisibility() == View.VISIBLE) {
                shown.append(((TextView) line).getText());
            }
        }
        return shown.toString();
    }

    /**
     * Reads one field from every request the server logged for path, in log order; a hit without
     * the key adds null.
     */
    private static List<String> events(String path, String key) {
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : PlayerLog.hits(path)) {
            events.add(hit.get(key));
        }
        return events;
    }

    @Test
    public void subtitleButtonCyclesOffTrackOffAndShowsTheCueAtItsTime() throws Exception {
        // Subtitle config with one track, labelled Japanese, whose url is this server's ja.vtt,
        // URL-encoded into the subtitle parameter.
        String subtitle = "{\"subtitles\":{\"src\":[{\"label\":\"Japanese\",\"url\":\"" + server.url() + "/subtitles/ja.vtt\"}]}}";
        final MovieActivity activity = play("/media/hls/master.m3u8?subtitle=" + Uri.encode(subtitle), SESSION);
        await(() -> activity.findViewById(R.id.subtitle_button).isShown());
        assertEquals("OFF", text(activity, R.id.subtitle_button));
        // The first click selects the track and shows the label cut to "Jap"; a second click
        // returns to OFF and the shown cues clear.
        click(activity, R.id.subtitle_button);
        assertEquals("Jap", text(activity, R.id.subtitle_button));
        // Waits until playback reaches the cue's time and both of its lines are shown.
        await(() -> cues(activity).equals("字幕のテスト\n二行目"));
        click(activity, R.id.subtitle_button);
        assertEquals("OFF", text(activity, R.id.subtitle_button));
        await(() -> cues(activity).isEmpty());
    }

    /** Logs in to the app's API (on the same server); the player portal knows its sessions. */
    private String login() throws Exception {
        // The login endpoint takes the password as the hex string of its SHA-1 digest.
        String pw = new String(org.apache.commons.codec.binary.Hex.encodeHex(java.security.MessageDigest.getInstance("SHA-1").digest("discplus".getBytes("UTF-8"))));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/login?id=user@example.com&pw=" + pw + "&idfa=beacon-test").openConnection();
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.disconnect();
        // Cuts the session id from Set-Cookie between PHPSESSID= and the first semicolon, e.g.
        // "PHPSESSID=abc; path=/" gives "abc".
        return cookie.substring("PHPSESSID=".length(), cookie.indexOf(';'));
    }

    private void logout(String session) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/logout").openConnection();
        // The session goes back as its cookie so the server ends that session; a 200 answer is
        // required.
        connection.setRequestProperty("Cookie", "PHPSESSID=" + session);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void contentBeaconsReachTheServerAndAnEndedSessionStopsThePlayer() throws Exception {
        // A session from login lets this test end it with logout later on.
        String session = login();
        // beaconparams carries preset=1, which the asserts below expect back as a field of the
        // beacon.
        final MovieActivity activity = play("/media/live/master.m3u8?beaconparams=" + Uri.encode("preset=1"), session);
        advance(10500);
        // Beacons are sent asynchronously, a request each: pause only after play and playing have arrived.
        await(() -> events("/beacon", "event").size() == 2);
        // Clicking the large play button while playing pauses and produces the third beacon.
        click(activity, R.id.mc_play_large);
        await(() -> events("/beacon", "event").size() == 3);
        assertEquals(Arrays.asList("play", "playing", "pause"), events("/beacon", "event"));
        Map<String, String> hit = PlayerLog.hits("/beacon").get(0);
        assertEquals(session, hit.get("PHPSESSID"));
        assertEquals("-1", hit.get("pos"));
        assertEquals("1", hit.get("appstatus"));
        assertEquals("1", hit.get("preset"));

        // Once the server has ended the session, pressing play again must lead to an alert
        // containing 12004.
        logout(session);
        click(activity, R.id.mc_play_large);
        await(() -> alert(activity).contains("12004"));
    }

    @Test
    public void aPlaybackErrorSendsAnErrorBeacon() throws Exception {
        // open() is used instead of play(): this stream is expected to fail, so the position would
        // never pass 0.
        final MovieActivity activity = open("/media/none.m3u8?protocol=http", SESSION);
        await(() -> alert(activity).contains("12003") && events("/beacon", "event").contains("error"));
        // The hit at the index of the first error event is chosen, since events() and hits() list
        // the same requests in the same order.
        Map<String, String> hit = PlayerLog.hits("/beacon").get(events("/beacon", "event").indexOf("error"));
        // The code is passed as the message so that a failing prefix check shows the actual value.
        assertTrue(hit.get("errorcode"), hit.get("errorcode").startsWith("12003_"));
    }

    @Test
    public void externalViewShowsItsPageBelowThePlayer() throws Exception {
        // The page url is passed as extviewparams and later compared with the URL last loaded into
        // the WebView of the fragment in frame_external_view_fragment.
        final String page = server.url() + "/player/help.html";
        final MovieActivity activity = play("/media/hls/master.m3u8?extviewparams=" + Uri.encode(page), SESSION);
        await(() -> {
            Fragment external = activity.getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
            // The fragment or its view may not exist yet, so null is used until both do.
            WebView webView = external == null || external.getView() == null ? null : find(external.getView(), WebView.class);
            return webView != null && page.equals(shadowOf(webView).getLastLoadedUrl());
        });
    }

    @Test
    public void analyticsHitsReachTheEndpointWhenEnabled() throws Exception {
        // Analytics config whose endpoint is this server's /collect, so its hits land in
        // PlayerLog.
        String ga = "{\"enable\":true,\"trackingId\":\"UA-1234-5\",\"endpointUrl\":\"" + server.url() + "/collect\"}";
        play("/media/hls/master.m3u8?googleanalytics=" + Uri.encode(ga), SESSION);
        // At least two hits are awaited; more may follow while playing, and only the first two are
        // checked.
        await(() -> PlayerLog.hits("/collect").size() >= 2);
        Map<String, String> start = PlayerLog.hits("/collect").get(0);
        assertEquals("pageview", start.get("t"));
        assertEquals("start", start.get("sc"));
        assertEquals("UA-1234-5", start.get("tid"));
        // dt holds the media path without its query string.
        assertEquals("/media/hls/master.m3u8", start.get("dt"));
        Map<String, String> playing = PlayerLog.hits("/collect").get(1);
        assertEquals("event", playing.get("t"));
        assertEquals("ulizaplayer", playing.get("ec"));
        assertEquals("playing", playing.get("ea"));
        // Both hits must carry the same client id, cid.
        assertEquals(start.get("cid"), playing.get("cid"));
    }

    /** The overlay web view and the JavaScript calls the player made on it. */
    private static WebView overlay(MovieActivity activity) {
        // Takes the WebView found in the window's view tree; in these tests it is the overlay.
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    private static String scripts(WebView webView) {
        // Robolectric keeps only the last URL given to loadUrl, so this shows the most recent
        // javascript: call; String.valueOf turns a missing one into "null".
        return String.valueOf(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void overlayWebViewReceivesEventsAndItsCommandsActOnThePlayer() throws Exception {
        // Overlay config: a page from this server, visible, with onPlayerEvent named as the
        // callback.
        String overlay = "{\"url\":\"" + server.url() + "/player/help.html\",\"visibility\":\"visible\",\"registerCallback\":\"onPlayerEvent\"}";
        final MovieActivity activity = play("/media/hls/master.m3u8?overlaywebview=" + Uri.encode(overlay), SESSION);
        // A javascript: URL shows that the player has begun calling into the page.
        await(() -> overlay(activity) != null && scripts(overlay(activity)).startsWith("javascript:"));
        WebView webView = overlay(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The player takes its discplusplayer+player: scheme in shouldOverrideUrlLoading and
        // returns true; requestEvent=pause pauses and is reported through onPlayerEvent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "discplusplayer+player:overlaywebview?requestEvent=pause"));
        await(() -> scripts(webView).contains("onPlayerEvent") && scripts(webView).contains("pause"));
        // While paused, a further second of virtual time must leave the position unchanged.
        int paused = position(activity);
        advance(1000);
        assertEquals(paused, position(activity));
        client.shouldOverrideUrlLoading(webView, "discplusplayer+player:overlaywebview?requestEvent=seekTo&pos=3");
        // pos is in seconds: pos=3 must land within 200 ms of 3000 ms.
        await(() -> Math.abs(position(activity) - 3000) < 200);
        client.shouldOverrideUrlLoading(webView, "discplusplayer+player:overlaywebview?requestEvent=play");
        advance(1000);
        // After play, one second on from about 3000 ms the position must pass 3500.
        assertTrue(position(activity) > 3500);
    }

    @Test
    public void anOverlayLinkThatNoAppOpensLeavesThePlayerRunning() throws Exception {
        String overlay = "{\"url\":\"" + server.url() + "/player/help.html\",\"visibility\":\"visible\",\"registerCallback\":\"onPlayerEvent\"}";
        final MovieActivity activity = play("/media/hls/master.m3u8?overlaywebview=" + Uri.encode(overlay), SESSION);
        await(() -> overlay(activity) != null && scripts(overlay(activity)).startsWith("javascript:"));
        WebView webView = overlay(activity);
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // when no activity resolves the intent, as for the market link below.
        shadowOf(activity.getApplication()).checkActivities(true);
        // The link is still consumed (true) though nothing can open it; the position then keeps
        // advancing, so the player was not stopped.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "discplusplayer+browser+market://details?id=app"));
        int position = position(activity);
        advance(1000);
        assertTrue(position(activity) > position);
    }

    @Test
    public void id3SuvtCueToneReachesTheOverlay() throws Exception {
        String overlay = "{\"url\":\"" + server.url() + "/player/help.html\",\"visibility\":\"visible\",\"registerCallback\":\"onPlayerEvent\"}";
        final MovieActivity activity = play("/media/hls/master.m3u8?overlaywebview=" + Uri.encode(overlay), SESSION);
        // Each polled last-loaded URL is kept because later javascript: calls replace it, so a
        // cuetone call seen on any poll counts.
        final List<String> loaded = new ArrayList<>();
        await(() -> {
            WebView webView = overlay(activity);
            if (webView != null) {
                loaded.add(scripts(webView));
            }
            return loaded.toString().contains("cuetone");
        });
    }

    @Test
    public void seekPreviewShowsThumbnailTilesWhileDragging() throws Exception {
        // Preview config: a sheet from this server with 16 by 9 tiles and 20 tiles in all, dragged
        // to progress 500.
        Bitmap tile = dragWithPreview("{\"url\":\"" + server.url() + "/media/thumbs.png\",\"thumbnailWidth\":16,\"thumbnailHeight\":9,\"count\":20}", 500);
        assertEquals(16, tile.getWidth());
        assertEquals(9, tile.getHeight());
    }

    @Test
    public void seekPreviewShowsATileOfAPartLastRow() throws Exception {
        // 15 tiles on the 10-per-row sheet: the second row holds 5.
        Bitmap tile = dragWithPreview("{\"url\":\"" + server.url() + "/media/thumbs.png\",\"count\":15}", 950);
        // No tile size is given in this config, yet the tile is still expected to be 16 by 9.
        assertEquals(16, tile.getWidth());
        assertEquals(9, tile.getHeight());
    }

    /** Drags the seek bar to progress with the given preview and answers the tile shown. */
    private Bitmap dragWithPreview(String preview, int progress) throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8?seekpreview=" + Uri.encode(preview), SESSION);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.mediacontroller_progress);
        // The seek bar's listener is called directly to play a user drag: start tracking, then
        // fromUser progress changes, then stop.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        // The sheet of tiles loads in the background: drag until it has arrived.
        await(() -> {
            listener.onProgressChanged(seekBar, progress, true);
            return activity.findViewById(R.id.mc_thumbnail_frame).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mc_thumbnail_frame).getVisibility());
        // The tile is read from the thumbnail ImageView while still dragging, before
        // onStopTrackingTouch.
        Bitmap tile = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.mc_thumbnail_image_view)).getDrawable()).getBitmap();
        listener.onStopTrackingTouch(seekBar);
        return tile;
    }

    @Test
    public void panoramaStreamPlaysInTheVrView() throws Exception {
        String panorama = "{\"videoType\":\"equirectangular\",\"inputType\":\"mono\"}";
        // Panorama config for an equirectangular mono video; playing it must show a VrVideoView.
        MovieActivity activity = play("/media/hls/master.m3u8?panorama=" + Uri.encode(panorama), SESSION);
        assertTrue(find(activity.getWindow().getDecorView(), VrVideoView.class).isShown());
    }

    @Test
    public void externalDisplayNotAllowedStopsPlaybackWith12007() throws Exception {
        final MovieActivity activity = play("/media/hls/master.m3u8", SESSION);
        // RemoteEnv's private map is reached by reflection to set AllowScreenMirroringHdmi to
        // false for this test.
        Field field = RemoteEnv.class.getDeclaredField("mMap");
        field.setAccessible(true);
        ((Map<String, Object>) field.get(RemoteEnv.getInstance())).put("AllowScreenMirroringHdmi", false);
        // Display.toString names the display type only to the system uid.
        ShadowProcess.setUid(1000);
        // Adds a display with these size qualifiers; the player must answer with an alert
        // containing 12007.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        await(() -> alert(activity).contains("12007"));
    }

    @Test
    public void aRemovedExternalDisplayNoLongerCounts() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8", SESSION);
        // The fragment's private display handler is read by reflection so that its connection
        // flags can be queried directly.
        Field field = MoviePlayerFragment.class.getDeclaredField("mExternalDisplayDetectHandler");
        field.setAccessible(true);
        ExternalDisplayDetectHandler displays = (ExternalDisplayDetectHandler) field.get(fragment(activity));
        ShadowProcess.setUid(1000);
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        // The new display may count as HDMI or as unknown, so either flag is accepted.
        await(() -> displays.isUnknownConnected() || displays.isHdmiConnected());
        ShadowDisplayManager.removeDisplay(display);
        // After removal both flags must clear.
        await(() -> !displays.isUnknownConnected() && !displays.isHdmiConnected());
    }

    private static void press(MovieActivity activity, int keyCode) {
        // A full key press, down then up, followed by 400 ms of virtual time so the handling runs.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        advance(400);
    }

    @Test
    public void remoteKeysPlayPauseAndSeekInSteps() throws Exception {
        MovieActivity activity = play("/media/hls/master.m3u8", SESSION);
        // The first press pauses; the second resumes; the third pauses again before the seek keys.
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        int paused = position(activity);
        advance(1000);
        assertEquals(paused, position(activity));
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(position(activity) > paused);
        press(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        paused = position(activity);
        // Each step is 1 % of the 10 s duration; the centre key confirms the target.
        for (int i = 0; i < 5; i++) {
            // Each right press moves only a seek target, and the position stays put until the
            // centre key.
            press(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertEquals(paused, position(activity));
        press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        advance(1000);
        // Five steps of 100 ms (1 % of 10 s) make 500 ms, so the position must be paused + 500
        // within 50 ms; the extra second adds nothing, so playback stays paused.
        assertEquals(paused + 500, position(activity), 50);
    }
}
