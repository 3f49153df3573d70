/*
 * Shows a list of notices in a screen that has a toolbar, a footer mini player bar and a mini
 * download bar. Each resume requests the notice list from the API helper: for a logged-in user the
 * result is merged into a local store, the badge is reloaded and the stored records (with their
 * read flags) are shown, otherwise the API entries are shown as already read. An inner
 * ArrayAdapter draws the rows, and tapping one opens WebViewActivity with that notice's URL, title
 * and id. The received* handlers and the service-connection hooks only toggle and refresh the two
 * footer bars, whose services are started and bound in onCreate and unbound in onPause.
 */
package jp.co.calnera.discplus.activity.info;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.activity.WebViewActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;
import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.InformationListHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.InformationListCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class InfomationActivity extends AppBaseActivity {

    private static final String TAG = "InfomationActivity";

    /**
     * Copied into the inherited field in onCreate, and used here as the first part of every error
     * code built for an alert.
     */
    private static final String ACTIVITY_CODE = "08";

    /**
     * Singleton captured when the activity is constructed; getInformationList uses it to pick the
     * logged-in branch and to get the user id for the local store.
     */
    private CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The inherited field is overwritten only after super.onCreate has returned, so anything
        // the base onCreate does with it still sees the earlier value.
        super.ACTIVITY_CODE = ACTIVITY_CODE;

        setContentView(R.layout.activity_infomation);

        // スマートフォン時（サイズ未指定時）は縦向きに固定する
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            // Phones are locked to portrait; devices that pass the sw600dp check keep free
            // rotation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setHeadrNav();

        // Inflated with no parent so it can be initialized first and then appended to the footer
        // below.
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);

        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        LinearLayout footer = (LinearLayout)findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        // Both bars start hidden; the service-connection hooks, the broadcasts and onStart decide
        // later whether to show them.
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        // Starting the services, not just binding, keeps them running independently of this
        // activity's binding, which onPause drops.
        startService(new Intent(this, AudioPlayerService.class));
        startService(new Intent(this, DownloadFileService.class));
        doBindService();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-evaluated on each start because onPause always hides the download bar.
        if (isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {

        updateMiniPlayerView(miniPlayer);

        // The extra defaults to false, so an intent without it hides the player; the view is
        // refreshed first either way.
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if(isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        }else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    public void receivedDownloadProgress(Context context, Intent intent) {

        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // Shown only when the intent flag and isVisibleDownloading are both true; if either is
        // false the bar is hidden.
        if (isVisible && isVisibleDownloading()) {
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);

        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    public void receivedDownloadComplete(Context context, Intent intent) {

        // On completion the notification is handled, the bar is hidden and
        // setNotSleepDuringDownload is called, regardless of intent extras.
        completeNotification(intent);

        miniDownload.setVisibility(View.GONE);
        setNotSleepDuringDownload();

    }

    public void receivedDownloadReload(Context context, Intent intent) {

        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if (isVisible && isVisibleDownloading()) {
            // Unlike a progress broadcast, a reload rebuilds the bar through
            // initializeMiniDownload instead of updating it from the intent.
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }

    }

    public void receivedDownloadAlert(Context context, Intent intent) {

        receivedAlert(this, intent);

    }

    public void receivedNotificationAlert(Context context, Intent intent) {

        showNotificationAlert(this, intent);

    }

    @Override
    protected void _polling2Service() {}

    @Override
    protected void onResume() {
        super.onResume();
        // The list is fetched again on every resume, so coming back from a notice page rebuilds it
        // from fresh data.
        setListView();
    }

    @Override
    protected void _onServiceConnected() {
        // プレイリストが存在する場合表示する
        boolean isVisible = mAudioPlayerService.isPlaylistAvailable();
        // The player bar appears only when the bound service reports a playlist, and its view is
        // updated before it becomes visible.
        if (isVisible) {
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected() {

        if (CurrentUserHelper.getInstance().isLogin()) {

            UserService userService = new UserService();

            if (userService.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, this);
                // Initialized for logged-in users whose setting allows the bar, but left hidden;
                // onStart and the download broadcasts make it visible.
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    public void onPause() {

        Log.w(TAG, "onPause");
        super.onPause();

        // Unbinding, stopping the timer and hiding the download bar all happen on every pause.
        doUnbindService();
        stopTimer();
        miniDownload.setVisibility(View.GONE);

    }

    public void setHeadrNav() {
        //ツールバーをアクションバーとする
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        // The built-in title is blanked so only the custom TextView below shows a title.
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_down_arrow);

        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(getTextString(R.string.information_title_label));
        // Size, colour and font family come from resources as strings; non-numeric size text makes
        // Float.valueOf throw NumberFormatException and a badly formatted colour makes
        // Color.parseColor throw IllegalArgumentException.
        mTitle.setTextSize(Float.valueOf(getTextString(R.string.information_title_size)));
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.information_title_color)));
        mTitle.setTypeface(Typeface.create(getTextString(R.string.information_title_family), Typeface.BOLD));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The navigation icon (a down arrow) simply finishes this activity.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setListView() {

        Map<String,String> params = new HashMap<String,String>();
        // Both keys are sent with null values, so the helper receives count and page without any
        // value.
        params.put("count", null);
        params.put("page", null);

        // Completion hands the notices to getInformationList, which posts its UI work through
        // runOnUiThread, so the list is drawn on the main thread whatever thread the callback runs
        // on.
        InformationListHelper.informationList(
                params,
                new InformationListCallbacks() {

                    @Override
                    public void informationListCompleted(APIInformationListEntity apiInformationListEntity) {
                        getInformationList(apiInformationListEntity.getNotices());
                    }

                    @Override
                    public void informationListFailed(String execErrorCd, String execErrorCode) {

                        // エラーコード作成
                        String errorCode = ErrorMessageManager.getMessageErrorCode(
                                ACTIVITY_CODE,
                                "01",
                                execErrorCode
                        );

                        // The code combines ACTIVITY_CODE, the step "01" and the API's code, e.g.
                        // "08", "01" and the returned code, and the message is looked up with the
                        // API's other code.
                        String msg = ErrorMessageManager.getMessage(execErrorCd, errorCode);

                        AlertEntity alertEntity = new AlertEntity(
                                getResources().getString(R.string.alert_window_title),
                                msg);

                        AlertUtil.showAlert(InfomationActivity.this, alertEntity);

                    }
                }
        );
    }

    private void getInformationList(List<ApIInformationEntity> apiInformationList) {

        // Final so the Runnable at the end can capture it; it stays empty, or partly filled, if
        // the logged-in branch throws.
        final List<InformationItem> viewList = new ArrayList<InformationItem>();

        if (currentUserHelper.isLogin()) {
            try {
                // idに対応するuser_idを取得
                InformationService service = new InformationService( currentUserHelper.getAppUserId() );
                // Order matters: API notices are merged first, the badge is recomputed next, and
                // only then is the store read back, so rows reflect merged data and stored read
                // flags.
                service.updateInformation(apiInformationList);
                service.reloadBadge(getApplicationContext());
                List<DBNotificationModel> localInformationList = service.getInformation();

                // Each stored record becomes one row carrying its own read flag.
                for (int i = 0; i < localInformationList.size(); i++) {
                    viewList.add(
                            new InformationItem(
                                    localInformationList.get(i).getId(),
                                    localInformationList.get(i).getReleaseDate(),
                                    localInformationList.get(i).getTitle(),
                                    localInformationList.get(i).isRead(),
                                    localInformationList.get(i).getUrl()
                            ));
                }
            } catch (DPException e) {
                // A DPException yields code "170" and any other exception "171", both under step
                // "02" with the fixed "999" lookup; whatever rows were built are still displayed
                // afterwards.
                e.printStackTrace();
                String errorCode = ErrorMessageManager.getMessageErrorCode(
                        ACTIVITY_CODE,
                        "02",
                        "170"
                );

                String msg = ErrorMessageManager.getMessage("999", errorCode);

                AlertEntity alertEntity = new AlertEntity(
                        getResources().getString(R.string.alert_window_title),
                        msg);

                AlertUtil.showAlert(InfomationActivity.this, alertEntity);
            } catch (Exception e) {
                e.printStackTrace();
                // エラーコード作成
                String errorCode = ErrorMessageManager.getMessageErrorCode(
                        ACTIVITY_CODE,
                        "02",
                        "171"
                );

                String msg = ErrorMessageManager.getMessage("999", errorCode);

                AlertEntity alertEntity = new AlertEntity(
                        getResources().getString(R.string.alert_window_title),
                        msg);

                AlertUtil.showAlert(InfomationActivity.this, alertEntity);
            }
        } else {
            // Without a login there is no local read state, so every row is marked read and no NEW
            // badge appears.
            for (int i = 0; i < apiInformationList.size(); i++) {
                viewList.add(
                        new InformationItem(
                                apiInformationList.get(i).getId(),
                                apiInformationList.get(i).getReleaseDate(),
                                apiInformationList.get(i).getTitle(),
                                true,
                                apiInformationList.get(i).getUrl()
                        ));
            }
        }

        // Drawing is posted to the main thread because this method can run from the API callback.
        runOnUiThread(new Runnable() {
            public void run() {
                setViewList(viewList);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void setViewList(List viewList) {
        // Resource id 0 is passed because getView is overridden and never uses the ArrayAdapter's
        // default row layout.
        final InformationItemAdapter adapter = new InformationItemAdapter(InfomationActivity.this, 0, viewList);

        ListView listView = (ListView) findViewById(R.id.informationListView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                InformationItem item = (InformationItem) adapter.getItem(position);

                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("URL", item.getUrl());
                intent.putExtra("TITLE", item.getTitle());
                // TITLE_ID is a string resource id (an int), and PAGE_TYPE is the fixed value 1
                // for notices.
                intent.putExtra("TITLE_ID", R.string.information_title_label);
                intent.putExtra("NOTICE_ID", item.getId());
                intent.putExtra("PAGE_TYPE", 1);
                startActivity(intent);
            }
        });
    }

    public class InformationItemAdapter extends ArrayAdapter<InformationItem> {

        private LayoutInflater layoutInflater;

        /**
         * Titles longer than this many characters are cut in getView.
         */
        private int TITLE_CHAR_LENGTH = 13;

        public InformationItemAdapter(Context c, int id, List<InformationItem> objects) {
            super(c, id, objects);
            layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // getViewメソッドは、1行毎のViewを作るために、Adapterが記憶している回数分呼び出される
        public View getView(int position, View convertView, ViewGroup parent) {

            // 1行分のViewを作成
            // ListViewのデータのインフレート
            if(convertView == null) {
                // Rows are recycled, so every field below is set on each call, including clearing
                // the NEW badge.
                convertView = layoutInflater.inflate(R.layout.information_list_item, parent, false);
            }

            // 特定row(position)のデータを得る
            InformationItem item = (InformationItem)getItem(position);

            // 日付の表示設定
            TextView dateTextView = (TextView) convertView.findViewById(R.id.information_list_date);
            dateTextView.setText(item.getReleaseDate());
            dateTextView.setTextSize(Float.valueOf(getTextString(R.string.information_list_date_size)));
            dateTextView.setTextColor(Color.parseColor(getTextString(R.color.information_list_date_color)));
            dateTextView.setTypeface(Typeface.create(getTextString(R.string.information_list_date_family), Typeface.NORMAL));

            TextView newTextView = (TextView) convertView.findViewById(R.id.information_list_icon_new);
            // The else branch clears both text and background because a recycled row may still
            // show a previous NEW badge.
            if(item.isNew()) {
                newTextView.setText(getString(R.string.information_icon_new));
                newTextView.setBackground(getDrawableResource(R.drawable.ic_information_new));
            } else {
                newTextView.setText("");
                newTextView.setBackground(null);
            }

            // タイトルの表示設定
            String title = item.getTitle();

            // For a 20-character title the first 13 characters are kept and "..." appended, giving
            // 16; titles of 13 or fewer are shown whole, and a null title throws
            // NullPointerException here.
            if( title.length() > TITLE_CHAR_LENGTH ) {
                title = title.substring(0, TITLE_CHAR_LENGTH);
                title = title + "...";
            }
            TextView titleTextView = (TextView) convertView.findViewById(R.id.information_list_title);
            titleTextView.setText(title);
            titleTextView.setTextSize(Float.valueOf(getTextString(R.string.information_list_title_size)));
            titleTextView.setTextColor(Color.parseColor(getTextString(R.color.information_list_title_color)));
            titleTextView.setTypeface(Typeface.create(getTextString(R.string.information_list_title_family), Typeface.NORMAL));

            // イメージの表示設定
            ImageView imageView = (ImageView) convertView.findViewById(R.id.information_list_icon);
            // Every row gets the same right-arrow icon.
            imageView.setImageDrawable(getDrawableResource(R.drawable.ic_right_arrow));

            return convertView;
        }
    }

    /**
     * Holds one row's data, built either from a stored record or an API entry; fields are set only
     * in the constructor.
     */
    class InformationItem {
        private int id;
        private String title;
        private String releaseDate;
        private boolean alreadyRead;
        private String url;

        public InformationItem(int _id, String _releaseDate, String _title, boolean _alreadyRead, String _url) {
            this.id = _id;
            this.releaseDate = _releaseDate;
            this.title = _title;
            this.alreadyRead = _alreadyRead;
            this.url = _url;
        }

        public int getId(){
            return id;
        }

        public String getTitle(){
            return title;
        }

        public String getReleaseDate(){
            return releaseDate;
        }

        public boolean getAlreadyRead(){
            return alreadyRead;
        }

        /**
         * The inverse of the read flag; getView shows the NEW badge when this is true.
         */
        public boolean isNew(){
            return !alreadyRead;
        }

        public String getUrl() { return url;}
    }



}
