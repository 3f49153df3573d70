/*
 * Builds the app's main screen: a toolbar, a left drawer of menu entries, and a content frame that
 * swaps among a browser fragment, a download list and a settings fragment. onCreate builds the UI
 * and the drawer entries and handles the launching intent. It then posts a message to its handler,
 * which loads the remote environment; that load's completion posts either an open-login-page or a
 * show-content message. Each drawer entry carries a URL-like string whose prefix picks the route:
 * built-in fragment, home or login page, or a plain web page in the browser fragment. Intents that
 * arrive later pass through onNewIntent, and one activity-wide flag makes sure the first-launch
 * query parameter is appended to at most one URL per activity instance.
 */
package jp.co.welnono.ulizaplayer;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuArrayAdapter;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuItem;
import jp.co.welnono.ulizaplayer.sidemenu.SidemenuItemInterface;
import jp.co.welnono.ulizaplayer.utility.AlertDialogFragment;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

import org.json.JSONException;

/**
 * Main activity holding the toolbar, the sidemenu and the content fragments.
 */
public class MainActivity2 extends AppCompatActivity
    implements AlertDialogFragment.Listener, AlertDialogControlInterface {
    private final static String TAG = MainActivity2.class.getSimpleName();
    /**
     * Intent extra key whose string value getSchemeFromNotificationWithIntent returns and the
     * caller then opens with openScheme.
     */
    public static final String KEY_NOTIFICAITON_SCHEME = "launch";

    /**
     * Prefix of drawer URLs that start a built-in fragment; selectSidemenuItem drops this prefix
     * plus one character for the colon to get the fragment tag.
     */
    public static final String KEY_FRAGMENT_TAG = "show_fragment";

    /**
     * Tag of the browser fragment in the content frame; loadRemoteEnv also looks it up to tell
     * whether a page is already showing.
     */
    public static final String FRAGMENT_TAG_BROWSER = "home";

    public static final String FRAGMENT_TAG_MOVIE_LIST = "movielist";

    public static final String FRAGMENT_TAG_SETTINGS = "setting";
    /**
     * Prefix of drawer URLs that openPageWithWebviewTag maps to the home page or the login page.
     */
    private static final String KEY_WEBVIEW_TAG = "webview";

    //built in URL scheme
    private static final String URL_MOVIE_LIST;
    static {
        // Composes "show_fragment:movielist", the URL of the downloads drawer entry;
        // selectSidemenuItem later recovers "movielist" from it.
        StringBuilder movieListUrlBuff = new StringBuilder();
        movieListUrlBuff.append(KEY_FRAGMENT_TAG);
        movieListUrlBuff.append(":");
        movieListUrlBuff.append(FRAGMENT_TAG_MOVIE_LIST);
        URL_MOVIE_LIST = movieListUrlBuff.toString();
    }

    private static final String URL_SETTINGS;
    static {
        // Composes "show_fragment:setting", the URL of the settings drawer entry.
        StringBuilder settingsUrlBuff = new StringBuilder();
        settingsUrlBuff.append(KEY_FRAGMENT_TAG);
        settingsUrlBuff.append(":");
        settingsUrlBuff.append(FRAGMENT_TAG_SETTINGS);
        URL_SETTINGS = settingsUrlBuff.toString();
    }

    private static final String WEBVIEW_URL_HOMEPAGE;
    static {
        // Composes "webview:homepage", which openPageWithWebviewTag matches exactly to open the
        // remote home page.
        StringBuilder builder = new StringBuilder();
        builder.append(KEY_WEBVIEW_TAG);
        builder.append(":");
        builder.append("homepage");
        WEBVIEW_URL_HOMEPAGE = builder.toString();
    }

    private static final String WEBVIEW_URL_LOGINPAGE;
    static {
        // Composes "webview:login", which openPageWithWebviewTag matches exactly to open the
        // remote login page.
        StringBuilder builder = new StringBuilder();
        builder.append(KEY_WEBVIEW_TAG);
        builder.append(":");
        builder.append("login");
        WEBVIEW_URL_LOGINPAGE = builder.toString();
    }

    /**
     * Set to this activity in onCreate; methods that use it must not run before then.
     */
    private Context mContext;
    private DrawerLayout mDrawerLayout;
    private ListView mSidemenuList;
    private ActionBarDrawerToggle mSidemenuToggle;
    private SidemenuArrayAdapter mSidemenuArrayAdapter;
    /**
     * Last non-empty title of a selected drawer entry; kept as it is when the newly selected entry
     * has no title.
     */
    protected String mTitle;
    /**
     * Position passed to the last selectSidemenuItem call that was in range; reset to 0 in
     * onCreate.
     */
    private int mLastSelectedMenu;

    /**
     * Message codes handled by handleMessage; each must be distinct from ACTION_START_FRAGMENT (1)
     * and ACTION_SELECT_SIDEMENU (2) declared further down.
     */
    private static final int ACTION_SHOW_ALERT_DIALOG = 8;
    private static final int ACTION_START_ENV_LOADER = 16;
    private static final int ACTION_SHOW_CONTENT = 1000;
    private static final int ACTION_OPEN_LOGIN_PAGE = 2000;
    private static final int LOADER_ID_ACQUIRE_REMOTE_ENV = 10;

    private static final String FRAGMENT_TAG_ALERT_DIALOG = "AlertDialog";

    /**
     * Created anew in each onStart and unregistered in onStop, so registration always comes in
     * pairs within one visible period.
     */
    private BroadcastReceiver mDlContentRemoveNotificationReceiver;

    /**
     * Created lazily by the first openPage call and reused afterwards; the browser instance that
     * startFragment creates is not stored here.
     */
    private BrowserFragment mBrowserFragment = null;

    /**
     * Set only when back finishes the activity, so that onDestroy leaves the download service
     * running in that case.
     */
    private boolean isBackPressed = false;

    /**
     * Set by whichever page opens first (home, login or intent URL); after that, no URL gets the
     * first-launch parameter again in this activity instance.
     */
    private boolean isSendQueryParametaOnce = false;

    private Toolbar toolbar;
    private TextView titleView;

    /**
     * Forwards each drawer tap to selectSidemenuItem with the tapped position.
     */
    private AdapterView.OnItemClickListener mDrawerClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Log.enter(TAG, "onItemClick", "position=" + position);
            selectSidemenuItem(position);
        }
    };

    /**
     * Returns true only when startActivity returned without throwing; a null or empty url returns
     * false without any attempt, and any exception during the launch also yields false.
     */
    protected boolean openScheme(String url) {
        boolean opened = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url != null && !url.isEmpty()) {
            intent.setData(Uri.parse(url));
            try {
                startActivity(intent);
                opened = true;
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "Could not find activity ", e);
            } catch (Exception e) {

            }
        }
        return opened;
    }

    /**
     * Open the specified URL with BrowserFragment
     * @param url
     */
    protected void openPage(String url) {
        // The first call creates the browser fragment with url as its "_url" argument and commits
        // allowing state loss; later calls reattach the kept instance when it is not visible and
        // then tell it to load url.
        Log.enter(TAG, "openPage", "url is " + url);
        if (mBrowserFragment == null) {
            Bundle args = new Bundle();
            args.putString("_url", url);
            mBrowserFragment = new BrowserFragment();
            mBrowserFragment.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            //Replace specified id of Container with newly created fragment
            ft.replace(R.id.content_frame, mBrowserFragment, FRAGMENT_TAG_BROWSER).commitAllowingStateLoss();
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if (!(mBrowserFragment.isVisible())) {
                ft.replace(R.id.content_frame, mBrowserFragment, FRAGMENT_TAG_BROWSER).commit();
                // Runs the replace at once, so the fragment is attached before loadpage is called
                // on it just below.
                getSupportFragmentManager().executePendingTransactions();
            }
            mBrowserFragment.loadpage(url);
        }
    }

    /**
     * Open the page for a "webview:XXXX" URL used by sidemenu items.
     * @see #openLoginPage
     * @see #openHomePage
     * @param url "webview:XXXX"
     */
    private void openPageWithWebviewTag(String url) {
        // A null or empty url does nothing, and a "webview:" URL other than homepage or login only
        // logs a warning.
        if (!(TextUtils.isEmpty(url))) {
            if (WEBVIEW_URL_HOMEPAGE.equals(url)) {
                openHomePage();
            } else if (WEBVIEW_URL_LOGINPAGE.equals(url)) {
                openLoginPage();
            } else {
                Log.w(TAG, "Unknown webview url: " + url);
            }
        }
    }

    /**
     * Open the login page.
     */
    private void openLoginPage() {
        Log.enter(TAG, "openLoginPage", "");
        // Does nothing when the remote environment gives no login URL; otherwise it shows a toast
        // asking the user to log in and then opens the URL in the browser fragment.
        if (!(TextUtils.isEmpty(RemoteEnv.getLoginPageUrl()))) {
            //Ask the user to log in
            Toast.makeText(mContext, R.string.msg_please_login_first, Toast.LENGTH_LONG).show();
            String loginUrl = RemoteEnv.getLoginPageUrl();
            // The flag is set before the append, so even when the launch turns out not to be the
            // first, no later page tries to append the parameter.
            if (!isSendQueryParametaOnce) {
                isSendQueryParametaOnce = true;
                loginUrl = appendFirstLaunchParam(loginUrl);
            }
            openPage(loginUrl);
        }
    }

    /**
     * Open the home page.
     */
    private void openHomePage() {
        // Does nothing without a home page URL; otherwise it behaves like openLoginPage but shows
        // no toast.
        if (!(TextUtils.isEmpty(RemoteEnv.getHomePageUrl()))) {
            String homePageUrl = RemoteEnv.getHomePageUrl();
            if (!isSendQueryParametaOnce) {
                isSendQueryParametaOnce = true;
                homePageUrl = appendFirstLaunchParam(homePageUrl);
            }
            openPage(homePageUrl);
        }
    }

    /**
     * You should use this method instead of Context#startActivity(Intent) for
     * launching another activity of the other application.
     *
     * @param action an Intent.ACTION_* or a custom action
     */
    public static boolean startActivityWithPrivateAction(Context context,
                                                         String action, Bundle bundle) {
        // Returns true only when an activity resolves for the action, the resolved package holds
        // the permission named by the "perm_name_receive_intent" string (when that name is
        // non-empty), and startActivity does not throw; the bundle, if given, becomes the intent's
        // extras.
        Log.enter(TAG, "startActivityWithPrivateAction", "action=" + action);
        boolean started = false;

        if (!(TextUtils.isEmpty(action))) {
            Intent intent = new Intent(action);

            if (bundle != null) {
                intent.putExtras(bundle);
            }

            //Resolve whether a suitable target activity is available.
            PackageManager pm = context.getPackageManager();
            // Null here means no installed activity handles the action, and the method then
            // returns false without starting anything.
            ComponentName component = intent.resolveActivity(pm);
            if (component != null) {
                boolean isPermitted = true;

                //Get permission name to receive the Intent.
                String permName = ResourceUtils.getString(context, "perm_name_receive_intent");
                if (!(TextUtils.isEmpty(permName))) {
                    // The permission is checked for the package of the resolved component, so a
                    // handler that lacks it is never launched.
                    int res = pm.checkPermission(permName, component.getPackageName());
                    if (res == PackageManager.PERMISSION_DENIED) {
                        isPermitted = false;
                        Log.w(TAG, "Not granted receiving intent: intent=" + intent
                            + ", component=" + component);
                    } else {
                        //Intent is allowed.
                    }
                }

                if (isPermitted) {
                    try {
                        context.startActivity(intent);
                        started = true;
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, "Could not start activity: " + intent);
                    }
                }
            } else {
                //A target activity is not found.
            }
        } else {
            //Do nothing if action is empty.
        }
        return started;
    }

    /**
     * On a first launch with a non-empty query key, the key is appended with value "true"; for
     * example, with key "k" the URL gets a "k=true" query entry added by UriUtils.
     * isApplicationFirstLaunch runs first and records the launch in preferences even when the key
     * then turns out to be empty.
     */
    private String appendFirstLaunchParam(String url) {
        if (isApplicationFirstLaunch() && !TextUtils.isEmpty(RemoteEnv.getFirstActionQueryKey())) {
            return UriUtils.appendQueryString(url, RemoteEnv.getFirstActionQueryKey(), "true");
        }
        return url;
    }

    protected void startFragment(String tag, Bundle args) {
        Log.enter(TAG, "startFragment", "");
        // The lookup result is replaced in each known branch, so each call attaches a newly
        // created fragment; an unknown tag returns before any transaction begins.
        Fragment nextFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (FRAGMENT_TAG_BROWSER.equals(tag)) {
            nextFragment = new BrowserFragment();
        } else if (FRAGMENT_TAG_MOVIE_LIST.equals(tag)) {
            nextFragment = new MovieListFragment();
        } else if (FRAGMENT_TAG_SETTINGS.equals(tag)) {
            nextFragment = new SettingsFragment();
        } else {
            //Will enter this path when a sidemenu item has an incorrect URL
            Log.d(TAG, "Specified unknown tag=" + tag);
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        //Pass arguments to Fragment to be started next
        if (args != null) {
            nextFragment.setArguments(args);
        }
        //Replace defined Container's fragment with new one.
        ft.replace(R.id.content_frame, nextFragment, tag).commit();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters here: the theme is chosen before setContentView inflates the layout, the
        // toolbar and toggle exist before the colors are applied, and the environment load is
        // posted only after the drawer entries have been added.
        Log.enter(TAG, "onCreate", "");
        //Log the launching intent
        if (getIntent() != null) {
            Log.d(TAG, "onCreate : intent=" + getIntent());
        }
        super.onCreate(savedInstanceState);

        // Television devices keep their orientation; every other UI mode takes the fixed
        // orientation from the remote environment.
        if (UiManagerHelper.getUiMode(this) != UiManagerHelper.UiMode.TELEVISION) {//If it's not TV

            //Use specified device orientation mode defined in remoteEnv
            //i.e. SCREEN_ORIENTATION_PORTRAIT
            setRequestedOrientation(RemoteEnv.getAppFixedOrientation());
        }

        //Ask a running player to close
        sendClosePlayerIntent("action_close_player");
        //Hide the background controller notification
        BGControllerService.forceHideNotification(this);
        //Stop the background controller service
        BGControllerService.finishBGControllerService(this);

        // setTheme only affects views inflated afterwards, so it has to come before
        // setContentView.
        applyApplicationTextColorForCastIcon();

        setContentView(R.layout.uliza_activity_main);

        mContext = this;

        //Handler for messages posted by this activity
        mHandler = new MyHandler(this);

        //Make an array of Sidemenu item and give it to ArrayAdapter
        mSidemenuArrayAdapter = new SidemenuArrayAdapter(this, new ArrayList<SidemenuItemInterface>());

        // Set Toolbar as actionbar
        toolbar = (Toolbar) findViewById(R.id.mainActivityToolbar);
        //Get placeholder of title
        titleView = (TextView)toolbar.findViewById(R.id.mainActivityToolbarTitle);
        setSupportActionBar(toolbar);

        // The toolbar is still installed as the action bar when hidden, so the drawer toggle and
        // title code below keep working.
        if (shouldHideActionBar(mContext)) {
            toolbar.setVisibility(View.GONE);
        }


        //Draw side menu(on left side)
        mDrawerLayout = (DrawerLayout)findViewById(R.id.container);
        mSidemenuList = (ListView)findViewById(R.id.left_drawer);
        // The drawer background comes from ColorUtil rather than the layout.
        mSidemenuList.setBackgroundColor(ColorUtil.getSideMenuItemBackgroundColor(mContext));
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Set adapter for all items which will be shown on sidemenu
        mSidemenuList.setAdapter(mSidemenuArrayAdapter);
        // Set method which will be called when sidemenu item is selected
        mSidemenuList.setOnItemClickListener(mDrawerClickListener);

        // Indicates back menu of sidemenu.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        //Hide the ActionBar's own title on toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mSidemenuToggle = new ActionBarDrawerToggle(
            this,                                           /* host Activity */
            mDrawerLayout,                                  /* DrawerLayout object */
            R.string.drawer_open,                           /* "open drawer" description for accessibility */
            R.string.drawer_close                           /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Invalidating the options menu on open lets the menu be rebuilt for the drawer
                // state.
                invalidateOptionsMenu();
            }
        };

        // This will tell you if sidemenu is opening or closing
        mDrawerLayout.setDrawerListener(mSidemenuToggle);
        // Set before the drawer entries are added; addDefaultMenuItem puts the home entry at
        // position 0.
        mLastSelectedMenu = 0;

        // Set up default sidemenu items
        addDefaultMenuItem();

        Intent intent = getIntent();
        String urlString = getSchemeFromNotificationWithIntent(intent);
        // An app-scheme http(s) URL takes priority; only when it does not match is the
        // notification "launch" extra tried with openScheme.
        if (openPageOnBrowserWithIntent(intent)) {
            //Do nothing
        } else {
            //If incoming uri is valid to show
            //Open it first
            if (urlString != null) {
                if (openScheme(urlString)) {
                    // Clearing the intent means that getIntent() returns null afterwards, so
                    // showContentWithIntent ignores it and the download calls below pass null
                    // data.
                    setIntent(null);
                }
            }
        }

        // Load remote environment and then show main contents
        Log.d(TAG, "ACTION_START_ENV_LOADER");
        // Sent as a message rather than called directly, so the environment load starts after
        // onCreate has returned.
        mHandler.sendEmptyMessage(ACTION_START_ENV_LOADER);

        //Run as a service so that it can download in background
        if (Build.VERSION.SDK_INT < 21) {
            //Start download only when not launched from history
            if (intent != null) {
                // Below API 21, a launch from the recent-apps history starts no download; from API
                // 21 on, the download service is started whatever the flags.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                    DownloadService.startDownload(this, getIntent() != null ? getIntent().getData() : null);
                }
            }

        } else {
            DownloadService.startDownload(this, getIntent() != null ? getIntent().getData() : null);
        }

        //Set theme and text colors
        applyApplicationThemeColor();
        applyApplicationTextColor();
        //Check Google Play Services for Google cast
        if (RemoteEnv.isAllowGoogleCast()) {
            // When updateGooglePlayServices returns true, onCreate stops here and the cast manager
            // is not initialized; the colors are already applied by then.
            boolean GPSResult = GooglePlayUtil.updateGooglePlayServices(this, null, true);
            if (GPSResult) {
                return;
            }
        }
        //Initialize cast if available
        if (CastManager.isCastAvailable(mContext)) {
            // Cast is set up with the app id from the remote environment, only when CastManager
            // reports cast as available.
            CastManager.getInstance().initialize(this, RemoteEnv.getCastAppId());
        }
    }

    private void sendClosePlayerIntent (String action) {
       // Builds a URI carrying the action in its movie_player_key_action query parameter and sends
       // it with LocalBroadcastManager.sendBroadcastSync, so receivers have run by the time this
       // returns.
       Uri.Builder builder = new Uri.Builder();
       Uri returnUri = builder.scheme("scheme_from_main_activity")
           .path("mainactivity2movieplayerfragment")
           .appendQueryParameter("movie_player_key_action", action).build();
       Intent finishMovieActivityIntent = new Intent("action_from_main_activity");
       finishMovieActivityIntent.setData(returnUri);
       LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(finishMovieActivityIntent);
    }

    private void updateTitleWithSelectedMenuItem() {
        // getCheckedItemPosition gives -1 when nothing is checked; that fails the range check, so
        // the title stays as it is while the options menu is still invalidated.
        int pos = mSidemenuList.getCheckedItemPosition();
        if (mSidemenuArrayAdapter.getCount() > pos && pos >= 0) {
            SidemenuItemInterface item = mSidemenuArrayAdapter.getItem(pos);
            if (!TextUtils.isEmpty(item.getTitle())) {
                mTitle = item.getTitle();
            }

            //Set class's member title on actionbar
            setTitle(mTitle);
        }
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in a fixed order: close an open drawer, let the content fragment go
        // back, pop the fragment back stack, and only then finish the activity.
        Log.enter(TAG, "onBackPressed", "");

        if (mDrawerLayout != null && mSidemenuList != null && mDrawerLayout.isDrawerOpen(mSidemenuList)) {
            //if the sidemenu is opened in the screen, the menu will be closed first
            mDrawerLayout.closeDrawer(mSidemenuList);

        } else {
            //Drawer is closed
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.content_frame);

            // Only a fragment that implements BackActionInterface and reports canBack gets the
            // event; otherwise the activity goes on to its own handling.
            if (fragment instanceof BackActionInterface) {
                boolean canBack = ((BackActionInterface) fragment).canBack();
                if (canBack) {
                    //Let the fragment handle the back action
                    Log.d(TAG, "Fragment(" + fragment.getTag() + ") can go back");
                    ((BackActionInterface) fragment).doBack();
                    return;
                }
            }

            if (fm.getBackStackEntryCount() > 0) {
                //Pop the previous fragment if any
                Log.d(TAG, "Pop the previous fragment");
                fm.popBackStack();
            } else {
                Log.d(TAG, "No stacked fragment was found, Activity will be finished");
                // Flagged before finish so that onDestroy can tell this exit from others.
                isBackPressed = true;
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.enter(TAG, "onSaveInstanceState", "");
        // Keep currently indicated SidemenuItem
        int pos = mSidemenuList.getCheckedItemPosition();
        outState.putInt("title_index", pos);
    }

    @Override
    protected void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
    }

    private void showContent() {
        Log.enter(TAG, "showContent", "");
        // Content asked for by the intent wins; otherwise the first drawer entry, the home page,
        // is selected only when the content frame is still empty.
        if (!showContentWithIntent()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {
                //If there is a sidemenu item, attach fragment for the item
                selectSidemenuItem(0);
            }
        }
    }
    /**
     *
     * @return true if this application is called to show some content by Intent.
     *         false if others.
     */
    private boolean showContentWithIntent() {
        // The action is compared with strings loaded by resource name through ResourceUtils; an
        // intent with a null or empty action is never handled.
        boolean handled = false;
        Log.d(TAG, "showContentWithIntent");
        if (getIntent() != null && !(TextUtils.isEmpty(getIntent().getAction()))) {
            String action = getIntent().getAction();
            if (action.equals(ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION"))) {
                //Clear the intent so it is not handled again, then open the login page.
                setIntent(null);
                openLoginPage();
                handled = true;
            } else if (action.equals(ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD"))) {
                //Start the download that the player handed on, then open the download page.
                Uri downloadUri = getIntent().getParcelableExtra("download_data");
                setIntent(null);
                DownloadService.startDownload(mContext, downloadUri);
                openDownloadingPage();
                handled = true;
            }
        }
        return handled;
    }

    @Override
    protected void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        // Handles the download-removed broadcast only for file paths ending in ".wvm" in any
        // letter case, removing that file's rights through a newly set-up Widevine controller and
        // then releasing it.
        mDlContentRemoveNotificationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.enter(TAG, "onReceive", "");
                final String filePath = intent.getStringExtra("_file_path");
                if (!(TextUtils.isEmpty(filePath))) {
                    Log.d(TAG, "Notified removing download content: " + filePath);
                    if (filePath.toLowerCase().endsWith(".wvm")) { //Lowercase covert
                        WidevineController wvCtrl = getWidevineController();
                        if (wvCtrl != null) {
                            //Map the save path to the path used by the DRM framework
                            final String wvPathForDrmFW = filePath.replace(AppSettings.getSavePath(), AppSettings.getCorrectSavePath());
                            wvCtrl.removeRights(wvPathForDrmFW);
                            wvCtrl.release();
                        }
                    }
                }
            }
        };
        // Paired with the unregister call in onStop; the receiver is rebuilt in every onStart.
        registerReceiver(mDlContentRemoveNotificationReceiver, new IntentFilter("jp.co.welnono.ulizaplayer.action.DOWNLOAD_CONTENT_REMOVED"));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.enter(TAG, "onRestoreInstanceState");
        // Restore the SidemenuItem which was selected.
        int pos = savedInstanceState.getInt("title_index");
        selectSidemenuItem(pos);
    }

    private WidevineController getWidevineController() {
        // Returns null, after logging, when the application object is not a WidevineApplication;
        // otherwise it configures the controller for "video/wvm" with the DRM server URL and
        // portal from the remote environment, and the caller must release it.
        WidevineController wvCtrl = null;
        if (mContext.getApplicationContext() instanceof WidevineApplication) {
            wvCtrl = ((WidevineApplication) mContext.getApplicationContext()).initialize();
            WidevineSettings settings = new WidevineSettings.Builder(mContext)
                .setMimeType("video/wvm")
                .setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                .setPortal(RemoteEnv.getWvPortalKey())
                .build();
            wvCtrl.setWidevineSettings(settings);
        } else {
            Log.e(TAG, "Unexpected application context");
        }
        return wvCtrl;
    }

    @Override
    protected void onStop() {
        Log.enter(TAG, "onStop", "");
        // The dialog dismissal is posted to the handler, and the dismissal allows state loss, so
        // it can still run after the state is saved.
        hideProgressDialog();
        unregisterReceiver(mDlContentRemoveNotificationReceiver);
        super.onStop();
    }

    //Implement methods used for AlertDialogFragment.Listener
    @Override
    public void onPositiveClick(String tag, Bundle extParams) {
        Log.enter(TAG, "onPositiveClick", null);
    }

    @Override
    public void onNegativeClick(String tag, Bundle extParams) {
        // Every tag gets the same response: the progress dialog is hidden and a network-error
        // toast is shown.
        Log.enter(TAG, "onNegativeClick", "tag=" +tag);
        hideProgressDialog();
        Toast.makeText(this, getString(R.string.msg_network_connection_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCancel(String tag, Bundle extParams) {
        Log.enter(TAG, "onCancel", null);
    }

    private void addDefaultMenuItem() {
        Log.enter(TAG, "addDefaultMenuItem", "");
        // Clearing first means repeated calls rebuild the list instead of appending duplicates.
        mSidemenuArrayAdapter.clear();

        //1. Add item "Open home page"
        {
            // The home entry is always added first, at position 0, which showContent depends on
            // when it selects item 0.
            SidemenuItem item = new SidemenuItem.Builder()
                .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_home))
                .setDisplayName(getString(R.string.sidemenu_homepage_display_name))
                .setTitle(getString(R.string.sidemenu_homepage_title_actionbar))
                .setUrl(WEBVIEW_URL_HOMEPAGE)
                .create();
            mSidemenuArrayAdapter.add(item);
        }

        //2. Add items which should be loaded from local resource.
        {
            // Entries from the raw "sidemenu" resource go after the home entry and before the
            // downloads and settings entries.
            loadMenuItemFromLocal();
        }

        //3. Open "Downloads page"
        if (!RemoteEnv.isStreamingOnly()) {
            SidemenuItem item = new SidemenuItem.Builder()
                .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_download))
                .setDisplayName(getString(R.string.sidemenu_download_display_name))
                .setTitle(getString(R.string.sidemenu_download_title_actionbar))
                .setUrl(URL_MOVIE_LIST)
                .create();
            mSidemenuArrayAdapter.add(item);
        }

        //4. Open "Settings page"
        {
            SidemenuItem item = new SidemenuItem.Builder()
                .setThumbnailAlias(getString(R.string.sidemenu_thumbnail_settings))
                .setDisplayName(getString(R.string.sidemenu_settings_display_name))
                .setTitle(getString(R.string.sidemenu_settings_title_actionbar))
                .setUrl(URL_SETTINGS)
                .create();
            mSidemenuArrayAdapter.add(item);
        }

        // Notifies the list view after all entries are in place, so it redraws once for the whole
        // list.
        mSidemenuArrayAdapter.notifyDataSetChanged();
    }

    private void loadMenuItemFromLocal() {
        InputStream is = null;
        // Starts with a 10 KB buffer that grows as needed while the resource is read in chunks of
        // up to 1 KB.
        ByteBuffer data = ByteBuffer.allocate(1024 * 10);
        byte[] buff = new byte[1024];

        try {
            is = ResourceUtils.openInputStreamFromRawResource(mContext, "sidemenu");
            if (is != null) {
                int len;
                while ((len = is.read(buff)) != -1) {
                    // When a chunk does not fit, the new capacity is (capacity + len) * 2; for
                    // example, with 9800 of 10240 bytes used and a 1024-byte read, remaining is
                    // 440, so the buffer becomes 22528 bytes and the 9800 bytes are copied over.
                    if (data.remaining() < len) {
                        ByteBuffer bigger = ByteBuffer.allocate((data.capacity() + len) * 2);
                        // flip sets the limit to the bytes written so far and the position to 0,
                        // so put copies exactly those bytes into the larger buffer.
                        data.flip();
                        bigger.put(data);
                        data = bigger;
                    }
                    data.put(buff, 0, len);
                }
            }

        } catch(IOException  e) {
            Log.e(TAG, "Could not read file", e);
            return;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    //Ignore
                }
            }
        }

        // A missing resource or an empty one leaves the position at 0, and the method returns
        // without adding entries; a read error has already returned above.
        if (data.position() == 0) {
            Log.e(TAG, "No data was obtained from file");
            return;
        }

        try {
            List<SidemenuItemInterface> list = new ArrayList<SidemenuItemInterface>();
            // Entries are parsed into a local list and added only after parse succeeds, so a
            // JSONException adds no local entries at all.
            SidemenuItem.parse(this, list, data.array());
            if (list.size() > 0) {
                mSidemenuArrayAdapter.addAll(list);
            }

        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON Data", e);
        }
    }

    protected void showProgressDialog() {
        // Shown under ProgressDialogFragment.TAG, which is how hideProgressDialog finds it again.
        ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.show(getSupportFragmentManager(), ProgressDialogFragment.TAG);
    }

    protected void hideProgressDialog() {
        // The dismissal is deferred to the handler's queue, so mHandler must already exist, which
        // holds once onCreate has run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "run", "");
                ProgressDialogFragment dialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
                if (dialog != null) {
                    dialog.dismissAllowingStateLoss();
                }
            }
        });
    }
    /**
     * Fragment showing a progress dialog.
     */

    public static class ProgressDialogFragment extends DialogFragment {
        /**
         * Progress dialog fragment whose show and dismiss both allow state loss, so neither fails
         * when called after the activity's state has been saved.
         */
        public static final String TAG = ProgressDialogFragment.class.getSimpleName();

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Log.enter(TAG, "onCreateDialog", "");
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.progress_message));
            // A touch outside the dialog does not close it.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }

        @Override
        public void dismiss() {
            super.dismissAllowingStateLoss();
        }

        @Override
        public void show(FragmentManager manager, String tag) {
            FragmentTransaction ft = manager.beginTransaction();
            // Adds the fragment through a transaction committed with state loss allowed, instead
            // of the default show.
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onPostCreate", "");
        super.onPostCreate(savedInstanceState);
        //Apply three lines on left side of tool bar
        mSidemenuToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes passed on to keep its indicator in step.
        mSidemenuToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.enter(TAG, "onActivityResult", "requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode,resultCode,data);
        // A result for request code 8811 finishes this activity whatever its result code.
        if (requestCode == 8811) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");
        // The toggle consumes the toolbar's home button to open or close the drawer; other items
        // go to the default handling.
        if (mSidemenuToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void selectSidemenuItem(int position) {
        Log.enter(TAG, "selectSidemenuItem", "position=" + position);
        // Positions outside the list are ignored entirely; in-range ones are routed by their URL
        // prefix and then checked, the drawer closes, the title updates and the progress dialog is
        // hidden, even when the URL is empty or unknown.
        if (mSidemenuList.getCount() > position && position >= 0) {
            SidemenuItemInterface item = mSidemenuArrayAdapter.getItem(position);
            String url = item.getUrl();

            if (url != null && !(TextUtils.isEmpty(url))) {
                if (url.startsWith(KEY_FRAGMENT_TAG)) {
                    //Built in Fragment is started directly.
                    String fragmentName = url.substring(KEY_FRAGMENT_TAG.length()+1);
                    Log.d(TAG, "ACTION_START_FRAGMENT");
                    // Posted to the handler, so the fragment starts after this click handling has
                    // finished; the message carries no bundle, so handleMessage passes an empty
                    // one.
                    mHandler.obtainMessage(ACTION_START_FRAGMENT, fragmentName).sendToTarget();

                } else if (url.startsWith(KEY_WEBVIEW_TAG)) {
                    //For Webview
                    openPageWithWebviewTag(url);
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    //Open URL with BrowserFragment.
                    openPage(url);
                } else {
                    Log.w(TAG, "URL has Unknown Scheme: " + url);
                }

            } else {
                Log.e(TAG, "selected item position=" + position + ", but url is empty");
            }

            // If user choices new sidemenu item, highlight it
            mSidemenuList.setItemChecked(position, true);
            mDrawerLayout.closeDrawer(mSidemenuList);
            mSidemenuArrayAdapter.notifyDataSetChanged();
            updateTitleWithSelectedMenuItem();
            mLastSelectedMenu = position;
            hideProgressDialog();
        }
    }
    /**
     * Created in onCreate; openDownloadingPage skips its work while this is null.
     */
    private Handler mHandler;
    private static final int ACTION_START_FRAGMENT = 1;
    /**
     * Carries the drawer position in arg1.
     */
    private static final int ACTION_SELECT_SIDEMENU = 2;

    @Override
    protected void onNewIntent(Intent intent) {
        Log.enter(TAG, "onNewIntent", "intent=" + intent);
        super.onNewIntent(intent);
        // Intents without data are ignored here, including any notification "launch" extra they
        // carry.
        if (intent != null && intent.getData() != null) {
            if (openPageOnBrowserWithIntent(intent)) {
                //Intent was handled.
            } else {
                // When the app-scheme browser URL does not apply, the notification extra is tried
                // next; when that is absent or fails, the intent becomes the current one and is
                // handled as a player start request.
                String urlString = getSchemeFromNotificationWithIntent(intent);
                if (urlString != null && openScheme(urlString)) {
                    setIntent(null);
                } else {
                    //Start a task again.
                    setIntent(intent);
                    startTaskByIntent(intent.getData());
                }
            }
        } else {
            //Data not found
        }
    }

    private boolean openPageOnBrowserWithIntent(Intent intent) {
        boolean opened = false;
        Log.enter(TAG, "openPageOnBrowserWithIntent", "intent=" + intent);

        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if (!(TextUtils.isEmpty(uri.getScheme()))) {
                String appScheme = RemoteEnv.getLaunchUriScheme();
                if (!(TextUtils.isEmpty(appScheme))) {
                    String appSchemeExtending = appScheme + "+";
                    if (!(uri.getScheme().startsWith(appSchemeExtending))) {
                        Log.d(TAG, "Scheme is not extended: scheme=" + uri.getScheme());
                    } else {
                        String appSchemeSuffix = uri.getScheme().substring(appSchemeExtending.length());
                        if ("http".equals(appSchemeSuffix) || "https".equals(appSchemeSuffix)) {
                            // Clears the custom toolbar title, since the page is not tied to a
                            // drawer entry.
                            setTitle("");
                            // Drops the launch scheme and its "+" from the whole URI string,
                            // leaving the plain http(s) URL.
                            String urlString = uri.toString().substring(appSchemeExtending.length());
                            if (!isSendQueryParametaOnce) {
                                isSendQueryParametaOnce = true;
                                urlString = appendFirstLaunchParam(urlString);
                            }
                            Log.d(TAG, "Open page with intent: URL=" + urlString);
                            openPage(urlString);
                            opened = true;
                        } else {
                            //Unknown scheme
                        }
                    }
                } else {
                    //App scheme is not found
                }
            } else {
                //Scheme is empty
            }
        } else {
            //Data not found
        }
        return opened;
    }
    private void openDownloadingPage() {
        Log.enter(TAG, "openDownloadingPage", "");
        // Starts the download list through the handler and sets its title at once; nothing happens
        // when the handler does not exist yet.
        if (mHandler != null) {
            Log.d(TAG, "ACTION_START_FRAGMENT");
            mHandler.obtainMessage(ACTION_START_FRAGMENT, FRAGMENT_TAG_MOVIE_LIST).sendToTarget();
            setTitle(getString(R.string.sidemenu_download_title_actionbar));
        }
    }

    private String getSchemeFromNotificationWithIntent(Intent intent) {
        Log.enter(TAG, "getSchemeFromNotificationWithIntent", "intent=" + intent);
        // Returns the "launch" extra as a string, or null when the intent has no extras, the key
        // is missing, or the value is not a String, since Bundle.getString returns null for other
        // types; every extra is logged on the way.
        if (intent != null && intent.getExtras() != null) {
            Set<String> customDataKeySet = intent.getExtras().keySet();
            for (String key : customDataKeySet) {
                String value = intent.getExtras().getString(key);
                Log.d(TAG, "Key: " + key + " Value: " + value);
                if (key.equals(KEY_NOTIFICAITON_SCHEME)) {
                    return value;
                }
            }
        } else {
            return null;
        }
        return null;
    }

    private void startTaskByIntent(final Uri intentData) {
        Log.enter(TAG, "startTaskByIntent", "");

        // The stored session ID is always cleared, then set from the sid parsed out of the intent
        // data.
        final PlayerStartParam playerStartParam = new PlayerStartParam(intentData);

        // Replace the stored session ID with the one from the intent.
        SessionIdManager.clear();
        if (playerStartParam != null) {
            SessionIdManager.getInstance().setSessionId(playerStartParam.getSid());
        }

        // Intent actions handled by showContentWithIntent come first; playback requests need
        // nothing here, and download requests start the download service and open the download
        // list.
        if (showContentWithIntent()) {
            //The intent is handled by showContentWithIntent() in this time.
        } else if (playerStartParam == null  || playerStartParam.isPlaybackMode()) {
            //Nothing to do for playback.
        } else if (playerStartParam.getMode() == PlayerStartParam.Mode.DOWNLOAD) {
            DownloadService.startDownload(mContext, intentData);
            openDownloadingPage();
        } else {
            //Could not recognize the intent
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only the custom toolbar text view is updated; super is not called, and calls made before
        // titleView is found are ignored.
        Log.enter(TAG, "setTitle", "");
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static class MyHandler extends WeakReferenceHandler<MainActivity2> {
        /**
         * Handler subclass built with the activity reference that passes each message on to the
         * activity's handleMessage.
         */
        public MyHandler(MainActivity2 ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MainActivity2 ref) {
            ref.handleMessage(msg);
        }
    }

    protected void handleMessage(Message msg) {
        // Codes not listed here are ignored without logging.
        switch (msg.what) {
            case ACTION_START_FRAGMENT: {
                Log.enter(TAG, "handleMessage", "ACTION_START_FRAGMENT");
                // The fragment tag must be a String in obj; msg.getData() returns an empty bundle
                // when none was attached, so startFragment always receives non-null args.
                if (msg.obj != null && msg.obj instanceof String) {
                    String tag = (String) msg.obj;
                    startFragment(tag, msg.getData());

                } else {
                    Log.d(TAG, "obj is unknown type");
                }
                break;
            }
            case ACTION_SELECT_SIDEMENU: {
                Log.enter(TAG, "handleMessage", "ACTION_SELECT_SIDEMENU");
                // The position comes from arg1 and goes through selectSidemenuItem's range check.
                int pos = msg.arg1;
                selectSidemenuItem(pos);
                break;
            }
            case ACTION_SHOW_ALERT_DIALOG: {
                Log.enter(TAG, "handleMessage", "ACTION_SHOW_ALERT_DIALOG");
                // The dialog arguments come from the message's data bundle.
                AlertDialogFragment.show(getSupportFragmentManager(), FRAGMENT_TAG_ALERT_DIALOG, msg.getData());
                break;
            }
            case ACTION_START_ENV_LOADER: {
                Log.enter(TAG, "handleMessage", "ACTION_START_ENV_LOADER");
                loadRemoteEnv();
                break;
            }
            case ACTION_SHOW_CONTENT: {
                Log.enter(TAG, "handleMessage", "ACTION_SHOW_CONTENT");
                showContent();
                break;
            }
            case ACTION_OPEN_LOGIN_PAGE: {
                Log.enter(TAG, "handleMessage", "ACTION_OPEN_LOGIN_PAGE");
                openLoginPage();
                break;
            }
        }
    }

    private void loadRemoteEnv() {
        Log.enter(TAG, "loadRemoteEnv");
        // The outcome is ignored once the activity is finishing; otherwise the progress dialog is
        // hidden, and when no browser page was opened by an intent meanwhile, a 401 status opens
        // the login page and any other status, including failures, shows the content.
        RemoteEnv.getInstance().loadRemoteEnv(mContext, null, new RemoteEnv.RemoteEnvListener() {
            @Override
            public void onCompletion(int statusCode, Exception error) {
                Log.enter(TAG, "onCompletion");
                if (!isFinishing()) {
                    hideProgressDialog();
                    Fragment browser = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_BROWSER);
                    if (browser != null) {
                        Log.d(TAG, "Already another page has been loaded");
                    } else {
                        if (statusCode == 401) {
                            Log.d(TAG, "ACTION_OPEN_LOGIN_PAGE");
                            // Routed through the handler rather than called directly, so the page
                            // opens from the message loop.
                            mHandler.sendEmptyMessage(ACTION_OPEN_LOGIN_PAGE);
                        } else {
                            Log.d(TAG, "ACTION_SHOW_CONTENT");
                            mHandler.sendEmptyMessage(ACTION_SHOW_CONTENT);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void showAlertDialog(String title, String message, String positiveBtn, String negativeBtn) {
        // No-op, since this activity shows no alert dialog through this interface.
        Log.enter(TAG, "showAlertDialog", "");
        //Leave empty intentionally as this activity does not show alert dialog.
    }

    @Override
    public boolean isShowingAlertDialog() {
        // Always false, matching the no-op showAlertDialog above.
        Log.enter(TAG, "isShowingAlertDialog", "");
        //Leave empty intentionally as this activity does not show alert dialog.
        return false;
    }

    @Override
    public void dismissAlertDialogFragment() {
        Log.enter(TAG, "dismissAlertDialogFragment", "");
        //Leave empty intentionally as this activity does not show alert dialog.
    }

    @Override
    protected void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        // Cancels any environment load still running, so its completion is not expected to reach
        // this destroyed activity.
        RemoteEnv.getInstance().cancelLoad();
        super.onDestroy();
        // The download service is stopped on every destruction except one that follows a back
        // press finishing the activity.
        if (mContext != null && !(isBackPressed)) {
            DownloadService.stopDownloadService(mContext);
        }
    }

    private boolean shouldHideActionBar(Context context) {
        // Returns false for a null context; television devices read the separate
        // "HideActionBar_Television" flag, and both flags default to false.
        boolean hide = false;

        if (context != null) {
            UiManagerHelper.UiMode uiMode = UiManagerHelper.getUiMode(context);
            if (uiMode == UiManagerHelper.UiMode.TELEVISION) {
                hide = RemoteEnv.getBoolean("HideActionBar_Television", false);
            } else {
                hide = RemoteEnv.getBoolean("HideActionBar", false);
            }
        }
        return hide;
    }

    private void applyApplicationThemeColor() {
        int applicationThemeColor = ColorUtil.getApplicationThemeColor(getApplicationContext());
       //Change toolbar color
        toolbar.setBackgroundColor(applicationThemeColor);

        //Darken StatusBar's color and change app color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int darkColor = applicationThemeColor;
            // A RuntimeException from generateDarkColor leaves the status bar in the theme color
            // itself.
            try {
                darkColor = ColorUtil.generateDarkColor(applicationThemeColor);
           } catch (RuntimeException e) {
                //Ignore: just use original color.
           }
            getWindow().setStatusBarColor(darkColor);

            //Change the app in multiTask window
            String app_name = ResourceUtils.getString(getApplicationContext(), "app_name");
            Bitmap bitmap = ResourceUtils.getBitmap(this, "ic_launcher");
            // The recents entry is set only when both the app name and the launcher icon resolve;
            // the color is made opaque because TaskDescription rejects a non-opaque primary color.
            if (app_name != null && bitmap != null) {
                ActivityManager.TaskDescription task = new ActivityManager.TaskDescription(app_name, bitmap, ColorUtil.generateOpaqueColor(applicationThemeColor));
                setTaskDescription(task);
            }

        }
    }

    private void applyApplicationTextColor() {
        // Needs titleView and mSidemenuToggle, so it must run after onCreate has built both.
        int applicationTextColor = ColorUtil.getApplicationTextThemeColor(this);
        // Change the color of application name
        titleView.setTextColor(applicationTextColor);

        // Change the color for sidemenu icon
        mSidemenuToggle.getDrawerArrowDrawable().setColor(applicationTextColor);
    }

    private void applyApplicationTextColorForCastIcon() {
        // Runs before setContentView, since it selects the activity theme.
        int applicationTextColor = ColorUtil.getApplicationTextThemeColor(this);

        // Change the color for cast button
        switch (applicationTextColor) {
            // Only an exact Color.BLACK text color selects the black theme; white and every other
            // value fall back to the default theme.
            case Color.BLACK:
                setTheme(R.style.UlizaMainActivityThemeBlack);
                break;
            case Color.WHITE:
            default:
                setTheme(R.style.UlizaMainActivityTheme);
                break;
        }
    }

    private boolean isApplicationFirstLaunch() {
        // Only the presence of the preference key is checked, not its value; the key is written on
        // the first call, so that call returns true and every later call, in this run or later
        // runs, returns false.
        boolean firstLaunch = true;
        String prefKeyIsFirstLaunch = getString(R.string.pref_key_is_first_launch);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!(sharedPreferences.contains(prefKeyIsFirstLaunch))) {
            sharedPreferences.edit()
                    .putBoolean(prefKeyIsFirstLaunch, true)
                    .apply();
        } else {
            firstLaunch = false;
        }
        return firstLaunch;
    }
}
