/*
 * Runs WvRightsLoader the way the movie player starts it, against a local StubServer that serves
 * the .wvm asset and the rights endpoints. acquire starts the server, repoints the player's
 * settings at it and initialises the Widevine controller with the settings' DRM server and portal.
 * It then starts the loader and blocks for up to 10 s on a latch that the loader's callback
 * releases. The callback's status and error are kept in volatile fields because the callback can
 * run on a thread other than the test's.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welnono.ulizaplayer.PlayerHosts;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubserver.StubServer;

/**
 * .wvm rights through WvRightsLoader as the movie player starts it. android.drm can't acquire
 * rights under Robolectric; the ticket that comes first is asked of the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class WvRightsLoaderTest {

    /**
     * Started inside acquire, so tearDown relies on every test calling acquire.
     */
    private StubServer server;
    private volatile int status;
    private volatile WvRightsLoader.ErrorCode error;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ticketRefusedForAnUnknownSessionReportsUnauthorized() throws Exception {
        // getInstance comes first so the manager exists before setSessionId stores a session id
        // the server refuses.
        SessionIdManager.getInstance();
        SessionIdManager.setSessionId("sid-expired");
        // With no ticket and needTicketAcquisition true, the loader asks the server for a ticket;
        // the refused session yields STATUS_UNAUTHORIZED with an error code.
        acquire(null, true);
        assertEquals(WvRightsLoader.STATUS_UNAUTHORIZED, status);
        assertNotNull(error);
    }

    @Test
    public void rightsThatCanNotBeAcquiredWithTheGivenTicketReportFailed() throws Exception {
        // A ticket handed in skips acquisition, and the rights then can't be acquired under
        // Robolectric, so the status is STATUS_FAILED.
        acquire("ticket-of-the-page", false);
        assertEquals(WvRightsLoader.STATUS_FAILED, status);
    }

    /** Starts the loader on the server's .wvm movie as the player does and waits for its callback. */
    private void acquire(String ticket, boolean needTicketAcquisition) throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        WidevineApplication app = (WidevineApplication) RuntimeEnvironment.getApplication();
        WidevineController controller = app.initialize();
        controller.setWidevineSettings(new WidevineSettings.Builder(app).setMimeType("video/wvm")
                .setDrmServerUri(RemoteEnv.getWvDrmServerUrl()).setPortal(RemoteEnv.getWvPortalKey()).build());

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        params.assetPath = server.url() + "/media/movie.wvm";
        params.wvStreamId = "wvm_movie";
        params.ticket = ticket;
        params.needTicketAcquisition = needTicketAcquisition;
        final CountDownLatch done = new CountDownLatch(1);
        new WvRightsLoader(app, controller, params, new WvRightsLoader.Callbacks() {
            @Override
            public void onLoadCompleted(int s, WvRightsLoader.ErrorCode errorCode) {
                status = s;
                error = errorCode;
                done.countDown();
            }
        }).startAcquire();

        // Fails the test when no callback arrives within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
