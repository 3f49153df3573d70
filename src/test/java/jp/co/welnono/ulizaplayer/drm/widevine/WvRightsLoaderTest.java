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

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ticketRefusedForAnUnknownSessionReportsUnauthorized() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        SessionIdManager.getInstance();
        SessionIdManager.setSessionId("sid-expired");
        WidevineApplication app = (WidevineApplication) RuntimeEnvironment.getApplication();
        WidevineController controller = app.initialize();
        controller.setWidevineSettings(new WidevineSettings.Builder(app).setMimeType("video/wvm")
                .setDrmServerUri(RemoteEnv.getWvDrmServerUrl()).setPortal(RemoteEnv.getWvPortalKey()).build());

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        params.assetPath = server.url() + "/media/movie.wvm";
        params.wvStreamId = "wvm_movie";
        params.needTicketAcquisition = true;
        final int[] status = new int[1];
        final WvRightsLoader.ErrorCode[] error = new WvRightsLoader.ErrorCode[1];
        final CountDownLatch done = new CountDownLatch(1);
        new WvRightsLoader(app, controller, params, new WvRightsLoader.Callbacks() {
            @Override
            public void onLoadCompleted(int s, WvRightsLoader.ErrorCode errorCode) {
                status[0] = s;
                error[0] = errorCode;
                done.countDown();
            }
        }).startAcquire();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(WvRightsLoader.STATUS_UNAUTHORIZED, status[0]);
        assertNotNull(error[0]);
    }

    @Test
    public void rightsThatCanNotBeAcquiredWithTheGivenTicketReportFailed() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        WidevineApplication app = (WidevineApplication) RuntimeEnvironment.getApplication();
        WidevineController controller = app.initialize();
        controller.setWidevineSettings(new WidevineSettings.Builder(app).setMimeType("video/wvm")
                .setDrmServerUri(RemoteEnv.getWvDrmServerUrl()).setPortal(RemoteEnv.getWvPortalKey()).build());

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        params.assetPath = server.url() + "/media/movie.wvm";
        params.wvStreamId = "wvm_movie";
        params.ticket = "ticket-of-the-page";
        final int[] status = new int[1];
        final CountDownLatch done = new CountDownLatch(1);
        new WvRightsLoader(app, controller, params, new WvRightsLoader.Callbacks() {
            @Override
            public void onLoadCompleted(int s, WvRightsLoader.ErrorCode errorCode) {
                status[0] = s;
                done.countDown();
            }
        }).startAcquire();

        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(WvRightsLoader.STATUS_FAILED, status[0]);
    }
}
