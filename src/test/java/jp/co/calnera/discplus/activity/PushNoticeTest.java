/*
 * Robolectric tests of the push-notice flow, each run against a StubServer whose URL replaces
 * APIConstants.BASE_URL before any screen starts. Screens built through start are recorded so
 * tearDown can pause, stop and destroy them, then log the user out and stop the server. A notice
 * enters through deliver, which resolves the service the manifest registers for the push RECEIVE
 * action and runs one start command with the payload as extras. Beforehand lastUsedApp records
 * which package was last resumed; the tests pair this app with an in-front alert and the launcher
 * with a posted notification. Main-looper work is drained with idle before each assertion.
 */
package jp.co.calnera.discplus.activity;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nifty.cloud.mb.core.FindCallback;
import com.nifty.cloud.mb.core.NCMBException;
import com.nifty.cloud.mb.core.NCMBInstallation;
import com.nifty.cloud.mb.core.NCMBQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.activity.info.InfomationActivity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import stubserver.StubServer;

/** Push notices: registration at start, a notice delivered to the listener in front and in the background, and the notice page. */
@RunWith(RobolectricTestRunner.class)
public class PushNoticeTest {

    /**
     * A fresh server for each test, from setUp, stopped in tearDown.
     */
    private StubServer server;
    /**
     * Filled only by start; an activity built another way must be destroyed by its own test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        // BASE_URL is static, so it has to be set before any activity or API call reads it.
        APIConstants.BASE_URL = server.url();
        // Clears a dialog left by an earlier test, so dialogText and the button click read only
        // this test's alert.
        AlertUtil.dialog = null;
        AppServices.runInProcess();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // Undoes AppServices.logIn, whose user is held by a singleton that outlives the test.
        CurrentUserHelper.getInstance().logout();
        server.stop();
    }

    @Test
    public void theStartRegistersTheDeviceWithoutPlayServices() throws Exception {
        // Precondition: Play services are reported unavailable here, so the test shows
        // registration happens without them.
        assertNotEquals(ConnectionResult.SUCCESS, GooglePlayServicesUtil.isGooglePlayServicesAvailable(app));
        start(MainActivity.class, null);
        final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        assertNotNull(installation.getDeviceToken());
        final List<NCMBInstallation> stored = new ArrayList<>();
        NCMBQuery<NCMBInstallation> query = NCMBInstallation.getQuery();
        query.whereEqualTo("deviceToken", installation.getDeviceToken());
        // No await follows this call, so the assertions rely on the callback having run by then;
        // exactly one stored installation must match the token, and it must be the current one.
        query.findInBackground(new FindCallback<NCMBInstallation>() {
            public void done(List<NCMBInstallation> results, NCMBException e) { stored.addAll(results); }
        });
        assertEquals(1, stored.size());
        assertEquals(installation.getObjectId(), stored.get(0).getObjectId());
    }

    @Test
    public void inFrontTheAlertShowsTheNoticeAndOkOpensItAndMarksItRead() throws Exception {
        // Logged in first, because the screen and InformationService below read the current user's
        // id.
        AppServices.logIn();
        InfomationActivity screen = start(InfomationActivity.class, null);
        final ListView list = (ListView) screen.findViewById(R.id.informationListView);
        // The list loads asynchronously; three notices must be in it before the push arrives.
        await(() -> list.getCount() == 3);
        // Records this app's own package as last resumed, the case in which the listener shows an
        // alert.
        lastUsedApp(app.getPackageName());
        deliver("3", "メンテナンスのお知らせ", "本日2時から停止します");
        idle();
        assertEquals(screen.getString(R.string.information_title_label), dialogText(R.id.alertTitle));
        assertEquals("本日2時から停止します", dialogText(R.id.custom_alert_message));

        // Button 02 is the OK button; it has to start the notice page from the alert.
        AlertUtil.dialog.findViewById(R.id.custom_alert_btn02).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(NotificationWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.url() + "/pages/notice.html", open.getStringExtra("URL"));
        start(NotificationWebViewActivity.class, open);
        // Checked in both directions: notice 3 must be read and every other notice still unread.
        for (DBNotificationModel notice : new InformationService(CurrentUserHelper.getInstance().getAppUserId()).getInformation()) {
            assertEquals(notice.getId() == 3, notice.isRead());
        }
    }

    @Test
    public void inTheBackgroundTheNotificationOpensTheNoticeOrStartsTheAppOnIt() throws Exception {
        // Records the launcher as last resumed, the case in which the listener posts a system
        // notification.
        lastUsedApp("com.android.launcher");
        deliver("2", "新作のお知らせ", "配信を始めました");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under the same id as the notice, 2.
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("新作のお知らせ", shadowOf(notification).getContentTitle().toString());
        assertEquals("配信を始めました", shadowOf(notification).getContentText().toString());
        // The PendingIntent's saved intent is kept and tapped twice below, once for each task
        // state.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();

        // The app is running: its task holds a screen below the one the tap adds.
        Intent open = tapWithActivitiesInTask(tap, 2);
        assertEquals(NotificationWebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.url() + "/pages/notice.html", open.getStringExtra("URL"));
        // The push carries NOTICE_ID as the string "2", yet it is read here as an int; the default
        // 0 would reveal a missing or unconverted extra.
        assertEquals(2, open.getIntExtra("NOTICE_ID", 0));

        // The app is not running: the main screen starts and opens the notice.
        Intent main = tapWithActivitiesInTask(tap, 1);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Tested as one bit, so other flags may also be set.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Started with the forwarded intent, the main screen passes the notice on to
        // WebViewActivity rather than NotificationWebViewActivity.
        Intent page = shadowOf(start(MainActivity.class, main)).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url() + "/pages/notice.html", page.getStringExtra("URL"));
        assertEquals(2, page.getIntExtra("NOTICE_ID", 0));
    }

    @Test
    public void aNoticePageThatFailsToLoadShowsOneAlertNotTwo() throws Exception {
        NotificationWebViewActivity page = start(NotificationWebViewActivity.class, new Intent(app, NotificationWebViewActivity.class)
                .putExtra("URL", server.url() + "/pages/notice.html"));
        // Reports a host-lookup failure for the page's main frame after it has loaded.
        failMainFrame((WebView) page.findViewById(R.id.defaultWebView), WebViewClient.ERROR_HOST_LOOKUP);
        idle();
        // Exactly one dialog must have been shown for the one failure.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aLinkOnTheNoticePageMarkedForTheBrowserOpensThereAndNotAlsoInThePage() throws Exception {
        NotificationWebViewActivity page = start(NotificationWebViewActivity.class, new Intent(app, NotificationWebViewActivity.class)
                .putExtra("URL", server.url() + "/pages/notice.html"));
        WebView web = (WebView) page.findViewById(R.id.defaultWebView);
        String link = server.url() + "/pages/help.html?external_browser=true";
        // True means the WebView does not load the link itself; the activity must instead fire an
        // ACTION_VIEW intent with the full URL, query included.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        Intent browser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(link, browser.getDataString());
    }

    @Test
    public void aLoadErrorArrivingAfterTheNoticePageWasLeftShowsNoAlertAndDoesNotCrash() throws Exception {
        // Built directly rather than through start, so tearDown will not try to destroy it a
        // second time.
        ActivityController<NotificationWebViewActivity> controller = Robolectric.buildActivity(NotificationWebViewActivity.class,
                new Intent(app, NotificationWebViewActivity.class).putExtra("URL", server.url() + "/pages/notice.html")).setup();
        WebView web = (WebView) controller.get().findViewById(R.id.defaultWebView);
        controller.pause().stop().destroy();
        // The WebView obtained before destruction still reaches the client, so the error arrives
        // after the activity is gone.
        failMainFrame(web, WebViewClient.ERROR_HOST_LOOKUP);
        idle();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    // ---- helpers

    /** The WebView (Android 6 and later) reports that the page itself failed to load. */
    private static void failMainFrame(final WebView web, final int errorCode) {
        // The request reports the page's last loaded URL as a main-frame GET, so the client treats
        // it as a failure of the page itself rather than of a sub-resource.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        // Calls the two-argument onReceivedError overload with an error carrying the given code.
        shadowOf(web).getWebViewClient().onReceivedError(web, request, new WebResourceError() {
            public int getErrorCode() { return errorCode; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
    }

    /** The push backend starts the listener the manifest registers for its action, the payload as extras. */
    @SuppressWarnings("unchecked")
    private void deliver(String noticeId, String title, String message) throws Exception {
        // Limited to this package, so resolveService can match only the app's own listener.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Returns null when no service in the manifest handles the action; the next line would
        // then throw.
        ResolveInfo listener = app.getPackageManager().resolveService(push, 0);
        push.setClassName(app, listener.serviceInfo.name).putExtra("from", "sender").putExtra("NOTICE_ID", noticeId)
                .putExtra("URL", server.url() + "/pages/notice.html").putExtra("TITLE", title).putExtra("MESSAGE", message);
        // The class is loaded by the resolved name, so the test does not name the listener; create
        // and startCommand(flags 0, startId 1) run the delivery straight away.
        Robolectric.buildService((Class<? extends Service>) Class.forName(listener.serviceInfo.name), push).create().startCommand(0, 1);
    }

    private void lastUsedApp(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // Stamped with the current time so it is the latest ACTIVITY_RESUMED event.
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(packageName)
                .setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
    }

    private Intent tapWithActivitiesInTask(Intent tap, int count) {
        // Sets up a single app task whose numActivities is count; the test's own comments read 2
        // as running and 1 as not running.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.numActivities = count;
        shadowOf(task).setTaskInfo(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setAppTasks(Collections.singletonList(task));
        DivideNotificationActivity divide = start(DivideNotificationActivity.class, tap);
        // DivideNotificationActivity has to finish itself after forwarding the tap.
        assertTrue(divide.isFinishing());
        // Returns the one activity it started, for the caller to check.
        return shadowOf(divide).getNextStartedActivity();
    }

    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    private static String dialogText(int id) {
        // Expects AlertUtil.dialog to have been set by an alert; otherwise this throws.
        return ((TextView) AlertUtil.dialog.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the main-looper tasks due at the current clock time; delayed tasks wait until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
