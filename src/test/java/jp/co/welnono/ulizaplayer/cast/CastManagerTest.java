/*
 * Exercises CastManager through its public calls, against a replacement Cast framework and a local
 * StubServer that the player's settings are repointed at before each test. setUp initialises the
 * singleton with the configured receiver app id and records config loads and start-cast results
 * through one listener; tearDown releases it and stops the server. Sessions are started on the
 * shared CastContext, and castMedia then asks CastManager to cast an HLS item built from a launch
 * URI, waiting on the main looper for the result. The tests cover the options handed to the
 * framework, the receiver config message, media loading, error results, the cast button and the
 * expanded controller.
 */
package jp.co.welnono.ulizaplayer.cast;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.MediaRouteButton;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.PlayerHosts;
import jp.co.welnono.ulizaplayer.PlayerStartParam;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import stubserver.StubServer;

/** Cast through CastManager's public calls, with the Cast framework stand-in and the local server. */
@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    /**
     * The custom message channel on which the receiver config is read back from the session.
     */
    private static final String NAMESPACE = "urn:x-cast:jp.uliza.cast.mediaplayer";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result codes in arrival order; tests wait on its size because startCast answers
     * asynchronously.
     */
    private final List<Integer> results = new ArrayList<>();
    private boolean configLoaded;
    private StubServer server;
    private CastManager cast;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // Runs before initialize so that URLs read from RemoteEnv, such as the log API and the
        // beacon, name this test's server rather than an earlier one.
        PlayerHosts.pointAt(server.url());
        cast = CastManager.getInstance();
        assertEquals(CastManager.CAST_INIT_RESULT_SUCCESS, cast.initialize(app, RemoteEnv.getCastAppId()));
        cast.setCastManagerListener(new CastManager.CastManagerListener() {
            @Override
            public void onCastConfigLoaded() {
                configLoaded = true;
            }

            @Override
            public void onStartCastResult(int result) {
                results.add(result);
            }
        });
    }

    @After
    public void tearDown() {
        cast.release();
        server.stop();
    }

    private CastSession startSession() {
        return CastContext.getSharedInstance(app).getSessionManager().startSession("居間のテレビ");
    }

    private MoviePlayerParam param(String castVideoId, String sid) {
        return MoviePlayerParam.Builder.buildFromAppStartParam(new PlayerStartParam(Uri.parse("discplusplayer://"
                + server.url().substring(7) + "/media/hls/master.m3u8?castvideoid=" + castVideoId + "&sid=" + sid)));
    }

    private RemoteMediaClient castMedia(String castVideoId) throws Exception {
        CastSession session = startSession();
        // 30000 is the start position in ms; the loaded item's start time is later checked as 30.0
        // seconds.
        cast.startCast(param(castVideoId, "sid-4f2a9c"), 30000);
        // Only the first result is checked, so results has to be empty on entry; each test calls
        // castMedia at most once.
        await(() -> !results.isEmpty());
        assertEquals(CastManager.CAST_START_RESULT_SUCCESS, (int) results.get(0));
        return session.getRemoteMediaClient();
    }

    @Test
    public void initializeHandsTheReceiverAppIdToTheOptionsProvider() {
        CastOptions options = CastContext.getSharedInstance(app).getCastOptions();
        assertEquals(RemoteEnv.getCastAppId(), options.getReceiverApplicationId());
        assertEquals(CastControllerActivity.class.getName(), options.getCastMediaOptions().getExpandedControllerActivityClassName());
    }

    @Test
    public void aSessionStartSendsTheReceiverConfig() throws Exception {
        CastSession session = startSession();
        await(() -> configLoaded);
        // The first message on the namespace is the config JSON, and its logapi has to be the
        // repointed server's /beacon.
        JSONObject config = new JSONObject(session.getReceivedMessages(NAMESPACE).get(0));
        assertEquals(server.url() + "/beacon", config.getString("logapi"));
    }

    @Test
    public void startCastLoadsTheMediaOfTheMediaInfoAndOpensTheController() throws Exception {
        // A tracker reporting 30 s played of 60 s of a non-live video, assigned straight to the
        // field before casting; its beacon URL is expected in the item's custom data.
        cast.contentVideoTracker = new ContentVideoTracker(app, RemoteEnv.getLogApi(), new ContentVideoTracker.ContentVideoAccessorInterface() {
            public long getCurrentPosition() { return 30000; }
            public long getDuration() { return 60000; }
            public boolean isLive() { return false; }
            public boolean isDVR() { return false; }
            public int getApplicationStatus() { return 0; }
        });
        RemoteMediaClient client = castMedia("hls1");

        MediaInfo media = client.getMediaInfo();
        assertEquals(server.url() + "/media/hls/master.m3u8", media.getContentId());
        assertEquals("HLS のサンプル", media.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(2, media.getMetadata().getImages().size());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, media.getStreamType());
        assertEquals(30.0, client.getCurrentItem().getStartTime(), 0);
        assertTrue(client.getCurrentItem().getCustomData().getString("beaconUrl").startsWith(server.url() + "/beacon"));
        // A successful cast also starts the expanded controller activity, which the shadow
        // application records.
        Intent controller = shadowOf(app).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), controller.getComponent().getClassName());
    }

    @Test
    public void noMediaAndUnauthorizedComeBackAsTheirResults() throws Exception {
        startSession();
        // Start position 0. An unknown castvideoid gives NO_MEDIA; then a known video with a
        // session id the server refuses gives HTTP_UNAUTHORIZED. Awaiting between the two calls
        // keeps the results in call order.
        cast.startCast(param("unknown", "sid-4f2a9c"), 0);
        await(() -> results.size() == 1);
        cast.startCast(param("hls1", "unknown-session"), 0);
        await(() -> results.size() == 2);
        assertEquals(CastManager.CAST_START_RESULT_NO_MEDIA, (int) results.get(0));
        assertEquals(CastManager.CAST_START_RESULT_HTTP_UNAUTHORIZED, (int) results.get(1));
    }

    @Test
    public void theCastButtonTheAppEnablesShowsAfterASessionEnded() throws Exception {
        MediaRouteButton button = new MediaRouteButton(app);
        cast.setUpCastButton(button);
        // Disabled before the session and enabled after it has ended; the button must end up
        // visible.
        cast.setCastButtonEnable(false);
        startSession();
        CastContext.getSharedInstance(app).getSessionManager().endCurrentSession(false);
        cast.setCastButtonEnable(true);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void theControllerSkipsForwardOnTheRemotePlayer() throws Exception {
        RemoteMediaClient client = castMedia("hls1");
        CastControllerActivity controller = Robolectric.buildActivity(CastControllerActivity.class).setup().get();
        // Index 2 is the forward-skip button; a drawable shows it was set up.
        ImageView forward = controller.getButtonImageViewAt(2);
        assertNotNull(forward.getDrawable());
        long before = client.getApproximateStreamPosition();
        forward.performClick();
        // One click moves the remote position forward by at least 15 s; the >= leaves room for
        // playback advancing on its own.
        assertTrue(client.getApproximateStreamPosition() >= before + 15000);
    }

    @Test
    public void theControllerHidesSeekingForALiveStream() throws Exception {
        // live1 is a live video on the server, so the controller hides the seek bar and the skip
        // button at index 2.
        castMedia("live1");
        CastControllerActivity controller = Robolectric.buildActivity(CastControllerActivity.class).setup().get();
        assertEquals(View.INVISIBLE, controller.findViewById(R.id.live_stream_seek_bar).getVisibility());
        assertEquals(View.INVISIBLE, controller.getButtonImageViewAt(2).getVisibility());
    }
}
