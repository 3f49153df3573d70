/*
 * Plays movies with ads through MovieActivity under Robolectric, against a StubServer that
 * PlayerHosts points the player at. open builds a launch URI with the ad type and ad document,
 * starts the activity and waits for a SurfaceView to hand to PlayerHosts.createSurface. advance
 * then steps the main looper in 100 ms slices and records each medium playing past position 0 into
 * played. AdServer.HITS records the beacons, which hits filters by prefix. The RemoteEnv settings
 * map is reached by reflection to switch UseIMA, and tearDown sets it back to false.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.media.UserDefinedMetaData;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.AdServer;
import stubserver.PlayerLog;
import stubserver.StubServer;

/** Ads around a movie, played by MovieActivity from the documents of the local ad server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = WidevineApplication.class)
public class AdPlaybackTest {
    private StubServer server;
    /**
     * Kept so tearDown can pause, stop and destroy the activity; a test that closes it itself sets
     * this to null.
     */
    private ActivityController<MovieActivity> controller;
    private MovieActivity activity;
    /** The media played, in order: "ad.mp4?q=sd", "movie.mp4", ... */
    private final List<String> played = new ArrayList<>();
    /** The last position seen of the movie itself (ms). */
    private int moviePosition;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        // HITS is static, so it is cleared before each test; otherwise beacon counts would carry
        // over between tests.
        AdServer.HITS.clear();
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // UseIMA lives in the RemoteEnv singleton and outlives the test, so it is reset after
        // every test.
        settings().put("UseIMA", false);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> settings() throws Exception {
        // Reads the private mMap of the RemoteEnv instance. The map returned is that same object,
        // so a put changes the settings the player reads.
        Field field = RemoteEnv.class.getDeclaredField("mMap");
        field.setAccessible(true);
        return (Map<String, Object>) field.get(RemoteEnv.getInstance());
    }

    /** Opens the movie of the server with the ad parameters of a launch URI. */
    private void open(int adType, String document) throws Exception {
        // For example, open(1, "vmap.xml") opens /media/movie.mp4?adtype=1&aduri= followed by the
        // encoded URL of the server's /ads/vmap.xml.
        open("/media/movie.mp4?adtype=" + adType + "&aduri=" + Uri.encode(server.url() + "/ads/" + document));
    }

    private void open(String pathAndQuery) throws Exception {
        // The scheme carries the server's host and port. "&sid=" is appended as is, so
        // pathAndQuery must already contain a query part.
        String uri = "discplusplayer://127.0.0.1:" + Uri.parse(server.url()).getPort() + pathAndQuery + "&sid=sid-4f2a9c";
        controller = Robolectric.buildActivity(MovieActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        controller.setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        SurfaceView surfaceView = null;
        // Looks for the SurfaceView for up to 100 rounds of 100 ms of looper time; if none
        // appears, null is handed to createSurface.
        for (int i = 0; i < 100 && (surfaceView = find(SurfaceView.class)) == null; i++) {
            advance(100);
        }
        PlayerHosts.createSurface(surfaceView);
    }

    private <T extends View> T find(Class<T> type) {
        return PlayerHosts.find(activity.getWindow().getDecorView(), type);
    }

    private MoviePlayerFragment fragment() {
        return (MoviePlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_video_player");
    }

    /** Plays on for the time given (ms), noting each medium that starts playing. */
    private void advance(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            // Each slice moves the main looper clock 100 ms and then sleeps 2 ms of real time so
            // work off the main thread can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(2);
            MoviePlayerFragment fragment = activity == null ? null : fragment();
            String url = fragment == null ? null : fragment.getVideoAccessor().getAssetUrl();
            // A medium counts once its position passes 0. replaceAll strips everything up to the
            // last slash, so ".../ads/ad.mp4?q=sd" becomes "ad.mp4?q=sd".
            if (url != null && fragment.getVideoAccessor().getCurrentPosition() > 0) {
                String medium = url.replaceAll(".*/", "");
                if (medium.equals("movie.mp4")) {
                    moviePosition = fragment.getVideoAccessor().getCurrentPosition();
                }
                // Only changes are recorded. Repeated sightings of one medium add nothing, but the
                // movie returning after an ad is added again, which is why movie.mp4 appears twice
                // in the VMAP test.
                if (played.isEmpty() || !played.get(played.size() - 1).equals(medium)) {
                    played.add(medium);
                }
            }
        }
    }

    /** Plays on until the condition holds (for a minute at most). */
    private void advanceUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // At most 600 calls of advance(100), a minute of looper time. The final assert reports
        // what was played when the condition never held.
        for (int i = 0; i < 600 && !condition.call(); i++) {
            advance(100);
        }
        assertTrue("timed out, played " + played, condition.call());
    }

    private List<String> hits(String prefix) {
        List<String> rtn = new ArrayList<>();
        // Each hit is the query string of a beacon request, as the asserted forms show.
        for (String hit : AdServer.HITS) {
            if (hit.startsWith(prefix)) {
                rtn.add(hit);
            }
        }
        return rtn;
    }

    @Test
    public void vmapAdsPlayAtTheirOffsetsWithTheirBeacons() throws Exception {
        open(1, "vmap.xml");
        // Four media seen means pre-roll, movie, mid-roll and movie again.
        advanceUntil(() -> played.size() == 4);
        // After the mid-roll the movie goes on from the break (4 s).
        assertTrue("movie at " + moviePosition, moviePosition >= 4000 && moviePosition < 5000);
        // The activity finishes on its own after the post-roll.
        advanceUntil(() -> activity.isFinishing());
        assertEquals("[ad.mp4?q=sd, movie.mp4, ad.mp4?a=mid, movie.mp4, ad.mp4?a=post]", played.toString());

        // The pre-roll: quartiles by its position, macros filled in; the VMAP break's beacons.
        assertEquals(1, hits("e=start&a=pre").size());
        assertTrue(hits("e=start&a=pre").get(0).matches("e=start&a=pre&cb=\\d{8}"));
        // Quartile beacons carry the ad position: a first quartile at 2 s and a third at 6 s match
        // an 8 s ad.
        assertEquals("[e=firstQuartile&a=pre&pos=00:00:02.000]", hits("e=firstQuartile").toString());
        assertEquals("[e=thirdQuartile&a=pre&pos=00:00:06.000]", hits("e=thirdQuartile").toString());
        assertEquals("[e=complete&a=pre&asset=" + server.url() + "/ads/ad.mp4?q=sd]", hits("e=complete&a=pre").toString());
        assertEquals(1, hits("e=breakStart&b=pre").size());
        assertEquals(1, hits("e=breakEnd&b=pre").size());
        // The mid-roll came through a wrapper: both its own and the wrapper's beacons are sent.
        assertEquals(1, hits("e=impression&a=mid-wrapper").size());
        assertEquals(1, hits("e=start&a=mid-wrapper").size());
        assertEquals(1, hits("e=complete&a=mid").size());
        // The beacons go out in the background: the post-roll's last one arrives after its end.
        advanceUntil(() -> !hits("e=complete&a=post").isEmpty());
        assertEquals(1, hits("e=complete&a=post").size());
    }

    @Test
    public void companionOpensItsPageAndTheAdIsSkippedAfterItsOffset() throws Exception {
        // Type 2 takes a single VAST document; this one has a companion image and a skip offset.
        open(2, "vast_pre.xml");
        advanceUntil(() -> find(CompanionImageView.class) != null && find(CompanionImageView.class).isShown());
        CompanionImageView companion = find(CompanionImageView.class);
        // The page is clicked only after the companion's view beacon has been hit once.
        advanceUntil(() -> hits("e=companionView").size() == 1);
        assertTrue(companion.performClick());
        advance(100);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.url() + "/ads/landing?a=pre-companion", page.getDataString());

        // skipoffset 00:00:05
        View skip = activity.findViewById(R.id.skip_view);
        // The skip view must show once the ad's position reaches the 5000 ms offset. Clicking it
        // sends one skip beacon, no complete beacon, and the movie follows.
        advanceUntil(() -> fragment().getVideoAccessor().getCurrentPosition() >= 5000);
        assertTrue(skip.isShown());
        assertTrue(skip.performClick());
        advanceUntil(() -> played.contains("movie.mp4"));
        assertEquals("[ad.mp4?q=sd, movie.mp4]", played.toString());
        assertEquals(1, hits("e=skip&a=pre").size());
        assertEquals(0, hits("e=complete").size());
    }

    @Test
    public void aMissingOrEmptyVmapLetsTheMoviePlay() throws Exception {
        // Each document is opened on a fresh activity. The controller is destroyed here and set to
        // null so tearDown does not close it again. played is shared across both runs, and repeats
        // are collapsed, so one movie.mp4 in total is expected.
        for (String document : new String[] {"missing.xml", "vmap_empty.xml"}) {
            open(1, document);
            advanceUntil(() -> played.contains("movie.mp4"));
            controller.pause().stop().destroy();
            controller = null;
        }
        assertEquals("[movie.mp4]", played.toString());
    }

    @Test
    public void anAdWhoseMediaIsMissingSendsItsErrorBeaconAndTheMoviePlays() throws Exception {
        open(2, "vast_missing_media.xml");
        advanceUntil(() -> played.contains("movie.mp4") && !hits("e=error&a=missing").isEmpty());
        assertEquals("[movie.mp4]", played.toString());
        assertEquals(1, hits("e=error&a=missing").size());
        // The error beacon's code parameter is left empty after the eight-digit cb.
        assertTrue(hits("e=error&a=missing").get(0).matches("e=error&a=missing&cb=\\d{8}&code="));
    }

    @Test
    public void withImaTheRequestGoesThroughTheSdkAndTheMoviePlaysWithItsAnalytics() throws Exception {
        // With UseIMA on, the ad request goes through the SDK, so the ad server must see no hits
        // while analytics sends at least two to /collect.
        settings().put("UseIMA", true);
        // Analytics starts before the SDK has reported any ad.
        String ga = "{\"enable\":true,\"trackingId\":\"UA-1234-5\",\"endpointUrl\":\"" + server.url() + "/collect\"}";
        open("/media/movie.mp4?adtype=1&aduri=" + Uri.encode(server.url() + "/ads/vmap.xml") + "&googleanalytics=" + Uri.encode(ga));
        advanceUntil(() -> played.contains("movie.mp4") && PlayerLog.hits("/collect").size() >= 2);
        assertEquals("[movie.mp4]", played.toString());
        assertEquals(0, AdServer.HITS.size());
    }

    @Test
    public void aLiveMidRollFromTheStreamsMetadataPlays() throws Exception {
        // Live mid-rolls are not played while background playback is on (the user's default).
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_key_allow_background_playback", false).commit();
        open("/ads/live_master.m3u8?title=live");
        // The third segment (20 s) carries the break, 2 s after it.
        advanceUntil(() -> played.contains("ad.mp4?a=mid"));
        // The live playlist itself is the first medium seen, before the mid-roll.
        assertEquals("live_master.m3u8", played.get(0));
        advanceUntil(() -> hits("e=complete&a=mid").size() == 1);
    }

    @Test
    public void aLiveMidRollWithAnotherKeyBesideItsOwnIsRead() throws Exception {
        // Takes the metadata listener from a new fragment's private field and calls its
        // parseUserDefinedMetaData by reflection, with no activity running.
        Field field = MoviePlayerFragment.class.getDeclaredField("mMetaDataListener");
        field.setAccessible(true);
        Object listener = field.get(new MoviePlayerFragment());
        Method parse = listener.getClass().getMethod("parseUserDefinedMetaData", String.class, long.class);
        parse.setAccessible(true);
        UserDefinedMetaData midroll = (UserDefinedMetaData) parse.invoke(listener,
                "{\"ad\":{\"midroll\":{\"offset\":2,\"duration\":15,\"urls\":[\"" + server.url() + "/ads/vast_mid.xml\"]}}}", 1000L);
        assertNotNull(midroll);
        // The 2 s offset added to the 1000 ms passed in gives a play position of 3000 ms.
        assertEquals(3000, midroll.getPlayPosition());
        assertEquals(1, midroll.getUrls().size());
    }
}
