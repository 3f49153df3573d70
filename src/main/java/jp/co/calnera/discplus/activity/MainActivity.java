/*
 * Hosts the top screen: a two-page ViewPager (catalog list and my list) under a toolbar with a
 * sort menu, a left navigation drawer, and a footer holding a mini music-player bar and a mini
 * download bar. onCreate builds the drawer before the toolbar toggle that needs it, then builds
 * the pager and footer, loads both badge counts, and starts and binds the audio and download
 * services. onResume registers two receivers that turn broadcast counts into drawer and toolbar
 * badges, and onPause unregisters them, so the two must stay paired. Inherited callbacks from
 * AppBaseActivity show or hide the footer bars on service broadcasts and service connection. Login
 * state, read in onStart, decides which drawer rows appear and which page opens first.
 */
package jp.co.calnera.discplus.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.auth.LoginActivity;
import jp.co.calnera.discplus.activity.download.DownloadActivity;
import jp.co.calnera.discplus.activity.info.InfomationActivity;
import jp.co.calnera.discplus.activity.settings.SettingListActivity;
import jp.co.calnera.discplus.fragment.WebViewFragment;
import jp.co.calnera.discplus.fragment.adapter.TopPagerAdapter;
import jp.co.calnera.discplus.fragment.top.CatalogListFragment;
import jp.co.calnera.discplus.fragment.top.MyListFragment;
import jp.co.calnera.discplus.fragment.top.TopBaseFragment;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.dao.DownloadDao;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertActionEntity;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;
import jp.co.calnera.discpluslib.entity.api.APIWebPageEntity;
import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.InformationListHelper;
import jp.co.calnera.discpluslib.helper.api.WebPageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.InformationListCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.WebPageCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListOrder;
import jp.co.calnera.discpluslib.helper.enumerate.PackageAPIListSort;
import jp.co.calnera.discpluslib.helper.enumerate.PackageDBListSort;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.DownloadService;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.PushService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

/**
 * WebViewFragment's interaction callback is implemented with an empty body, so fragment
 * interactions have no effect on this screen.
 */
public class MainActivity extends AppBaseActivity implements WebViewFragment.OnFragmentInteractionListener {

    private static final String TAG = "MainActivity";

    // コードの指定
    private static final String ACTIVITY_CODE = "00";

    // ViewPager indexes of the pages added in createMainContentView.
    private static final int CATALOG_LIST = 0;

    private static final int MY_LIST = 1;

    /**
     * Assigned in createDrawerMenu and passed to the toggle in createHeadrNav, so createDrawerMenu
     * must run first or the toggle would receive null.
     */
    private DrawerLayout drawer;

    private ActionBarDrawerToggle toggle;

    /**
     * Drawer rows looked up in createDrawerMenu. onStart shows or hides the login, download and
     * logged-in rows by login state, and the badge methods write into the notification and
     * download rows.
     */
    View notificationMenu;
    View loginMenu;
    View downLoadMenu;
    View settingsMenu;
    View helpMenu;
    View isloginMenu;

    private Toolbar toolbar;

    /**
     * A new receiver instance is created in each onResume and unregistered in onPause.
     */
    private BroadcastReceiver informationCountReceiver;

    private BroadcastReceiver downloadCountReceiver;

    private ViewPager viewPager;

    private TopPagerAdapter viewPagerAdapter;

    /**
     * Only the login row is started with this code. onActivityResult does not check the request
     * code, so any child returning OK switches the pager to My list.
     */
    private static final int LOGIN_REQUEST_CODE = 0;

    private SmartTabLayout viewPagerTab;

    /**
     * Same singleton that other methods fetch again through CurrentUserHelper.getInstance().
     */
    private CurrentUserHelper helper = CurrentUserHelper.getInstance();

    /**
     * Values stored under the "InitState" preference key. A missing key reads as FIRST_BOOT.
     */
    public final int FIRST_BOOT = 0;
    public final int BOOTED = 1;

