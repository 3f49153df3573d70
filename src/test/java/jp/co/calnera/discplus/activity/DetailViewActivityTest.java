/*
 * Drives the package detail screen under Robolectric against a stub server started for each test,
 * whose URL replaces the static API base URL. Online tests open a package with open() and wait on
 * its views. Offline tests first log in and store the user's packages with own(), then write empty
 * files and a finished-download row with downloaded(), and then stop the server in openOffline()
 * so the screen builds from the local database alone. Rows are reached by laying out the list in
 * groupView(), taps go through clickGroup() and chooseAction(), and started intents are read from
 * the activity's shadow.
 */
package jp.co.calnera.discplus.activity;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.artifex.mupdfdemo.MuPDFActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.calnera.discplus.NonScrollExpandableListView;
import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.activity.player.MusicPlayerActivity;
import jp.co.calnera.discplus.activity.player.exoplayer.PlayerActivity;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.helper.api.UserPackageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.service.UserContentsService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import stubserver.StubServer;

/** The package detail screen against the local server: what it shows, and what its rows open. */
@RunWith(RobolectricTestRunner.class)
public class DetailViewActivityTest {

    /**
     * Set to null by openOffline() once stopped, so tearDown must check it before stopping.
     */
    private StubServer server;
    /**
     * Assigned by open(); tearDown takes it through pause, stop and destroy when a test opened the
     * screen.
     */
    private ActivityController<DetailViewActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and writing its URL into the static base URL sends the
        // app's API calls there.
        server = StubServer.start(0);
        APIConstants.BASE_URL = server.url();
        AppServices.runInProcess();
    }

    @After
    public void tearDown() {
        // The alert dialogs live in static AlertUtil fields, so one left open would carry into the
        // next test.
        AlertUtil.dismiss();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // A login made by own() or logIn() would otherwise leak into a test that expects a
        // logged-out user.
        CurrentUserHelper.getInstance().logout();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void purchasedPackageShowsItsDetailContentsAndTracks() throws Exception {
        // Logged in, the package is treated as purchased, so its option menu and every content
        // group are expected.
        AppServices.logIn();
        DetailViewActivity activity = open(101);
        // The detail arrives asynchronously; the bound title is the signal that the response has
        // been applied.
        await(() -> "はじまりの歌".equals(text(activity, R.id.dv_title)));
        assertEquals("アーティスト：サンプル・アンサンブル", text(activity, R.id.dv_artist));
        assertEquals("発売日：2017/04/12", text(activity, R.id.dv_release_date));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.option_menu).getVisibility());
        // The music content and the booklet, not downloaded yet: grey, with their tracks.
        View music = groupView(activity, 0);
        assertEquals("はじまりの歌", ((TextView) music.findViewById(R.id.dv_contents_title)).getText().toString());
        assertEquals(0xFF888888, ((TextView) music.findViewById(R.id.dv_contents_title)).getCurrentTextColor());
        assertEquals("歌詞ブックレット", ((TextView) groupView(activity, 1).findViewById(R.id.dv_contents_title)).getText().toString());
        // Group 0 holds three tracks, so child index 2 is the last one.
        assertEquals(3, adapter(activity).getRealChildrenCount(0));
        assertEquals("帰り道", adapter(activity).getChild(0, 2).getTitle());
    }

    @Test
    public void packageNotPurchasedShowsOnlyItsAuditions() throws Exception {
        // No login here, so only the audition group is listed; the option menu is INVISIBLE, not
        // GONE, while the play button is GONE.
        DetailViewActivity activity = open(101);
        await(() -> "はじまりの歌".equals(text(activity, R.id.dv_title)));
        assertEquals(1, adapter(activity).getGroupCount());
        assertEquals("はじまりの歌 (PV)", ((TextView) groupView(activity, 0).findViewById(R.id.dv_contents_title)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.option_menu).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dv_play_or_download).getVisibility());
    }

    @Test
    public void auditionPlaysThePvInThePlayer() throws Exception {
        DetailViewActivity activity = open(201);
        // The adapter is only set once the detail has loaded, so the null check keeps
        // getGroupCount from being called too early.
        await(() -> adapter(activity) != null && adapter(activity).getGroupCount() == 1);
        groupView(activity, 0).performClick();
        // Lets the confirmation dialog opened by the tap show before its confirm button is
        // pressed.
        idle();
        AlertUtil.dialog.findViewById(R.id.custom_alert_btn02).performClick();
        Intent pv = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), pv.getComponent().getClassName());
        assertEquals(server.url() + "/files/2001/sea.mpd", pv.getDataString());
        // The content type is pinned as the player receives it.
        assertEquals(2, pv.getIntExtra("content_type", 0));
        // Web pages hand streams on by MIME type; the same player takes them.
        Intent link = new Intent().setDataAndType(pv.getData(), "discplus/pv");
        assertEquals(PlayerActivity.class.getName(),
                activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // Building the player with the very intent that was started checks that its VideoView, the
        // content view's first child, gets the stream URI.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, pv).setup().get();
        VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(pv.getDataString(), shadowOf(video).getVideoURIString());
    }

    @Test
    public void downloadedMusicExpandsAndCollapsesItsTracks() throws Exception {
        // own() must come first: contentDir() needs the logged-in user's number, and the download
        // row needs the stored package contents.
        own();
        downloaded(101, 1001, "Music", "1.m4a", "2.m4a", "3.m4a");
        DetailViewActivity activity = openOffline(101);
        NonScrollExpandableListView list = list(activity);
        // The first tap expands the group, and the second tap on the same row collapses it again.
        clickGroup(activity, 0);
        assertTrue(list.isGroupExpanded(0));
        // childTitle() renders the row through the adapter directly, so it does not depend on the
        // expanded list having been laid out again.
        assertEquals("朝の窓", childTitle(list, 0));
        clickGroup(activity, 0);
        assertFalse(list.isGroupExpanded(0));
    }

    @Test
    public void trackOfDownloadedMusicOpensTheMusicPlayer() throws Exception {
        own();
        downloaded(101, 1001, "Music", "1.m4a", "2.m4a", "3.m4a");
        DetailViewActivity activity = openOffline(101);
        clickGroup(activity, 0);
        NonScrollExpandableListView list = list(activity);
        // With group 0 expanded, the group row sits at flat position 0 and its tracks at 1 to 3,
        // so child 1 is flat 2; subtracting the first visible position turns that into a view
        // index.
        int flat = list.getFlatListPosition(NonScrollExpandableListView.getPackedPositionForChild(0, 1));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        Intent music = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(1001, music.getIntExtra("MUSICPLAYER_CONTENTS_ID", 0));
        // Child index 1 is expected to arrive as track id 2.
        assertEquals(2, music.getIntExtra("MUSICPLAYER_TRACK_ID", 0));
    }

    @Test
    public void downloadedBookletOpensInTheViewer() throws Exception {
        own();
        downloaded(201, 2002, "Book", "2002.pdf");
        DetailViewActivity activity = openOffline(201);
        clickGroup(activity, 1);
        Intent booklet = shadowOf(activity).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), booklet.getComponent().getClassName());
        // The booklet is opened from the PDF file that downloaded() created in the booklet
        // directory.
        assertEquals(contentDir("Book", 2002) + "/2002.pdf", booklet.getDataString());
        assertEquals("撮影ノート", booklet.getStringExtra("BOOKLET_CONTENTS_TITLE"));
        // The booklet is bound on the right.
        assertTrue(booklet.getBooleanExtra("BOOKLET_REVERSE_MODE_KEY", false));
    }

    @Test
    public void downloadedMovieStartsThePlayerWithItsLaunchUri() throws Exception {
        own();
        // The movie's files are an XML file and, under sea/, the manifest and its segments; all
        // are empty placeholders.
        downloaded(201, 2001, "Movie", "sea.xml", "sea/sea.mpd", "sea/video_init.mp4", "sea/video_1.m4s");
        DetailViewActivity activity = openOffline(201);
        clickGroup(activity, 0);
        Intent movie = shadowOf(activity).getNextStartedActivity();
        // The launch intent names no component, so it is resolved through the package manager.
        assertEquals("jp.co.welnono.ulizaplayer.MovieActivity",
                activity.getPackageManager().resolveActivity(movie, 0).activityInfo.name);
        Uri uri = movie.getData();
        assertEquals("discplusplayer", uri.getScheme());
        assertEquals("//" + contentDir("Movie", 2001) + "/sea/sea.mpd", uri.getPath());
        assertEquals("sea", uri.getQueryParameter("wvstreamid"));
        assertEquals("海辺の記録 本編", uri.getQueryParameter("title"));
        // The session id must match the stored PHPSESSID preference; an empty string is the
        // default when none is stored.
        assertEquals(ExtendedApplication.getPreferencesString("PHPSESSID", ""), uri.getQueryParameter("sid"));
        // The ticket changes from one launch to the next, so only its form is checked: 40
        // lowercase hex characters.
        assertTrue(uri.getQueryParameter("ticket").matches("[0-9a-f]{40}"));
    }

    @Test
    public void theMovieLaunchUriWithTicketAndSessionGoesOnlyToThisAppsPlayerWhenAnotherAppTakesTheScheme() throws Exception {
        // Another app is registered with a VIEW filter for the same scheme, so a launch intent
        // open to any app would match two activities.
        ComponentName other = new ComponentName("com.example.other", "com.example.other.Player");
        IntentFilter scheme = new IntentFilter(Intent.ACTION_VIEW);
        scheme.addCategory(Intent.CATEGORY_DEFAULT);
        scheme.addDataScheme("discplusplayer");
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).addActivityIfNotPresent(other);
        shadowOf(packages).addIntentFilterForActivity(other, scheme);
        own();
        downloaded(201, 2001, "Movie", "sea.xml", "sea/sea.mpd", "sea/video_init.mp4", "sea/video_1.m4s");
        DetailViewActivity activity = openOffline(201);
        clickGroup(activity, 0);
        // A single match shows that the launch intent is narrowed to this app's player, leaving
        // the other app out.
        List<ResolveInfo> players = packages.queryIntentActivities(shadowOf(activity).getNextStartedActivity(), 0);
        assertEquals(1, players.size());
        assertEquals("jp.co.welnono.ulizaplayer.MovieActivity", players.get(0).activityInfo.name);
    }

    @Test
    public void deletingOneContentAndThenAll() throws Exception {
        own();
        downloaded(101, 1001, "Music", "1.m4a", "2.m4a", "3.m4a");
        downloaded(101, 1002, "Book", "1002.pdf");
        DetailViewActivity activity = openOffline(101);
        // The row's menu: delete, then confirm.
        groupView(activity, 0).findViewById(R.id.dv_detail_menu).performClick();
        chooseAction(activity.getString(R.string.detail_action_title_delete));
        // Only content 1001 loses its files and its downloaded flag; 1002 stays downloaded until
        // the package-wide delete.
        assertFalse(new File(contentDir("Music", 1001), "1.m4a").exists());
        assertEquals(0, userContent(1001).getDownloaded());
        assertEquals(1, userContent(1002).getDownloaded());
        // The package's menu: delete all, then confirm.
        activity.findViewById(R.id.option_menu).performClick();
        chooseAction(activity.getString(R.string.download_alert_title_all_delete));
        assertEquals(0, userContent(1002).getDownloaded());
        assertFalse(new File(contentDir("Book", 1002), "1002.pdf").exists());
        // After the package-wide delete, the booklet row goes back to the colour of content that
        // is not downloaded.
        assertEquals(0xFF888888, ((TextView) groupView(activity, 1).findViewById(R.id.dv_contents_title)).getCurrentTextColor());
    }

    // ---- set-up as the app leaves it

    /** Logs in and stores the user's packages as My List does. */
    private void own() throws Exception {
        AppServices.logIn();
        final List<APIPackageListEntity> packages = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("mode", "All");
        // A failure adds nothing to the list, so the wait below only ends on a completed answer.
        UserPackageHelper.userPackageList(params, new PackageListCallbacks() {
            public void packageListCompleted(APIPackageListEntity data) { packages.add(data); }
            public void packageListFailed(String msgCd, String errorCode) { }
        });
        await(() -> !packages.isEmpty());
        // The first answer received is stored as the user's package contents.
        new PackageService().updatePackageContentsList(packages.get(0));
    }

    /** The files and the row that the download pipeline leaves for a finished content. */
    private void downloaded(int packageId, int contentId, String type, String... files) throws Exception {
        for (String name : files) {
            File file = new File(contentDir(type, contentId), name);
            file.getParentFile().mkdirs();
            // createNewFile() returns false for an existing file, so each name may be created only
            // once per test; the files are left empty.
            assertTrue(file.createNewFile());
        }
        // Marks the content as completely downloaded for this package, the row the screen reads
        // when offline.
        new UserContentsService().updateCompleteDownloaded(new DBUserContentsModel(packageId, contentId));
    }

    private static String contentDir(String type, int contentId) {
        String userNo = CurrentUserHelper.getInstance().getUserNo();
        DirectoryManager dirs = DirectoryManager.getInstance();
        // Any type other than Movie or Book falls through to the music path.
        return "Movie".equals(type) ? dirs.getMoviePath(userNo, contentId)
                : "Book".equals(type) ? dirs.getBookletPath(userNo, contentId) : dirs.getMusicPath(userNo, contentId);
    }

    private static DBUserContentsModel userContent(int contentId) throws Exception {
        // The lookup is keyed by the app user id, so it only finds rows for the user that is
        // logged in.
        return new UserContentsService().findOneByContentIdAndUserId(contentId, CurrentUserHelper.getInstance().getAppUserId());
    }

    // ---- the screen

    private DetailViewActivity open(int packageId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailViewActivity.class).putExtra("packageId", packageId);
        // setup() takes the activity through create, start and resume before the test starts
        // waiting on it.
        controller = Robolectric.buildActivity(DetailViewActivity.class, intent).setup();
        final DetailViewActivity activity = controller.get();
        // The main container becoming visible is taken as the sign that loading has finished.
        await(() -> activity.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Opens a package from the DB while offline (the server gone), as a user plays what is downloaded. */
    private DetailViewActivity openOffline(int packageId) throws Exception {
        // Set to null after stopping so tearDown does not stop it a second time.
        server.stop();
        server = null;
        return open(packageId);
    }

    private static NonScrollExpandableListView list(DetailViewActivity activity) {
        return (NonScrollExpandableListView) activity.findViewById(R.id.dv_contents_expandable_list_view);
    }

    private static DetailViewActivity.DetailViewContentsItemExpandableAdapter adapter(DetailViewActivity activity) {
        return (DetailViewActivity.DetailViewContentsItemExpandableAdapter) list(activity).getExpandableListAdapter();
    }

    /** The group's row as the list shows it. */
    private static View groupView(DetailViewActivity activity, int group) {
        NonScrollExpandableListView list = list(activity);
        // Measures 480 wide with an unspecified height, then lays the list out, so that every row
        // has a view before getChildAt() is called.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        // The flat position minus the first visible position is the row's index among the list's
        // child views.
        int flat = list.getFlatListPosition(NonScrollExpandableListView.getPackedPositionForGroup(group));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** A tap on a group row, and the time its animation takes. */
    private static void clickGroup(DetailViewActivity activity, int group) {
        NonScrollExpandableListView list = list(activity);
        View row = groupView(activity, group);
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Advances the main looper clock by 100 ms so that the expand or collapse animation can
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String childTitle(NonScrollExpandableListView list, int track) {
        // Always renders from group 0 with no view to reuse, so it reads a track of the first
        // content only.
        View row = list.getExpandableListAdapter().getChildView(0, track, false, null, list);
        return ((TextView) row.findViewById(R.id.dv_track_title)).getText().toString();
    }

    /** Picks the action of that title in the open action sheet, then OK in the confirmation. */
    private static void chooseAction(String title) {
        // Lets the action sheet show before its list is searched.
        idle();
        ListView items = findList(AlertUtil.actionDialog.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((AlertActionChildEntity) items.getItemAtPosition(i)).getTitle())) {
                // The loop does not stop at a match, and it uses the item index both as a view
                // index and as the row id.
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        idle();
        // OK in the confirmation dialog is its second button, the same one the audition test
        // presses.
        AlertUtil.dialog.findViewById(R.id.custom_alert_btn02).performClick();
        idle();
    }

    private static ListView findList(View view) {
        // Depth-first search; the first ListView found wins.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when the tree has no ListView.
        return null;
    }

    private static String text(DetailViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
