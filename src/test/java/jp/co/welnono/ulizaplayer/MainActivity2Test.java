/*
 * Tests MainActivity2 under Robolectric against a local server that each test starts on a free
 * port, with PlayerHosts pointing the app's hosts at it. Each test either calls open or builds the
 * activity from its own launch intent, then waits for the content frame to hold the expected
 * fragment. It then checks the URL the WebView loaded, the side menu and toolbar, the activities
 * and services the app asked to start, and the settings preferences. The helpers content, webView
 * and select all read the field controller, so they work only after a test or open has set it.
 */
package jp.co.welnono.ulizaplayer;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import stubserver.StubServer;

/** The player's shell screen: environment, home and login pages, side menu, browser links, settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {

    /**
     * The Robolectric application; shadowOf(app) queues every activity and service the app asks to
     * start, and the tests drain those queues in order.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private ActivityController<MainActivity2> controller;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server choose a free port, so its URL is read back from server.url()
        // rather than fixed; pointAt must run before any activity is built so the first requests
        // reach this server.
        server = StubServer.start(0);
        PlayerHosts.pointAt(server.url());
    }

    @After
    public void tearDown() {
        // Stopped after every test so the next setUp can start a fresh server.
        server.stop();
    }

    /**
     * With loggedIn, a session id is written into the cookie before the activity exists, so the
     * request the activity makes on start carries it; without it the test named for this case sees
     * a 401 and the login page. setup() drives create, start and resume, and the await covers the
     * fragment arriving after that work finishes.
     */
    private MainActivity2 open(boolean loggedIn) throws Exception {
        if (loggedIn) {
            WebApiHelper.restoreSessionIdInCookie(app, "sid-4f2a9c");
        }
        controller = Robolectric.buildActivity(MainActivity2.class).setup();
        // Both the home page and the login page are shown in a BrowserFragment, so this wait ends
        // in either case.
        await(() -> content() instanceof BrowserFragment);
        return controller.get();
    }

    private Fragment content() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private WebView webView() {
        // The cast relies on BrowserFragment's root view being its WebView; it is only valid once
        // open's await has passed.
        return (WebView) content().getView();
    }

    private Fragment select(int position, Class<?> fragmentClass) throws Exception {
        ListView menu = (ListView) controller.get().findViewById(R.id.left_drawer);
        // The item is clicked with a null view, and the position is passed as the id too. Indexes
        // 2 and 3 open the downloads list and the settings in the tests below.
        menu.performItemClick(null, position, position);
        await(() -> fragmentClass.isInstance(content()));
        return content();
    }

    @Test
    public void withASessionTheHomePageAndTheSideMenuShow() throws Exception {
        MainActivity2 activity = open(true);
        // The first page loaded after launch carries firstlaunch=true.
        assertEquals(server.url() + "/player/home.html?firstlaunch=true", shadowOf(webView()).getLastLoadedUrl());

        ListView menu = (ListView) activity.findViewById(R.id.left_drawer);
        // Four entries: home at 0, help at 1, then the downloads list at 2 and the settings at 3
        // as selected by later tests.
        assertEquals(4, menu.getAdapter().getCount());
        View home = menu.getAdapter().getView(0, null, menu);
        // The thumb holds a single glyph character; the non-null typeface shows that a font was
        // applied to it rather than the default being left in place.
        assertEquals(String.valueOf((char) 0xf015), ((TextView) home.findViewById(R.id.sidemenu_thumb)).getText().toString());
        assertNotNull(((TextView) home.findViewById(R.id.sidemenu_thumb)).getTypeface());
        assertEquals("ホーム", ((TextView) home.findViewById(R.id.sidemenu_title)).getText().toString());
        View help = menu.getAdapter().getView(1, null, menu);
        assertEquals("ヘルプ", ((TextView) help.findViewById(R.id.sidemenu_title)).getText().toString());
        // No Play services here: Cast is unavailable and its button stays hidden.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.mainActivityToolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.media_route_menu_item).isVisible());
    }

    @Test
    public void withoutASessionTheEnvironmentAnswers401AndTheLoginPageOpens() throws Exception {
        open(false);
        // With no session the login page loads with the same firstlaunch flag, and a toast asks
        // the user to log in first.
        assertEquals(server.url() + "/player/login?firstlaunch=true", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("先にログインしてください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSideMenuOpensDownloadsAndSettings() throws Exception {
        open(true);
        select(2, MovieListFragment.class);
        // Opening the downloads list also changes the toolbar title to the downloaded-videos
        // label.
        assertEquals("ダウンロード済み動画", ((TextView) controller.get().findViewById(R.id.mainActivityToolbarTitle)).getText().toString());
        SettingsFragment settings = (SettingsFragment) select(3, SettingsFragment.class);
        assertEquals("設定", ((TextView) controller.get().findViewById(R.id.mainActivityToolbarTitle)).getText().toString());
        // On a fresh install the checkboxes show the values the player applies.
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_allow_download_via_mobile_network")).isChecked());
        // AppSettings reads the same preference, so the checkbox default and the value the player
        // uses must agree; a mismatch on a fresh install would fail here.
        assertTrue(AppSettings.allowDownloadViaMobileNetwork());
        assertTrue(((CheckBoxPreference) settings.findPreference("pref_key_allow_background_playback")).isChecked());
        assertTrue(AppSettings.allowBackgroundPlaybackByUser());
    }

    @Test
    public void theBrowserHandsPlayerBrowserAndDownloadLinksOn() throws Exception {
        open(true);
        // The tests call shouldOverrideUrlLoading directly to act as a tapped link; true means the
        // WebView does not load the URL itself.
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        String host = server.url().substring("http://".length());

        String play = "discplusplayer://" + host + "/media/movie.mp4?wvstreamid=movie1";
        // A play link without mode=download is passed on unchanged as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView(), play));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(play, intent.getDataString());

        // A link made of the browser prefix followed by an http URL is opened with the prefix
        // removed, so the next started activity gets the plain help page URL.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "discplusplayer+browser+" + server.url() + "/player/help.html"));
        assertEquals(server.url() + "/player/help.html", shadowOf(app).getNextStartedActivity().getDataString());

        String download = "discplusplayer://" + host + "/media/movie.mp4?mode=download&wvstreamid=movie1";
        // With mode=download the link is sent back to MainActivity2 itself; the test delivers that
        // intent through newIntent, and the activity then shows the downloads list and starts
        // DownloadService with the link.
        assertTrue(client.shouldOverrideUrlLoading(webView(), download));
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), intent.getComponent().getClassName());
        controller.newIntent(intent);
        await(() -> content() instanceof MovieListFragment);
        assertTrue(downloadRequested(download));
    }

    @Test
    public void aDownloadHandedOnByThePlayerIsStarted() throws Exception {
        String download = "discplusplayer://" + server.url().substring("http://".length()) + "/media/movie.mp4?mode=download&wvstreamid=movie1";
        WebApiHelper.restoreSessionIdInCookie(app, "sid-4f2a9c");
        // The action and the download_data extra must match what MainActivity2 reads on creation,
        // or the download would not be recognised.
        Intent intent = new Intent("jp.co.welnono.ulizaplayer.intent.action.ATTEMPT_DOWNLOAD");
        intent.putExtra("download_data", android.net.Uri.parse(download));
        controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        await(() -> content() instanceof MovieListFragment);
        assertTrue(downloadRequested(download));
        // Running the looper after the download starts checks that no later task replaces the
        // downloads list or its title.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof MovieListFragment);
        assertEquals("ダウンロード済み動画", ((TextView) controller.get().findViewById(R.id.mainActivityToolbarTitle)).getText().toString());
    }

    @Test
    public void aNotificationLinkThatOpensLeavesTheScreenStarting() throws Exception {
        WebApiHelper.restoreSessionIdInCookie(app, "sid-4f2a9c");
        String play = "discplusplayer://" + server.url().substring("http://".length()) + "/media/movie.mp4?wvstreamid=movie1";
        Intent intent = new Intent().putExtra(MainActivity2.KEY_NOTIFICAITON_SCHEME, play);
        // With the notification extra set, the link is started during creation, and the screen
        // still goes on to show its BrowserFragment.
        controller = Robolectric.buildActivity(MainActivity2.class, intent).setup();
        assertEquals(play, shadowOf(app).getNextStartedActivity().getDataString());
        await(() -> content() instanceof BrowserFragment);
    }

    @Test
    public void aBrowserLinkThatNoAppOpensLeavesThePage() throws Exception {
        open(true);
        // With checkActivities on, Robolectric makes startActivity throw when no activity matches;
        // the link must still be consumed and the page left in place.
        shadowOf(app).checkActivities(true);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView(), "discplusplayer+browser+" + server.url() + "/player/help.html"));
        assertTrue(content() instanceof BrowserFragment);
    }

    private boolean downloadRequested(String uri) {
        // Drains the started-service queue, so any entry examined here is gone for later calls;
        // matches on the exact link in the download extra.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (uri.equals(service.getStringExtra(DownloadService.EXTRA_DOWNLOAD_INTENT_DATA))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void restoringDefaultsClearsTheSettingsButKeepsTheHlsKeyPair() throws Exception {
        open(true);
        SettingsFragment settings = (SettingsFragment) select(3, SettingsFragment.class);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // The HLS key pair is read before the reset so it can be compared with what remains
        // afterwards.
        String key = sp.getString("pref_key_hls_Key_Encryption_Key", null);
        String iv = sp.getString("pref_key_hls_Key_Encryption_IV", null);
        ((CheckBoxPreference) settings.findPreference("pref_key_allow_download_via_mobile_network")).setChecked(false);
        assertFalse(AppSettings.allowDownloadViaMobileNetwork());

        // The click listener is invoked directly; it shows a confirmation dialog, which may appear
        // only after queued work runs, hence the wait.
        settings.findPreference("pref_key_restore_default_settings").getOnPreferenceClickListener()
                .onPreferenceClick(settings.findPreference("pref_key_restore_default_settings"));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so the preferences are reset before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppSettings.allowDownloadViaMobileNetwork());
        assertEquals(key, sp.getString("pref_key_hls_Key_Encryption_Key", null));
        assertEquals(iv, sp.getString("pref_key_hls_Key_Encryption_IV", null));
        // The version entry is still found after the reset.
        assertNotNull(settings.findPreference("pref_key_version_display"));
    }

    @Test
    public void theLogSendButtonBelowTheSettingsSendsAndComesBackAfterTenSeconds() throws Exception {
        open(true);
        SettingsFragment settings = (SettingsFragment) select(3, SettingsFragment.class);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        // The last item of the settings list is the log-send button, and the cast relies on that
        // position.
        android.widget.Button send = (android.widget.Button) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("ログ送信", send.getText().toString());
        send.performClick();
        assertFalse(send.isEnabled());
        assertEquals("送信済み", send.getText().toString());
        // Moving the clock 10 s runs the delayed task that enables the button again.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        assertTrue(send.isEnabled());
    }
}
