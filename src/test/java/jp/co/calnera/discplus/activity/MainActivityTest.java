/*
 * Drives the start screen under Robolectric against a stub server started for each test. start()
 * builds MainActivity and waits until the catalog adapter ends with a SpinnerStub, which the tests
 * treat as a loaded page; a trailing FooterStub means there is no next page. Tests reach each
 * tab's fragment through the pager adapter and read the titles from its RecyclerView adapter's
 * objects list. They fire the refresh listener and read private fields by reflection, and they
 * swap server routes for handlers that fail or wait on a latch, to check failures that arrive
 * after the screen is destroyed.
 */
package jp.co.calnera.discplus.activity;

import static jp.co.welnono.ulizaplayer.PlayerHosts.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.AppServices;
import jp.co.calnera.discplus.activity.auth.LoginActivity;
import jp.co.calnera.discplus.activity.download.DownloadActivity;
import jp.co.calnera.discplus.activity.info.InfomationActivity;
import jp.co.calnera.discplus.activity.settings.SettingListActivity;
import jp.co.calnera.discplus.fragment.adapter.RecycleBaseAdapter;
import jp.co.calnera.discplus.fragment.adapter.TopPagerAdapter;
import jp.co.calnera.discplus.fragment.top.CatalogListFragment;
import jp.co.calnera.discplus.fragment.top.MyListFragment;
import jp.co.calnera.discplus.stubview.FooterStub;
import jp.co.calnera.discplus.stubview.SpinnerStub;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.ContentsEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.APIConstants;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import stubserver.StubServer;