    private boolean mIsClickEvent = false;

    /**
     * In-memory flag, separate from the isFirstBoot() method that reads the stored preference.
     * onCreate sets it and the first onStart clears it after choosing the initial page, so that
     * page is chosen once per activity instance.
     */
    private boolean isFirstBoot = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Copies this screen's code into the inherited field of the same name, which the static
        // constant here hides. The same "00" also prefixes every error code built in this class.
        super.ACTIVITY_CODE = ACTIVITY_CODE;

        // NCMBの初期化処理
        PushService pushService = new PushService(
                getResources().getString(R.string.mb_app_key),
                getResources().getString(R.string.mb_client_key),
                getResources().getString(R.string.fcm_sender_id)
        );
        // Registers this installation with the push service, using the app key, client key and
        // sender id read from resources.
        pushService.ncmbInstallation(this);
        isFirstBoot = true;

        // The activity is locked to portrait only when DeviceUtil.isSw600dp reports false;
        // otherwise orientation follows the system.
        if(!DeviceUtil.isSw600dp(getApplicationContext())){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The layout must be set before the three builders below, which all call findViewById.
        // Their order matters too, because the toggle in createHeadrNav uses the drawer found by
        // createDrawerMenu.
        setContentView(R.layout.activity_main);

        // ドロワーメニューの作成
        createDrawerMenu();
        // ヘッダー・ナビゲーションの作成
        createHeadrNav();
        // コンテンツスクリーンの作成
        createMainContentView();

        // Both badge loads write into drawer rows and the toggle created above, so they must run
        // after the builders.
        this.updateNotification();
        this.updateDownloadCount();

        // AudioPlayerServiceを起動
        startService(new Intent(this, AudioPlayerService.class));

        // DownloadFileServiceを起動
        startService(new Intent(this, DownloadFileService.class));

        // サービスをバインド
        doBindService();

        // 以下の処理は，通知バーのお知らせからMainActivityに来ている場合のみに行う．
        Intent intent = getIntent();
        // A missing NOTICE_ID reads as 0, so normal launches skip this block. Any nonzero id means
        // the activity was opened from a notification and is forwarded straight to the viewer.
        if (intent.getIntExtra("NOTICE_ID", 0) != 0) {
            Log.d("■■MainActivity", "showWebView");

            // MainActivityから直接，遷移してきているのでWebViewActivityへ遷移する．
            Intent in = new Intent(this, WebViewActivity.class);
            // URL, title and notice id are copied from the launching intent. The information label
            // resource id is passed as TITLE_ID.
            in.putExtra("URL", intent.getStringExtra("URL"));
            in.putExtra("TITLE", intent.getStringExtra("TITLE"));
            in.putExtra("TITLE_ID", R.string.information_title_label);
            in.putExtra("NOTICE_ID", intent.getIntExtra("NOTICE_ID", 0));
            // Clears the stored launch intent before forwarding. Later getIntent() calls on this
            // instance return null, so code added after this point must not dereference it.
            setIntent(null);
            startActivity(in);
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        // Onceだけ通す
        mIsClickEvent = false;

        // Both receivers are registered through the inherited broadcastReceiver object, on the
        // actions "InfoReloadBadge" and "DLReloadBadge". The reloadBadge calls below come after
        // registration, so any count they broadcast on these actions finds a receiver in place.
        informationCountReceiver = new InformationCountReceiver();
        IntentFilter IntentFilter = new IntentFilter("InfoReloadBadge");
        broadcastReceiver.registerReceiver(informationCountReceiver, IntentFilter);

        downloadCountReceiver = new DownloadCountReceiver();
        IntentFilter = new IntentFilter("DLReloadBadge");
        broadcastReceiver.registerReceiver(downloadCountReceiver, IntentFilter);

        // Both services are built with the current app user id and given the application context.
        InformationService infoService = new InformationService(CurrentUserHelper.getInstance().getAppUserId());
        infoService.reloadBadge(getApplicationContext());

        DownloadService downService = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
        downService.reloadBadge(getApplicationContext());

        // The audio service may still be null before the bound connection arrives. In that case
        // _onServiceConnected applies the same visibility rule once it connects.
        if (this.mAudioPlayerService != null) {
            boolean isVisible = this.mAudioPlayerService.isPlaylistAvailable();
            if(isVisible) {
                // ビューの情報更新
                this.updateMiniPlayerView(this.miniPlayer);
                miniPlayer.setVisibility(View.VISIBLE);
            } else {
                miniPlayer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ドロワーメニューの作成
     */
    private void createDrawerMenu() {
        drawer = (DrawerLayout) findViewById(R.id.drawer_menu_layout);

        notificationMenu = findViewById(R.id.drawer_menu_notification);
        loginMenu = findViewById(R.id.drawer_menu_login);
        downLoadMenu = findViewById(R.id.drawer_menu_download);
        settingsMenu = findViewById(R.id.drawer_menu_settings);
        helpMenu = findViewById(R.id.drawer_menu_help);
        isloginMenu = findViewById(R.id.drawer_menu_isLogin);

        TextView footer = (TextView) findViewById(R.id.footer_item_2);
        footer.setText("アプリバージョン:" + DeviceUtil.getVersionName(this));

        // Four rows open an activity directly, while help first fetches its URL from the server.
        setNavigationMenuOnClicEvent(notificationMenu, InfomationActivity.class);
        setNavigationMenuOnClicEvent(loginMenu, LoginActivity.class);
        setNavigationMenuOnClicEvent(downLoadMenu, DownloadActivity.class);
        setNavigationMenuOnClicEvent(settingsMenu, SettingListActivity.class);
        setNavigationHelpClicEvent(helpMenu);
    }

    /**
     * The check compares class names, so only LoginActivity is started for a result; its RESULT_OK
     * is handled in onActivityResult. The drawer closes after every launch.
     */
    private void setNavigationMenuOnClicEvent(View v, final Class<?> activityClass) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), activityClass);
                Log.d(TAG, "onClick: " + activityClass.getName());
                if(LoginActivity.class.getName().equals(activityClass.getName())){
                    startActivityForResult(intent,LOGIN_REQUEST_CODE);
                }else{
                    startActivity(intent);
                }
                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    private void setNavigationHelpClicEvent(View v) {
        // Captured so the nested failure callback can pass this activity to AlertUtil.showAlert.
        final MainActivity activity = this;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the help page with the parameter page set to the HELP type's string.
                // The drawer is closed once the request call returns, whether or not a callback
                // has run yet.
                Map<String, String> parameter = new HashMap<>();
                parameter.put("page", WebPageHelper.WebPageType.HELP.toString());
                WebPageHelper.webPage(parameter, new WebPageCallbacks() {
                    @Override
                    public void webPageCompleted(APIWebPageEntity model) {
                        // On success the returned URL opens in WebViewActivity under the help
                        // title.
                        String uri = model.getUrl();
                        Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        intent.putExtra("URL", uri);
                        intent.putExtra("TITLE", getTextString(R.string.help_title_label));
                        startActivity(intent);
                    }

                    @Override
                    public void webPageFailed(String msgCode, String errorNo) {
                        // The error code joins this screen's "00", step "01" and the server's
                        // errorNo. The message lookup uses the fixed code "854" rather than the
                        // msgCode received.
                        String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", errorNo);
                        String errorMessage = ErrorMessageManager.getMessage("854", errorCode);
                        AlertEntity alert = new AlertEntity(MainActivity.this.getResources().getString(R.string.alert_window_title), errorMessage);
                        AlertUtil.showAlert(activity, alert);
                    }
                });

                drawer.closeDrawer(GravityCompat.START);
            }
        });
    }

    /**
     * ヘッダー・ナビゲーションの作成
     */
    public void createHeadrNav() {
        // アプリバー
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the toolbar title before the toolbar becomes the support action bar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageView view = (ImageView) findViewById(R.id.option_menu);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort menu depends on the page showing when the button is tapped. The catalog
                // page gets PackageAPIListSort keys and any other page gets PackageDBListSort
                // keys, each with release and kana order in both directions.
                TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();

                List<AlertActionChildEntity> actionChildEntityList;
                String title;

                if(adapter.getCurrentFragment() instanceof CatalogListFragment) {
                    actionChildEntityList = Arrays.asList(
                            new AlertActionChildEntity(getTextString(R.string.top_sort_release_desc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    // Each action looks up the current fragment again when it is
                                    // chosen, not when the menu was built, so it sorts whichever
                                    // page is showing at that moment. The cast requires every
                                    // pager page to be a TopBaseFragment.
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageAPIListSort.RELEASE, PackageAPIListOrder.DESC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_release_asc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageAPIListSort.RELEASE, PackageAPIListOrder.ASC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_title_kana_asc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageAPIListSort.KANA, PackageAPIListOrder.ASC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_title_kana_desc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageAPIListSort.KANA, PackageAPIListOrder.DESC);
                                }
                            })
                    );
                    title = getTextString(R.string.top_sort);
                } else {
                    actionChildEntityList = Arrays.asList(
                            new AlertActionChildEntity(getTextString(R.string.top_sort_release_desc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    // Non-catalog pages use the database sort keys, but the order
                                    // value is still a PackageAPIListOrder.
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageDBListSort.RELEASE, PackageAPIListOrder.DESC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_release_asc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageDBListSort.RELEASE, PackageAPIListOrder.ASC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_title_kana_asc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageDBListSort.KANA, PackageAPIListOrder.ASC);
                                }
                            }),
                            new AlertActionChildEntity(getTextString(R.string.top_sort_title_kana_desc), new AlertActionCallback() {
                                @Override
                                public void execute(Object params) {
                                    TopPagerAdapter adapter = (TopPagerAdapter) viewPager.getAdapter();
                                    TopBaseFragment fragment = (TopBaseFragment) adapter.getCurrentFragment();
                                    fragment.sort(PackageDBListSort.KANA, PackageAPIListOrder.DESC);
                                }
                            })
                    );
                    title = getTextString(R.string.top_sort);
                }

                AlertActionEntity action = new AlertActionEntity(title, actionChildEntityList);
                // Shows the four choices as an action list titled with the sort label.
                AlertUtil.showAction(MainActivity.this, action);
            }
        });


        // ドラッガー用・メニュー
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            // Opening and closing both invalidate the options menu so that it is rebuilt for the
            // new drawer state.
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Main content's layout parent
                LinearLayout fl = (LinearLayout) findViewById(R.id.frameLayout1);
                // Slides the main content along with the drawer. For a 300-pixel drawer at
                // slideOffset 0.5 the content shifts 150 pixels right; it shifts the full width
                // when the drawer is fully open and 0 when it is closed.
                fl.setTranslationX(drawerView.getWidth() * slideOffset);

                // Keeps the drawer drawn above the shifted content, then lays the drawer out
                // again.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }
        };
        // Tapping the toolbar's navigation icon opens the drawer from the left edge.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        // ドラッグ用の反応
        drawer.addDrawerListener(toggle);
        // Adding the toggle as a listener lets its slide override above run. syncState matches the
        // indicator to the drawer's current state, until infoBadgeControl later turns the
        // indicator off.
        toggle.syncState();
    }

    /**
     * コンテンツスクリーンの作成
     */
    public void createMainContentView() {
        Resources resources = getResources();

        // Pages are added in the order that puts CATALOG_LIST at 0 and MY_LIST at 1. Changing this
        // order means changing those constants.
        this.viewPagerAdapter = new TopPagerAdapter(getSupportFragmentManager());
        this.viewPagerAdapter.addItem(resources.getString(R.string.page_menu_catalog_list_label), new CatalogListFragment());
        this.viewPagerAdapter.addItem(resources.getString(R.string.page_menu_my_list_label), new MyListFragment());

        this.viewPager = (ViewPager) findViewById(R.id.pager);
        this.viewPager.setAdapter(this.viewPagerAdapter);

        this.viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The tab strip follows the pager, with one tab per page added above.
        this.viewPagerTab.setViewPager(this.viewPager);


        // Both mini bars are inflated without a parent, then appended to the footer. They start
        // hidden until a service connection or broadcast shows them.
        this.miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        this.initializeMiniPlayer(this.miniPlayer, this);

        this.miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);
        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(this.miniPlayer);
        footer.addView(this.miniDownload);
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        Log.w(TAG, "onStart");
        super.onStart();

        // サイドメニューのデータをセット
        setSideMenuListView();

        // Runs on every start, so the drawer follows login changes made on other screens. When
        // logged in, it shows the account row with its address and the download row and hides
        // login; when logged out, it does the reverse.
        if (CurrentUserHelper.getInstance().isLogin()) {
            // The page is chosen only on the first start after onCreate: My list when logged in,
            // the catalog list otherwise. Later starts keep the page the user left.
            if(isFirstBoot){
                viewPager.setCurrentItem(MY_LIST);
                isFirstBoot = false;
            }

            // ログインしているパターン
            TextView textView = (TextView) isloginMenu.findViewById(R.id.emailAdress);
            textView.setText(CurrentUserHelper.getInstance().getAddress());
            isloginMenu.setVisibility(View.VISIBLE);
            loginMenu.setVisibility(View.GONE);
            downLoadMenu.setVisibility(View.VISIBLE);

        } else {
            if(isFirstBoot){
                viewPager.setCurrentItem(CATALOG_LIST);
                isFirstBoot = false;
            }
            // ログインしていないパターン
            isloginMenu.setVisibility(View.GONE);
            loginMenu.setVisibility(View.VISIBLE);
            downLoadMenu.setVisibility(View.GONE);
        }

        // Reads the stored preference, not the field above. On Lollipop and later the usage-access
        // prompt shows once, because setBootState stores BOOTED right after showing it, whatever
        // the user answers. Below Lollipop the state stays FIRST_BOOT.
        if (isFirstBoot() == FIRST_BOOT && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AlertDialogEntity dialog = new AlertDialogEntity(getTextString(R.string.user_stats_access_title), getTextString(R.string.user_stats_access_message), new AlertActionCallback() {
                @Override
                public void execute(Object params) {
                    // The positive action opens the system usage-access settings; the second
                    // callback is null.
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            }, null);
            AlertUtil.showDialog(this, dialog);
            setBootState();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; the default back handling runs only when the drawer is
        // already closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        // ログインしてきた場合
        if (resultCode == -1) {
            viewPager.setCurrentItem(MY_LIST);
        }
        drawer.closeDrawer(GravityCompat.START);

    }

    // パッケージ詳細画面へ遷移する
    public void moveToDetail() {

        // Starts the detail screen without extras.
        Intent intent = new Intent(this, DetailViewActivity.class);
        startActivity(intent);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    private void setSideMenuListView() {

    }

    /**
     *  お知らせバッジの設定を行う
     * @param count 未読数
     */
    private void infoBadgeControl(int count) {
        // Turns off the toggle's indicator so that the toolbar's navigation icon can be set here,
        // with the on icon when there are unread items and the off icon otherwise.
        toggle.setDrawerIndicatorEnabled(false);
        if (count > 0) {
            String infoCount = String.valueOf(count);
            // Counts above 99 show the max label instead, so 150 shows that label and 42 shows
            // "42". A count of zero or less hides the badge and sets the off icon.
            if (count > 99) {
                infoCount = getTextString(R.string.side_menu_info_count_max);
            }
            toolbar.setNavigationIcon(R.drawable.ic_drawer_menu_on);
            notificationMenu.findViewById(R.id.drawer_badge_notification).setVisibility(View.VISIBLE);
            ((TextView)notificationMenu.findViewById(R.id.drawer_badge_notification)).setText(
                    infoCount
            );
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_drawer_menu_off);
            notificationMenu.findViewById(R.id.drawer_badge_notification).setVisibility(View.GONE);
        }
    }

    /**
     *  ダウンロードバッジの設定を行う
     * @param count ダウンロード数
     */
    private void downloadBadgeControl(int count) {
        // Uses the same 99 cap as the notification badge, but changes only the drawer row's badge
        // and leaves the toolbar icon alone.
        if (count > 0) {
            String downloadCount = String.valueOf(count);
            if (count > 99) {
                downloadCount = getTextString(R.string.side_menu_info_count_max);
            }
            downLoadMenu.findViewById(R.id.drawer_badge_download).setVisibility(View.VISIBLE);
            ((TextView)downLoadMenu.findViewById(R.id.drawer_badge_download)).setText(
                    downloadCount
            );
        } else {
            downLoadMenu.findViewById(R.id.drawer_badge_download).setVisibility(View.GONE);
        }
    }

    //ブロードキャストレシーバー
    public class InformationCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "count" extra reads as 0, which hides the badge; the download receiver
            // below behaves the same way.
            int count = intent.getIntExtra("count",0);
            infoBadgeControl(count);
        }
    }

    //ブロードキャストレシーバー
    public class DownloadCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = intent.getIntExtra("count",0);
            downloadBadgeControl(count);
        }
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        // Unregisters the instances created in the last onResume, so each pause must follow a
        // resume that registered them.
        broadcastReceiver.unregisterReceiver(this.informationCountReceiver);
        broadcastReceiver.unregisterReceiver(this.downloadCountReceiver);
        doUnbindService();
        this.stopTimer();

        // The download bar hides on pause and reappears only when a later broadcast or service
        // connection shows it.
        miniDownload.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
    }

    // お知らせデータの取得
    private void updateNotification() {
        // Only logged-in users fetch notices; otherwise the badge is cleared directly.
        if (helper.isLogin()) {
            Map<String, String> parameters = new HashMap<>();
            // Count and page are sent as keys with null values.
            parameters.put("count", null);
            parameters.put("page", null);

            InformationListHelper.informationList(parameters, new InformationListCallbacks() {
                @Override
                public void informationListCompleted(APIInformationListEntity entity) {
                    // Received notices go to updateInformationList, which stores them and then
                    // reloads the badge.
                    updateInformationList(entity.getNotices());
                }

                @Override
                public void informationListFailed(String msgCode, String errorNo) {
                    // On failure the badge is cleared before the alert, which is built from step
                    // "02" and the server's msgCode.
                    infoBadgeControl(0);

                    String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "02", errorNo);
                    String errorMessage = ErrorMessageManager.getMessage(msgCode, errorCode);
                    AlertEntity alert = new AlertEntity(MainActivity.this.getResources().getString(R.string.alert_window_title), errorMessage);
                    AlertUtil.showAlert(MainActivity.this, alert);
                }
            });
        } else {
            infoBadgeControl(0);
        }
    }

    private void updateDownloadCount() {
        // The download badge counts DownloadDao rows for the current app user, read on this thread
        // through a direct call. Logged-out users get 0.
        if (! helper.isLogin()) {
            downloadBadgeControl(0);
        } else {
            DownloadDao dao = new DownloadDao();
            DBDownloadModel model = new DBDownloadModel();
            model.setAppUserId(helper.getAppUserId());

            int downloadCount = dao.findTotalCount(model);

            downloadBadgeControl(downloadCount);
        }
    }

    private void updateInformationList(List<ApIInformationEntity> informationList) {
        // Saves the notices and then reloads the badge. A DPException maps to detail "101" and any
        // other exception to "102", both under step "03" with message code "999". The DPException
        // clause must stay before the general Exception clause.
        try {
            InformationService service = new InformationService(helper.getAppUserId());
            service.updateInformation(informationList);

            // バッジの設定
            service.reloadBadge(getApplicationContext());

        } catch(DPException e) {
            e.printStackTrace();
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "03", "101");
            String errorMessage = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity alert = new AlertEntity(MainActivity.this.getResources().getString(R.string.alert_window_title), errorMessage);
            AlertUtil.showAlert(MainActivity.this, alert);

        } catch(Exception e) {
            e.printStackTrace();
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "03", "102");
            String errorMessage = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity alert = new AlertEntity(MainActivity.this.getResources().getString(R.string.alert_window_title), errorMessage);
            AlertUtil.showAlert(MainActivity.this, alert);
        }
    }


    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // ビューの情報更新
        updateMiniPlayerView(miniPlayer);

        // Refreshes the bar's contents first, then shows the bar only when the broadcast's
        // visibility extra is true. A missing extra hides it.
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if(isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // The bar shows only when the broadcast extra and isVisibleDownloading() are both true; if
        // either is false, the bar is hidden.
        if(isVisible && isVisibleDownloading()) {
            // ビューの情報更新
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {
        // 通知バーにダウンロード完了の通知をする
        completeNotification(intent);

        // ミニウィンドウを非表示にする
        miniDownload.setVisibility(View.GONE);

        // ダウンロード完了したので　Not Sleep Service Stop
        setNotSleepDuringDownload();

        // Each pager item is checked by simple class name. A My list fragment that is neither
        // detached nor being removed has its onResume called directly to refresh it.
        for (int i = 0; i < viewPagerAdapter.getCount(); i++) {
            Fragment fragment = viewPagerAdapter.getItem(i);
            if(fragment.getClass().getSimpleName().equals(MyListFragment.class.getSimpleName())) {
                // マイリストの更新
                MyListFragment myListFragment = (MyListFragment) fragment;
                if(!myListFragment.isDetached() && !myListFragment.isRemoving()) {
                    myListFragment.onResume();
                }
            }
        }
    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        // Unlike the progress handler, this rebuilds the bar with initializeMiniDownload instead
        // of updating it from the intent.
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if(isVisible && isVisibleDownloading()) {
            // ビューの情報更新
            this.initializeMiniDownload(miniDownload, this);

            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        // Download and notification alerts are handed, together with this activity, to the
        // base-class helpers.
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        showNotificationAlert(this, intent);
    }

    @Override
    protected void _onServiceConnected() {
        // ミニ音楽プレイヤーの設定処理（View）
        boolean isVisible = this.mAudioPlayerService.isPlaylistAvailable();
        // Runs once the audio service is bound, so mAudioPlayerService is set here. It applies the
        // same rule as the check in onResume.
        if(isVisible) {
            // ビューの情報更新
            this.updateMiniPlayerView(miniPlayer);

            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected() {
        // Starts downloading as soon as the download service connects, then shows the bar only if
        // isVisibleDownloading() is true.
        mDownloadService.startDownload();
        if(isVisibleDownloading()) {
            // ビューの情報更新
            this.initializeMiniDownload(miniDownload, this);

            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _polling2Service() {

    }

    private void setBootState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // commit() writes synchronously, so BOOTED is stored before the next onStart reads it.
        sp.edit().putInt("InitState",BOOTED).commit();
    }

    private int isFirstBoot() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key returns FIRST_BOOT, which is 0, so a fresh install shows the usage-access
        // prompt.
        int state = sp.getInt("InitState",FIRST_BOOT);
        return  state;
    }
}
