/*
 * Runs each database job through its service class, inside the app's own ExtendedApplication and
 * SQLite database under Robolectric. Before each test, logIn inserts a user with user number U1,
 * makes it current and stores the PACKAGES list, parsed by LoganSquare, through PackageService.
 * Every test therefore starts with packages 1 and 2 and their contents held by that user. The
 * tests cover package paging and detail, the download queue, notices, download settings,
 * downloaded-content files, player tracks and booklet and movie paths. Files are placed under a
 * folder named by the user number. broadcastCount reads the count a service sends when its badge
 * is reloaded.
 */
package jp.co.calnera.discpluslib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bluelinelabs.logansquare.LoganSquare;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.dao.SettingsDao;
import jp.co.calnera.discpluslib.dao.UserDao;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.entity.MusicTrackEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailDBEntity;
import jp.co.calnera.discpluslib.entity.views.download.DownloadEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadSettingKey;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;

/** Each DB job through its service, in the program's own Application and SQLite database. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobsTest {

    /** Two packages: a music one (content 11 with two tracks) and a booklet one. */
    private static final String PACKAGES = "{\"Packages\":["
            + "{\"ID\":1,\"Title\":\"Album\",\"TitleKana\":\"b\",\"Artist\":\"A\",\"ReleaseDate\":\"2020/01/02\","
            + "\"JacketURL\":[{\"ID\":0},{\"ID\":0},{\"ID\":0}],"
            + "\"Auditions\":[{\"ID\":1,\"Title\":\"PV\",\"URL\":\"pv.mp4\"}],"
            + "\"Contents\":[{\"ID\":11,\"Type\":\"Music\",\"Title\":\"Disc\",\"DlEndDate\":\"2999/01/01 00:00\",\"DlCount\":3,"
            + "\"TrackInfo\":[{\"ID\":1,\"Title\":\"One\",\"Album\":\"Al\",\"Artist\":\"Ar\",\"Duration\":\"1:02:03\"},"
            + "{\"ID\":2,\"Title\":\"Two\",\"Duration\":\"3:04\",\"JacketURL\":[{\"ID\":0},{\"ID\":0},{\"ID\":9}]}]},"
            + "{\"ID\":12,\"Type\":\"Music\",\"Title\":\"Old\",\"DlEndDate\":\"2000/01/01 00:00\",\"DlCount\":0}]},"
            + "{\"ID\":2,\"Title\":\"Book\",\"TitleKana\":\"a\",\"ReleaseDate\":\"2020/01/01\",\"Auditions\":[],"
            + "\"Contents\":[{\"ID\":21,\"Type\":\"Book\",\"Title\":\"Booklet\",\"Display\":\"Right\",\"DlEndDate\":\"2999/01/01 00:00\"}]}]}";

    /**
     * The app user id of the logged-in user, read after the insert; the download, notice and
     * settings jobs are built with it.
     */
    private int me;

    @Before
    public void logIn() throws Exception {
        DBUserModel user = new DBUserModel();
        user.setId("a@example.com");
        user.setPassword("pw");
        user.setUserNo("U1");
        new UserDao().insert(user);
        CurrentUserHelper.getInstance().save(user);
        me = user.getAppUserId();
        // Parsing the JSON and storing it through the service matches what an API response would
        // produce, so every test sees the same packages, contents and tracks.
        new PackageService().updatePackageContentsList(LoganSquare.parse(PACKAGES, APIPackageListEntity.class));
    }

    @Test
    public void theAppStartsThroughItsOwnApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ExtendedApplication);
        // The test creates no folder itself, so the Music folder under U1 must already exist from
        // setup.
        assertTrue(new File(ExtendedApplication.getFilesDirPath(), "U1/Music").isDirectory());
    }

    @Test
    public void packagesOfTheUserAreStoredPagedAndDetailed() throws Exception {
        PackageService service = new PackageService();
        // Kana ascending puts package 2 (a) before package 1 (b). The release-date descending
        // query with arguments 1 and 1 returns only package 1, the newer of the two.
        assertEquals(Arrays.asList(2, 1), ids(service.findUserPackageAllList(0, 1, PackageDBListSort.KANA, PackageAPIListOrder.ASC)));
        assertEquals(Arrays.asList(1), ids(service.findUserPackageAllList(1, 1, PackageDBListSort.RELEASE, PackageAPIListOrder.DESC)));

        ContentsDetailDBEntity detail = service.findUserPkgDetail(new DBUserPackageModel(1), false);
        // Package 1 holds contents 11 and 12. Its available date matches the day of content 12's
        // download end date, and nothing has been downloaded yet.
        assertEquals(2, detail.getCountContents());
        assertEquals("2000/01/01", service.getPackageAvailableDate(1));
        assertEquals(ContentsEntity.PackageDownloadState.NONE, service.getPackageDownloadState(1));

        // A content the API no longer lists is taken from the user.
        APIPackageListEntity again = LoganSquare.parse(PACKAGES.replace(",{\"ID\":12,", ",{\"ID\":13,"), APIPackageListEntity.class);
        service.updatePackageContentsList(again);
        assertEquals(Arrays.asList(11, 13), contentIds(new UserContentsService().findAllByPackageId(1, me)));

        List<APIPackageEntity> packages = again.getPackages();
        // Storing the same auditions twice still leaves one audition, so repeating the update adds
        // no duplicate rows.
        service.updatePackageAuditionList(packages);
        service.updatePackageAuditionList(packages);
        assertEquals(1, service.findUserPkgDetail(new DBUserPackageModel(1), false).getCountAuditions());
    }

    @Test
    public void downloadsAreQueuedPausedAndResumed() throws Exception {
        DownloadService service = new DownloadService(me);
        // Queuing content 11 twice leaves a single waiting entry. With a null count it is shown as
        // unlimited.
        service.createNewDownload(1, 11, null);
        service.createNewDownload(1, 11, null);
        List<DownloadEntity> list = service.findDownloadList();
        assertEquals(1, list.size());
        assertEquals(DownloadViewState.WAITING, list.get(0).getState());
        assertTrue(list.get(0).isUnlimited());

        DBDownloadModel queued = service.findOneByContentId(11);
        DownloadDao dao = new DownloadDao();
        // The queued row is the one findExecuteOne picks. Suspending it hides it from that query,
        // and restarting brings it back.
        assertEquals(queued.getId(), dao.findExecuteOne(queued).getId());
        service.suspendDownload(queued);
        assertNull(dao.findExecuteOne(queued));
        service.restartDownload(queued);
        assertNotNull(dao.findExecuteOne(queued));

        // Queuing content 11 again with a count of 0 fails with 333.
        assertError("333", service, 11, 0);
        // After the delete the list is empty and the reloaded badge carries 0.
        service.deleteDownload(queued);
        assertTrue(service.findDownloadList().isEmpty());
        assertEquals(0, broadcastCount("DLReloadBadge", service));
    }

    @Test
    public void anExpiredContentIsNotQueued() throws Exception {
        // Content 12's download end date has passed, so queuing it fails with 334 even with a
        // count of 5.
        assertError("334", new DownloadService(me), 12, 5);
    }

    /**
     * Passes only if createNewDownload throws DPException with the given error code; package 1 is
     * used every time.
     */
    private static void assertError(String code, DownloadService service, int contentId, Integer count) {
        try {
            service.createNewDownload(1, contentId, count);
            fail();
        } catch (DPException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void noticesAreStoredOnceAndMarkedRead() throws Exception {
        InformationService service = new InformationService(me);
        // The second update repeats notice 1 with a later date. The expected three rows, and
        // notice 1 keeping its first date, show that a notice already stored is not changed or
        // added again.
        service.updateInformation(Arrays.asList(notice(2, "2020/01/01"), notice(1, "2020/01/02")));
        service.updateInformation(Arrays.asList(notice(1, "2021/01/01"), notice(3, "2020/01/03")));
        List<DBNotificationModel> all = service.getInformation();
        assertEquals(3, all.size());
        // The list is expected newest release first, so notice 3 leads, then 1, then 2.
        assertEquals(3, all.get(0).getId());
        assertEquals("2020/01/02", all.get(1).getReleaseDate());
        service.updateReaded(3);
        assertTrue(service.getInformation().get(0).isRead());
        // After notice 3 is marked read, notices 1 and 2 stay unread, so the badge count is 2.
        assertEquals(2, broadcastCount("InfoReloadBadge", service));
    }

    @Test
    public void downloadSettingsAreReadAndChanged() throws Exception {
        // Seeds every download setting key with value 1 for this user, in the category the enum
        // names.
        for (DownloadSettingKey key : DownloadSettingKey.values()) {
            DBSettingModel model = new DBSettingModel();
            model.setAppUserId(me);
            model.setCategoryCode(DownloadSettingKey.getCategoryCode());
            model.setKey(key.toString());
            model.setValue("1");
            new SettingsDao().insertDefaultSetting(model);
        }
        UserService service = new UserService();
        // Only WIFI_ONLY becomes 0, so the other two flags still read true.
        service.updateWithKey(DownloadSettingKey.getCategoryCode(), DownloadSettingKey.WIFI_ONLY.name(), 0);
        assertFalse(service.isWifiOnly());
        assertTrue(service.notSleepDuringDownload());
        assertTrue(service.isDisplayDownloadBar());
        assertEquals(3, service.getDownloadSettingList().size());
    }

    @Test
    public void aDownloadedContentIsMarkedAndItsFilesDeleted() throws Exception {
        UserContentsService service = new UserContentsService();
        DBUserContentsModel held = service.findOneByContentIdAndUserId(11, me);
        // Marking the content downloaded sets its flag to 1. A music file is then placed in its
        // folder so the delete can be checked.
        service.updateCompleteDownloaded(held);
        assertEquals(1, service.findOneByContentIdAndUserId(11, me).getDownloaded());
        String dir = DirectoryManager.getInstance().createMusicContentDir("U1", 11);
        assertTrue(new File(dir, "1.m4a").createNewFile());

        // Deleting by content id is expected to clear the flag back to 0 and remove the content's
        // folder together with the file inside it.
        service.deleteOneWithContentId(11);
        assertEquals(0, service.findOneByContentIdAndUserId(11, me).getDownloaded());
        assertFalse(new File(dir).exists());
    }

    @Test
    public void thePlayerGetsTracksWithSecondsAndJackets() throws Exception {
        // Durations are parsed as h:m:s or m:s: 1:02:03 gives 3600 + 120 + 3 = 3723, and 3:04
        // gives 180 + 4 = 184.
        List<MusicTrackEntity> tracks = new MusicPlayerService().findPlayerDetail(11, 1).getResultTrackListEntity();
        assertEquals(2, tracks.size());
        assertEquals(3723, tracks.get(0).getDurationSeconde());
        // The subtitle joins the track's album and artist with a slash.
        assertEquals("Al/Ar", tracks.get(0).getSubTitle());
        assertEquals(184, tracks.get(1).getDurationSeconde());
        // Track 2's jacket list has 9 as its third id, which becomes the mini jacket id and the
        // file 9.jpg in the user's Images folder.
        assertEquals(9, tracks.get(1).getImageJacketMiniId());
        assertTrue(tracks.get(1).getImageMiniURI().endsWith("/U1/Images/9.jpg"));
    }

    @Test
    public void bookletAndMovieEntitiesPointAtTheirFiles() throws Exception {
        // Content 21, whose Display is Right, is expected to be reverse, and its PDF is
        // Book/21/21.pdf under U1.
        assertTrue(new BookletService().getBookletEntity(21).isReverse());
        assertTrue(new BookletService().getBookletEntity(21).getDocumentPath().endsWith("/U1/Book/21/21.pdf"));

        // The test creates movie.xml in the content's movie folder before asking for the player
        // entity, whose path must end in movie/movie.mpd.
        String dir = DirectoryManager.getInstance().createMovieContentDir("U1", 11);
        assertTrue(new File(dir, "movie.xml").createNewFile());
        String path = new UlizaPlayerService().getUlizaMoviePlayerEntity(11).getDocumentPath();
        assertTrue(path, path.endsWith("/U1/Movie/11/movie/movie.mpd"));
    }

    private static ApIInformationEntity notice(int id, String date) {
        ApIInformationEntity entity = new ApIInformationEntity();
        entity.setId(id);
        entity.setReleaseDate(date);
        return entity;
    }

    private static int broadcastCount(String action, Object service) {
        // Starts at -1 so that a broadcast which never arrives shows as -1. The one-element array
        // lets the anonymous receiver write the value.
        final int[] count = {-1};
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                count[0] = intent.getIntExtra("count", -1);
            }
        }, new IntentFilter(action));
        // reloadBadge is declared separately on each service, so the call is made through a cast
        // to the right type.
        if (service instanceof DownloadService) {
            ((DownloadService) service).reloadBadge(context);
        } else {
            ((InformationService) service).reloadBadge(context);
        }
        // LocalBroadcastManager delivers to receivers on the main looper. Idling it runs the
        // receiver before the count is read.
        ShadowLooper.idleMainLooper();
        return count[0];
    }

    /**
     * Maps packages to their ids, keeping the query's order so that the tests can compare
     * orderings.
     */
    private static List<Integer> ids(List<jp.co.calnera.discpluslib.models.DBPackageModel> list) {
        Integer[] ids = new Integer[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).getId();
        }
        return Arrays.asList(ids);
    }

    private static List<Integer> contentIds(List<DBUserContentsModel> list) {
        Integer[] ids = new Integer[list.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.get(i).getContentId();
        }
        return Arrays.asList(ids);
    }
}
