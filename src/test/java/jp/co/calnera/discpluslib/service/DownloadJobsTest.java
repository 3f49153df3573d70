/*
 * Drives DownloadFileService end to end under Robolectric. setUp points the API base URL at a
 * fresh StubServer, logs a user in, stores the package list and builds the service on a Wi-Fi
 * network. It then records every DLAlert and DLComplete local broadcast into events. Each test
 * queues contents with regOneDownload or regAllDownload and runs the main looper through awaitIdle
 * until the service stops reporting work. It then checks files on disk, the user-contents and
 * download tables, notifications or the broadcast log. setWifi, the usage-stats shadow and direct
 * table edits pick the branch under test, and the rows and menu helpers read and operate the
 * downloads screen.
 */
package jp.co.calnera.discpluslib.service;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.download.DownloadActivity;
import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.entity.views.download.DownloadEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.DownloadFileManager;
import jp.co.calnera.discpluslib.helper.MovieXmlHelper;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadViewState;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.UserPackageHelper;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import jp.co.calnera.discpluslib.service.callbacks.DownloadFileCallBacks;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import stubserver.StubServer;

/**
 * Downloads through DownloadFileService, as the detail and downloads screens drive it, against
 * the local stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * Started on a port chosen by the system in setUp and stopped in tearDown; its url becomes
     * APIConstants.BASE_URL, so the API calls made during a test reach it.
     */
    private StubServer server;
    /**
     * Built once per test, after Wi-Fi is switched on; awaitIdle polls its isDownloadFileProcess
     * to know when queued work is over.
     */
    private DownloadFileService service;
    /** The DLAlert / DLComplete broadcasts seen, as "alert <message> <error>" / "complete <content>". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        APIConstants.BASE_URL = server.url();
        // CurrentUserHelper is reached through getInstance, so a user left from an earlier test is
        // logged out before the new login.
        CurrentUserHelper.getInstance().logout();
        // Outcome turns the callback API into a blocking future: get waits up to 20 s and fails
        // the test with "no answer" on timeout.
        Outcome login = new Outcome();
        // The password goes as the login screen sends it: hex SHA-1.
        new UserService().login("user@example.com", DigestUtils.sha1Hex("discplus"), login);
        // A successful login calls completed with a null result, which Outcome stores as
        // "completed"; a failure would read "failed <msg> <err>" and fail this check.
        assertEquals("completed", login.get());
        Outcome list = new Outcome();
        // The package list for mode All is fetched and stored through PackageService before any
        // content is queued.
        UserPackageHelper.userPackageList(params("mode", "All"), list);
        new PackageService().updatePackageContentsList((APIPackageListEntity) list.get());

        // Wi-Fi is on before the service exists; the wifi-only test shows that a mobile network
        // leaves the queue WAITING.
        setWifi(true);
        service = Robolectric.buildService(DownloadFileService.class).create().get();
        // Each broadcast becomes one string. A DLAlert becomes "alert <messageCode> <errorCode>",
        // and a missing extra prints as null, as in "alert 6 null". Any other action becomes
        // "complete <contentId>", with 0 when the extra is absent.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("DLAlert".equals(intent.getAction())
                        ? "alert " + intent.getStringExtra("messageCode") + " " + intent.getStringExtra("errorCode")
                        : "complete " + intent.getIntExtra("contentId", 0));
            }
        };
        IntentFilter filter = new IntentFilter("DLAlert");
        filter.addAction("DLComplete");
        // Registered with the application's LocalBroadcastManager, which is where the service's
        // DLAlert and DLComplete broadcasts are expected.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // BASE_URL is static, so it is set back to the release URL; otherwise later code would
        // keep calling a stopped server.
        APIConstants.BASE_URL = APIConstants.BASE_RELEASE_URL;
        server.stop();
    }

    @Test
    public void aMusicContentIsDownloadedCheckedUnzippedDecryptedAndRecorded() throws Exception {
        // Queues content 1001 under 101; with Wi-Fi on, the download runs while awaitIdle keeps
        // the looper going.
        service.regOneDownload(101, 1001);
        awaitIdle();
        // No screen is in front, so the end is told by a notification.
        assertEquals(Arrays.asList(), events);
        // The completion notification is looked up under the content id, 1001.
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("『はじまりの歌』のダウンロードが完了しました。", Shadows.shadowOf(notifications).getNotification(1001)
                .extras.getString(Notification.EXTRA_TEXT));
        // Decrypted tones, named 1..N, where the music player looks for them.
        File dir = new File(DirectoryManager.getInstance().getMusicPath("10001", 1001));
        // sorted turns a missing folder (null from File.list) into an empty list, so a failed
        // download shows as [] rather than an exception.
        assertEquals(Arrays.asList("1.m4a", "2.m4a", "3.m4a"), sorted(dir.list()));
        // head reads the first four bytes of the tone file.
        assertEquals("RIFF", head(new File(dir, "1.m4a")));
        // The user's row for content 1001 must have its downloaded flag set to 1.
        assertEquals(1, new UserContentsService().findOneByContentIdAndUserId(1001, me()).getDownloaded());
        assertEquals(Arrays.asList("はじまりの歌"), titles(new DownloadService(me()).findHistoryList()));
    }

    @Test
    public void aScreenKeptInFrontLongerThanTheUsageWindowGetsTheEndAsABroadcast() throws Exception {
        UsageStatsManager usage = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
        // The only usage event is a resume of this package 30 minutes ago. Per the test's name,
        // the service still takes the app as in front, so the end arrives as a DLComplete
        // broadcast and not as a notification.
        Shadows.shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(service.getPackageName())
                .setTimeStamp(System.currentTimeMillis() - 30 * 60 * 1000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        service.regOneDownload(101, 1002);
        awaitIdle();
        assertEquals(Arrays.asList("complete 1002"), events);
    }

    @Test
    public void aResumedFileTheServerSendsWholeIsNotAppendedToTheBytesOnDisk() throws Exception {
        // A separate JDK HttpServer on a free port, so DownloadFileManager can be called directly
        // with a server that ignores Range.
        com.sun.net.httpserver.HttpServer whole = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        whole.createContext("/files/a.zip", exchange -> {
            // Range is not honoured: the whole file comes with 200.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("abcdef".getBytes("US-ASCII"));
            exchange.close();
        });
        whole.start();
        try {
            // A part file that already holds three bytes, as an interrupted download would leave
            // it; the expected total size passed below is 6.
            File part = File.createTempFile("1001", ".download");
            java.nio.file.Files.write(part.toPath(), "abc".getBytes("US-ASCII"));
            // Given the 200 reply, the manager must start the file over. The result must read
            // "abcdef"; appending to the bytes on disk would give "abcabcdef".
            Map<String, String> result = DownloadFileManager.getInstance().executeDownloadFile(1001,
                    "http://127.0.0.1:" + whole.getAddress().getPort() + "/files/a.zip", part, 6, new DownloadFileCallBacks() {
                        public void progress(long current) { }
                        public void complete() { }
                    });
            assertEquals("abcdef", new String(java.nio.file.Files.readAllBytes(new File(result.get("FilePath")).toPath()), "US-ASCII"));
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            whole.stop(0);
        }
    }

    @Test
    public void aBookletIsDecryptedToThePdfTheReaderOpens() throws Exception {
        service.regOneDownload(101, 1002);
        awaitIdle();
        // The booklet entity's document path must name a file whose first four bytes are %PDF.
        assertEquals("%PDF", head(new File(new BookletService().getBookletEntity(1002).getDocumentPath())));
    }

    @Test
    public void aMovieBringsItsManifestFilesAndCountsOneDownloadLess() throws Exception {
        service.regOneDownload(201, 2001);
        awaitIdle();
        // The movie player entity's document path is the manifest, and its folder also holds the
        // segment files.
        File mpd = new File(new UlizaPlayerService().getUlizaMoviePlayerEntity(2001).getDocumentPath());
        assertEquals("sea.mpd", mpd.getName());
        assertEquals(Arrays.asList("sea.mpd", "video_1.m4s", "video_init.mp4"), sorted(mpd.getParentFile().list()));
        // The download count is a string on the user's row and an Integer from the server; both
        // must read 2 after this one download.
        assertEquals("2", new UserContentsService().findOneByContentIdAndUserId(2001, me()).getDownloadCount());
        assertEquals(Integer.valueOf(2), DownloadHelper.downloadCount(2001).getCount());
    }

    @Test
    public void aMovieWhoseFolderStillHoldsAPartOfAnEarlierDownloadKeepsItsPartsUnderTheirOwnNames() throws Exception {
        // Creates the user's folder for movie 2001 and leaves a 4-byte video_1.m4s in it. After
        // the download the folder must hold exactly the three manifest names, with no second copy
        // under another name.
        String folder = DirectoryManager.getInstance().createMovieContentDir(CurrentUserHelper.getInstance().getUserNo(), 2001);
        java.nio.file.Files.write(new File(folder, "video_1.m4s").toPath(), "part".getBytes("US-ASCII"));
        service.regOneDownload(201, 2001);
        awaitIdle();
        File mpd = new File(new UlizaPlayerService().getUlizaMoviePlayerEntity(2001).getDocumentPath());
        assertEquals(Arrays.asList("sea.mpd", "video_1.m4s", "video_init.mp4"), sorted(mpd.getParentFile().list()));
    }

    @Test(expected = DPException.class)
    public void aMovieManifestCutShortFailsInsteadOfGivingTheFilesReadSoFar() throws Exception {
        File xml = File.createTempFile("sea", ".xml");
        // The manifest ends in the middle of its second FILE element; parseXml must throw
        // DPException instead of returning the one entry already read.
        java.nio.file.Files.write(xml.toPath(), "<MOVIE>\n  <FILE Type=\"mpd\"><PATH>sea.mpd</PATH><SIZE>9</SIZE></FILE>\n  <FILE Ty".getBytes("UTF-8"));
        MovieXmlHelper.parseXml(xml.getPath());
    }

    @Test
    public void downloadAllQueuesAndFetchesEachContent() throws Exception {
        // Both contents of 201 are queued in one call. The history titles are sorted before the
        // check, so the order in which they finish does not matter.
        service.regAllDownload(201, Arrays.asList(2001, 2002));
        awaitIdle();
        assertEquals(Arrays.asList("撮影ノート", "海辺の記録 本編"), sorted(titles(new DownloadService(me()).findHistoryList())));
    }

    @Test
    public void aFileWhoseHashDoesNotMatchFailsAndIsThrownAway() throws Exception {
        DBContentsModel content = content(1002);
        // The stored hash is overwritten before the download, so the check after fetching fails.
        content.setHash("0000000000000000000000000000000000000000");
        new ContentsDao().update(content);
        service.regOneDownload(101, 1002);
        awaitIdle();
        // One alert with these codes; the entry stays in the download list as FAILED, and the
        // booklet folder holds no file.
        assertEquals(Arrays.asList("alert 905 300"), events);
        assertEquals(Arrays.asList(DownloadViewState.FAILED), states());
        assertEquals(Arrays.asList(), sorted(new File(DirectoryManager.getInstance().getBookletPath("10001", 1002)).list()));
    }

    @Test
    public void expiredOrUsedUpContentsAreRefusedBeforeAnythingIsQueued() throws Exception {
        // Content 3001 under 301 is refused first with 903 334. The three downloadEnd calls then
        // use up 2002's count on the server, so its request is refused with 902 333. Neither
        // reaches the queue, which is why states() stays empty.
        service.regOneDownload(301, 3001);
        for (int i = 0; i < 3; i++) {
            DownloadHelper.downloadEnd("2002");
        }
        service.regOneDownload(201, 2002);
        awaitIdle();
        assertEquals(Arrays.asList("alert 903 334", "alert 902 333"), events);
        assertEquals(Arrays.asList(), states());
    }

    @Test
    public void wifiOnlyHoldsTheQueueUntilWifiComesBack() throws Exception {
        // On a mobile network the queued entry stays WAITING, and the service raises alert 6 with
        // no error code.
        setWifi(false);
        service.regOneDownload(101, 1002);
        awaitIdle();
        assertEquals(Arrays.asList("alert 6 null"), events);
        assertEquals(Arrays.asList(DownloadViewState.WAITING), states());

        setWifi(true);
        // A connectivity broadcast for Wi-Fi, delivered by idling the main looper, restarts the
        // queue. The entry then leaves the download list and content 1002 is marked downloaded.
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI));
        ShadowLooper.idleMainLooper();
        awaitIdle();
        assertEquals(Arrays.asList(), states());
        assertEquals(1, new UserContentsService().findOneByContentIdAndUserId(1002, me()).getDownloaded());
    }

    @Test
    public void aFileTheServerRefusesFails() throws Exception {
        // Queued while Wi-Fi is off, so nothing is fetched yet. The three downloadEnd calls then
        // use up the count on the server, and startDownload retries with Wi-Fi on, so the refusal
        // comes from the fetch itself (905 682) after the waiting alert.
        setWifi(false);
        service.regOneDownload(201, 2002);
        for (int i = 0; i < 3; i++) {
            DownloadHelper.downloadEnd("2002");
        }
        setWifi(true);
        service.startDownload();
        awaitIdle();
        assertEquals(Arrays.asList("alert 6 null", "alert 905 682"), events);
        assertEquals(Arrays.asList(DownloadViewState.FAILED), states());
    }

    @Test
    public void aContentLargerThanTheFreeSpaceFails() throws Exception {
        DBContentsModel content = content(1001);
        // A size of Integer.MAX_VALUE bytes, about 2 GB, makes the free-space check fail with 907
        // 328 and leaves the entry FAILED.
        content.setSize(Integer.MAX_VALUE);
        new ContentsDao().update(content);
        service.regOneDownload(101, 1001);
        awaitIdle();
        assertEquals(Arrays.asList("alert 907 328"), events);
        assertEquals(Arrays.asList(DownloadViewState.FAILED), states());
    }

    @Test
    public void theDownloadsScreenPausesDeletesAndRestartsThenShowsTheHistory() throws Exception {
        // With Wi-Fi off, both queued entries stay waiting while the screen is built and operated.
        setWifi(false);
        service.regOneDownload(101, 1001);
        service.regOneDownload(101, 1002);
        // AppServices hands the activity this service's binder, so the screen's actions act on the
        // same instance the test polls.
        AppServices.bind(DownloadFileService.class, service.onBind(null));
        AppServices.bind(AudioPlayerService.class, Robolectric.buildService(AudioPlayerService.class).create().get().onBind(null));
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(Arrays.asList("はじまりの歌 ダウンロード待ち", "歌詞ブックレット ダウンロード待ち"), rows(activity));

        // Row 1, the booklet, is paused. Then row 0, the song, is deleted, which leaves the
        // booklet alone at row 0.
        menu(activity, 1, 1);
        assertEquals(Arrays.asList("はじまりの歌 ダウンロード待ち", "歌詞ブックレット 一時停止"), rows(activity));
        menu(activity, 0, 2);
        assertEquals(Arrays.asList("歌詞ブックレット 一時停止"), rows(activity));

        // The app is in front (its last usage event), so the end comes as a broadcast.
        UsageStatsManager usage = (UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE);
        Shadows.shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(activity.getPackageName())
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        setWifi(true);
        // Restarting row 0, now the booklet, with Wi-Fi back on starts its fetch, and the last
        // event must be its completion.
        menu(activity, 0, 0);
        awaitIdle();
        assertEquals("complete 1002", events.get(events.size() - 1));
        assertEquals(Arrays.asList(), rows(activity));
        // The history tab switches the list to history rows, which rows reads through the history
        // view ids.
        activity.findViewById(R.id.download_history_tab_button).performClick();
        assertEquals(Arrays.asList("歌詞ブックレット 済み"), rows(activity));
    }

    /** The title and state of each row on the screen's list. */
    private static List<String> rows(DownloadActivity activity) {
        // Idling first applies pending adapter updates before the list is read.
        ShadowLooper.idleMainLooper();
        // The first child of DownloadDataListView is taken as the list whose children are the
        // rows.
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.DownloadDataListView)).getChildAt(0);
        // Robolectric does not lay out on its own, so the list is measured and laid out at
        // 720×1280 to make it create its row views.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.download_title);
            // Download rows carry download_title; when it is absent, the row is read as a history
            // row through its history ids.
            rows.add(title != null
                    ? title.getText() + " " + ((TextView) row.findViewById(R.id.download_download_status)).getText()
                    : ((TextView) row.findViewById(R.id.download_history_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.download_history_download_status)).getText());
        }
        return rows;
    }

    /** Opens the menu of a row and picks an action: 0 restart, 1 pause, 2 delete. */
    private static void menu(DownloadActivity activity, int row, int action) {
        ViewGroup list = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.DownloadDataListView)).getChildAt(0);
        // The row's menu button opens AlertUtil.actionDialog once the looper has run.
        list.getChildAt(row).findViewById(R.id.download_menu).performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup menu = (ViewGroup) AlertUtil.actionDialog.findViewById(R.id.dialog_title).getParent();
        // Climbs up from the dialog title until it reaches a group whose last child is the
        // ListView of actions.
        while (!(menu.getChildAt(menu.getChildCount() - 1) instanceof ListView)) {
            menu = (ViewGroup) menu.getParent();
        }
        ListView actions = (ListView) menu.getChildAt(menu.getChildCount() - 1);
        // performItemClick needs a row view, so one is built by the adapter for that position.
        actions.performItemClick(actions.getAdapter().getView(action, null, actions), action, action);
        ShadowLooper.idleMainLooper();
    }

    private static DBContentsModel content(int id) {
        DBContentsModel content = new DBContentsModel();
        content.setId(id);
        // findOne looks the content up by the id set on an otherwise empty model.
        return new ContentsDao().findOne(content);
    }

    private static List<DownloadViewState> states() throws Exception {
        List<DownloadViewState> states = new ArrayList<>();
        for (DownloadEntity entity : new DownloadService(me()).findDownloadList()) {
            states.add(entity.getState());
        }
        return states;
    }

    private static List<String> titles(List<DownloadEntity> entities) {
        List<String> titles = new ArrayList<>();
        for (DownloadEntity entity : entities) {
            titles.add(entity.getTitle());
        }
        return titles;
    }

    private static String head(File file) throws Exception {
        return new String(Arrays.copyOf(java.nio.file.Files.readAllBytes(file.toPath()), 4), "US-ASCII");
    }

    private static int me() {
        // The app user id of whoever setUp logged in.
        return CurrentUserHelper.getInstance().getAppUserId();
    }

    private static List<String> sorted(String[] names) {
        return sorted(Arrays.asList(names == null ? new String[0] : names));
    }

    private static List<String> sorted(List<String> names) {
        List<String> list = new ArrayList<>(names);
        java.util.Collections.sort(list);
        return list;
    }

    private static void setWifi(boolean wifi) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of type Wi-Fi or mobile, which is what
        // the wifi-only tests switch between.
        Shadows.shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until no download has been running for a while. */
    private void awaitIdle() throws Exception {
        // Up to 400 rounds of 50 ms, about 20 s. The loop ends only after four rounds in a row
        // (about 200 ms) with no download running, because any busy round resets the count. A
        // short gap between two queued items therefore does not end the wait.
        for (int i = 0, idle = 0; i < 400 && idle < 4; i++) {
            ShadowLooper.idleMainLooper();
            idle = service.isDownloadFileProcess() ? 0 : idle + 1;
            Thread.sleep(50);
        }
        // A last idle delivers broadcasts posted after the final check.
        ShadowLooper.idleMainLooper();
    }

    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        // Keys and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** The outcome of a login or package list call. */
    static class Outcome extends java.util.concurrent.CompletableFuture<Object> implements CallBacks, PackageListCallbacks {
        @Override
        public Object get() throws InterruptedException, java.util.concurrent.ExecutionException {
            try {
                // The wait is bounded at 20 seconds, so a callback that never fires fails the test
                // instead of hanging it.
                return super.get(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (java.util.concurrent.TimeoutException e) {
                throw new AssertionError("no answer");
            }
        }

        @Override
        public void completed(Object result) {
            // A null result becomes "completed", so get always returns something to assert on.
            complete(result == null ? "completed" : result);
        }

        @Override
        public void failed(String msgCd, String errCd) {
            complete("failed " + msgCd + " " + errCd);
        }

        @Override
        public void packageListCompleted(APIPackageListEntity entity) {
            complete(entity);
        }

        @Override
        public void packageListFailed(String msgCd, String errCd) {
            // A package list failure is stored in the same "failed <msg> <err>" form as a login
            // failure.
            failed(msgCd, errCd);
        }
    }
}
