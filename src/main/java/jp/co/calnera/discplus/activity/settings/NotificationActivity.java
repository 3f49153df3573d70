/*
 * Shows a notification settings screen: a one-row list whose switch mirrors the stored
 * new-information notification setting and writes changes back through UserService. onCreate
 * builds the toolbar, loads stored values into viewList, adds the mini player and download bars to
 * the footer hidden, starts the audio and download services, and binds to them. The overridden
 * connection and broadcast callbacks then decide when each bar is refreshed and shown. A failed
 * settings write shows an alert with an error code built from ACTIVITY_CODE. isNotificationEnabled
 * asks AppOpsManager, through reflection, whether the app may post notifications.
 */
package jp.co.calnera.discplus.activity.settings;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.enumerate.NotificationSettingKey;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

/**
 * viewList is a fixed-size list from Arrays.asList, and each item's index must equal its
 * NotificationSettingToggle id; NEWINFOMATION has id 0, so it is element 0. ACTIVITY_CODE "31"
 * prefixes every error code this screen builds.
 */
public class NotificationActivity extends AppBaseActivity {

    /** DEBUG TAG */
    private static final String TAG = "NotificationActivity";

    /** 画面コード */
    private static final String ACTIVITY_CODE = "31";
    /** ユーザーサービス */
    private UserService userService = new UserService();

    /** ビューリスト */
    private List<NotificationSettingItem> viewList = Arrays.asList(
            new NotificationSettingItem(R.string.setting_notification_label
                    , NotificationSettingToggle.NEWINFOMATION)
    );

