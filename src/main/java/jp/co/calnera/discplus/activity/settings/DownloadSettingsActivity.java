/*
 * Shows a download settings screen with three switches: the mini download bar, keeping the screen
 * awake, and downloading only over Wi-Fi. Each switch is loaded from stored settings and written
 * back when changed. onCreate builds the header and the hidden footer bars, starts the audio and
 * download services, and binds to them. onStart rebuilds the switch rows from UserService each
 * time the screen comes forward. A switch change saves its key as 0 or 1, then acts on the window
 * flags, the download bar or the bound download service. Broadcast and service-connection
 * callbacks decide when the mini player and download bar are visible.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.enumerate.DownloadSettingKey;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.NetworkUtil;

/**
 * ダウンロード設定実装クラス
 */
public class DownloadSettingsActivity extends AppBaseActivity {
    /** 画面内定数定義 */
    private static final String ACTIVITY_CODE = "33";

    /**
     * Log tag for this screen; it is also used inside the switch listener.
     */
    private static final String TAG = "DownloadSettingsAct";

    /**
     * インナークラス
     */
    public enum IsToggleStatus {
        /**
         * The ids 0 and 1 are the values updateWithKey stores. Loading only treats the stored text
         * "1" as on, so ON must keep id 1 or a saved "on" would read back as off.
         */
        OFF(0),
        ON(1);

        private int id;

