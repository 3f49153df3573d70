/*
 * Drives the app's REST helpers and services against a StubServer that is started on a free port
 * for each test. The tests cover login, logout, the session cookie, catalog paging, package
 * detail, the user's packages, notices, web pages and download counts. startServer points
 * APIConstants.BASE_URL at the server and logs out, so every test begins anonymous, and stopServer
 * restores the release URL. Each call completes asynchronously, so the test passes an Outcome,
 * which turns whichever callback fires into one value and blocks until it arrives. Tests that need
 * a session call logIn first.
 */
package jp.co.calnera.discpluslib.helper.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.calnera.discpluslib.entity.api.APIDownloadCountEntity;
import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;
import jp.co.calnera.discpluslib.entity.api.APILoginEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageItemEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.entity.api.APIWebPageEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailAPIEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.callbacks.DownloadCountCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.InformationListCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.LoginCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.LogoutCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.WebPageCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import stubserver.StubServer;

/** The REST API jobs, through the app's helpers and services, against the local stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks for any free port, so the address is read back through url() instead of
        // being fixed.
        server = StubServer.start(0);
        // BASE_URL is static and shared by every test, so stopServer must set it back; otherwise
        // later tests would keep calling a server that has stopped.
        APIConstants.BASE_URL = server.url();
        // CurrentUserHelper is one shared instance, so logging out clears any user left behind by
        // an earlier test.
        CurrentUserHelper.getInstance().logout();
    }

    @After
    public void stopServer() {
        APIConstants.BASE_URL = APIConstants.BASE_RELEASE_URL;
        server.stop();
    }

    @Test
    public void loginSavesTheUserAndSessionAndAWrongPasswordIsRefused() throws Exception {
        Outcome wrong = new Outcome();
        new UserService().login("user@example.com", "nope", wrong);
        // A wrong password ends in the failure callback with message code 863 and error code 711,
        // and no one is left logged in.
        assertEquals("failed 863 711", wrong.await());
        assertFalse(CurrentUserHelper.getInstance().isLogin());

        logIn();
        // A good login stores the user number the server returned, and a non-empty session value
        // in the preferences under SESSION_KEY.
        assertEquals("10001", CurrentUserHelper.getInstance().getUserNo());
        assertNotEquals("", ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, ""));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        logIn();
        Outcome out = new Outcome();
        UserStatusHelper.logout(out);
        assertEquals("completed", out.await());
        // After logout, a request for the user package list gets HTTP 401, so the server no longer
        // accepts the session, not just the local copy.
        assertEquals(401, APIHelper.get(APIConstants.API_USERPACKAGELIST, params("mode", "All")).code());
    }

    @Test
    public void anEmptySessionCookieIsStoredEmpty() throws Exception {
        // A Set-Cookie with an empty PHPSESSID value must be stored as an empty string. The
        // default "unset" would show up if the key were never written.
        APIHelper.setCookie(new okhttp3.Response.Builder().request(new okhttp3.Request.Builder().url(server.url()).build())
                .protocol(okhttp3.Protocol.HTTP_1_1).code(200).message("OK").header("Set-Cookie", "PHPSESSID=; path=/").build());
        assertEquals("", ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "unset"));
    }

    @Test
    public void catalogPagesFollowEachSortOrderUntilNoneAreLeft() throws Exception {
        // Each list is the order the server gives the five packages under that sort. With two per
        // page, five ids take three pages (2, 2, 1), and page four ends the loop.
        assertEquals(Arrays.asList(101, 201, 102, 202, 301), catalog("Regist", "ASC"));
        assertEquals(Arrays.asList(301, 101, 201, 102, 202), catalog("Release", "ASC"));
        assertEquals(Arrays.asList(102, 202, 101, 301, 201), catalog("Kana", "DESC"));
    }

    /** All pages of 2, as the catalog screen asks for them, until the "none left" failure (696). */
    private static List<Integer> catalog(String sort, String order) throws Exception {
        // The loop has no upper bound: it ends only when a page returns something other than a
        // package list. That result must be the failure with codes 999 and 696, or the test fails.
        List<Integer> ids = new ArrayList<>();
        for (int page = 1; ; page++) {
            Outcome out = new Outcome();
            NewPackageHelper.newPackageList(params("count", "2", "page", String.valueOf(page), "sort", sort,
                    "order", order, "language", "ja", "mode", "All"), out);
            Object result = out.await();
            if (!(result instanceof APIPackageListEntity)) {
                assertEquals("failed 999 696", result);
                return ids;
            }
            for (APIPackageEntity p : ((APIPackageListEntity) result).getPackages()) {
                ids.add(p.getId());
            }
        }
    }

    @Test
    public void aPackageLoadsIntoTheDetailAndUnknownOrMalformedIdsFail() throws Exception {
        Outcome out = new Outcome();
        NewPackageHelper.newPackage(params("id", "101"), out);
        ContentsDetailAPIEntity detail = new ContentsDetailAPIEntity();
        // The package entity from the helper is fed straight into the detail model, which is how
        // the detail screen gets its counts.
        detail.initData(((APIPackageItemEntity) out.await()).getPackages(), false);
        assertTrue(detail.isMusicPackage());
        assertEquals(2, detail.getJackageImgURL());
        assertEquals(1, detail.getCountAuditions());
        assertEquals(3, detail.getMusicCount());

        // An unknown numeric id and a non-numeric id fail with different error codes, 659 and 660.
        Outcome unknown = new Outcome();
        NewPackageHelper.newPackage(params("id", "999"), unknown);
        assertEquals("failed 999 659", unknown.await());
        Outcome malformed = new Outcome();
        NewPackageHelper.newPackage(params("id", "abc"), malformed);
        assertEquals("failed 999 660", malformed.await());
    }

    @Test
    public void theUsersPackagesAreStoredAndOthersAreNotPurchased() throws Exception {
        // Without a login the user package list is refused with codes 999 and 658.
        Outcome anonymous = new Outcome();
        UserPackageHelper.userPackageList(params("mode", "All"), anonymous);
        assertEquals("failed 999 658", anonymous.await());

        logIn();
        Outcome list = new Outcome();
        UserPackageHelper.userPackageList(params("mode", "All"), list);
        PackageService service = new PackageService();
        // The fetched list is written into the local database and then read back sorted by release
        // date ascending; only the user's three packages come back.
        service.updatePackageContentsList((APIPackageListEntity) list.await());
        List<Integer> stored = new ArrayList<>();
        for (DBPackageModel p : service.findUserPackageAllList(10, 1, PackageDBListSort.RELEASE, PackageAPIListOrder.ASC)) {
            stored.add(p.getId());
        }
        assertEquals(Arrays.asList(301, 101, 201), stored);
        // Then the images of the stored packages are fetched in the background, by their type.
        File images = new File(ExtendedApplication.getFilesDirPath(), "10001/Images");
        // The images arrive asynchronously, so this polls every 100 ms for up to 300 tries (about
        // 30 seconds) until both files exist, then asserts once more so that a timeout fails the
        // test.
        for (int i = 0; i < 300 && !(new File(images, "2.jpg").exists() && new File(images, "5.png").exists()); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(images, "2.jpg").exists() && new File(images, "5.png").exists());

        // Package 102 is in the catalog but not among the user's packages, so fetching it as a
        // user package fails with 850 and 707.
        Outcome other = new Outcome();
        UserPackageHelper.userPackage(params("id", "102"), other);
        assertEquals("failed 850 707", other.await());
    }

    @Test
    public void noticesAreStoredUnreadAndMarkedRead() throws Exception {
        Outcome out = new Outcome();
        // Count and page are sent as the literal string "null", not left out.
        InformationListHelper.informationList(params("count", "null", "page", "null"), out);
        InformationService service = new InformationService(1);
        service.updateInformation(((APIInformationListEntity) out.await()).getNotices());
        // Marking notice 2 read is expected to change only the middle entry of the three stored
        // notices.
        service.updateReaded(2);
        List<Boolean> read = new ArrayList<>();
        for (DBNotificationModel n : service.getInformation()) {
            read.add(n.isRead());
        }
        assertEquals(Arrays.asList(false, true, false), read);
    }

    @Test
    public void webPageGivesTheUrlOfThePage() throws Exception {
        Outcome out = new Outcome();
        WebPageHelper.webPage(params("page", WebPageHelper.WebPageType.PRIVACY.toString()), out);
        // The URL is the server address followed by the page path, so it follows whatever address
        // the server was given.
        assertEquals(server.url() + "/pages/privacy.html", ((APIWebPageEntity) out.await()).getUrl());
    }

    @Test
    public void downloadCountIsTheUsersAndRefusedAfterTheDownloadPeriod() throws Exception {
        logIn();
        Outcome count = new Outcome();
        // Content 2001 reports this user's count of 3, while content 3001 is past its download
        // period and fails with 862 and 334.
        DownloadHelper.downloadCount(2001, count);
        assertEquals(Integer.valueOf(3), ((APIDownloadCountEntity) count.await()).getCount());
        Outcome over = new Outcome();
        DownloadHelper.downloadCount(3001, over);
        assertEquals("failed 862 334", over.await());
    }

    @Test
    public void aFinishedDownloadCountsDown() throws Exception {
        logIn();
        // After one finished download of 2001, the blocking overload of downloadCount returns 2
        // instead of 3. Content 1001 returns an entity whose count is null.
        DownloadHelper.downloadEnd("2001");
        assertEquals(Integer.valueOf(2), DownloadHelper.downloadCount(2001).getCount());
        assertNull(DownloadHelper.downloadCount(1001).getCount());
    }

    private static void logIn() throws Exception {
        Outcome out = new Outcome();
        // The password goes as the login screen sends it: hex SHA-1.
        new UserService().login("user@example.com", new String(Hex.encodeHex(DigestUtils.sha1("discplus"))), out);
        assertEquals("completed", out.await());
    }

    /**
     * Takes the arguments in pairs as key and value. A repeated key keeps the later value, and an
     * odd number of arguments throws on the last key.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * The outcome of one asynchronous call, through whichever callback interface it takes: the
     * entity, "completed", or "failed (message code) (error code)".
     */
    static class Outcome extends CompletableFuture<Object> implements CallBacks, LoginCallbacks,
            LogoutCallbacks, PackageListCallbacks, PackageCallbacks, InformationListCallbacks,
            WebPageCallbacks, DownloadCountCallbacks {

        /**
         * Waits at most 20 seconds, so a callback that never fires ends in a TimeoutException
         * instead of hanging the test run.
         */
        Object await() throws Exception {
            return get(20, TimeUnit.SECONDS);
        }

        @Override
        public void completed(Object result) {
            // Callbacks without an entity pass null, which is stored as "completed" so that await
            // always has a value to compare. CompletableFuture keeps only the first completion, so
            // later callbacks are ignored.
            complete(result == null ? "completed" : result);
        }

        @Override
        public void failed(String msgCd, String errCd) {
            // Both codes go into one string, so a test can check a whole failure with a single
            // assertEquals.
            complete("failed " + msgCd + " " + errCd);
        }

        @Override
        public void loginCompleted(APILoginEntity entity) {
            complete(entity);
        }

        @Override
        public void loginFailed(String msgCd, String errCd) {
            // Each typed failure callback goes through failed, so every interface gives the same
            // "failed message error" form.
            failed(msgCd, errCd);
        }

        @Override
        public void logoutCompleted() {
            complete("completed");
        }

        @Override
        public void logoutFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }

        @Override
        public void packageListCompleted(APIPackageListEntity entity) {
            complete(entity);
        }

        @Override
        public void packageListFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }

        @Override
        public void packageCompleted(APIPackageItemEntity entity) {
            complete(entity);
        }

        @Override
        public void packageFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }

        @Override
        public void informationListCompleted(APIInformationListEntity entity) {
            complete(entity);
        }

        @Override
        public void informationListFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }

        @Override
        public void webPageCompleted(APIWebPageEntity entity) {
            complete(entity);
        }

        @Override
        public void webPageFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }

        @Override
        public void downloadCountCompleted(APIDownloadCountEntity entity) {
            complete(entity);
        }

        @Override
        public void downloadCountFailed(String msgCd, String errCd) {
            failed(msgCd, errCd);
        }
    }
}
