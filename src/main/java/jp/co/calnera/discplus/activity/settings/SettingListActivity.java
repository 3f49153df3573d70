/*
 * Shows the settings screen as up to three ListViews of SettingItem rows, picking the rows on each
 * start from whether the current user is logged in. A tapped row either opens its activity
 * directly or first fetches a web page URL and opens it in WebViewActivity. onCreate builds the
 * toolbar, adds the mini player and mini download bars to the footer, then starts and binds the
 * audio and download services. Broadcast handlers and service-connected hooks then show or hide
 * those bars. A single mIsClickEvent flag, shared by all three lists, blocks further taps until
 * onResume clears it or a web page lookup fails.
 */
package jp.co.calnera.discplus.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.activity.WebViewActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.api.APIWebPageEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.WebPageHelper;
import jp.co.calnera.discpluslib.helper.api.WebPageHelper.WebPageType;
import jp.co.calnera.discpluslib.helper.api.callbacks.WebPageCallbacks;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class SettingListActivity extends AppBaseActivity {
    /**
     * Copied into the base class field in onCreate and also passed to ErrorMessageManager when a
     * web page lookup fails, so both use the same screen code.
     */
    private static final String ACTIVITY_CODE = "15";
    private static final String TAG = SettingListActivity.class.getSimpleName();
    /**
     * Guards against double taps: set on the first row tap and cleared only in onResume or in
     * webPageFailed, so taps made while a lookup is pending or a new activity is opening are
     * ignored.
     */
    private boolean mIsClickEvent = false;

    /**
     * Rows for a logged-out user, keyed by the ListView id they fill. There is no entry for
     * settingDataListView, so onStart hides that list instead of filling it from here.
     */
    private Map<Integer, List<SettingItem>> defaultViewList = new HashMap<Integer, List<SettingItem>>() {
        {
            put(
                    R.id.settingInfoListView,
                    Arrays.asList(new SettingItem(
                            R.string.settings_app_info_label,
                            AppInfoActivity.class)));
            // Web rows carry a WebPageType, which makes isUrlType true and sends the tap through
            // the URL lookup instead of opening the activity directly.
            put(
                    R.id.settingWebListView,
                    Arrays.asList(
                            new SettingItem(
                                    R.string.settings_tos_label,
                                    WebViewActivity.class,
                                    WebPageType.RULE),
                            new SettingItem(
                                    R.string.settings_privacy_policy_label,
                                    WebViewActivity.class,
                                    WebPageType.PRIVACY)));
        }
    };

    /**
     * Rows for a logged-in user, covering all three list ids. Within each Arrays.asList the order
     * is the display order, so account info appears above app info.
     */
    private Map<Integer, List<SettingItem>> loginViewList = new HashMap<Integer, List<SettingItem>>() {
        {
            put(
                    R.id.settingDataListView,
                    Arrays.asList(
                            new SettingItem(
                                    R.string.settings_download_label,
                                    DownloadSettingsActivity.class),
                            new SettingItem(
                                    R.string.settings_notification_label,
                                    NotificationActivity.class)));
            put(
                    R.id.settingInfoListView,
                    Arrays.asList(
                            new SettingItem(
                                    R.string.settings_account_info_label,
                                    AccountInfoActivity.class),
                            new SettingItem(
                                    R.string.settings_app_info_label,
                                    AppInfoActivity.class)));
            put(
                    R.id.settingWebListView,
                    Arrays.asList(
                            new SettingItem(
                                    R.string.settings_tos_label,
                                    WebViewActivity.class,
                                    WebPageType.RULE),
                            new SettingItem(
                                    R.string.settings_privacy_policy_label,
                                    WebViewActivity.class,
                                    WebPageType.PRIVACY)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.ACTIVITY_CODE = ACTIVITY_CODE;

        setContentView(R.layout.activity_setting_list);

        // Unless DeviceUtil reports an sw600dp device, the screen is locked to portrait; otherwise
        // the orientation is left to the system.
        if (!DeviceUtil.isSw600dp(this.getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setHeadrNav();

        // Both bars are inflated without a parent so they can be added to the footer below. They
        // start GONE and are shown only by onStart, the broadcast handlers or the
        // service-connected hooks.
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);

        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        // The services are started as well as bound, so they are not tied only to this activity's
        // binding, which onPause drops.
        startService(new Intent(this, AudioPlayerService.class));
        // miniDownload Service
        startService(new Intent(this, DownloadFileService.class));

        doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The lists are rebuilt on every start, so a login or logout done on another screen
        // changes the rows on return. setListView sets each list back to VISIBLE, which undoes the
        // GONE that a logged-out start leaves on the data list.
        if (CurrentUserHelper.getInstance().isLogin()) {
            setListView(R.id.settingDataListView, loginViewList.get(R.id.settingDataListView));
            setListView(R.id.settingInfoListView, loginViewList.get(R.id.settingInfoListView));
            setListView(R.id.settingWebListView, loginViewList.get(R.id.settingWebListView));
        } else {
            ListView listView = (ListView) findViewById(R.id.settingDataListView);
            listView.setVisibility(View.GONE);
            setListView(R.id.settingInfoListView, defaultViewList.get(R.id.settingInfoListView));
            setListView(R.id.settingWebListView, defaultViewList.get(R.id.settingWebListView));

            // 表示削除
            miniDownload.setVisibility(View.GONE);
        }

        // This check runs for both login states and sets the bar's final visibility, so it
        // replaces the GONE set just above for logged-out users.
        if (isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * タイトルバー・ナビゲーション・
     */
    public void setHeadrNav() {
        // Size, color and font family are read as strings through getTextString and then parsed. A
        // size resource that is not a number throws NumberFormatException, and a color that
        // Color.parseColor rejects throws IllegalArgumentException.
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        // Empty so that only the custom toolbar_title TextView shows a title.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_down_arrow);
        // タイトル変更
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getTextString(R.string.settings_title_label));
        mTitle.setTextSize(Float.valueOf(this.getTextString(R.string.settings_title_size)));
        mTitle.setTextColor(Color.parseColor(this.getTextString(R.color.settings_title_color)));
        mTitle.setTypeface(Typeface.create(this.getTextString(R.string.settings_title_family),
                Typeface.BOLD));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The down-arrow icon closes this screen with finish rather than navigating up.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        doUnbindService();
        stopTimer();
        // Hidden on pause; onStart decides again from isVisibleDownloading whether to show it.
        miniDownload.setVisibility(View.GONE);
    }

    /**
     * Each call creates a new adapter and a new listener. All listeners share mIsClickEvent, so a
     * tap in any list blocks taps in the other lists too.
     */
    private void setListView(int id, List<SettingItem> list) {
        ListView listView = (ListView) findViewById(id);
        listView.setVisibility(ListView.VISIBLE);
        // The resource id is 0 because getView inflates setting_list_item itself and never uses
        // ArrayAdapter's default row view.
        final SettingItemAdapter adapter = new SettingItemAdapter(this, 0, list);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                if (mIsClickEvent) {
                    return;
                }
                mIsClickEvent = true;

                final SettingItem item = (SettingItem) adapter.getItem(position);

                // The "page" parameter is the WebPageType's toString value. The returned URL and
                // the row's title string go to the target activity as extras.
                if (item.isUrlType()) {
                    Map<String, String> parameter = new HashMap<String, String>();
                    parameter.put("page", item.getUrlType().toString());

                    // On success the flag stays set until onResume. On failure it is cleared after
                    // the alert so the user can tap again.
                    WebPageHelper.webPage(parameter, new WebPageCallbacks() {
                        @Override
                        public void webPageCompleted(APIWebPageEntity model) {
                            String uri = model.getUrl();
                            Intent intent = new Intent(getApplicationContext(), item.getClazz());
                            intent.putExtra("URL", uri);
                            intent.putExtra("TITLE", getTextString(item.getTitleId()));
                            intent.putExtra("PAGE_TYPE", 1);
                            SettingListActivity.this.startActivity(intent);
                        }

                        @Override
                        public void webPageFailed(String msgCode, String errorCode) {
                            String msgCd = "854";
                            // The error code is built from this screen's code, the fixed "01" and
                            // the errorCode from the API. It is then looked up together with the
                            // fixed message code. The msgCode received by the callback is not
                            // used.
                            String errorCd = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE,
                                    "01", errorCode);
                            String message = ErrorMessageManager.getMessage(msgCd, errorCd);

                            AlertEntity entity = new AlertEntity(getResources().getString(
                                    R.string.alert_window_title), message);
                            AlertUtil.showAlert(SettingListActivity.this, entity);
                            mIsClickEvent = false;
                        }});
                    return;
                }

                // Rows without a URL type open their activity with no extras. The flag stays set
                // until onResume runs when the user comes back.
                Intent intent = new Intent(getApplicationContext(), item.getClazz());
                SettingListActivity.this.startActivity(intent);
            }
        });

    }

    /**
     * Describes one row: the string resource for its label, the activity class to open, and an
     * optional WebPageType. A null urlType means a direct-open row.
     */
    class SettingItem {
        private int titleId;

        private Class<?> clazz;

        private WebPageType urlType = null;

        /**
         * コンストラクタ
         *
         * @param titleId タイトルID
         * @param clazz 遷移先
         */
        public SettingItem(int titleId, Class<?> clazz) {
            super();
            this.titleId = titleId;
            this.clazz = clazz;
        }

        /**
         * コンストラクタ
         *
         * @param titleId タイトルID
         * @param clazz 遷移先
         * @param urlType WebPageHelper.WebPageType
         */
        public SettingItem(int titleId, Class<?> clazz, WebPageType urlType) {
            super();
            this.titleId = titleId;
            this.clazz = clazz;
            this.urlType = urlType;
        }

        /**
         * @return URLタイプか
         */
        public boolean isUrlType() {
            return this.urlType != null;
        }

        /**
         * @return titleId
         */
        public int getTitleId() {
            return titleId;
        }

        /**
         * @return clazz
         */
        public Class<?> getClazz() {
            return clazz;
        }

        /**
         * @return urlType
         */
        public WebPageType getUrlType() {
            return urlType;
        }
    }

    /**
     *
     * 設定一覧アダプタ
     */
    public class SettingItemAdapter extends ArrayAdapter<SettingItem> {
        /**
         * Fetched once in the constructor and reused for every row that getView inflates.
         */
        private LayoutInflater layoutInflater;

        /**
         * コンストラクタ
         *
         * @param c SettingListActivity
         * @param id ResourceID
         * @param items SettingItemリスト
         */
        public SettingItemAdapter(Context c, int id, List<SettingItem> items) {
            super(c, id, items);
            this.layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.setting_list_item, parent, false);
            }

            // 特定の行(position)のデータを得る
            final SettingItem item = (SettingItem) getItem(position);

            // 画面部品
            TextView textView = (TextView) convertView.findViewById(R.id.setting_list_text);
            textView.setText(getTextString(item.getTitleId()));
            textView.setTextSize(Float.valueOf(getTextString(R.string.setting_size)));
            textView.setTextColor(Color.parseColor(getTextString(R.color.setting_color)));
            textView.setTypeface(Typeface.create(getTextString(R.string.setting_family), Typeface.BOLD));

            ImageView imageView = (ImageView) convertView.findViewById(R.id.setting_list_icon);
            imageView.setImageDrawable(getDrawableResource(R.drawable.ic_right_arrow));

            return convertView;
        }
    }

    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // The player view is refreshed before its visibility is set. A broadcast without the extra
        // counts as false and hides the player.
        updateMiniPlayerView(miniPlayer);
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if (isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {

        // The bar is shown only when the broadcast asks for it and isVisibleDownloading also
        // agrees. A missing extra or either check being false hides it.
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if (isVisible && isVisibleDownloading()) {
            Log.d(TAG, "Progress miniDownload VISIBLE");
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "Progress miniDownload GONE");
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {
        // On completion the bar is always hidden and setNotSleepDuringDownload is called.
        completeNotification(intent);
        miniDownload.setVisibility(View.GONE);

        setNotSleepDuringDownload();
    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        // Uses the same two visibility checks as the progress handler, but rebuilds the bar with
        // initializeMiniDownload instead of applying a progress update.
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if (isVisible && isVisibleDownloading()) {
            Log.d(TAG, "Reload miniDownload VISIBLE");
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "Reload miniDownload GONE");
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        showNotificationAlert(this, intent);
    }

    /**
     * Left empty; this screen does no polling work.
     */
    @Override
    protected void _polling2Service() {
    }

    @Override
    protected void _onServiceConnected() {
        // The player bar is shown only when the bound audio service reports an available playlist,
        // and its view is refreshed before it is shown.
        boolean isVisible = mAudioPlayerService.isPlaylistAvailable();
        if (isVisible) {
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected() {
        // Only for logged-in users with the download bar enabled. The bar is initialised but left
        // GONE; onStart or a later progress or reload broadcast decides whether it becomes
        // visible.
        if (CurrentUserHelper.getInstance().isLogin()) {
            // ログインしている場合、状態をセット
            UserService service = new UserService();
            if (service.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, this);
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the tap guard when the screen comes back to the front, for example after
        // returning from a settings activity or the web view.
        mIsClickEvent = false;
    }
}