        private IsToggleStatus(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * These ids are stored as each switch's view tag and compared in both setListView and the
     * listener, so they must stay distinct.
     */
    public enum DownloadSettingToggle {
        ACTIVE_BAR(0),
        SLEEP(1),
        WIFI(2);

        private int id;

        private DownloadSettingToggle(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The order of this list sets the order of rows on screen. Each item's toggle decides which
     * stored key the row reads and writes.
     */
    private List<DownloadSettingItem> viewList = Arrays.asList(
            new DownloadSettingItem(R.string.setting_download_active_bar_label, DownloadSettingToggle.ACTIVE_BAR),
            new DownloadSettingItem(R.string.setting_download_sleep_label, DownloadSettingToggle.SLEEP),
            new DownloadSettingItem(R.string.setting_download_wifi_label, DownloadSettingToggle.WIFI));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passes this screen's code "33" into the base class field of the same name.
        super.ACTIVITY_CODE = ACTIVITY_CODE;
        setContentView(R.layout.activity_setting_download);
        // スマートフォンは縦固定、tabletは回転可
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // ヘッダー設定
        setHeadrNav();

        // Footer
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        // Both footer bars are added and then hidden. Later callbacks make them visible, so they
        // start hidden even when music or a download is active.
        super.initializeMiniPlayer(miniPlayer, this);
        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);
        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        // AudioPlayerService起動
        startService(new Intent(this, AudioPlayerService.class));
        // downloadService
        startService(new Intent(this, DownloadFileService.class));
        // Called after both services are started. The connection overrides below then set the
        // starting state of the footer bars.
        this.doBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rows are rebuilt in onStart rather than onCreate, so the switches show the stored values
        // again whenever the screen returns. setListView clears the old rows first, so repeated
        // calls do not duplicate them.
        setListView();

        TextView contentTextTitle = (TextView) findViewById(R.id.settingDownloadDescriptionView);
        contentTextTitle.setText(getTextString(R.string.setting_download_description_label));
        // The size, color and font family come from resource text. Float.valueOf throws
        // NumberFormatException on non-numeric text, and Color.parseColor throws
        // IllegalArgumentException on a malformed color.
        contentTextTitle.setTextSize(Float.valueOf(getTextString(R.string.download_description_label_size)).floatValue());
        contentTextTitle.setTextColor(Color.parseColor(getTextString(R.color.download_description_label_color)));
        contentTextTitle.setTypeface(Typeface.create(getTextString(R.string.download_description_label_family), Typeface.NORMAL));

        Log.d(TAG, "onStart");

        // ダウンロードバー
        if (isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause");
        // Unbinds the services, stops the timer and hides the download bar. onStart shows the bar
        // again when the screen returns and isVisibleDownloading allows it.
        this.doUnbindService();
        stopTimer();
        miniDownload.setVisibility(View.GONE);
    }

    /**
     * ヘッダー設定
     */
    public void setHeadrNav() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        // The title is left blank so only the custom toolbar_title text view shows a title.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getTextString(R.string.settings_download_detail_title_label));
        mTitle.setTextSize(Float.valueOf(getTextString(R.string.download_detail_title_size)).floatValue());
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.download_detail_title_color)));
        mTitle.setTypeface(Typeface.create(getTextString(R.string.download_detail_title_family), Typeface.BOLD));
        setSupportActionBar(toolbar);
        // The up arrow is enabled here, and the navigation listener below closes this screen with
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 設定選択肢のリストを設定する。
     */
    private void setListView() {
        // 画面の項目を取得
        LinearLayout linearLayoutView = (LinearLayout) findViewById(R.id.setting_download_list);

        // 既定で存在するビューを削除する。
        linearLayoutView.removeAllViews();

        // DBの値を取得
        UserService userService = new UserService();
        // Read fresh from the database on each rebuild. Rows whose key matches no toggle are
        // ignored.
        List<DBSettingModel> modelLst = userService.getDownloadSettingList();

        for (int i = 0; i < viewList.size(); i++) {
            // リスト1つ作成
            LinearLayout linearLayout = (LinearLayout) getLayoutInflater().inflate(
                    R.layout.setting_download_list_item, null);

            // 設定する情報を取得
            DownloadSettingItem item = viewList.get(i);
            // The same id both chooses the stored key to look up and becomes the switch's tag.
            final int id = item.getToggle().getId();
            // Stays null when no stored row has the matching key. In that case the switch keeps
            // the checked state from the item layout.
            DBSettingModel model = null;
            if (id == DownloadSettingToggle.ACTIVE_BAR.getId()) {
                // アクティブバー
                for (int j = 0; j < modelLst.size(); j++) {
                    // The lookup matches keys by toString(), while the listener writes them by
                    // name(). Both must give the same text, or a saved change will not be found
                    // here.
                    if (modelLst.get(j).getKey().equals(DownloadSettingKey.SHOW_MINIWINDOW.toString())) {
                        model = modelLst.get(j);
                        break;
                    }
                }
            } else if (id == DownloadSettingToggle.SLEEP.getId()) {
                // スリープ防止
                for (int j = 0; j < modelLst.size(); j++) {
                    if (modelLst.get(j).getKey().equals(DownloadSettingKey.NOT_SLEEP.toString())) {
                        model = modelLst.get(j);
                        break;
                    }
                }
            } else if (id == DownloadSettingToggle.WIFI.getId()) {
                // Wi-Fiのみ
                for (int j = 0; j < modelLst.size(); j++) {
                    if (modelLst.get(j).getKey().equals(DownloadSettingKey.WIFI_ONLY.toString())) {
                        model = modelLst.get(j);
                        break;
                    }
                }
            }

            // ラベル
            TextView textView = (TextView) linearLayout.findViewById(R.id.setting_download_text);
            textView.setText(getTextString(item.getTitleId()));
            textView.setTextSize(Float.valueOf(getTextString(R.string.download_size)).floatValue());
            textView.setTextColor(Color.parseColor(getTextString(R.color.download_color)));
            textView.setTypeface(Typeface.create(getTextString(R.string.download_family), Typeface.BOLD));
            // トグルボタン
            CompoundButton toggle = (CompoundButton) linearLayout.findViewById(R.id.setting_download_toggle);
            // The tag lets the listener tell which row fired, because every row gets its own copy
            // of the same listener code.
            toggle.setTag(id);
            if (model != null) {
                // Only the exact text "1" means on; "0", any other text or null gives unchecked.
                // Example: a stored "1" for the Wi-Fi key makes the Wi-Fi switch checked.
                boolean settingModelType = "1".equals(model.getValue());
                // The checked state is set before the listener is attached at the next step, so
                // loading the stored value does not trigger a save.
                toggle.setChecked(settingModelType);
            }
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Log.d(TAG, "changed");

                    try {
                        // Unboxes the Integer tag that setListView set on every switch.
                        int position = (Integer) buttonView.getTag();
                        // Stays empty only if the tag matches none of the three toggle ids.
                        String toggleName = "";
                        IsToggleStatus status = IsToggleStatus.ON;

                        UserService userService = new UserService();

                        // キーを決める
                        if (position == DownloadSettingToggle.ACTIVE_BAR.getId()) {
                            toggleName = DownloadSettingKey.SHOW_MINIWINDOW.name();
                        } else if (position == DownloadSettingToggle.SLEEP.getId()) {
                            toggleName = DownloadSettingKey.NOT_SLEEP.name();
                        } else if (position == DownloadSettingToggle.WIFI.getId()) {
                            toggleName = DownloadSettingKey.WIFI_ONLY.name();
                        }
                        // ステータスを決める
                        if (isChecked) {
                            status = IsToggleStatus.ON;
                        } else {
                            status = IsToggleStatus.OFF;
                        }

                        // スリープ制御フラグセット
                        setNotSleepDuringDownload();

                        // 更新
                        userService.updateWithKey(DownloadSettingKey.getCategoryCode(), toggleName, status.getId());

                        // 上部の表示をそれに合わせて変更
                        if (isChecked) {
                            // オン
                            if (position == DownloadSettingToggle.ACTIVE_BAR.getId()) {
                                // ダウンロードバーを表示
                                if (mDownloadService != null && mDownloadService.isDownloadFileProcess()) {
                                    // The bar appears only while a download is running. Turning
                                    // the setting on while idle only saves the value, and later
                                    // broadcasts decide when the bar shows.
                                    miniDownload.setVisibility(View.VISIBLE);
                                    Log.d(TAG, "ダウンロードバー表示");
                                }
                            } else if (position == DownloadSettingToggle.SLEEP.getId()) {
                                // スリープ防止
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else if (position == DownloadSettingToggle.WIFI.getId()) {
                                Log.d(TAG, "WIFI以外NG");
                                // Pauses the download only when the device is not on Wi-Fi and a
                                // download is running. Example: on a mobile network mid-download,
                                // waitDownload is called and the bar is hidden; on Wi-Fi nothing
                                // changes.
                                if (!NetworkUtil.isWifi(ExtendedApplication.getContext())
                                        && mDownloadService != null && mDownloadService.isDownloadFileProcess()) {
                                    // ダウンロード停止
                                    mDownloadService.waitDownload();
                                    miniDownload.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            // オフ
                            if (position == DownloadSettingToggle.ACTIVE_BAR.getId()) {
                                // ダウンロードバーを削除
                                Log.d(TAG, "ダウンロードバー非表示");
                                miniDownload.setVisibility(View.GONE);
                            } else if (position == DownloadSettingToggle.SLEEP.getId()) {
                                // スリープ防止解除
                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            } else if (position == DownloadSettingToggle.WIFI.getId()) {
                                // ダウンロード再開
                                Log.d(TAG, "WIFI以外OK");
                                // Turning Wi-Fi-only off calls startDownload whenever the service
                                // is bound, whether or not a download was waiting.
                                if (mDownloadService != null) {
                                    mDownloadService.startDownload();
                                }
                            }
                        }
                    } catch (DPException e) {
                        // DPException from the save or from the service calls is shown as an
                        // alert. The error code is built from this screen's code "33" with "01"
                        // and "006". The switch keeps its new position.
                        e.printStackTrace();
                        String messageEnCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE,
                                "01", "006");
                        String message = ErrorMessageManager.getMessage("999", messageEnCode);
                        AlertEntity alertEntity = new AlertEntity(getResources().getString(
                                R.string.alert_window_title), message);
                        AlertUtil.showAlert(DownloadSettingsActivity.this, alertEntity);
                    }
                }
            });

            linearLayoutView.addView(linearLayout);
        }
    }

    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // The player's contents are refreshed first; then the broadcast extra, which defaults to
        // false, decides visibility.
        this.updateMiniPlayerView(miniPlayer);
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if (isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // The bar shows only when the broadcast says visible and isVisibleDownloading also agrees;
        // otherwise it is hidden.
        if (isVisible && isVisibleDownloading()) {
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {
        // After completion the bar is hidden and the sleep-control flag is applied again for the
        // finished state.
        completeNotification(intent);
        miniDownload.setVisibility(View.GONE);
        // スリープ制御フラグセット
        setNotSleepDuringDownload();
    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if (isVisible && isVisibleDownloading()) {
            // Unlike a progress broadcast, a reload sets the bar up again with
            // initializeMiniDownload instead of updating its progress.
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * This screen does no polling, so the hook is left empty.
     */
    @Override
    protected void _polling2Service() {
    }

    @Override
    protected void _onServiceConnected() {
        // The mini player appears only when the audio service reports an available playlist.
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
        // ログイン判定
        CurrentUserHelper currentUser = CurrentUserHelper.getInstance();
        // Only logged-in users whose setting allows the download bar get it prepared here. It
        // stays hidden until onStart or a download broadcast shows it.
        if (currentUser.isLogin()) {
            // 下部ダウンロードバー
            UserService userService = new UserService();
            boolean downloadBarVisible = userService.isDisplayDownloadBar();
            if (downloadBarVisible) {
                initializeMiniDownload(miniDownload, this);
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ダウンロードAlert受信時処理
     * 
     * @param context
     * @param intent
     */
    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        // Passes the alert intent on to the shared base-class handler, with this activity as the
        // host.
        receivedAlert(this, intent);
    }

    /**
     * 通知Alert受信時処理
     * 
     * @param context
     * @param intent
     */
    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        // Passes the notification intent on to the shared base-class handler, with this activity
        // as the host.
        showNotificationAlert(this, intent);
    }

    /**
     * インナークラス
     */
    class DownloadSettingItem {
        /** ラベルID */
        private int titleId;

        /** toggleの識別用ID */
        private DownloadSettingToggle toggle;

        /** toggleのstatus */
        private boolean toggleStatus = true;

        /**
         * 初期化
         * 
         * @param titleId
         * @param toggle
         */
        public DownloadSettingItem(int titleId, DownloadSettingToggle toggle) {
            // titleId is a string resource id that setListView resolves with getTextString for the
            // row label.
            this.titleId = titleId;
            this.toggle = toggle;
        }

        /**
         * トグル状態の設定
         * 
         * @param toggleStatus
         */
        public void setToggleStatus(boolean toggleStatus) {
            this.toggleStatus = toggleStatus;
        }

        /**
         * ラベルIDの取得
         * 
         * @return
         */
        public int getTitleId() {
            return this.titleId;
        }

        /**
         * トグルタイプの取得
         * 
         * @return
         */
        public DownloadSettingToggle getToggle() {
            return this.toggle;
        }

        /**
         * トグル状態の取得
         * 
         * @return
         */
        public boolean getToggleStatus() {
            return this.toggleStatus;
        }
    }
}