    /**
     * onCreate
     *
     * @param savedInstanceState savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the base class's ACTIVITY_CODE is set after super.onCreate, the
        // layout must be set before setHeadrNav and setListView look up views, and miniPlayer is
        // inflated before initializeMiniPlayer prepares it.
        super.onCreate(savedInstanceState);
        // 画面コードを設定
        super.ACTIVITY_CODE = ACTIVITY_CODE;
        // 画面を設定
        setContentView(R.layout.activity_setting_notification);
        // 画面を縦向きに設定（タブレットは設定しない）
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            // Portrait is locked only when DeviceUtil.isSw600dp returns false; devices it reports
            // as 600dp wide keep free rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // ボタンを設定
        setHeadrNav();
        // ListViewを設定
        setListView();

        // ミニ再生画面を設定
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);

        // ミニダウンロード画面を設定
        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        // Both bars were inflated with a null parent, so they are attached here; the player goes
        // in first and the download bar second, which sets their stacking order in the footer.
        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        //ボードの再生画面を非表示にします
        miniPlayer.setVisibility(View.GONE);
        //ダウンロードバーを非表示にします
        miniDownload.setVisibility(View.GONE);

        // ミューックプレイヤーサービスを開始します
        startService(new Intent(this, AudioPlayerService.class));
        // ダウンロードサービスを開始します
        startService(new Intent(this, DownloadFileService.class));
        // Binding comes after both services are started and both bars exist, because
        // _onServiceConnected and _onDownloadServiceConnected change miniPlayer and miniDownload.
        doBindService();
    }

    /**
     * 通知設定を更新
     *
     * @param toggleName toggleName
     * @param updateVal  updateVal
     */
    private void changeToggle(String toggleName, int updateVal) {
        // カテゴリコード
        String categoryCode = NotificationSettingKey.getCategoryCode();
        // toggleName is the enum name of the switched setting and updateVal is 1 for on or 0 for
        // off; the category code from NotificationSettingKey picks the settings group the update
        // applies to.
        try {
            // カテゴリコードに紐づく設定をDBで更新
            userService.updateWithKey(categoryCode, toggleName, updateVal);
        } catch (DPException ex) {
            // 例外を表示
            ex.printStackTrace();
            // エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "02", "103");
            // On DPException the code is built from "31", "02" and "103", and the message shown is
            // looked up under "999" with that code.
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);

            // アラートを表示
            AlertUtil.showAlert(this, oAlert);
        }
    }

    /**
     * ヘッダー設定
     */
    public void setHeadrNav() {
        // ツールバー
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        // タイトルを非表示
        toolbar.setTitle("");
        // The toolbar's own title is cleared so only the toolbar_title TextView shows a heading.
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        // タイトル
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getTextString(R.string.settings_notification_detail_title_label));
        // Size, colour and font family are read as strings through getTextString, so those
        // resources must hold text that Float.valueOf and Color.parseColor accept, or these calls
        // throw.
        mTitle.setTextSize(Float.valueOf(getTextString(R.string.notification_detail_title_size)));
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.notification_detail_title_color)));
        mTitle.setTypeface(Typeface.create(getTextString(R.string.notification_detail_title_family), Typeface.BOLD));

        // The toolbar must be installed as the action bar before getSupportActionBar is used, or
        // that call has nothing to configure.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The back arrow only closes this screen with finish().
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 画面を閉じる
                finish();
            }
        });
    }

    /**
     * リストビュー設定
     */
    private void setListView() {
        // 設定リストビュー
        ListView listView = (ListView) findViewById(R.id.settingNotificationListView);
        // 設定リストを取得
        List<DBSettingModel> list = userService.getNotificationSettingList();

        // Each stored row whose key equals NEWINFOMATION's string sets element 0's flag: value "1"
        // gives on, and any other value, null included, gives off. Rows with other keys are
        // skipped, and a later matching row overwrites an earlier one. If no row matches, the item
        // keeps its default of true.
        for (DBSettingModel row : list) {
            // ONならtrue
            boolean enabled = "1".equals(row.getValue());
            // 新着情報の項目なら設定
            String key = row.getKey();
            if (NotificationSettingKey.NEWINFOMATION.toString().equals(key)) {
                viewList.get(NotificationSettingToggle.NEWINFOMATION.getId()).setToggleSwitchFlag(enabled);
            }
        }

        // アダプター
        NotificationSettingItemAdapter adapter = new NotificationSettingItemAdapter(this, 0, viewList);
        // The resource id passed is 0 because getView inflates its own row layout.
        listView.setAdapter(adapter);
    }

    /**
     * 一時停止
     */
    @Override
    public void onPause() {
        // Pausing unbinds the services, calls stopTimer and hides the download bar; the player bar
        // keeps its last visibility.
        Log.w(TAG, "onPause");
        super.onPause();
        doUnbindService();
        stopTimer();
        //ダウンロードバーを非表示にします
        miniDownload.setVisibility(View.GONE);

    }

    /**
     * The player bar's content is refreshed on every broadcast, but it is shown only when
     * BROADCAST_MUSIC_PLAYER_IS_VISIBLE is true; a missing extra counts as false and hides it.
     */
    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // ミニ再生画面を更新する
        updateMiniPlayerView(miniPlayer);
        // ミニ再生画面の表示フラグを取得
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        // 再生画面を表示します
        if (isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }

    }

    /**
     * The bar is updated from the intent and shown only when both DOWNLOAD_BAR_VISIBLE and
     * isVisibleDownloading() are true; otherwise it is hidden and not updated.
     */
    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {
        // ダウンロードバーの表示フラグを取得
        boolean isMiniVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // ダウンロードバーを表示します
        if (isMiniVisible && isVisibleDownloading()) {
            // ミニダウンロード画面を更新する
            updateMiniDownloadView(intent, miniDownload, this);

            // ミニダウンロード画面を表示します
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            // ミニダウンロード画面を非表示
            miniDownload.setVisibility(View.GONE);
        }

    }

    /**
     * After completeNotification handles the finished download, the bar is hidden and
     * setNotSleepDuringDownload is called.
     */
    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {
        //サウンド,バイブ,ダイアログ,トースト表示.
        completeNotification(intent);
        // ダウンロードバーを非表示にします
        miniDownload.setVisibility(View.GONE);
        setNotSleepDuringDownload();
    }

    /**
     * Same visibility test as receivedDownloadProgress, but the bar is reset with
     * initializeMiniDownload instead of being updated from the intent's data.
     */
    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        // ダウンロードバーの表示フラグを取得
        boolean isVisibleDownloadBar = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // ダウンロードバーを表示します
        if (isVisibleDownloadBar && isVisibleDownloading()) {
            // ミニダウンロード画面を初期化する
            initializeMiniDownload(miniDownload, this);

            // ミニダウンロード画面を表示します
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            // ミニダウンロード画面を非表示
            miniDownload.setVisibility(View.GONE);
        }

    }

    /**
     * The alert is raised with this activity, not the broadcast's context, so it can be shown on
     * this screen.
     */
    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        // ダウンロード時の異常を通知
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        //共通お知らせ受信時の処理
        showNotificationAlert(this, intent);
    }

    /**
     * Empty: this screen does nothing on this polling hook.
     */
    @Override
    protected void _polling2Service() {
    }

    /**
     * When the audio service connects, the player bar is refreshed and shown only if the service
     * reports an available playlist.
     */
    @Override
    protected void _onServiceConnected() {
        // 再生リストが有効化を確認する
        boolean isPlayListEnabeld = mAudioPlayerService.isPlaylistAvailable();
        // 再生画面を表示します
        if (isPlayListEnabeld) {
            // ミニ再生画面を更新する
            updateMiniPlayerView(miniPlayer);
            // ミニ再生画面を表示します
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            // ミニ再生画面を非表示
            miniPlayer.setVisibility(View.GONE);
        }

    }

    /**
     * Only for a logged-in user whose settings allow the download bar is the bar initialised, and
     * it stays hidden; later download broadcasts decide when it appears.
     */
    @Override
    protected void _onDownloadServiceConnected() {
        //ログインしているかを確認する
        if (CurrentUserHelper.getInstance().isLogin()) {
            //ユーザーサービスを作成します。
            UserService oUserService = new UserService();
            //ダウンロードバーが表示されるかを確認する
            boolean isDisplayMiniPlayer = oUserService.isDisplayDownloadBar();
            if (isDisplayMiniPlayer) {
                //バーを表示されるする為に初期処理をします
                initializeMiniDownload(miniDownload, this);
                //ダウンロードバーを非表示にします
                miniDownload.setVisibility(View.GONE);
            }
        }
    }


    /**
     * 通知の設定を確認
     */
    public boolean isNotificationEnabled(Context context) {
        // The result is true only when checkOpNoThrow returns MODE_ALLOWED for this app's uid and
        // package; any caught reflection failure shows an alert and returns false.
        AppOpsManager mAppOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        ApplicationInfo appInfo = context.getApplicationInfo();
        String pkg = context.getApplicationContext().getPackageName();
        int uid = appInfo.uid;
        Class<?> appOpsClass = null;

        try {
            // Class.forName on AppOpsManager's own name resolves that same class, from which the
            // method and field are then looked up.
            appOpsClass = Class.forName(AppOpsManager.class.getName());
            Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
            // OP_POST_NOTIFICATION is read by name because it is not called directly.
            Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

            // The field is static, so Field.get ignores the object passed and returns the op
            // number.
            int value = (Integer) opPostNotificationValue.get(Integer.class);

            // invoke returns a boxed Integer, which is unboxed here before being compared with
            // MODE_ALLOWED.
            return ((Integer) checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

        } catch (ClassNotFoundException e) {
            // Each reflection failure gets its own detail code under group "01": ClassNotFound
            // 007, NoSuchMethod 008, NoSuchField 009, InvocationTarget 010, IllegalAccess 011.
            // Each shows an alert and then falls through to return false.
            e.printStackTrace();
            //エラー処理
            //エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", "007");
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            // アラートを表示
            AlertUtil.showAlert(this, oAlert);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            //エラー処理
            //エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", "008");
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            // アラートを表示
            AlertUtil.showAlert(this, oAlert);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            //エラー処理
            //エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", "009");
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            // アラートを表示
            AlertUtil.showAlert(this, oAlert);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            //エラー処理
            //エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", "010");
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            // アラートを表示
            AlertUtil.showAlert(this, oAlert);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            //エラー処理
            //エラーコードを設定
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", "011");
            String message = ErrorMessageManager.getMessage("999", errorCode);
            AlertEntity oAlert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            // アラートを表示
            AlertUtil.showAlert(this, oAlert);
        }
        // Reached only after one of the caught exceptions; other runtime exceptions, such as a
        // failed cast, propagate to the caller.
        return false;
    }

    /**
     * アダプター
     */
    public class NotificationSettingItemAdapter extends ArrayAdapter<NotificationSettingItem> {
        /** レイアウトインフレイター */
        private LayoutInflater layoutInflater;

        /**
         * Constructor
         *
         * @param c Context
         * @param id int
         * @param items List<NotificationSettingItem>
         */
        public NotificationSettingItemAdapter(Context c, int id, List<NotificationSettingItem> items) {
            // ArrayAdapter keeps the given list, so getItem returns the same
            // NotificationSettingItem objects held in viewList, and flag changes made in the
            // listener show up there.
            super(c, id, items);
            this.layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /*
         * (非 Javadoc)
         *
         * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated without being attached,
            // because ListView attaches the returned view itself.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.setting_notification_list_item, parent, false);
            }

            // 設定リスト項目
            NotificationSettingItem item = (NotificationSettingItem) getItem(position);
            // 設定テキスト
            TextView textView = (TextView) convertView.findViewById(R.id.setting_notification_text);
            // The title comes from the item's string id; size, colour and family follow the same
            // parsing rules as the header title.
            textView.setText(getTextString(item.getTitleId()));
            textView.setTextSize(Float.valueOf(getTextString(R.string.notification_size)));
            textView.setTextColor(Color.parseColor(getTextString(R.color.notification_color)));
            textView.setTypeface(Typeface.create(getTextString(R.string.notification_family), Typeface.BOLD));
            // 設定トグル
            Switch toggle = (Switch) convertView.findViewById(R.id.setting_notification_toggle);
            // トグル状態を設定
            toggle.setOnCheckedChangeListener(null);
            // The previous listener was removed just before this, so setting the checked state on
            // a recycled row does not fire the old listener and write a setting to storage.
            toggle.setChecked(item.getToggleSwitchFlag());
            // Positionをトグルにセット
            toggle.setTag(Integer.valueOf(position));
            // トグルリスナ
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // The position is read from the switch's tag, which getView rewrites on each bind,
                // so it names the row the switch currently shows.
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // positon
                    int position = (Integer) buttonView.getTag();
                    // トグル名
                    String toggleName = "";

                    // 機能
                    if (position == NotificationSettingToggle.NEWINFOMATION.getId()) {
                        // Position 0 maps to the NEWINFOMATION key name; for any other position
                        // toggleName stays empty.
                        toggleName = NotificationSettingKey.NEWINFOMATION.name();
                    }
                    // The item's flag is updated before the write, so when the row is bound again,
                    // the switch keeps the state the user chose.
                    getItem(position).setToggleSwitchFlag(isChecked);
                    // トグルを更新
                    if (isChecked) {
                        // Writes 1 for on and 0 for off. The viewList flag is updated above.
                        changeToggle(toggleName, IsToggleStatus.ON.getId());
                    } else {
                        changeToggle(toggleName, IsToggleStatus.OFF.getId());
                    }
                }
            });
            // The row view is returned whether it was recycled or newly inflated.
            return convertView;
        }
    }

    /**
     * 設定リスト項目
     */
    class NotificationSettingItem {
        /** 設定タイトルId */
        private int titleId;
        /** トグル */
        private NotificationSettingToggle toggle;
        /** トグル状態 */
        private boolean toggleSwitchFlag = true;

        /**
         * Constructor
         *
         * @param titleId  int
         * @param toggle   NotificationSettingToggle
         */
        public NotificationSettingItem(int titleId, NotificationSettingToggle toggle) {
            // toggleSwitchFlag is not set here and starts as true, so the switch shows on until
            // setListView finds a stored row.
            this.titleId = titleId;
            this.toggle = toggle;
        }

        /**
         * トグル状態を設定
         *
         * @param toggleSwitchFlag boolean
         */
        private void setToggleSwitchFlag(boolean toggleSwitchFlag) {
            // Although private, the outer activity and the adapter can call this because all three
            // are nested in the same top-level class.
            this.toggleSwitchFlag = toggleSwitchFlag;
        }

        /**
         * タイトルを取得
         *
         * @return titleId
         */
        public int getTitleId() {
            return titleId;
        }

        /**
         * トグルを取得
         *
         * @return toggle
         */
        public NotificationSettingToggle getToggle() {
            return toggle;
        }

        /**
         * トグル状態を取得
         *
         * @return toggleSwitchFlag
         */
        public boolean getToggleSwitchFlag() {
            return toggleSwitchFlag;
        }
    }

    /**
     * トグルステータス
     */
    public enum IsToggleStatus {
        /** オフ */
        OFF(0)
        /** オン */
        , ON(1);

        /** 設定Id */
        private int id;

        /**
         * Constructor
         *
         * @param id int
         */
        private IsToggleStatus(int id) {
            // OFF is 0 and ON is 1, matching setListView, which treats only a stored "1" as on.
            this.id = id;
        }

        /**
         * Idを取得
         *
         * @return id
         */
        public int getId() {
            return id;
        }
    }

    /**
     * 設定トグル設定
     */
    public enum NotificationSettingToggle {
        /** 設定画面の機能 */
        NEWINFOMATION(0);

        /** 設定Id */
        private int id;

        /**
         * Constructor
         *
         * @param id int
         */
        private NotificationSettingToggle(int id) {
            // The id is also the item's index in viewList and its adapter position, so a new
            // constant needs an id equal to where its item sits in viewList.
            this.id = id;
        }

        /**
         * Idを取得
         *
         * @return id
         */
        public int getId() {
            return id;
        }
    }
}