/** The start screen: the catalog and My List tabs, the sort sheet and the drawer, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Never set to null in this class, so tearDown stops it without a check.
     */
    private StubServer server;
    /**
     * Set by start() or directly by a test, and set to null by the tests that destroy the screen
     * themselves.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        APIConstants.BASE_URL = server.url();
        AppServices.runInProcess();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        CurrentUserHelper.getInstance().logout();
        server.stop();
    }

    @Test
    public void opensOnTheCatalogWithTheServersPackages() throws Exception {
        MainActivity activity = start();
        // Logged out, the pager opens on page 0, the catalog.
        assertEquals(0, pager(activity).getCurrentItem());
        List<String> titles = titles(catalog(activity));
        assertTrue(titles.toString(), titles.contains("はじまりの歌"));
        // The login row is shown while no user is logged in.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_menu_login).getVisibility());
    }

    @Test
    public void sortSheetOrdersTheCatalogByReleaseAndKana() throws Exception {
        MainActivity activity = start();
        final RecycleBaseAdapter catalog = catalog(activity);
        // The first load's order is taken as newest release first, so ascending release must be
        // its exact reverse.
        List<String> releaseDesc = titles(catalog);
        assertEquals(reversed(releaseDesc), sortBy(activity, catalog, R.string.top_sort_release_asc));
        List<String> kanaAsc = sortBy(activity, catalog, R.string.top_sort_title_kana_asc);
        // Kana order must differ from release order for the server's packages, or the kana sort
        // would not be observable.
        assertNotEquals(releaseDesc, kanaAsc);
        assertEquals(reversed(kanaAsc), sortBy(activity, catalog, R.string.top_sort_title_kana_desc));
    }

    @Test
    public void pullToRefreshReloadsTheFirstPage() throws Exception {
        MainActivity activity = start();
        final RecycleBaseAdapter catalog = catalog(activity);
        List<String> before = titles(catalog);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment(activity, 0).getView().findViewById(R.id.catalog_list_refresh);
        // pull() only calls the listener, so the indicator is turned on by hand; the wait below
        // needs it to be switched off.
        refresh.setRefreshing(true);
        pull(refresh);
        await(() -> !refresh.isRefreshing());
        assertEquals(before, titles(catalog));
    }

    @Test
    public void aPullToRefreshThatTheServerFailsStopsTheRefreshIndicator() throws Exception {
        MainActivity activity = start();
        // The route is replaced after start(), so the first load succeeds and only the refresh
        // gets the 500 status.
        server.handle("/api/newpackagelist", http -> http.status(500));
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment(activity, 0).getView().findViewById(R.id.catalog_list_refresh);
        refresh.setRefreshing(true);
        pull(refresh);
        await(() -> !refresh.isRefreshing());
    }

    @Test
    public void aFirstCatalogLoadThatTheServerFailsHidesTheLoadingSpinner() throws Exception {
        // Replaced before the activity is built so that the very first load fails; start() is not
        // used because it waits for a page that never comes.
        server.handle("/api/newpackagelist", http -> http.status(500));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final View spinner = fragment(controller.get(), 0).getView().findViewById(R.id.progressBar);
        await(() -> spinner.getVisibility() == View.GONE);
    }

    @Test
    public void aPullToRefreshWhileTheNextPageIsLoadingReloadsTheFirstPage() throws Exception {
        MainActivity activity = start();
        final RecycleBaseAdapter catalog = catalog(activity);
        List<String> before = titles(catalog);
        final SwipeRefreshLayout refresh = (SwipeRefreshLayout) fragment(activity, 0).getView().findViewById(R.id.catalog_list_refresh);
        // Reaching the end asks for the next page; the list is pulled before that answer comes.
        ((CatalogListFragment) fragment(activity, 0)).getFromApi();
        refresh.setRefreshing(true);
        pull(refresh);
        await(() -> !refresh.isRefreshing());
        // Once both answers are in, the list must hold just the first page again, ending in the
        // spinner row and with the same titles.
        assertTrue(pageLoaded(catalog));
        assertEquals(before, titles(catalog));
    }

    @Test
    public void reachingTheEndLoadsTheNextPage() throws Exception {
        MainActivity activity = start();
        final RecycleBaseAdapter catalog = catalog(activity);
        RecyclerView list = (RecyclerView) fragment(activity, 0).getView().findViewById(R.id.fragment_catalog_List);
        // Scrolling to the last item, the spinner row, is what triggers the next-page request.
        list.scrollToPosition(catalog.getItemCount() - 1);
        // The server has a single page, so the next one ends the list with the footer.
        await(() -> ended(catalog));
    }

    @Test
    public void myListAsksALoggedOutUserToLogIn() throws Exception {
        MainActivity activity = start();
        // Page 1 is My List; idling lets the fragment show its message.
        pager(activity).setCurrentItem(1);
        idle();
        TextView message = (TextView) fragment(activity, 1).getView().findViewById(R.id.catalog_List_ErrorMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(activity.getString(R.string.login_need_message), message.getText().toString());
    }

    @Test
    public void loggedInTheAppOpensOnMyListWithTheUsersPackagesAndBadges() throws Exception {
        final List<Object> result = new ArrayList<>();
        // The password goes as the login screen sends it: hex SHA-1.
        new UserService().login("user@example.com", new String(Hex.encodeHex(DigestUtils.sha1("discplus"))), new CallBacks() {
            public void completed(Object r) { result.add(r); }
            public void failed(String msgCd, String errCode) { result.add(msgCd + "/" + errCode); }
        });
        await(() -> !result.isEmpty());
        // The login result is put in the failure message, so a failure shows its message code and
        // error code.
        assertTrue(result.toString(), CurrentUserHelper.getInstance().isLogin());

        final MainActivity activity = start();
        // Logged in, the pager opens on My List.
        assertEquals(1, pager(activity).getCurrentItem());
        final RecycleBaseAdapter myList = adapter(activity, 1);
        // The server lists three packages for this user, and the badge below is expected to show 3
        // as well.
        await(() -> titles(myList).size() == 3);
        assertTrue(titles(myList).contains("はじまりの歌"));
        assertEquals("user@example.com", ((TextView) activity.findViewById(R.id.emailAdress)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_menu_download).getVisibility());
        assertEquals(DownloadActivity.class.getName(), clickRow(activity, R.id.drawer_menu_download).getComponent().getClassName());
        final TextView badge = (TextView) activity.findViewById(R.id.drawer_badge_notification);
        await(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        MainActivity activity = start();
        assertEquals(LoginActivity.class.getName(), clickRow(activity, R.id.drawer_menu_login).getComponent().getClassName());
        assertEquals(InfomationActivity.class.getName(), clickRow(activity, R.id.drawer_menu_notification).getComponent().getClassName());
        assertEquals(SettingListActivity.class.getName(), clickRow(activity, R.id.drawer_menu_settings).getComponent().getClassName());
        activity.findViewById(R.id.drawer_menu_help).performClick();
        // The help screen starts asynchronously; peeking waits for it without taking the intent
        // that is read next.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(server.url() + "/pages/help.html", help.getStringExtra("URL"));
    }

    @Test
    public void tappingAPackageOpensItsDetail() throws Exception {
        MainActivity activity = start();
        RecycleBaseAdapter catalog = catalog(activity);
        RecyclerView list = (RecyclerView) fragment(activity, 0).getView().findViewById(R.id.fragment_catalog_List);
        View cell = list.getChildAt(0);
        // A down and an up at the centre of the first cell, 50 ms apart, make a tap that goes
        // through the list's own touch handling.
        long now = SystemClock.uptimeMillis();
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailViewActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is opened with the id of the first catalog entry.
        assertEquals(((ContentsEntity) catalog.objects.get(0)).getId(), detail.getIntExtra("packageId", 0));
    }

    @Test
    public void aCatalogPageThatFailsAfterTheScreenIsLeftDoesNotCrashTheApp() throws Exception {
        final CatalogListFragment catalog = (CatalogListFragment) fragment(start(), 0);
        final CountDownLatch left = new CountDownLatch(1);
        // The handler waits on the latch until the screen has been destroyed, and only then
        // answers with 500.
        server.handle("/api/newpackagelist", http -> { left.await(); http.status(500); });
        catalog.getFromApi();
        controller.pause().stop().destroy();
        controller = null;
        left.countDown();
        // isLoading is private; its going back to false shows that the failure was handled after
        // the screen was gone.
        final Field loading = CatalogListFragment.class.getDeclaredField("isLoading");
        loading.setAccessible(true);
        await(() -> !loading.getBoolean(catalog));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void turningATabletToPortraitLaysMyListsFullRowStubOutInTwoColumns() throws Exception {
        MainActivity activity = start();
        RecyclerView list = (RecyclerView) fragment(activity, 1).getView().findViewById(R.id.fragment_catalog_List);
        // A copy of the current configuration with only the orientation changed, delivered
        // straight to the activity.
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        activity.onConfigurationChanged(portrait);
        idle();
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertEquals(2, grid.getSpanCount());
        // A span size equal to the span count of 2 means the row at position 0 fills the whole
        // row.
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
    }

    @Test
    public void aMyListRequestThatFailsToConnectAfterTheScreenIsLeftDoesNotCrashTheApp() throws Exception {
        AppServices.logIn();
        final MainActivity activity = start();
        // Waits until My List has its three packages before the route is changed.
        await(() -> titles(adapter(activity, 1)).size() == 3);
        Fragment myList = fragment(activity, 1);
        // The list request waits for the re-login that goes before it until the screen is left.
        final CountDownLatch left = new CountDownLatch(1);
        server.handle("/api/login", http -> { left.await(); http.status(500); });
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) myList.getView().findViewById(R.id.catalog_list_refresh);
        pull(refresh);
        controller.pause().stop().destroy();
        controller = null;
        // Then the network is gone: the list request is refused and fails with 901.
        APIConstants.BASE_URL = "http://127.0.0.1:1";
        left.countDown();
        // The failure is posted to the list's handler and runs when the looper is idled.
        Field field = MyListFragment.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(myList);
        // Polls every 10 ms until the failure message with what 0 has been posted from the request
        // thread; there is no limit on the loop.
        while (!handler.hasMessages(0)) {
            Thread.sleep(10);
        }
        idle();
    }

    private MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The first load of the catalog.
        await(() -> pageLoaded(catalog(activity)));
        return activity;
    }

    private List<String> sortBy(MainActivity activity, final RecycleBaseAdapter catalog, int label) throws Exception {
        // A sort clears the list and loads the first page again.
        final boolean[] cleared = {false};
        catalog.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Fires on a whole-data change, which the sort triggers when it clears the list.
                cleared[0] = true;
            }
        });
        activity.findViewById(R.id.option_menu).performClick();
        idle();
        // The sort choices are in the action sheet's ListView, found by searching its window's
        // views.
        ListView items = findList(AlertUtil.actionDialog.getWindow().getDecorView());
        for (int i = 0; i < items.getCount(); i++) {
            if (activity.getString(label).equals(((AlertActionChildEntity) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(items.getChildAt(i), i, i);
            }
        }
        // Requires the clear as well, because the old page already ends in a spinner and would
        // satisfy pageLoaded() alone.
        await(() -> cleared[0] && pageLoaded(catalog));
        return titles(catalog);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Intent clickRow(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity() takes the intent off the queue, so each call reads only the one
        // started by its own click.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    private static Fragment fragment(MainActivity activity, int page) {
        return ((TopPagerAdapter) pager(activity).getAdapter()).getItem(page);
    }

    private static RecycleBaseAdapter adapter(MainActivity activity, int page) {
        RecyclerView list = (RecyclerView) fragment(activity, page).getView().findViewById(R.id.fragment_catalog_List);
        return (RecycleBaseAdapter) list.getAdapter();
    }

    private static RecycleBaseAdapter catalog(MainActivity activity) {
        return adapter(activity, 0);
    }

    private static List<String> titles(RecycleBaseAdapter adapter) {
        List<String> titles = new ArrayList<>();
        // Spinner and footer rows are not ContentsEntity and are skipped.
        for (Object row : adapter.objects) {
            if (row instanceof ContentsEntity) {
                titles.add(((ContentsEntity) row).getTitle());
            }
        }
        return titles;
    }

    /** A page has come in: the list ends with the row that loads the next one. */
    private static boolean pageLoaded(RecycleBaseAdapter catalog) {
        // Uses getItemCount() - 1 as an index into objects, which assumes the count and the list
        // size are the same.
        return catalog.getItemCount() > 0 && catalog.objects.get(catalog.getItemCount() - 1) instanceof SpinnerStub;
    }

    /** The list ends with the footer once the server has no next page. */
    private static boolean ended(RecycleBaseAdapter catalog) {
        return catalog.getItemCount() > 0 && catalog.objects.get(catalog.getItemCount() - 1) instanceof FooterStub;
    }

    /** Calls the refresh listener as a pull on the list does. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // The refresh listener is a private field of SwipeRefreshLayout, set by the fragment.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    private static List<String> reversed(List<String> list) {
        // Reverses a copy so that the caller's list keeps its order.
        List<String> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

}
