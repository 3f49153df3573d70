package jp.co.welnono.ulizaplayer.mediadrm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.PlayerContract;
import jp.co.welnono.ulizaplayer.PlayerHosts;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubdevice.ShadowMediaDrm;
import stubserver.StubServer;

/**
 * DASH Widevine licences through DashDrmLicenseLoader and WidevineMediaDrmRequestExecutor, as the
 * movie player starts them, with the local server's ticket and licence endpoints and the device
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DashDrmLicenseTest {

    private static final String VIDEO_ID = "widevine_movie";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private DrmSessionManager2 manager;
    private int failedStatus;
    private Exception failure;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
        SessionIdManager.getInstance();
        SessionIdManager.setSessionId("sid-4f2a9c");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the loader as MoviePlayerFragment#startLoadMpd sets it up; true when it succeeded. */
    private boolean load(String url, String ticket, boolean localMedia) throws Exception {
        WidevineMediaDrmRequestExecutor.Params params = new WidevineMediaDrmRequestExecutor.Params();
        params.ticket = ticket;
        params.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        params.ticketApi = RemoteEnv.getTicketApi2();
        params.videoId = VIDEO_ID;
        params.needTicketAcquisition = localMedia;
        final CountDownLatch done = new CountDownLatch(1);
        manager = null;
        DashDrmLicenseLoader loader = new DashDrmLicenseLoader(app, "test", url, Looper.getMainLooper(),
                new WidevineMediaDrmRequestExecutor(app, params), new DashDrmLicenseLoader.Callback() {
                    @Override
                    public void onLoadCompleted(DrmSessionManager2 drmSessionManager) {
                        manager = drmSessionManager;
                        done.countDown();
                    }

                    @Override
                    public void onLoadFailed(int status, Exception e) {
                        failedStatus = status;
                        failure = e;
                        done.countDown();
                    }
                });
        loader.startAcquire();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        loader.quit();
        return manager != null;
    }

    private String ticket() {
        LicenseController controller = new LicenseController(app, RemoteEnv.getTicketApi2(), VIDEO_ID);
        controller.sendRequestSync();
        return controller.ticket;
    }

    /** The protected MPD as a finished download under the save path, as its provider row. */
    private File download() throws Exception {
        File mpd = new File(AppSettings.getSavePath(), "wv/widevine.mpd");
        mpd.getParentFile().mkdirs();
        Files.copy(server.data("media/dash/widevine.mpd").toPath(), mpd.toPath());
        ContentValues row = new ContentValues();
        row.put(PlayerContract.Movie.KEY_VIDEO_ID, VIDEO_ID);
        row.put(PlayerContract.Movie.KEY_MOVIE_FILE_NAME, "wv/widevine.mpd");
        app.getContentResolver().insert(PlayerContract.getContentUri(app), row);
        return mpd;
    }

    @Test
    public void streamingLicenceWithTheLaunchTicketOpensTheSessionWithKeys() throws Exception {
        assertTrue(load(server.url() + "/media/dash/widevine.mpd", ticket(), false));
        assertEquals(MediaDrmCryptoSession.STATE_OPENED_WITH_KEYS, manager.getState());
        assertNotNull(manager.getMediaCrypto());
    }

    @Test
    public void licenceServerRefusesATicketItDidNotIssue() throws Exception {
        assertFalse(load(server.url() + "/media/dash/widevine.mpd", "forged", false));
        assertEquals(DashDrmLicenseLoader.STATUS_FAILED_LICENSE_ACQUISITION, failedStatus);
        assertTrue(failure.getMessage(), failure.getMessage().endsWith("licenseStatus=2"));
    }

    @Test
    public void downloadGetsAnOfflineLicenceOnceAndReusesItWithoutTheServer() throws Exception {
        File mpd = download();
        assertTrue(load(mpd.getPath(), null, true));
        byte[] keySetId = Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath());
        assertTrue(ShadowMediaDrm.hasOfflineLicence(keySetId));

        server.stop();
        assertTrue(load(mpd.getPath(), null, true));
        assertEquals(MediaDrmCryptoSession.STATE_OPENED_WITH_KEYS, manager.getState());
        assertArrayEquals(keySetId, Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath()));
    }

    @Test
    public void deletingTheDownloadRemovesItsOfflineLicence() throws Exception {
        File mpd = download();
        assertTrue(load(mpd.getPath(), null, true));
        byte[] keySetId = Files.readAllBytes(new File(mpd.getParentFile(), "keysetid").toPath());

        Uri movies = PlayerContract.getContentUri(app);
        assertEquals(1, app.getContentResolver().delete(movies, PlayerContract.Movie.KEY_VIDEO_ID + "=?", new String[] {VIDEO_ID}));
        assertFalse(ShadowMediaDrm.hasOfflineLicence(keySetId));
        assertFalse(mpd.getParentFile().exists());
    }
}
