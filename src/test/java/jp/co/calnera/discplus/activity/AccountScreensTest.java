/*
 * Drives the login, account, settings, notice and web screens under Robolectric against a local
 * StubServer that is started fresh for each test, with the app's API base URL pointed at it.
 * Screens are started through start, which records their controllers so that tearDown can pause,
 * stop and destroy them, log the user out and stop the server. Asynchronous work is either waited
 * for with await or flushed by idling the main looper. Results are then checked through the views,
 * the server's replies, the shared preferences and UserService.
 */
package jp.co.calnera.discplus.activity;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.activity.auth.LoginActivity;
import jp.co.calnera.discplus.activity.info.InfomationActivity;
import jp.co.calnera.discplus.activity.settings.AccountInfoActivity;
import jp.co.calnera.discplus.activity.settings.AppInfoActivity;
import jp.co.calnera.discplus.activity.settings.DownloadSettingsActivity;
import jp.co.calnera.discplus.activity.settings.NotificationActivity;
import jp.co.calnera.discplus.activity.settings.SettingListActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.APIHelper;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import stubserver.StubServer;

/** Login, account, settings, notices and web pages, through the screens, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private StubServer server;
    /**
     * Every controller a test creates must be added here, or tearDown leaves that activity alive
     * into the next test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, so the URL changes from run to run and
        // expected URLs are built from server.url().
        server = StubServer.start(0);
        // A static field, so it must be set before any screen or service builds a request.
        APIConstants.BASE_URL = server.url();
        // AlertUtil keeps its dialog in a static field; clearing it keeps a dialog left from an
        // earlier test from satisfying the awaits and message reads on AlertUtil.dialog.
        AlertUtil.dialog = null;
        // Binds AudioPlayerService and DownloadFileService in process, so screens that bind them
        // get a binder.
        AppServices.runInProcess();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        // The login lives in the CurrentUserHelper singleton; clearing it keeps one test's login
        // from carrying into the next.
        CurrentUserHelper.getInstance().logout();
        server.stop();
    }

    @Test
    public void loginFromTheDrawerKeepsTheUserAndSessionAndReturnsToMyList() throws Exception {
        // The drawer's login item starts LoginActivity for a result; the request intent is kept so
        // that the result can be handed back to MainActivity at the end.
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.drawer_menu_login).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        LoginActivity login = start(LoginActivity.class, request);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        ((TextView) login.findViewById(R.id.email)).setText("user@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("discplus");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // Login runs against the server asynchronously, and the screen finishing marks its end.
        await(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("user@example.com", CurrentUserHelper.getInstance().getAddress());
        UserService settings = new UserService();
        // The login stores the user's settings: three download entries and one notification entry.
        assertEquals(3, settings.getDownloadSettingList().size());
        assertEquals(1, settings.getNotificationSettingList().size());
        // A non-empty session key shows that the server's session was saved to preferences.
        assertNotEquals("", ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, ""));
        // Then the notices are fetched for the user.
        final InformationService notices = new InformationService(CurrentUserHelper.getInstance().getAppUserId());
        // Notices come in the background after login, so the count is polled until it reaches the
        // server's three.
        await(() -> notices.getInformation().size() == 3);
        // Delivering the login's result to MainActivity moves its pager to item 1.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void loginNeedsBothFieldsShowsTheServersRefusalAndOpensTheForgotPage() throws Exception {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        LoginActivity login = start(LoginActivity.class, null);
        View button = login.findViewById(R.id.email_sign_in_button);
        ((TextView) login.findViewById(R.id.email)).setText("user@example.com");
        // The button stays disabled while the password is empty, even with an email typed.
        assertFalse(button.isEnabled());
        ((TextView) login.findViewById(R.id.password)).setText("nope");
        // The server refuses this password, and its refusal arrives as AlertUtil's dialog.
        button.performClick();
        await(() -> AlertUtil.dialog != null && AlertUtil.dialog.isShowing());
        // The expected text is built from the same resource with %s filled by the code 0901-711,
        // so rewording the resource does not break the check.
        assertEquals(login.getString(R.string.msg_err_login_pass).replace("%s", "0901-711"), dialogMessage());
        assertFalse(CurrentUserHelper.getInstance().isLogin());

        login.findViewById(R.id.login_forget).performClick();
        // The forgot link starts an ACTION_VIEW intent whose data is the URL from resources.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, forgot.getAction());
        assertEquals(login.getString(R.string.webview_forgot_id_pass_url), forgot.getDataString());
    }

    @Test
    public void theLoginConnectionMessageAndTheDeleteContentMessageEachKeepTheirOwnCode() {
        // The started screen supplies the resources from which the expected texts are built.
        LoginActivity login = start(LoginActivity.class, null);
        // Message ids 852 and 851 map to different templates, and each must carry the code passed
        // with it.
        assertEquals(login.getString(R.string.msg_err_login_connect_state).replace("%s", "0901-710"), ErrorMessageManager.getMessage("852", "0901-710"));
        assertEquals(login.getString(R.string.msg_err_delete_content).replace("%s", "0505-999"), ErrorMessageManager.getMessage("851", "0505-999"));
    }

    @Test
    public void twoErrorsReportedBackToBackOnTheLoginScreenLeaveNoAlertThatCannotBeClosed() {
        LoginActivity login = start(LoginActivity.class, null);
        // Both alerts are shown before the looper runs, and both end up among the shown dialogs.
        AlertUtil.showAlert(login, new AlertEntity("エラー", "1"));
        AlertUtil.showAlert(login, new AlertEntity("エラー", "2"));
        idle();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are closed from the newest down, the way a user taps the topmost one first.
        for (int i = shown.size() - 1; i >= 0; i--) {
            shown.get(i).findViewById(R.id.custom_alert_btn01).performClick();
        }
        // Every shown dialog must end up closed, not only the last.
        for (Dialog alert : shown) {
            assertFalse(alert.isShowing());
        }
    }

    @Test
    public void accountInfoShowsTheAddressAndLogoutEndsEverything() throws Exception {
        // Logs in through UserService directly, without the login screen.
        AppServices.logIn();
        String session = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        // A key file placed under the files directory; logout is expected to delete it.
        File key = new File(app.getFilesDir(), "10001/Movie/2001/keysetid");
        key.getParentFile().mkdirs();
        assertTrue(key.createNewFile());

        AccountInfoActivity account = start(AccountInfoActivity.class, null);
        assertEquals("user@example.com", text(account, R.id.setting_account_email));
        account.findViewById(R.id.setting_account_logout_btn).performClick();
        idle();
        // Logout first asks for confirmation, and the dialog's second button confirms it.
        AlertUtil.dialog.findViewById(R.id.custom_alert_btn02).performClick();
        await(account::isFinishing);
        assertFalse(CurrentUserHelper.getInstance().isLogin());
        assertFalse(key.exists());
        // The server has ended the session.
        ExtendedApplication.setPreferencesString(APIConstants.SESSION_KEY, session);
        assertEquals(401, APIHelper.get(APIConstants.API_USERPACKAGELIST, new java.util.HashMap<String, String>()).code());
    }

    @Test
    public void appInfoShowsVersionDataUsedAndFreeSpace() throws Exception {
        // The data-used row is expected to equal formatFileSize(1000000), so this file must be the
        // only data counted.
        java.nio.file.Files.write(new File(app.getFilesDir(), "data.bin").toPath(), new byte[1000000]);
        AppInfoActivity info = start(AppInfoActivity.class, null);
        ListView list = (ListView) info.findViewById(R.id.settingAppInfoListView);
        // Row 0 holds the version and row 1 the data used; row 2's free space varies, so only its
        // label and non-emptiness are checked.
        assertEquals("1.0", rowText(list, 0, R.id.setting_app_list_value));
        assertEquals(android.text.format.Formatter.formatFileSize(app, 1000000), rowText(list, 1, R.id.setting_app_list_value));
        assertFalse(rowText(list, 2, R.id.setting_app_list_value).isEmpty());
        assertEquals(info.getString(R.string.app_info_free_capacity_label), rowText(list, 2, R.id.setting_app_list_text));
    }

    @Test
    public void settingsListOpensEachScreenAndTheTermsAndPrivacyPages() throws Exception {
        // Logged out, the data list is hidden and the info list holds a single row.
        ActivityController<SettingListActivity> loggedOut = Robolectric.buildActivity(SettingListActivity.class).setup();
        controllers.add(loggedOut);
        assertEquals(View.GONE, loggedOut.get().findViewById(R.id.settingDataListView).getVisibility());
        assertEquals(1, ((ListView) loggedOut.get().findViewById(R.id.settingInfoListView)).getCount());

        AppServices.logIn();
        // A fresh screen built after login shows the logged-in lists.
        ActivityController<SettingListActivity> controller = Robolectric.buildActivity(SettingListActivity.class).setup();
        controllers.add(controller);
        SettingListActivity settings = controller.get();
        assertEquals(DownloadSettingsActivity.class.getName(), tap(controller, R.id.settingDataListView, 0).getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), tap(controller, R.id.settingDataListView, 1).getComponent().getClassName());
        assertEquals(AccountInfoActivity.class.getName(), tap(controller, R.id.settingInfoListView, 0).getComponent().getClassName());
        assertEquals(AppInfoActivity.class.getName(), tap(controller, R.id.settingInfoListView, 1).getComponent().getClassName());
        // Web rows open WebViewActivity with the server's page URL and the row's title as extras.
        Intent rule = tap(controller, R.id.settingWebListView, 0);
        assertEquals(WebViewActivity.class.getName(), rule.getComponent().getClassName());
        assertEquals(server.url() + "/pages/rule.html", rule.getStringExtra("URL"));
        assertEquals(settings.getString(R.string.settings_tos_label), rule.getStringExtra("TITLE"));
        assertEquals(server.url() + "/pages/privacy.html", tap(controller, R.id.settingWebListView, 1).getStringExtra("URL"));
    }

    @Test
    public void downloadSettingsAreSavedReadBackAndKeepTheScreenOn() throws Exception {
        AppServices.logIn();
        DownloadSettingsActivity settings = start(DownloadSettingsActivity.class, null);
        // Tapping rows 0 and 2 turns the download-bar and Wi-Fi-only settings off and leaves
        // not-sleep on; row 1 alone flips not-sleep.
        toggle(settings, R.id.setting_download_list, 0).performClick();
        toggle(settings, R.id.setting_download_list, 2).performClick();
        UserService user = new UserService();
        assertFalse(user.isDisplayDownloadBar());
        assertFalse(user.isWifiOnly());
        assertTrue(user.notSleepDuringDownload());
        toggle(settings, R.id.setting_download_list, 1).performClick();
        assertFalse(user.notSleepDuringDownload());
        // FLAG_KEEP_SCREEN_ON follows not-sleep: it clears when the setting goes off and is set
        // again when it comes back on.
        assertEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toggle(settings, R.id.setting_download_list, 1).performClick();
        assertNotEquals(0, settings.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A second screen reads the saved values back: rows 0 and 2 off, row 1 on.
        DownloadSettingsActivity again = start(DownloadSettingsActivity.class, null);
        assertFalse(toggle(again, R.id.setting_download_list, 0).isChecked());
        assertTrue(toggle(again, R.id.setting_download_list, 1).isChecked());
        assertFalse(toggle(again, R.id.setting_download_list, 2).isChecked());
    }

    @Test
    public void notificationSettingIsSavedAndReadBack() throws Exception {
        AppServices.logIn();
        NotificationActivity settings = start(NotificationActivity.class, null);
        CompoundButton toggle = toggle(settings, R.id.settingNotificationListView, 0);
        // The single notification row starts on; turning it off stores "0", and a new screen shows
        // it off.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        assertEquals("0", new UserService().getNotificationSettingList().get(0).getValue());
        assertFalse(toggle(start(NotificationActivity.class, null), R.id.settingNotificationListView, 0).isChecked());
    }

    @Test
    public void aFlippedNotificationSwitchStaysWhenItsRowIsBoundAgain() throws Exception {
        AppServices.logIn();
        NotificationActivity settings = start(NotificationActivity.class, null);
        ListView list = (ListView) settings.findViewById(R.id.settingNotificationListView);
        toggle(settings, R.id.settingNotificationListView, 0).performClick();
        // The list binds the recycled row to the same position again.
        View row = list.getAdapter().getView(0, list.getChildAt(0), list);
        // The switch is tagged with its row position, as toggle expects.
        assertFalse(((CompoundButton) row.findViewWithTag(0)).isChecked());
        assertEquals("0", new UserService().getNotificationSettingList().get(0).getValue());
    }

    @Test
    public void noticesShowNewUntilOpenedAndTheBadgeFollows() throws Exception {
        AppServices.logIn();
        final List<Integer> badges = new ArrayList<>();
        // Collects the count from each InfoReloadBadge local broadcast; -1 marks a broadcast that
        // carries none.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                badges.add(intent.getIntExtra("count", -1));
            }
        }, new IntentFilter("InfoReloadBadge"));
        ActivityController<InfomationActivity> controller = Robolectric.buildActivity(InfomationActivity.class).setup();
        controllers.add(controller);
        final ListView list = (ListView) controller.get().findViewById(R.id.informationListView);
        // Notices load asynchronously, and all three start marked new.
        await(() -> list.getCount() == 3);
        String mark = controller.get().getString(R.string.information_icon_new);
        assertEquals(Arrays.asList(mark, mark, mark), newMarks(list));

        // Opening the notice at position 1 starts WebViewActivity on that notice's URL.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent open = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        WebViewActivity page = start(WebViewActivity.class, open);
        assertEquals(open.getStringExtra("URL"), shadowOf(webView(page)).getLastLoadedUrl());
        // After one of the three notices is opened, the last badge broadcast counts 3 − 1 = 2.
        assertEquals(Integer.valueOf(2), badges.get(badges.size() - 1));

        // Pausing and resuming reloads the list, and the await waits until the opened notice's
        // mark clears.
        controller.pause().resume();
        await(() -> "".equals(newMarks(list).get(1)));
        assertEquals(Arrays.asList(mark, "", mark), newMarks(list));
    }

    @Test
    public void webPageLoadsItsUrlShowsTheOfflineMessageAndHandsOnStreamingLinks() throws Exception {
        String url = server.url() + "/pages/help.html";
        WebViewActivity page = start(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("URL", url).putExtra("TITLE", "ヘルプ"));
        assertEquals("ヘルプ", text(page, R.id.toolbar_title));
        WebView web = webView(page);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // With no active network, a finished page load shows the offline message and hides the web
        // view.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.networkErrorMessage).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // A link carrying webview_streaming=true is handed on as a player intent of type
        // discplus/pv with content_type 2.
        String stream = server.url() + "/media/hls/master.m3u8?webview_streaming=true";
        client.shouldOverrideUrlLoading(web, stream);
        Intent player = shadowOf(page).getNextStartedActivity();
        assertEquals(stream, player.getDataString());
        assertEquals("discplus/pv", player.getType());
        assertEquals(2, player.getIntExtra("content_type", 0));
    }

    // ---- helpers

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup brings the screen to resumed and visible; the controller is recorded for tearDown,
        // and the looper is drained so that work posted during startup has run before the screen
        // is read.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    /** Taps a row of a settings list where it is shown and returns the screen it starts; the list takes taps again on resume. */
    private Intent tap(ActivityController<SettingListActivity> controller, int listId, int row) throws Exception {
        final SettingListActivity settings = controller.get();
        ListView list = (ListView) settings.findViewById(listId);
        // getChildAt counts only laid-out rows, so the row number doubles as child index and
        // position; the check requires the whole row to be on screen, as a real tap would.
        View shown = list.getChildAt(row);
        Rect visible = new Rect();
        assertTrue(shown != null && shown.getGlobalVisibleRect(visible) && visible.height() == shown.getHeight());
        list.performItemClick(shown, row, row);
        // The start may be posted rather than immediate, so the check waits until one is recorded.
        await(() -> shadowOf(settings).peekNextStartedActivity() != null);
        controller.pause().resume();
        return shadowOf(settings).getNextStartedActivity();
    }

    private static CompoundButton toggle(Activity activity, int listId, int row) {
        ViewGroup list = (ViewGroup) activity.findViewById(listId);
        // Each row's switch is tagged with its row index, which is how it is found inside the row.
        return (CompoundButton) list.getChildAt(row).findViewWithTag(row);
    }

    private static List<String> newMarks(ListView list) {
        List<String> marks = new ArrayList<>();
        // Rows are built afresh, so the marks reflect the adapter's current data rather than what
        // is laid out.
        for (int i = 0; i < list.getCount(); i++) {
            marks.add(rowText(list, i, R.id.information_list_icon_new));
        }
        return marks;
    }

    private static String rowText(ListView list, int row, int id) {
        // getView with no recycled view inflates a new row, which works for rows that are not laid
        // out, such as the app-info rows.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return ((TextView) AlertUtil.dialog.findViewById(R.id.custom_alert_message)).getText().toString();
    }

    private static WebView webView(Activity page) {
        return (WebView) page.findViewById(R.id.defaultWebView);
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

}
