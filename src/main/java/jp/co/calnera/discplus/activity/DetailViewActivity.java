/*
 * Shows the detail screen of one package, chosen by the "packageId" intent extra: title,
 * description, artwork, and an expandable list whose first groups are auditions and whose
 * remaining groups are contents with track children. onStart renders any copy of the package found
 * in the local database for a logged-in user, then re-syncs it from the web API. With no local
 * copy it asks the API directly, and on certain error codes falls back to an unpurchased-package
 * request. The fields data, hasSerial, auditionsCount and contentsCount are shared by loading,
 * rendering and the list adapter. Download and delete actions run checks, confirm in a dialog,
 * then update the database and reload.
 */
package jp.co.calnera.discplus.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarerix.widgets.AnimatedExpandableListView;
import com.quarerix.widgets.ExpandableListCallback;
import com.raizlabs.android.dbflow.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.NonScrollExpandableListView;
import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.player.MusicPlayerActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.MessageManager;
import jp.co.calnera.discpluslib.dao.ContentsDao;
import jp.co.calnera.discpluslib.entity.AlertActionChildEntity;
import jp.co.calnera.discpluslib.entity.AlertActionEntity;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.api.APIAuditionEntity;
import jp.co.calnera.discpluslib.entity.api.APIContentEntity;
import jp.co.calnera.discpluslib.entity.api.APIDownloadCountEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageItemEntity;
import jp.co.calnera.discpluslib.entity.api.APIPackageListEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.CDContentInfoEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.CDTrackInfoEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailAPIEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailDBEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.ContentsDetailEntity;
import jp.co.calnera.discpluslib.entity.detailcontents.PublicAudition;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.DirectoryManager;
import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.ProgressDialogHelper;
import jp.co.calnera.discpluslib.helper.api.DownloadHelper;
import jp.co.calnera.discpluslib.helper.api.NewPackageHelper;
import jp.co.calnera.discpluslib.helper.api.UserPackageHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.DownloadCountCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageCallbacks;
import jp.co.calnera.discpluslib.helper.api.callbacks.PackageListCallbacks;
import jp.co.calnera.discpluslib.helper.enumerate.ContentType;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.DownloadService;
import jp.co.calnera.discpluslib.service.PackageService;
import jp.co.calnera.discpluslib.service.UserContentsService;
import jp.co.calnera.discpluslib.utilities.ActivityManagerUtil;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.GraphicUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

/**
 * コンテンツ詳細画面
 *
 */
public class DetailViewActivity extends AppBaseActivity {

    private final static String TAG = "DetailViewActivity";

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; onStart uses it to defer the background web pull until after the first render has
     * been queued.
     */
    private Handler handler = new Handler();

    /**
     * 説明文の表示行数
     */
    private int showMaxLines;

    /**
     * 選択されたコンテンツが購入されている場合の行数
     */
    private final int mylistColumnNum = 8;

    /**
     * 未購入の場合の行数
     */
    private final int newListColumnNum = 18;

    /**
     * First segment of most error codes built by ErrorMessageManager.getMessageErrorCode here. The
     * second segment names the failing operation ("01" web API load, "03" group click, "05"
     * delete, "08" download checks and so on), and the third carries the cause.
     */
    private static final String CTR_CODE = "06";

    /**
     * Keys of the errorInfo map that the download checks fill and alertBeforeDownload reads to
     * build its alert. Each check writes both keys, so the last failing check's message wins.
     */
    private static final String ERR_MSG_PARAM_TITLE = "title";
    private static final String ERR_MSG_PARAM_MESSAGE = "message";


    /**
     * Package id from the intent, re-read on every onStart and 0 when the extra is missing. It
     * keys the database lookup, the "id" parameter of both package API calls, the package-list
     * match and download registration.
     */
    private int id = 0;
    /**
     * Package being shown: a ContentsDetailDBEntity when loaded from the database, or a
     * ContentsDetailAPIEntity built from the unpurchased-package response. It stays null until the
     * first load succeeds, and the rendering methods read it without a null check.
     */
    private ContentsDetailEntity data;
    /**
     * Cached by refreshViewData from data. The list treats group positions below auditionsCount as
     * auditions and the next contentsCount positions as contents, so contents are indexed by
     * groupPosition minus auditionsCount.
     */
    private int auditionsCount = 0;
    private int contentsCount = 0;
    /**
     * True when the database holds the package for the logged-in user or the user-package API call
     * succeeds. False when that call fails or a logged-in lookup finds nothing. It decides the
     * description line limit, the option menu and the jacket download button.
     */
    private boolean hasSerial = false;

    /**
     * Shared singleton consulted for login state, for the app user id used in every user-scoped
     * query, and for the user number.
     */
    private CurrentUserHelper currentUserHelper = CurrentUserHelper.getInstance();

    private ProgressDialogHelper progressDialogInstance = ProgressDialogHelper.getInstance();

    private ProgressBar spinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ACTIVITY_CODE is set to the same value as CTR_CODE; downloadMusicContent and the
        // download-count failure path build their error codes from it instead of CTR_CODE.
        ACTIVITY_CODE = "06";

        LinearLayout footer;

        // On sw600dp devices the detail sits in a centered 580dp panel over a background that
        // closes the screen when tapped; phones use a full-screen layout. The footer container
        // differs per layout, so it is looked up inside each branch.
        if(DeviceUtil.isSw600dp(this)) {
            setContentView(R.layout.activity_detail_view_tablet);

            RelativeLayout bgLayout = (RelativeLayout) findViewById(R.id.detail_background);
            bgLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 背景タップで閉じる
                    finish();
                }
            });


            LinearLayout baseLayout = (LinearLayout) findViewById(R.id.detail_base);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)baseLayout.getLayoutParams();

            WindowManager wm = getWindowManager();
            Display disp = wm.getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);

            // Margins center the 580dp panel in the display. For example, a 1600×2560px display
            // with a density factor of 2 gives a 1160px panel, so the left margin is (1600 − 1160)
            // × 0.5 = 220px and the top margin is (2560 − 1160) × 0.5 = 700px. refreshViewData
            // later recomputes the top margin from the real panel height.
            int marginLeft = (int) ((size.x - 580 * DeviceUtil.getDP(this)) * 0.5f);
            int marginTop = (int) ((size.y - 580 * DeviceUtil.getDP(this)) * 0.5f);


            params.setMargins(marginLeft, marginTop, 0, 0);
            baseLayout.setLayoutParams(params);

            footer = (LinearLayout) findViewById(R.id.tablet_footer_bar);
        }else{
            setContentView(R.layout.activity_detail_view);
            // フッター
            footer = (LinearLayout) findViewById(R.id.footer_bar);
        }

        // Phones are locked to portrait. Tablets may rotate, and refreshViewData resizes the panel
        // to the current orientation after each layout pass.
        if(!DeviceUtil.isSw600dp(getApplicationContext())) {
            // スマホ版縦固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The toolbar is set up before any data exists; its title text stays empty until
        // setHeaderTitle runs inside setDetailInfo.
        setHeaderNav();
        // Called while data is still null, so this first adapter has zero groups. Its role here is
        // to attach the footer view once; setListView later swaps in an adapter built from loaded
        // data.
        addContentsFooter();

        // フッター
        miniPlayer = this.getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        // The mini player and download bars are inflated once and kept in inherited fields, which
        // the broadcast handlers and service callbacks then show, hide and refresh.
        initializeMiniPlayer(miniPlayer, this);

        miniDownload = this.getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        // Both bars start hidden; only a broadcast or a service-connected callback makes them
        // visible.
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        // 音楽サービス開始
        startService(new Intent(DetailViewActivity.this, AudioPlayerService.class));

        // ダウンロードサービスを開始
        startService(new Intent(DetailViewActivity.this, DownloadFileService.class));
        // Binding supplies mAudioPlayerService and mDownloadService, which deletion and download
        // registration use. onPause unbinds, so onStart starts and binds both services again.
        doBindService();
    }


    /**
     * 既にアクティビティが起動されている時に同じアクティビティが起動された場合、
     * onNewIntentで新しい値をセットする
     *
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets the next onStart read the new "packageId" and load the
        // other package.
        setIntent(intent);
    }


    @Override
    protected void receivedMusicPlayer(Context context, Intent intent){
        // フッター（ミニプレイヤー）
        updateMiniPlayerView(miniPlayer);

        // The mini player is refreshed before its visibility is decided; a missing extra counts as
        // false and hides the bar.
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if(isVisible){
            miniPlayer.setVisibility(View.VISIBLE);
        }else{
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void receivedDownloadProgress(Context context, Intent intent){
        // ダウンロード
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // Both the broadcast flag and isVisibleDownloading must agree before the bar is filled
        // from the intent and shown; otherwise the bar is hidden.
        if(isVisible && isVisibleDownloading()){
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        }else{
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * ダウンロードが終了したので取得したcontentIdのユーザコンテンツを
     * ダウンロード完了状態に更新し、画面を更新する
     *
     */
    @Override
    protected void receivedDownloadComplete(Context context, Intent intent){

        int contentId = intent.getIntExtra("contentId", 0);

        // An id of 0 means the extra was absent, and then nothing is updated, notified or hidden.
        if(contentId != 0) {

            // Looks up the content row to learn which package it belongs to, which the
            // user-content key for the completion update needs.
            ContentsDao dao = new ContentsDao();
            DBContentsModel model = new DBContentsModel();
            model.setId(contentId);
            model = dao.findOne(model);


            // The database update and screen reload run only while the app is in the foreground;
            // the notification, bar hiding and sleep handling below run either way.
            if (ActivityManagerUtil.isForeground(getApplicationContext())) { // activity がフォアグラウンドのとき

                UserContentsService service = new UserContentsService();
                try {
                    service.updateCompleteDownloaded(new DBUserContentsModel(model.getPackageId(), model.getId()));
                    // Reloading from the database picks up the new downloaded state. A null
                    // result, such as when no user is logged in, leaves the current data on
                    // screen.
                    ContentsDetailEntity contentsDetailEntity = searchPackageDaraFromDB();

                    if (contentsDetailEntity != null) {
                        data = contentsDetailEntity;
                        refreshViewData();
                    }
                } catch (DPException e) {
                    // Operation segment "06" marks a failure while recording completion; the cause
                    // comes from the exception's code.
                    String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "06", e.getErrorCode());

                    String errorMessage = ErrorMessageManager.getMessage("999", errorCode);
                    AlertEntity entity = new AlertEntity(getString(R.string.alert_window_title), errorMessage);
                    // The last argument is the dialog width: 580dp in pixels on sw600dp devices,
                    // matching the panel, and -1 on phones. Every alert and dialog in this
                    // activity follows this rule.
                    AlertUtil.showAlert(this, entity, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
                }
            }

            completeNotification(intent);

            miniDownload.setVisibility(View.GONE);
            setNotSleepDuringDownload(); // ダウンロード完了
        }
    }

    @Override
    protected void receivedDownloadReload(Context context, Intent intent){
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // Unlike receivedDownloadProgress, a reload rebuilds the bar with initializeMiniDownload
        // instead of updating it from the intent's values.
        if(isVisible && isVisibleDownloading()) {
            Log.d(TAG, "Reload miniDownload VISIBLE");
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        }else{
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
     * 表示データの読み込みはonStart()で行う
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read here rather than in onCreate, so that an intent delivered to onNewIntent takes
        // effect on the next start.
        id = getIntent().getIntExtra("packageId", 0);

        // onPause unbinds the services, so each start starts and binds them again; starting an
        // already running service does not create a second instance.
        startService(new Intent(DetailViewActivity.this, AudioPlayerService.class));

        // ダウンロードサービスを開始
        startService(new Intent(DetailViewActivity.this, DownloadFileService.class));
        doBindService();

        /**
         * 画面サイズ取得
         */
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        final int height = displaymetrics.heightPixels;
        // Full display size in pixels, used to make the loading area fill the screen while the
        // real content is hidden.
        final int width = displaymetrics.widthPixels;

        /**
         * 読み込み中は画面サイズのローディング領域を表示する
         */

        final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_container);
        final LinearLayout loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
        loadingContainer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        // The main area stays hidden until refreshViewData swaps it back in, and that swap happens
        // only while this exact hidden/visible pair is in place.
        mainContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);

        /**
         * まずデータベースに接続しデータを取得
         * その後WebAPIにアクセスして変更があるかチェック
         * 変更があればデータベース及び表示データを更新
         */
        ContentsDetailEntity contentsDetailEntity = searchPackageDaraFromDB();

        // Local data renders at once, and the web re-sync is posted to run after onStart returns,
        // with errors suppressed because something is already on screen. Without local data the
        // front pull is used, and its failures alert and then close the screen.
        if (contentsDetailEntity != null) {
            data = contentsDetailEntity;
            setDetailInfo();
            refreshViewData();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pullBackPackageDataFromWebAPI();
                }
            });
        } else {
            pullFrontPackageDataFromWebAPI();
        }
    }

    /**
     * onStop()では、画像を解放する。
     */
    @Override
    public void onStop() {
        // Releases Glide-loaded images when the screen is no longer visible; setDetailInfo loads
        // them again after the next start's reload.
        GraphicUtil.clearGlide(this);
        super.onStop();
    }

    /**
     * ミニプレイヤーのサービスに接続を解除する
     */
    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        /**
         * バインド解除
         */
        doUnbindService();

        // The services are unbound in onPause, not in onStop, which is why onStart must rebind;
        // stopTimer ends the inherited timer.
        stopTimer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void setHeaderTitle() {

        String title = "";

        // Requires data to be non-null; any package that is not a music package gets the movie
        // label.
        if (data.isMusicPackage()) {
            title = getString(R.string.detail_music_title_label);
        } else {
            title = getString(R.string.detail_movie_title_label);
        }

        //文字サイズの指定が行えない為、TextViewに値をセットする
        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText(title);
    }

    /**
     * ヘッダー領域に戻るボタンを実装する
     */
    public void setHeaderNav() {
        // The navigation icon closes the screen. The option menu is wired here once while
        // invisible; setDetailInfo shows it only when hasSerial is true.
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_down_arrow);
        setSupportActionBar(toolbar);
        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        mTitle.setText("");
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 戻るボタンの処理を記載
                finish();
            }
        });

        final ImageView optionMenu = (ImageView) findViewById(R.id.option_menu);
        optionMenu.setVisibility(View.INVISIBLE);

        optionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<AlertActionChildEntity> list = new ArrayList<>();
                // The data current at click time is captured, so the menu reflects the latest
                // reload.
                final ContentsDetailEntity contents = data;

                // Only database-backed data carries a download status, so for API-built data the
                // click does nothing.
                if (contents instanceof ContentsDetailDBEntity) {

                    String title = data.getTitle();

                    // Delete-all entry, styled red. Its callback opens a further confirmation in
                    // deleteAllDownloadedFile for every content id of the package.
                    AlertActionChildEntity allDelete = new AlertActionChildEntity(
                            getString(R.string.download_alert_title_all_delete), true, android.R.color.holo_red_light, new AlertActionCallback() {
                        @Override
                        public void execute(Object params) {
                             deleteAllDownloadedFile(((ContentsDetailDBEntity) contents).getContentsIdList());
                            Log.d("--", getString(R.string.download_alert_title_all_delete));
                        }
                    }
                    );

                    // Download-all passes -1 as the content id, which alertBeforeDownload and
                    // isInvalidBeforeDownload treat as the whole package.
                    AlertActionChildEntity allDownload = new AlertActionChildEntity(
                            getString(R.string.download_alert_title_all_download), new AlertActionCallback() {
                        @Override
                        public void execute(Object params) {
                            alertBeforeDownload(
                                    getString(R.string.download_alert_title_all_download_title),
                                    getString(R.string.download_bundle_confirm_message), -1);
                            Log.d("--", getString(R.string.download_alert_title_all_download));
                        }
                    }
                    );

                    // Fully downloaded offers only delete-all and nothing downloaded offers only
                    // download-all. A mix offers delete-all, plus download-all unless every item
                    // is already downloading.
                    switch (((ContentsDetailDBEntity) contents).getDownloadedStatus()) {
                        case ALLDOWNLOAD:
                            list.add(allDelete);
                            break;

                        case ALLUNDOWNLOAD:
                            list.add(allDownload);
                            break;

                        case BOTH:
                            if (!((ContentsDetailDBEntity) contents).isAllDownloading()) {
                                // ダウンロード中であれば表示しない
                                list.add(allDownload);
                            }
                            list.add(allDelete);
                            break;
                    }

                    // If no case added an entry, a plain alert with the no-contents message
                    // replaces the action sheet.
                    if (list.size() > 0) {
                        AlertActionEntity entity = new AlertActionEntity(title, list);
                        AlertUtil.showAction(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this) ? (int)(580 * DeviceUtil.getDP(DetailViewActivity.this)) : -1);
                    } else {
                        AlertEntity entity = new AlertEntity(title, getTextString(R.string.detail_no_contents_message), null);
                        AlertUtil.showAlert(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this) ? (int)(580 * DeviceUtil.getDP(DetailViewActivity.this)) : -1);
                    }

                }
            }
        });
    }


    /**
     * contentロード時にリストの上部に表示する案内的なメッセージ
     */
    public void addContentsHeader(ExpandableListView listView) {
        // setListView calls this on every refresh, so the header count check keeps a second header
        // from stacking.
        if (listView.getHeaderViewsCount() <= 0) {
            View header = getLayoutInflater().inflate(R.layout.detail_view_contents_header, null);
            ((TextView) header.findViewById(R.id.dv_header)).setTextSize(Float.valueOf(getTextString(R.string.contents_header_size)));
            listView.addHeaderView(header);
        }
    }

    /**
     * contentロード時にリストの下部にダミーのフッター表示項目を追加する
     * これがないと下部のフッター領域にExpandableListViewが隠れてしまう
     */
    public void addContentsFooter() {
        // Header and footer text sizes are parsed from string resources with Float.valueOf, so
        // those resources must hold plain numbers.
        NonScrollExpandableListView listView = (NonScrollExpandableListView) findViewById(R.id.dv_contents_expandable_list_view);

        listView.setAdapter(new DetailViewContentsItemExpandableAdapter(this, data));

        View footer = getLayoutInflater().inflate(R.layout.detail_veiw_contents_footer, null);

        ((TextView) footer.findViewById(R.id.dv_footer)).setTextSize(Float.valueOf(getTextString(R.string.contents_footer_size)));
        listView.addFooterView(footer);

        listView.setAnimationDuration(1);
    }

    /**
     * ログイン中であればDBからパッケージ詳細を取得して返す
     *
     * @return data
     */
    protected ContentsDetailEntity searchPackageDaraFromDB() {

        // Returns null when no user is logged in and leaves hasSerial untouched. When logged in,
        // hasSerial becomes whether the user's package record was found.
        ContentsDetailEntity contentsDetailEntity = null;

        if (currentUserHelper.isLogin()) {
            PackageService packageService = new PackageService();
            DBUserPackageModel userPackageModel = new DBUserPackageModel();
            userPackageModel.setPackageId(id);
            userPackageModel.setAppUserId(currentUserHelper.getAppUserId());

            contentsDetailEntity = packageService.findUserPkgDetail(userPackageModel, DeviceUtil.isSw600dp(this));

            hasSerial = contentsDetailEntity != null ? true : false;
        }

        return contentsDetailEntity;
    }


    /**
     *
     * @param apiPackageItemEntity  コンテンツ情報（再生時間、サイズ等）を持つ
     * @param apiPackageEntity      コンテンツ単位での情報（ダウンロード情報及びcontentsId）を持つ
     */
    public APIPackageItemEntity mergeWebApiResultEntity(APIPackageItemEntity apiPackageItemEntity, APIPackageEntity apiPackageEntity){
        // Copies the download count and download end date from the package-list entry onto the
        // matching contents of the detail response, matched by content id. The detail entity is
        // changed in place and returned, and contents with no match keep their own values. For
        // example, with detail contents 5 and 7 and a list entry holding only 7, only content 7
        // changes.
        APIPackageItemEntity ret = apiPackageItemEntity;

        for (APIContentEntity destEnt : ret.getPackages().getContents()){
            for (APIContentEntity srcEnt : apiPackageEntity.getContents()){
                if(srcEnt.getId() == destEnt.getId()){
                    destEnt.setDlCount(srcEnt.getDlCount());
                    destEnt.setDlEndDate(srcEnt.getDlEndDate());
                }
            }
        }

        return ret;
    }

    /**
     * 既存のダウンロード済の状態をwebから取得してwebの情報で更新
     */
    protected void pullBackPackageDataFromWebAPI() {
        // Background variant, used by onStart after local data was rendered: its failures stay
        // silent.
        pullPackageDataFromWebAPI(false);
    }

    /**
     * Foreground variant, used when nothing was loaded: its failures alert, and dismissing the
     * alert closes the screen.
     */
    protected void pullFrontPackageDataFromWebAPI() {
        pullPackageDataFromWebAPI(true);

    }

    /**
     * Two chained calls: the user-package detail, then the user's full package list, whose entry
     * for this id supplies per-content download counts and end dates. The merged result is written
     * to the database and read back, so after a successful sync the view shows the database form.
     */
    protected void pullPackageDataFromWebAPI(final boolean isShowError) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(id));
        final DetailViewActivity activity = this;
        UserPackageHelper.userPackage(params, new PackageCallbacks() {
            @Override
            public void packageCompleted(final APIPackageItemEntity apiPackageItemEntity) {

                // isDestroyed exists from API 17 on; older versions skip the check and carry on.
                // Every callback below repeats this guard before touching the activity.
                if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                    Log.d("activity", "activity is destroyed");
                    return;
                }

                // Success of the user-package call means the user owns the package.
                hasSerial = true;

                Map<String, String> params = new HashMap<>();
                // The list is requested with mode "All" and then scanned for the entry whose id
                // equals this package id.
                params.put("mode", "All");

                UserPackageHelper.userPackageList(params, new PackageListCallbacks() {
                    @Override
                    public void packageListCompleted(APIPackageListEntity model) {

                        // Activityが破棄されている場合は処理をスキップする
                        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                            Log.d("activity", "activity is destroyed");
                            return;
                        }

                        APIPackageEntity apiPackageEntity = null;

                        for (APIPackageEntity entity : model.getPackages()) {
                            if (entity.getId() == id) {
                                apiPackageEntity = entity;
                                break;
                            }
                        }

                        APIPackageItemEntity entity = mergeWebApiResultEntity(apiPackageItemEntity, apiPackageEntity);

                        // 取得情報をDBに反映させる
                        updatePackageDataIntoDB(entity);

                        // Reading back replaces data with the freshly written database form.
                        // refreshViewData then recomputes the counts before setDetailInfo renders
                        // the body.
                        data = searchPackageDaraFromDB();

                        refreshViewData();
                        setDetailInfo();
                    }

                    @Override
                    public void packageListFailed(String msgCd, String errorCode) {
                        // Activityが破棄されている場合はダイアログを表示させない
                        if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                            Log.d("activity", "activity is destroyed");
                            return;
                        }

                        // Only the front pull reports failures; the background pull leaves the
                        // database data on screen.
                        if (isShowError) {
                            showAlertWhenWebApiErrorHandling(msgCd, errorCode);
                        }
                    }

                });
            }

            @Override
            public void packageFailed(String msgCode, String errorCode) {
                // Ownership is cleared first, before the error code decides what happens next.
                if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                    Log.d("activity", "activity is null");
                    return;
                }

                /**
                 * 購入済ではない場合を示す為、hasSerialをfalseにする
                 */
                hasSerial = false;

                /**
                 * 特定のエラーコードの場合は未購入パッケージとして情報を取得して表示する
                 */
                Map<String, String> params = new HashMap<>();
                params.put("id", String.valueOf(id));

                // These four error codes are treated as an unpurchased package, and the public
                // package details are requested instead. Any other code alerts, and only in front
                // mode.
                if ("707".equals(errorCode) ||
                        "658".equals(errorCode) ||
                        "653".equals(errorCode) ||
                        "850".equals(errorCode)) {

                    NewPackageHelper.newPackage(params, new PackageCallbacks() {
                        @Override
                        public void packageCompleted(APIPackageItemEntity model) {
                            // Activityが破棄されている場合は処理をスキップする
                            if(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()){
                                Log.d("activity", "activity is destroyed");
                                return;
                            }

                            // Builds an API-backed entity from the public response.
                            ContentsDetailAPIEntity contents = new ContentsDetailAPIEntity();
                            contents.initData(model.getPackages(), DeviceUtil.isSw600dp(DetailViewActivity.this));

                            // Existing data is kept, so a database copy already on screen is not
                            // replaced by the public details. The refreshes still run, now with
                            // hasSerial false.
                            if (data == null) {
                                data = contents;
                            }
                            refreshViewData();
                            setDetailInfo();
                        }

                        @Override
                        public void packageFailed(String msgCode, String errorCode) {
                            // Activityが破棄されている場合はダイアログを表示させない
                            if(Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()){
                                Log.d("activity", "activity is destroyed");
                                return;
                            }

                            if (isShowError) {
                                showAlertWhenWebApiErrorHandling(msgCode, errorCode);
                            }
                        }
                    });
                } else if (isShowError) {
                    showAlertWhenWebApiErrorHandling(msgCode, errorCode);
                }
            }
        });
    }

    /**
     * アラート表示
     */
    public void showAlertWhenWebApiErrorHandling(String msgCode, String errorCode){
        //アラート表示
        String OPE_CODE = "01";
        // Operation segment "01". The alert's callback finishes the activity, so a failed load
        // always leads away from this screen once dismissed.
        String joinedErrorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, OPE_CODE, errorCode);
        String errorMessage = ErrorMessageManager.getMessage(msgCode, joinedErrorCode);
        AlertEntity alert = new AlertEntity(
                getString(R.string.alert_window_title),
                errorMessage,
                new AlertActionCallback() {
                    @Override
                    public void execute(Object params) {
                        //前画面に戻る
                        finish();
                    }
                });
        AlertUtil.showAlert(this, alert, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
    }

    /**
     * アラート表示
     */
    public void showAlertWhenExecutingIllegalContent(){
        //アラート表示
        String OPE_CODE = "02";
        // Operation segment "02" with no cause part. This alert has no callback, so the screen
        // stays open.
        String errCd = ErrorMessageManager.getMessageErrorCode(CTR_CODE,
                OPE_CODE, null);
        String msg = ErrorMessageManager.getMessage("999", errCd);
        AlertEntity alert = new AlertEntity(
                getString(R.string.alert_window_title), msg);
        AlertUtil.showAlert(this, alert, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
    }

    /**
     * Wraps the single package into a one-element list so the list-based database update can be
     * reused. hasSerial is set because only owned packages reach here.
     */
    protected void updatePackageDataIntoDB(APIPackageItemEntity apiPackageItemEntity) {
        List<APIPackageEntity> userPackage = new ArrayList<>();
        userPackage.add(apiPackageItemEntity.getPackages());

        APIPackageListEntity packageList = new APIPackageListEntity();
        packageList.setPackages(userPackage);

        // 取得したpackageListをDBに保存する
        PackageService service = new PackageService();
        service.updatePackageContentsList(packageList);

        hasSerial = true;
    }

    /**
     * 現在のデータで画面を更新する
     *
     */
    protected void refreshViewData() {

        // Counts are taken on the calling thread before the UI work runs; the adapter and click
        // handlers read these fields to split group positions.
        contentsCount = getContentsCount();
        auditionsCount = getAuditionsCount();

        /**
         * 内容を表示し、背景を実際のレイアウトに置き換える
         */
        runOnUiThread(new Runnable() {
            @Override
            public void run() {



                // Jacket button first, then the list; both read hasSerial and data as they are at
                // this moment.
                createJacketButtonEvent();

                setListView();

                /**
                 * 実際のコンテンツを表示
                 */
                final LinearLayout mainContainer = (LinearLayout) findViewById(R.id.main_container);

                // On tablets the panel is resized after the next layout pass, and the listener
                // removes itself on its first call, so each refresh adjusts once. Portrait takes
                // 80% of the device height and landscape a fixed 580dp, both centered. Example in
                // portrait at 1200×2000px, density 2, getHeight 2000: height 1600px, left margin
                // (1200 − 1160) × 0.5 = 20px, top margin (2000 − 1600) × 0.5 = 200px.
                if(DeviceUtil.isSw600dp(ExtendedApplication.getContext())) {
                    ViewTreeObserver vto = mainContainer.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            mainContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            LinearLayout baseLayout = (LinearLayout) findViewById(R.id.detail_base);
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) baseLayout.getLayoutParams();

                            WindowManager wm = getWindowManager();
                            Display disp = wm.getDefaultDisplay();
                            Point size = new Point();
                            disp.getSize(size);

                            if(DeviceUtil.isVertical(DetailViewActivity.this)){
                                // 縦
                                params.height = (int) (DeviceUtil.getHeight(ExtendedApplication.getContext()) * 0.80);
                            }else{
                                // 横
                                params.height = (int) (580 * DeviceUtil.getDP(DetailViewActivity.this));
                            }
                            int marginLeft = (int) ((size.x - 580 * DeviceUtil.getDP(DetailViewActivity.this)) * 0.5f);
                            int marginTop = (int) ((size.y - params.height) * 0.5f);

                            params.setMargins(marginLeft, marginTop, 0, 0);
                            baseLayout.setLayoutParams(params);
                        }
                    });
                }


                final LinearLayout loadingContainer = (LinearLayout) findViewById(R.id.loading_container);
                // Swaps loading for content only the first time; later refreshes find the main
                // area already visible and leave both containers alone.
                if (mainContainer.getVisibility() == View.GONE && loadingContainer.getVisibility() == View.VISIBLE) {
                    mainContainer.setVisibility(View.VISIBLE);

                    loadingContainer.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * DetailViewボディ部分セット
     */
    public void setDetailInfo() {
        //詳細取得に成功時に描画する

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setHeaderTitle();

                TextView title = (TextView) findViewById(R.id.dv_title);
                final TextView description = (TextView) findViewById(R.id.dv_description);
                TextView releaseDate = (TextView) findViewById(R.id.dv_release_date);

                // data must be non-null; the release date is appended to its label as received,
                // with no reformatting.
                title.setText(data.getTitle());
                releaseDate.setText(getString(R.string.detail_release_label) + data.getReleaseDate());
                final ImageView readContinue = (ImageView) findViewById(R.id.dv_read_continue);
                final ImageView optionMenu = (ImageView) findViewById(R.id.option_menu);

                // Owned packages show 8 description lines and the option menu. Others show 18
                // lines and keep the menu invisible, though it still takes space.
                if (hasSerial) {
                    showMaxLines = mylistColumnNum;
                    optionMenu.setVisibility(View.VISIBLE);
                } else {
                    showMaxLines = newListColumnNum;
                    optionMenu.setVisibility(View.INVISIBLE);
                }

                description.setMaxLines(showMaxLines);
                description.setTextSize(Float.valueOf(getTextString(R.string.dv_description_size)));

                readContinue.setImageResource(R.drawable.link_show_more);
                // When the current limit exceeds the collapsed limit the text collapses back;
                // otherwise it expands to Integer.MAX_VALUE lines. The icon switches between
                // show-more and close to match.
                readContinue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ImageView?", Integer.toString(v.getId()));
                        int lines = description.getMaxLines();
                        if (lines > showMaxLines) {
                            description.setMaxLines(showMaxLines);
                            readContinue.setImageResource(R.drawable.link_show_more);
                        } else {
                            description.setMaxLines(Integer.MAX_VALUE);
                            readContinue.setImageResource(R.drawable.link_close);
                        }
                    }
                });
                description.setText(data.getDescription());

                // The line count is known only after layout, so the check is posted. Text that
                // fits within the limit hides the show-more control.
                description.post(new Runnable() {
                    @Override
                    public void run() {
                        int lineCount = description.getLineCount();

                        if (lineCount <= showMaxLines) {
                            readContinue.setVisibility(View.GONE);
                        } else {
                            readContinue.setVisibility(View.VISIBLE);
                        }
                    }
                });


                LinearLayout layout = (LinearLayout) findViewById(R.id.wrap_dv);


                /**
                 * アーティスト名
                 */
                if (StringUtils.isNotNullOrEmpty(data.getArtist())) {

                    ((TextView) findViewById(R.id.dv_artist)).setText(getString(R.string.detail_artist_label) + data.getArtist());
                    ((TextView) findViewById(R.id.dv_artist)).setTextSize(Float.valueOf(getTextString(R.string.dv_artist_size)));
                    ((TextView) findViewById(R.id.dv_artist)).setVisibility(View.VISIBLE);

                } else {
                    ((TextView) findViewById(R.id.dv_artist)).setVisibility(View.GONE);
                }
                /**
                 * 収録数
                 */
                if (data.getMusicCount() != 0) {
                    ((TextView) findViewById(R.id.dv_count)).setText(getString(R.string.detail_music_count_label) + data.getMusicCount());
                    ((TextView) findViewById(R.id.dv_count)).setTextSize(Float.valueOf(getTextString(R.string.dv_count_size)));
                    ((TextView) findViewById(R.id.dv_count)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) findViewById(R.id.dv_count)).setVisibility(View.GONE);
                }

                /**
                 * 発売元
                 */
                if (StringUtils.isNotNullOrEmpty(data.getCopyright())) {
                    ((TextView) findViewById(R.id.dv_copyright)).setText(data.getCopyright());
                    ((TextView) findViewById(R.id.dv_copyright)).setTextSize(Float.valueOf(getTextString(R.string.dv_copyright_size)));
                    ((TextView) findViewById(R.id.dv_copyright)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) findViewById(R.id.dv_copyright)).setVisibility(View.GONE);
                }
                /**
                 * makerUrl
                 */
                if (StringUtils.isNotNullOrEmpty(data.getMakerURL())) {
                    ((TextView) findViewById(R.id.dv_makerurl_value)).setText(data.getMakerURL());
                    ((TextView) findViewById(R.id.dv_makerurl_value)).setTextSize(Float.valueOf(getTextString(R.string.dv_makerurl_value_size)));
                    ((TextView) findViewById(R.id.dv_makerurl_value)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.dv_makerurl_label)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.dv_makerurl_label)).setTextSize(Float.valueOf(getTextString(R.string.dv_makerurl_label_size)));
                } else {
                    ((TextView) findViewById(R.id.dv_makerurl_label)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.dv_makerurl_value)).setVisibility(View.GONE);
                }

                // The frame width comes from the display width on phones and is replaced by the
                // 580dp panel width on tablets, so the image area matches the visible width.
                WindowManager wm = getWindowManager();
                Display disp = wm.getDefaultDisplay();
                Point size = new Point();
                disp.getSize(size);

                if(DeviceUtil.isSw600dp(DetailViewActivity.this)){
                    size.x = (int) (580 * DeviceUtil.getDP(DetailViewActivity.this));
                }

                FrameLayout frame = (FrameLayout) findViewById(R.id.dv_wrap_jacket);

                ImageView bannerView = (ImageView) findViewById(R.id.dv_banner);
                ImageView jacketView = (ImageView) findViewById(R.id.dv_jacket);

                // The height keeps a 300:170 ratio to the width. For example, 1080px gives
                // 1080 × 170 / 300 = 612px. Banner and jacket take the same height as the frame.
                frame.getLayoutParams().height = (int) (size.x * 170f / 300);
                bannerView.getLayoutParams().height = frame.getLayoutParams().height;
                jacketView.getLayoutParams().height = frame.getLayoutParams().height;

                GraphicUtil.setWebImageToDetail(
                        DetailViewActivity.this,
                        bannerView,
                        jacketView,
                        data.getBannerImgURL(),
                        data.getJackageImgURL(),
                        R.drawable.no_image_side);
            }
        });
    }


    /**
     * ジャケット画像上の一括ダウンロードボタンの表示とクリックイベントを設定する
     */
    protected void createJacketButtonEvent() {


        // The jacket button offers download-all only for owned, database-backed packages that
        // still have something to fetch; every other case hides it.
        ImageView jacketDownloadButton = (ImageView) findViewById(R.id.dv_play_or_download);

        if (hasSerial) {
            /**
             * 購入済の場合
             */

            final ContentsDetailEntity contents = data;

            /**
             * 一括ダウンロード機能
             */
            if (data instanceof ContentsDetailDBEntity) {

                // All three must hold: not already fully downloaded, at least one content, and not
                // every content already downloading.
                if (ContentsDetailDBEntity.DownloadedStatus.ALLDOWNLOAD != ((ContentsDetailDBEntity) contents).getDownloadedStatus()

                        && contents.getCountContents() > 0

                        && !((ContentsDetailDBEntity) contents).isAllDownloading()) {
                    /*
                     * ステータスがALLDOWNLOADの場合はダウンロードボタンを表示しない
                     * コンテンツ数が0の場合ダウンロードボタンを表示しない
                     * ダウンロード中の場合はダウンロードボタンを表示しない
                     */
                    jacketDownloadButton.setVisibility(View.VISIBLE);
                    jacketDownloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same bulk path as the option menu's download-all: -1 means the whole
                            // package.
                            alertBeforeDownload(
                                    getString(R.string.download_alert_title_all_download_title),
                                    getString(R.string.download_bundle_confirm_message), -1);
                        }
                    });
                } else {
                    jacketDownloadButton.setVisibility(View.GONE);
                }
            } else {
                jacketDownloadButton.setVisibility(View.GONE);
            }
        } else {
            jacketDownloadButton.setVisibility(View.GONE);
        }
    }

    /**
     * 試聴とコンテンツのリストビューを作成し、クリックイベントを設定する
     */
    public void setListView() {

        // With no auditions and no contents the list is left as it was, including the empty
        // adapter from addContentsFooter.
        if (auditionsCount + contentsCount > 0) {

            final NonScrollExpandableListView listView = (NonScrollExpandableListView) findViewById(R.id.dv_contents_expandable_list_view);

            // A fresh adapter is set on every refresh, so the list always reads the current data
            // and counts.
            listView.setAdapter(new DetailViewContentsItemExpandableAdapter(this, data));

            /**
             * ListViewにヘッダーの追加
             */
            addContentsHeader(listView);

            /**
             * GroupClickListnerの追加
             */
            listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {

                    // Only content groups report children, so auditions and contents without
                    // tracks go straight to setGroupClickEvent.
                    DetailViewContentsItemExpandableAdapter dvc = (DetailViewContentsItemExpandableAdapter) parent.getExpandableListAdapter();
                    int childrenCount = dvc.getRealChildrenCount(groupPosition);
                    if (childrenCount > 0) {

                        // Contents follow the auditions, so the index is shifted: with 2
                        // auditions, group 3 is content 1.
                        CDContentInfoEntity entity = (CDContentInfoEntity) getContents(groupPosition - auditionsCount);

                        // Downloaded items with tracks expand and collapse in place; items not yet
                        // downloaded start the download flow instead.
                        if (entity.isDownloaded()) {
                            if (listView.isGroupExpanded(groupPosition)) {
                                ImageView imgView = (ImageView) v.findViewById(R.id.dv_indicator);

                                Matrix matrix = new Matrix();

                                // Resetting to 0° around the indicator's center points it back to
                                // closed before the collapse animation starts.
                                matrix.postRotate(0, (float) (imgView.getWidth() * 0.5), (float) (imgView.getHeight() * 0.5));
                                imgView.setImageMatrix(matrix);
                                imgView.invalidate();
                                listView.collapseGroupWithAnimation(groupPosition);
                            } else {
                                ImageView imgView = (ImageView) v.findViewById(R.id.dv_indicator);

                                Matrix matrix = new Matrix();

                                // A 180° turn around the center flips the indicator to the open
                                // direction.
                                matrix.postRotate(180, (float) (imgView.getWidth() * 0.5), (float) (imgView.getHeight() * 0.5));
                                imgView.setImageMatrix(matrix);
                                imgView.invalidate();
                                listView.expandGroupWithAnimation(groupPosition);
                            }
                        } else {
                            setGroupClickEvent(groupPosition);
                        }
                    } else {
                        setGroupClickEvent(groupPosition);
                    }

                    // Returning true consumes the click, so the list never toggles a group on its
                    // own; expansion happens only through the animated calls above.
                    return true;
                }
            });

            listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    // The group position is shifted by the audition count to index contents.
                    // Auditions have no children, so a child click always lands on a content
                    // group.
                    int idx = groupPosition - auditionsCount;

                    int contentId = 0;

                    // The content id is taken from whichever entity type sits at that index, and
                    // stays 0 when none of the three types matches.
                    if (getContents(idx) instanceof CDContentInfoEntity) {
                        contentId = ((CDContentInfoEntity) getContents(idx)).getId();
                    } else if (getContents(idx) instanceof ContentsDetailDBEntity) {
                        contentId = ((ContentsDetailDBEntity) getContents(idx)).getId();
                    } else if (getContents(idx) instanceof ContentsDetailAPIEntity) {
                        contentId = ((ContentsDetailAPIEntity) getContents(idx)).getId();
                    }

                    // Track ids passed to the player are 1-based, so the first child opens track
                    // 1.
                    Intent musicPlayerIntent = new Intent(
                            DetailViewActivity.this,
                            MusicPlayerActivity.class)
                            .putExtra("MUSICPLAYER_CONTENTS_ID", contentId)
                            .putExtra("MUSICPLAYER_TRACK_ID", childPosition + 1);

                    startActivity(musicPlayerIntent);
                    // Returning false leaves the click unconsumed by this handler.
                    return false;
                }
            });
        }
    }

    public void setGroupClickEvent(int groupPosition) {



        // Positions below auditionsCount are auditions and open the PV confirmation; the rest are
        // contents.
        if (groupPosition < auditionsCount) {

            PublicAudition audition = null;
            // An audition of neither known type leaves audition null, and callPVPlayerWithAlert
            // then shows an empty title and uses an empty URL.
            Object o = getAudition(groupPosition);
            if(o instanceof APIAuditionEntity){
                audition = (APIAuditionEntity)o;
            }else if(o instanceof DBAuditionModel) {
                audition = (DBAuditionModel) o;
            }

            callPVPlayerWithAlert(audition);
        } else {
            CDContentInfoEntity entity = (CDContentInfoEntity) getContents(groupPosition - auditionsCount);

            // A downloaded movie plays and a downloaded booklet opens as a PDF. Downloaded music
            // is handled by expanding its tracks, so nothing happens here for it.
            if (entity.isDownloaded()) {

                if (ContentType.MOVIE.equals(entity.getType())) {
                    playMovie(entity);
                } else if (!ContentType.MUSIC.equals(entity.getType()) && ContentType.BOOKLET.equals(entity.getType())) {
                    playBooklet(entity);
                }

            } else {

                // The checks run in order: an entry already in the download queue, then the
                // remaining download count, then a server round trip for the current count that
                // leads to the confirm dialog.
                DownloadService downloadService = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
                try {
                    // A queued entry for this content means it is downloading, so a notice is
                    // shown and no second download is started.
                    if(downloadService.findOneByContentId(entity.getId()) != null)
                    {
                        AlertEntity alertEntity = new AlertEntity(
                                getString(R.string.download_alert_title_download),
                                getString(R.string.download_downloading_message));
                        AlertUtil.showAlert(this, alertEntity,  DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
                        return;
                    }

                    // A null count means unlimited and passes; a count of zero or less blocks the
                    // download with the count error.
                    if(!isUnderLimitDownloadCount(entity))
                    {
                        //ダウンロード可能回数が不足している場合は表示する
                        String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "08", "687");
                        AlertEntity alertEntity = new AlertEntity(
                                getString(R.string.alert_window_title),
                                ErrorMessageManager.getMessage("862", errorCode));
                        AlertUtil.showAlert(this, alertEntity, DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
                        return;
                    }

                    fetchDownloadCountFromAPI(entity.getId());
                    return;
                }
                catch(DPException e)
                {
                    // Operation segment "03" marks a failed queue lookup from a group click.
                    String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "03", e.errorCode);
                    AlertEntity alertEntity = new AlertEntity(
                            getString(R.string.alert_window_title),
                            ErrorMessageManager.getMessage("999", errorCode));
                    AlertUtil.showAlert(this, alertEntity,  DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
                }

                return;
            }
        }
    }



    public int getAuditionsCount() {
        int count;

        // Any data that is not API-built is treated as the database form. data must be non-null
        // here, unlike in getContentsCount.
        if (data instanceof ContentsDetailAPIEntity) {
            count = ((ContentsDetailAPIEntity) data).getCountAuditions();
        } else {
            count = ((ContentsDetailDBEntity) data).getCountAuditions();
        }

        return count;
    }

    public int getContentsCount() {

        int count = 0;

        // Null data counts as zero contents.
        if (data != null) {
            if (data instanceof ContentsDetailAPIEntity) {
                count = ((ContentsDetailAPIEntity) data).getCountContents();
            } else {
                count = ((ContentsDetailDBEntity) data).getCountContents();
            }
        }

        return count;
    }

    /**
     * Contents are always read through the database form of data.
     */
    public Object getContents(int index) {
        return ((ContentsDetailDBEntity) data).getContent(index);
    }

    /**
     * Returns the audition at the index from whichever data form is loaded.
     */
    public Object getAudition(int index) {

        return (data instanceof ContentsDetailAPIEntity) ? ((ContentsDetailAPIEntity) data).getAudition(index) : ((ContentsDetailDBEntity) data).getAudition(index);
    }


    /**
     * Polling hook required by the base class; this screen does nothing on it.
     */
    @Override
    protected void _polling2Service() {

    }

    /**
     * On connection the mini player shows only if the player service reports a playlist, and it is
     * refreshed before being shown.
     */
    @Override
    protected void _onServiceConnected(){

        /**
         * TODO: PlayListが存在するかの取得方法を別に考える（フラグを利用）現在は仮でisPlaylistAvailableメソッドから取得
         */
        boolean isVisible = mAudioPlayerService.isPlaylistAvailable();
        if (isVisible) {
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected(){
        Log.d(TAG, "_onDownloadServiceConnected");

        // Mirrors receivedDownloadReload: the bar is initialized and shown only while
        // isVisibleDownloading is true.
        if(isVisibleDownloading()){
            Log.d(TAG, "_onDownloadServiceConnected miniDownload VISIBLE");
            initializeMiniDownload(miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        }else{
            Log.d(TAG, "_onDownloadServiceConnected miniDownload GONE");
            miniDownload.setVisibility(View.GONE);
        }
    }

    /**
     * Download entry point from a content row's menu, used for every content type. Checks run in
     * order: end date passed, remaining count exhausted, then the current count is fetched from
     * the server, and its reply opens the confirm dialog.
     */
    public void downloadMusicContent(CDContentInfoEntity content) {

        // An end date that fails to parse counts as passed; see parseDlLimitDateAsCalendar.
        if (isOverDownloadEndDate(content.getDownloadEndDate())) {

            //ダウンロード期限超過アラート
            String title = getString(R.string.alert_window_title);
            String errorCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "08", "131");
            String msg = ErrorMessageManager.getMessage("903", errorCode);

            AlertEntity entity = new AlertEntity(title, msg);
            AlertUtil.showAlert(this, entity, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
        } else if(!isUnderLimitDownloadCount(content)) {
            //ダウンロード可能回数が不足している場合は表示する
            String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "08", "687");
            AlertEntity alertEntity = new AlertEntity(
                    getString(R.string.alert_window_title),
                    ErrorMessageManager.getMessage("862", errorCode));
            AlertUtil.showAlert(this, alertEntity, DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
        } else {
            fetchDownloadCountFromAPI(content.getId());
        }



    }

    public void deleteDownloadedFile(final int contentId) {
        // Asks for confirmation first; the deletion itself runs in the dialog's callback.
        AlertDialogEntity alertDialogEntity = new AlertDialogEntity(
                getString(R.string.download_alert_title_delete), getString(R.string.download_delete_confirm_message),
                new AlertActionCallback() {
                    @Override
                    public void execute(Object params) {
                        try{
                            try{
                                // If the player's current content is the one being deleted,
                                // playback stops, the playlist is disabled, the notification is
                                // cleared and the mini player hidden, so nothing keeps playing a
                                // removed file.
                                if(mAudioPlayerService.getContentId() == contentId)
                                {
                                    mAudioPlayerService.stop();
                                    mAudioPlayerService.setPlayListAvailable(false);
                                    mAudioPlayerService.clearNotification();

                                    if (miniPlayer != null) {
                                        miniPlayer.setVisibility(View.GONE);
                                    }
                                }

                                UserContentsService service = new UserContentsService();
                                // Removes the user content record for this id, then reloads from
                                // the database so row colors, icons and menus show the new state.
                                service.deleteOneWithContentId(contentId);

                                ContentsDetailEntity contentsDetailEntity = searchPackageDaraFromDB();

                                if (contentsDetailEntity != null) {
                                    data = contentsDetailEntity;
                                    refreshViewData();
                                }
                            }catch(DPException e){
                                // Operation segment "05" covers deletion failures for both single
                                // and bulk deletes.
                                String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "05", e.errorCode);
                                AlertEntity alertEntity = new AlertEntity(
                                        getString(R.string.alert_window_title),
                                        ErrorMessageManager.getMessage("999", errorCode));
                                AlertUtil.showAlert(DetailViewActivity.this, alertEntity,  DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(DeviceUtil.getDP(DetailViewActivity.this)*580):-1);
                            }
                        }catch(Throwable e){
                            throw e;
                        }
                    }
                },
                null);

        AlertUtil.showDialog(this, alertDialogEntity, DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
    }

    public void deleteAllDownloadedFile(final List<Integer> contentIdList) {
        // Same flow as deleteDownloadedFile, repeated for each id in the list inside one
        // confirmation.
        AlertDialogEntity alertDialogEntity = new AlertDialogEntity(
                getString(R.string.download_alert_title_all_delete_title), getString(R.string.download_bundle_delete_confirm_message),
                new AlertActionCallback() {
                    @Override
                    public void execute(Object params) {
                        UserContentsService service = new UserContentsService();
                        try {
                            try{
                                for(Integer contentId : contentIdList)
                                {
                                    // contentId is unboxed to int, so this compares numeric
                                    // values. Whichever id in the list is playing stops the
                                    // player.
                                    if(mAudioPlayerService.getContentId() == contentId)
                                    {
                                        mAudioPlayerService.stop();
                                        mAudioPlayerService.setPlayListAvailable(false);
                                        mAudioPlayerService.clearNotification();

                                        if (miniPlayer != null) {
                                            miniPlayer.setVisibility(View.GONE);
                                        }
                                    }
                                    // A DPException ends the loop: earlier ids stay deleted, later
                                    // ones remain, and the reload is skipped.
                                    service.deleteOneWithContentId(contentId);
                                }
                                ContentsDetailEntity contentsDetailEntity = searchPackageDaraFromDB();
                                if (contentsDetailEntity != null) {
                                    data = contentsDetailEntity;
                                    refreshViewData();
                                }
                            }catch(DPException e){
                                String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "05", e.errorCode);
                                AlertEntity alertEntity = new AlertEntity(
                                        getString(R.string.alert_window_title),
                                        ErrorMessageManager.getMessage("999", errorCode));
                                AlertUtil.showAlert(DetailViewActivity.this, alertEntity,  DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(DeviceUtil.getDP(DetailViewActivity.this)*580):-1);
                            }
                        }catch(Throwable e){
                            throw e;
                        }
                    }
                },
                null);

        AlertUtil.showDialog(this, alertDialogEntity, DeviceUtil.isSw600dp(this)?(int)(DeviceUtil.getDP(this)*580):-1);
    }

    public void alertBeforeDownload(String title, String message, final int contentId) {


        // The checks fill errorMap and collect downloadable ids into list. A contentId of -1
        // selects the whole package; an id of 0 or more selects that one content.
        final Map<String, String> errorMap = new HashMap<>();
        final List<Integer> list = new ArrayList<>();

        final boolean result = isInvalidBeforeDownload(errorMap, contentId, list);

        // An empty list means nothing can be downloaded, so the recorded error is shown instead of
        // the confirmation.
        if (list.size() == 0) {
            String errorTitle = errorMap.get(ERR_MSG_PARAM_TITLE);
            String errorMessage = errorMap.get(ERR_MSG_PARAM_MESSAGE);
            AlertEntity entity = new AlertEntity(errorTitle, errorMessage, null);
            AlertUtil.showAlert(this, entity, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
        } else {
            AlertActionCallback cb = new AlertActionCallback() {
                @Override
                public void execute(Object params) {

                    // The confirm dialog is dismissed before the work starts.
                    AlertUtil.dialog.dismiss();

                    // Registration and the database reload run off the main thread; only the data
                    // swap and refresh return to it through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Single-content registration for ids of 0 or more; otherwise the
                            // package's validated list is registered.
                            if (contentId >= 0) {
                                mDownloadService.regOneDownload(id, contentId);
                            } else {
                                mDownloadService.regAllDownload(id, list);
                            }

                            final ContentsDetailEntity contentsDetailEntity = searchPackageDaraFromDB();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (contentsDetailEntity != null) {
                                        data = contentsDetailEntity;
                                        refreshViewData();
                                    }
                                }
                            });

                            if (result && list.size() == 0) {
                                String errorTitle = errorMap.get(ERR_MSG_PARAM_TITLE);
                                String errorMessage = errorMap.get(ERR_MSG_PARAM_MESSAGE);
                                AlertEntity entity = new AlertEntity(errorTitle, errorMessage, null);
                                AlertUtil.showAlert(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this) ? (int)(580 * DeviceUtil.getDP(DetailViewActivity.this)) : -1);
                            }

                        }
                    }).start();
                }
            };

            AlertDialogEntity e = new AlertDialogEntity(title, message, cb, null);
            AlertUtil.showDialog(this, e, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
        }
    }


    /**
     * Returns true when any check failed and fills list with the ids that passed. For the whole
     * package (contentId below 0), each user content is checked for being queued, missing, already
     * downloaded or at a zero count, and failures are skipped, not fatal. For example, with three
     * contents where one is queued, one downloaded and one fresh, list holds only the fresh id and
     * the result is true.
     */
    public boolean isInvalidBeforeDownload(Map<String, String> errorInfo, int contentId, List<Integer> list) {
        boolean ret = false;

        if (contentId < 0) {

            UserContentsService userContentsService = new UserContentsService();
            // User contents of this package for the current user. A null result records an
            // operation "07" error instead of checking items.
            List<DBUserContentsModel> userContentsModelList = userContentsService.findAllByPackageId(data.getId(), CurrentUserHelper.getInstance().getAppUserId());

            if (userContentsModelList != null) {
                for (DBUserContentsModel dbUserContentsModel : userContentsModelList) {

                    int contentId1 = dbUserContentsModel.getContentId();

                    DBUserContentsModel model;

                    // ダウンロード中か？
                    if (isDownloadingContent(errorInfo, contentId1)) {
                        // A failing item sets the result and moves on, so the remaining items are
                        // still checked.
                        ret = true;
                        continue;
                    }
                    // コンテンツが存在するか？
                    model = selectDBUserContentsModel(errorInfo, contentId1);
                    // A null record counts as missing.
                    if (model == null) {
                        ret = true;
                        continue;
                    }

                    // ダウンロード済か？
                    if (hasDownloaded(errorInfo, model)) {
                        ret = true;
                        continue;
                    }

                    // DL可能数がないか？
                    if (dbUserContentsModel.getDownloadCount() != null &&
                            !"null".equals(dbUserContentsModel.getDownloadCount())) {
                        // The count arrives as a string that may be null or the text "null"; both
                        // skip this check. Otherwise a parsed value of zero excludes the item.
                        if (checkDispDownloadCountIsZero(Integer.parseInt(dbUserContentsModel.getDownloadCount()))) {
                            ret = true;
                            continue;
                        }
                    }


                    // ダウンロード可能なのでリストに追加
                    list.add(contentId1);
                }

                // エラーがあるのでエラー表示
                if (ret) {
                    // After the loop, any failure replaces the item-specific messages with the
                    // single count message.
                    errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.alert_window_title));
                    String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "08", "687");
                    errorInfo.put(ERR_MSG_PARAM_MESSAGE, ErrorMessageManager.getMessage("862", errorCode));
                }
            } else {
                String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "07", "999");
                errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
                errorInfo.put(ERR_MSG_PARAM_MESSAGE, ErrorMessageManager.getMessage("999", errorCode));
                ret = true;
            }
        } else {

            // Single-content path: queued or already downloaded blocks it, and a null record skips
            // the downloaded check, so the id is still added. The count is not checked here
            // because both callers check it first.
            DBUserContentsModel model;

            // ダウンロード中か？
            if (!ret) {
                if (isDownloadingContent(errorInfo, contentId)) {
                    ret = true;
                }
            }
            // コンテンツが存在するか？
            if (!ret) {
                model = selectDBUserContentsModel(errorInfo, contentId);

                if (model != null) {
                    // ダウンロード済か？
                    if (hasDownloaded(errorInfo, model)) {
                        ret = true;
                    }
                }
            }

            // ダウンロード可能なのでリストに追加
            if (!ret) {
                list.add(contentId);
            }
        }

        return ret;
    }

    private boolean checkDispDownloadCountIsZero(int dlCnt) {
        return dlCnt == 0;
    }

    private void fetchDownloadCountFromAPI(final int contentId) {
        // Asks the server for the content's remaining download count and builds the confirmation
        // text: a non-null count is formatted into the limited message, and null selects the
        // unlimited message. The confirm dialog then goes through alertBeforeDownload for this
        // content id.
        DownloadHelper.downloadCount(contentId, new DownloadCountCallbacks() {
            @Override
            public void downloadCountCompleted(APIDownloadCountEntity model) {

                String message;

                if(model.getCount() != null){
                    message = String.format(getString(R.string.download_limited_confirm_message),model.getCount());
                }else{
                    message = getString(R.string.download_unlimited_confirm_message);
                }

                alertBeforeDownload(getString(R.string.download_alert_title_download), message, contentId);
            }

            @Override
            public void downloadCountFailed(String errorMsgCd, String errorCode) {
                // Failure uses ACTIVITY_CODE with operation "08" and the server's cause, and shows
                // an alert with no further action.
                String errCd = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE,
                        "08", errorCode);
                AlertEntity alertEntity = new AlertEntity(
                        getString(R.string.alert_window_title),
                        ErrorMessageManager.getMessage(errorMsgCd, errCd));
                AlertUtil.showAlert(DetailViewActivity.this, alertEntity, DeviceUtil.isSw600dp(DetailViewActivity.this) ? (int)(580 * DeviceUtil.getDP(DetailViewActivity.this)) : -1);
            }
        });
    }


    public boolean isDownloadingContent(Map<String, String> errorInfo, int contentId) {
        boolean ret = false;
        // A queue entry for the content means it is downloading and yields the "331" message. A
        // lookup failure also returns true with operation "09", so an unreadable queue blocks the
        // download.
        try {
            DownloadService service = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
            DBDownloadModel dbDownloadModel;

            dbDownloadModel = service.findOneByContentId(contentId);
            if (dbDownloadModel != null) {
                String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "08", "331");
                errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
                errorInfo.put(ERR_MSG_PARAM_MESSAGE, MessageManager.getMessage("7", errorCode));
                ret = true;
            }
        } catch (DPException e) {
            String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "09", "999");
            errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
            errorInfo.put(ERR_MSG_PARAM_MESSAGE, ErrorMessageManager.getMessage("999", errorCode));
            ret = true;
        }

        return ret;
    }

    public DBUserContentsModel selectDBUserContentsModel(Map<String, String> errorInfo, int contentId) {
        UserContentsService service = new UserContentsService();
        DBUserContentsModel userContentsModel = new DBUserContentsModel();

        //ユーザコンテンツ情報取得
        try {
            // On a DPException the empty model created above is returned, not null, together with
            // the recorded error; null comes back only when the service returns it.
            userContentsModel = service.findOneByContentIdAndUserId(contentId, CurrentUserHelper.getInstance().getAppUserId());
        } catch (DPException e) {
            String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "10", "999");
            errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
            errorInfo.put(ERR_MSG_PARAM_MESSAGE, ErrorMessageManager.getMessage("999", errorCode));
        }

        return userContentsModel;
    }

    public boolean hasDownloaded(Map<String, String> errorInfo, DBUserContentsModel userContentsModel) {
        boolean ret = false;

        //ダウンロード済かチェック
        if (userContentsModel.getDownloaded() > 0) {
            // A downloaded value above 0 means the content is already downloaded; this uses
            // operation "11".
            String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "11", "332");
            errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
            errorInfo.put(ERR_MSG_PARAM_MESSAGE, MessageManager.getMessage("7", errorCode));
            ret = true;
        }

        return ret;
    }

    public boolean isNotHavingContent(Map<String, String> errorInfo, DBUserContentsModel userContentsModel) {
        boolean ret = false;

        // Returns true and records the operation "12" message when the record is non-null, and
        // false when it is null.
        if (userContentsModel != null) {
            String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "12", "330");
            errorInfo.put(ERR_MSG_PARAM_TITLE, getString(R.string.download_alert_title_download));
            errorInfo.put(ERR_MSG_PARAM_MESSAGE, ErrorMessageManager.getMessage("999", errorCode));
            ret = true;
        }

        return ret;
    }


    public boolean isOverDownloadEndDate(String target) {
        // Compares at minute precision: the limit's seconds and milliseconds are zeroed while the
        // current time keeps them. A limit of 12:00 checked at 12:00:30 is already over.
        Calendar cal = parseDlLimitDateAsCalendar(target);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Log.d("DetailViewActivity", "有効期限: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(cal.getTime()));

        final Calendar current = Calendar.getInstance();

        current.setTimeInMillis(System.currentTimeMillis());
        Log.d("DetailViewActivity", "現在日時: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(current.getTime()));

        return cal.before(current);
    }

    public Calendar parseDlLimitDateAsCalendar(String target) {
        final String OPE_CODE = "06";
        // Parses with the date-time format resource. On a parse failure an alert is shown and the
        // current time, truncated to the minute, is returned; isOverDownloadEndDate then reports
        // it as over unless the check runs at exactly zero seconds and milliseconds.
        String fmt = getString(R.string.date_format_yyyy_mm_dd_hh_mm);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(new SimpleDateFormat(fmt).parse(target));
        } catch (ParseException e) {
            String errCd = ErrorMessageManager.getMessageErrorCode(CTR_CODE,
                    OPE_CODE, null);
            String msg = ErrorMessageManager.getMessage("999", errCd);
            AlertEntity alert = new AlertEntity(
                    getString(R.string.alert_window_title), msg);
            AlertUtil.showAlert(this, alert,
                    DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
        }

        //秒以下は比較に使わない
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal;
    }

    //ダウンロード可能数がない場合、falseを返す
    public boolean isUnderLimitDownloadCount(CDContentInfoEntity content)
    {
        // Null means unlimited; otherwise at least one download must remain, so a count of 0
        // returns false.
        return content.getDlCount() == null || content.getDlCount() > 0;
    }

    /**
     * 試聴のタイトルとURLを取り出し、PV再生の確認アクションを表示する
     */
    public void callPVPlayerWithAlert(final PublicAudition audition) {

        // The defaults stay empty when the audition is null or of another type.
        String title = "";
        String url = "";

        if (audition instanceof APIAuditionEntity) {
            title = ((APIAuditionEntity) audition).getTitle();
            url = ((APIAuditionEntity) audition).getUrl();
        } else if (audition instanceof DBAuditionModel) {
            title = ((DBAuditionModel) audition).getTitle();
            url = ((DBAuditionModel) audition).getUrl();
        }

        List<AlertActionChildEntity> list = new ArrayList<>();
        // A single PV action whose callback streams the URL captured now.
        list.add(new AlertActionChildEntity(getString(R.string.detail_action_title_pv),
                callBackBeforePlayingPV(url)));
        AlertActionEntity entity = new AlertActionEntity(
                title,
                getString(R.string.detail_streaming_message),
                Gravity.CENTER,
                list);
        AlertUtil.showAction(this, entity, DeviceUtil.isSw600dp(this) ? (int)(580 * DeviceUtil.getDP(this)) : -1);
    }

    public void playPV(final String url) {

        // Streaming, movie, music and PDF viewers are opened through inherited helpers keyed by
        // URL or content id.
        showStreamPV(this, url);
    }

    public void playMovie(final CDContentInfoEntity entity) {

        showMovie(this, entity.getId());
    }

    public void playMusic(final CDContentInfoEntity entity) {

        // From the row menu, the music player always starts at track 1.
        showMusicPlayer(this, entity.getId(), 1);
    }

    public void playBooklet(final CDContentInfoEntity entity) {

        showPdf(this, entity.getId());
    }

    public AlertActionCallback callBackBeforePlayingPV(final String url) {

        AlertActionCallback cb = new AlertActionCallback() {
            @Override
            public void execute(Object params) {

                playPV(url);
            }
        };
        return cb;
    }

    /**
     * Adapter for the content list. Group data come from the activity's data through getAudition
     * and getContents, and the split between auditions and contents uses the activity's count
     * fields, so those fields must be current before the list asks for views.
     */
    public class DetailViewContentsItemExpandableAdapter extends
            AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater layoutInflater;
        private Context context = null;
        private ContentsDetailEntity contents;

        public DetailViewContentsItemExpandableAdapter(Context context,
                                                       ContentsDetailEntity contents) {
            this.context = context;
            this.contents = contents;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        protected ExpandableListCallback getExpandableListExpandCallback(final int groupPosition) {
            // One callback per group is created lazily and cached in the base class's map. Both
            // animation start and stop record the state, so getGroupView can orient a recycled
            // indicator correctly.
            ExpandableListCallback callback = expandCallbackList.get(groupPosition);

            if (callback == null) {
                callback = new ExpandableListCallback() {
                    @Override
                    public void startAnimation(
                            ExpandableListCallback.ExpandableState state,
                            int groupPosition) {
                        setExpandableState(groupPosition, state);
                    }

                    @Override
                    public void intervalAnimation(float interpolatedTime, View v, int groupPosition) {

                    }

                    @Override
                    public void stopAnimation(
                            ExpandableListCallback.ExpandableState state,
                            int groupPosition) {
                        setExpandableState(groupPosition, state);
                    }
                };
                expandCallbackList.put(groupPosition, callback);
            }
            return callback;
        }

        @Override
        protected ExpandableListCallback getExpandableListCollapseCallback(final int groupPosition) {
            // Same lazy caching for collapse callbacks, kept in their own map.
            ExpandableListCallback callback = collapseCallbackList
                    .get(groupPosition);

            if (callback == null) {
                callback = new ExpandableListCallback() {
                    @Override
                    public void startAnimation(
                            ExpandableListCallback.ExpandableState state,
                            int groupPosition) {
                        setExpandableState(groupPosition, state);
                    }

                    @Override
                    public void intervalAnimation(float interpolatedTime, View v, int groupPosition) {

                    }

                    @Override
                    public void stopAnimation(
                            ExpandableListCallback.ExpandableState state,
                            int groupPosition) {
                        setExpandableState(groupPosition, state);
                    }
                };
                collapseCallbackList.put(groupPosition, callback);
            }
            return callback;
        }

        public View getGenericView() {

            {
                LayoutInflater layoutInflater = this.layoutInflater;
                // Inflates a new child row with no parent.
                View view = LayoutInflater.from(this.context).inflate(
                        R.layout.detail_view_child_list_item, null);
                return view;
            }
        }

        public View getGroupGenericView() {
            {
                LayoutInflater layoutInflater = this.layoutInflater;
                // Parent-row counterpart of getGenericView.
                View view = LayoutInflater.from(this.context).inflate(
                        R.layout.detail_view_parent_list_item, null);
                return view;
            }
        }

        @Override
        public CDTrackInfoEntity getChild(int groupPosition, int childPosition) {
            // Only content groups have children, so the group is a CDContentInfoEntity whenever
            // this is called.
            CDTrackInfoEntity track = ((CDContentInfoEntity) getGroup(groupPosition)).getTrackInfoOne(childPosition);

            return track;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            CDTrackInfoEntity track = ((CDContentInfoEntity) getGroup(groupPosition)).getTrackInfoOne(childPosition);
            // Child ids are the track ids.
            return track.getId();
        }

        /**
         * トラック行を表示するgetView
         */
        @Override
        public View getRealChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

            // Recycled rows are refilled and restyled every time, since they may have shown
            // another track.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.detail_view_child_list_item,
                        parent, false);
            }

            // The track number shown is childPosition + 1; all four text sizes come from string
            // resources parsed as floats.
            CDTrackInfoEntity track = getChild(groupPosition, childPosition);

            ((TextView) convertView.findViewById(R.id.dv_track_id)).setText(String.valueOf(childPosition + 1));
            ((TextView) convertView.findViewById(R.id.dv_track_title)).setText(track.getTitle());
            ((TextView) convertView.findViewById(R.id.dv_track_duration_value)).setText(track.getDuration());

            ((TextView) convertView.findViewById(R.id.dv_track_id)).setTextSize(Float.valueOf(getTextString(R.string.contents_track_id_size)));
            ((TextView) convertView.findViewById(R.id.dv_track_title)).setTextSize(Float.valueOf(getTextString(R.string.contents_track_title_size)));
            ((TextView) convertView.findViewById(R.id.dv_track_duration_value)).setTextSize(Float.valueOf(getTextString(R.string.contents_track_duration_value_size)));
            ((TextView) convertView.findViewById(R.id.dv_track_duration_label)).setTextSize(Float.valueOf(getTextString(R.string.contents_track_duration_label_size)));

            return convertView;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {

            int count = 0;

            // Auditions have no tracks; a content group reports its track count.
            if (groupPosition >= auditionsCount) {

                CDContentInfoEntity content = (CDContentInfoEntity) getContents(groupPosition - auditionsCount);
                count = content.getTrackInfoNum();
            }

            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Auditions first, then contents shifted by the audition count.
            return groupPosition < auditionsCount ? getAudition(groupPosition) : getContents(groupPosition - auditionsCount);
        }

        @Override
        public int getGroupCount() {
            return auditionsCount + contentsCount;
        }

        @Override
        public long getGroupId(int groupPosition) {

            // Group ids are the audition or content id, which the stable-id setting relies on.
            return groupPosition < auditionsCount ? ((PublicAudition) getAudition(groupPosition)).getId() : ((CDContentInfoEntity) getContents(groupPosition - auditionsCount)).getId();
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.detail_view_parent_list_item,
                        parent, false);
            }


            // The defaults cover audition rows: no size, date, count or type, and not downloaded.
            String title;
            String duration;
            int capacity = 0;
            String dlAvairableDate = "";
            String dlAvairavleCount = "";
            String type = "";
            boolean isDownloaded = false;
            boolean isAudition = false;

            // Audition rows show only title and duration, a black PV icon, and a row click that
            // confirms streaming.
            if (groupPosition < auditionsCount) {

                isAudition = true;

                // store auditions

                PublicAudition audition;

                if (hasSerial) {

                    if (getAudition(groupPosition) instanceof DBAuditionModel) {
                        audition = (DBAuditionModel) getAudition(groupPosition);
                        title = ((DBAuditionModel) audition).getTitle();
                        duration = ((DBAuditionModel) audition).getDuration();

                    } else {
                        audition = (APIAuditionEntity) getAudition(groupPosition);
                        title = ((APIAuditionEntity) audition).getTitle();
                        duration = ((APIAuditionEntity) audition).getDuration();
                    }

                } else {
                    if (getAudition(groupPosition) instanceof DBAuditionModel) {
                        audition = (DBAuditionModel) getAudition(groupPosition);
                        title = ((DBAuditionModel) audition).getTitle();
                        duration = ((DBAuditionModel) audition).getDuration();

                    } else {
                        audition = (APIAuditionEntity) getAudition(groupPosition);
                        title = ((APIAuditionEntity) audition).getTitle();
                        duration = ((APIAuditionEntity) audition).getDuration();
                    }
                }

                ImageView icon = ((ImageView) convertView.findViewById(R.id.download_icon));
                icon.setImageResource(R.drawable.ic_pv);
                icon.setColorFilter(Color.BLACK);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AlertDialogEntity entity = new AlertDialogEntity(
                                getString(R.string.detail_alert_title_try), getString(R.string.detail_streaming_message),
                                new AlertActionCallback() {
                                    @Override
                                    public void execute(Object object) {
                                        // The audition is looked up again by position when the
                                        // user confirms, and played only if it is one of the two
                                        // known types.
                                        Object o = getAudition(groupPosition);
                                        if (o != null) {
                                            if (o instanceof APIAuditionEntity) {
                                                playPV(((APIAuditionEntity) o).getUrl());
                                            } else if (o instanceof DBAuditionModel) {
                                                playPV(((DBAuditionModel) o).getUrl());
                                            }
                                        }
                                    }
                                },
                                null
                        );

                        AlertUtil.showDialog(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(DeviceUtil.getDP(DetailViewActivity.this)*580):-1);
                    }
                });

                // Audition rows always use the normal colors.
                setContentsTextColor(convertView, true);
                ImageView menuIcon = (ImageView) convertView.findViewById(R.id.dv_detail_menu);
                // An audition's menu button opens the same PV action sheet as an audition group
                // click.
                menuIcon.setOnClickListener(generateContentMenuEvent(audition, null));

                menuIcon.setColorFilter(Color.BLACK);


            } else {

                CDContentInfoEntity content = (CDContentInfoEntity) getContents(groupPosition - auditionsCount);

                title = content.getTitle();
                duration = content.getContentsDuration();
                capacity = content.getSize();
                dlAvairableDate = content.getDownloadEndDate();

                // A null count stays null so that setContentsText hides the count fields.
                if (content.getDlCount() == null) {
                    dlAvairavleCount = null;
                } else {
                    dlAvairavleCount = String.valueOf(content.getDlCount());
                }

                type = content.getType();
                isDownloaded = content.isDownloaded();

                // Contents not yet downloaded are grayed out in text, icon and menu button.
                setContentsTextColor(convertView, content.isDownloaded());

                //ダウンロード状態により、contentsのアイテムカラーとアイコンを変える
                setContentsIconByDownloadState(convertView, content.isDownloaded(), content.getType());
                ImageView menuIcon = (ImageView) convertView.findViewById(R.id.dv_detail_menu);
                menuIcon.setOnClickListener(generateContentMenuEvent(null, content));

                //listview_indicatorの描画設定
                ImageView imgView = (ImageView) convertView.findViewById(R.id.dv_indicator);

                // 再利用されたGroupViewでもインジケーターの向きを展開状態に合わせる
                Matrix matrix = new Matrix();
                // The indicator angle follows the recorded animation state, because a recycled row
                // may carry another group's rotation; any other state leaves an unrotated matrix.
                if( getExpandableState(groupPosition) == ExpandableListCallback.ExpandableState.OPEN ) {
                    matrix.postRotate(180, (float)(imgView.getWidth() * 0.5), (float)(imgView.getHeight() * 0.5));
                }else if( getExpandableState(groupPosition) == ExpandableListCallback.ExpandableState.CLOSE ) {
                    matrix.postRotate(  0, (float)(imgView.getWidth() * 0.5), (float)(imgView.getHeight() * 0.5));
                }
                imgView.setImageMatrix(matrix);
                imgView.invalidate();
            }

            setContentsText(convertView, title, duration, capacity, dlAvairableDate, dlAvairavleCount, isAudition);

            /**
             * ContentsTypeがmusicでダウンロード済の場合にのみインジケーターを表示する
             */

            if (type.equals(getString(R.string.detail_type_music)) && isDownloaded) {
                // Only downloaded music rows show the indicator; auditions keep an empty type and
                // always hide it. INVISIBLE keeps the row layout steady.
                convertView.findViewById(R.id.dv_indicator).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.dv_indicator).setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from audition or content ids in getGroupId and from track ids in
            // getChildId.
            return true;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

        public View.OnClickListener generateContentMenuEvent(final PublicAudition audition, final CDContentInfoEntity content) {
            // Row menu: auditions open the PV action, downloaded contents get play or open plus
            // delete, and contents not downloaded get a single download action after a queue
            // check.
            View.OnClickListener result = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (audition != null) {
                        callPVPlayerWithAlert(audition);
                    } else if (content != null) {

                        String title;

                        if (content.isDownloaded()) {
                            List<AlertActionChildEntity> list = new ArrayList<>();

                            // Type strings are matched literally. An unknown type shows the
                            // illegal-content alert, but the sheet still opens with the delete
                            // action.
                            switch (content.getType()) {

                                case "Music":
                                    list.add(new AlertActionChildEntity(getString(R.string.detail_action_title_play), new AlertActionCallback() {
                                        @Override
                                        public void execute(Object object) {
                                            playMusic(content);
                                        }
                                    }));
                                    break;
                                case "Movie":
                                    DirectoryManager.getInstance().getMusicPath(currentUserHelper.getUserNo(), content.getId());
                                    list.add(new AlertActionChildEntity(getString(R.string.detail_action_title_play), new AlertActionCallback() {
                                        @Override
                                        public void execute(Object object) {
                                            playMovie(content);
                                        }
                                    }));
                                    break;
                                case "Book":
                                    list.add(new AlertActionChildEntity(getString(R.string.detail_action_title_open), new AlertActionCallback() {
                                        @Override
                                        public void execute(Object object) {
                                            playBooklet(content);
                                        }
                                    }));
                                    break;
                                default:
                                    showAlertWhenExecutingIllegalContent();
                                    break;
                            }
                            // Delete is always offered for downloaded contents and is styled red.
                            list.add(new AlertActionChildEntity(getString(R.string.detail_action_title_delete), true, android.R.color.holo_red_light, new AlertActionCallback() {
                                @Override
                                public void execute(Object object) {
                                    deleteDownloadedFile(content.getId());
                                }
                            }));
                            title = content.getTitle();

                            AlertActionEntity entity = new AlertActionEntity(title, list);
                            AlertUtil.showAction(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(580*DeviceUtil.getDP(DetailViewActivity.this)):-1);

                        } else {

                            DownloadService downloadService = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
                            try {
                                // A queued entry means the content is downloading, so the notice
                                // replaces the menu.
                                if(downloadService.findOneByContentId(content.getId()) != null)
                                {
                                    AlertEntity alertEntity = new AlertEntity(
                                            getString(R.string.download_alert_title_download),
                                            getString(R.string.download_downloading_message));
                                    AlertUtil.showAlert(DetailViewActivity.this, alertEntity,  DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(DeviceUtil.getDP(DetailViewActivity.this)*580):-1);
                                    return;
                                }

                                title = content.getTitle();
                                List<AlertActionChildEntity> list = new ArrayList<>();
                                // The download action runs downloadMusicContent for every content
                                // type.
                                list.add(new AlertActionChildEntity(getString(R.string.download_alert_title_btn_download), new AlertActionCallback() {
                                    @Override
                                    public void execute(Object object) {
                                        downloadMusicContent(content);
                                    }
                                }));
                                AlertActionEntity entity = new AlertActionEntity(title, list);
                                AlertUtil.showAction(DetailViewActivity.this, entity, DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(580*DeviceUtil.getDP(DetailViewActivity.this)):-1);
                            }catch(DPException e){
                                // Operation segment "04" marks a failed queue lookup from the row
                                // menu.
                                String errorCode = ErrorMessageManager.getMessageErrorCode(CTR_CODE, "04", e.errorCode);
                                AlertEntity alertEntity = new AlertEntity(
                                        getString(R.string.alert_window_title),
                                        ErrorMessageManager.getMessage("999", errorCode));
                                AlertUtil.showAlert(DetailViewActivity.this, alertEntity,  DeviceUtil.isSw600dp(DetailViewActivity.this)?(int)(DeviceUtil.getDP(DetailViewActivity.this)*580):-1);
                            }
                        }
                    }
                }
            };

            return result;
        }

        /**
         * Content情報をlayoutに表示する
         *
         * @param convertView
         * @param title
         * @param duration
         * @param capacity
         * @param dlAvairableDate
         * @param dlAvairavleCount
         */
        private void setContentsText(View convertView, String title, String duration, int capacity, String dlAvairableDate, String dlAvairavleCount, boolean isAudition) {

            // Each field pair is shown only when it has a value, and a " | " separator is added
            // only when the field before it on the same line is shown.
            if (StringUtils.isNotNullOrEmpty(title)) {
                (convertView.findViewById(R.id.dv_contents_title)).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_contents_title)).setText(title);
            } else {
                (convertView.findViewById(R.id.dv_contents_title)).setVisibility(View.GONE);
            }

            boolean isNeedSplitLine1 = false;

            if (StringUtils.isNotNullOrEmpty(duration)) {

                isNeedSplitLine1 = true;
                convertView.findViewById(R.id.dv_duration_label).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_duration_label)).setText(
                        getString(R.string.detail_duration_label));

                // Duration is "minutes:seconds", with minutes allowed above 60. For "125:30", 125
                // > 60 gives hour 2 and minute 125 % 60 = 5, formatted with the long pattern from
                // 2, 5 and 30; "45:10" uses the short pattern with 45 and 10. Exactly 60 minutes
                // stays in the short form.
                String[] splitDuration = duration.split(":");

                String durationValue;

                if (Float.parseFloat(splitDuration[0]) > 60.0f) {
                    //時間：分：秒の場合
                    int hour = (int) Math.floor(Float.parseFloat(splitDuration[0]) / 60.0f);
                    int minute = Integer.parseInt(splitDuration[0]) % 60;
                    durationValue = String.format(getString(R.string.time_format_long_duration), hour, minute, Integer.parseInt(splitDuration[1]));

                } else {
                    //分：秒の場合
                    durationValue = String.format(getString(R.string.time_format_duration), Integer.parseInt(splitDuration[0]), Integer.parseInt(splitDuration[1]));
                }

                convertView.findViewById(R.id.dv_duration_value).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_duration_value)).setText(durationValue);

            } else {
                convertView.findViewById(R.id.dv_duration_label).setVisibility(View.GONE);
                convertView.findViewById(R.id.dv_duration_value).setVisibility(View.GONE);
            }

            // Auditions never show a size.
            if(!isAudition) {
                String labelText;
                if (isNeedSplitLine1) {
                    labelText = " | " + (getString(R.string.detail_size_label));
                } else {
                    labelText = getString(R.string.detail_size_label);
                }

                convertView.findViewById(R.id.dv_data_capacity_label).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_label)).setText(labelText);


                //1024MBを超える場合はGB単位で表示する
                String capacityValue;
                // Capacity is taken as megabytes. Above 1024 it is shown in gigabytes with two
                // decimals, so 1536 gives 1.50 with the GB unit, while exactly 1024 stays 1024
                // with the MB unit.
                if ((capacity / 1024.0f) > 1) {
                    capacityValue = String.format("%.2f%s", capacity / 1024.0f, getString(R.string.size_format_gb));
                } else {
                    capacityValue = String.valueOf(capacity) + getString(R.string.size_format_mb);
                }

                convertView.findViewById(R.id.dv_data_capacity_value).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_value)).setText(capacityValue);
            } else {
                convertView.findViewById(R.id.dv_data_capacity_label).setVisibility(View.GONE);
                convertView.findViewById(R.id.dv_data_capacity_value).setVisibility(View.GONE);
            }

            boolean isNeedSplitLine2 = false;

            // The end date is parsed with the date-time format and reformatted with the date-only
            // format. If parsing fails both date fields are hidden, but the count separator still
            // appears because the flag is already set.
            if (StringUtils.isNotNullOrEmpty(dlAvairableDate)) {

                isNeedSplitLine2 = true;

                convertView.findViewById(R.id.dv_dl_available_label).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_dl_available_label)).setText(getString(R.string.detail_available_date_label));

                SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format_yyyy_mm_dd_hh_mm));
                try {
                    Date date = dateFormat.parse(dlAvairableDate);
                    dateFormat.applyPattern(getString(R.string.date_format_yyyy_mm_dd));
                    String formattedDate = dateFormat.format(date);

                    convertView.findViewById(R.id.dv_dl_available_value).setVisibility(View.VISIBLE);
                    ((TextView) convertView.findViewById(R.id.dv_dl_available_value)).setText(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();

                    convertView.findViewById(R.id.dv_dl_available_label).setVisibility(View.GONE);
                    convertView.findViewById(R.id.dv_dl_available_value).setVisibility(View.GONE);

                    Log.e("DetailActivity", "date format parse error.");
                }


            } else {
                convertView.findViewById(R.id.dv_dl_available_label).setVisibility(View.GONE);
                convertView.findViewById(R.id.dv_dl_available_value).setVisibility(View.GONE);
            }

            // Count fields become INVISIBLE, not GONE, when empty, so they keep their space.
            if (StringUtils.isNotNullOrEmpty(dlAvairavleCount)) {

                String s;

                if (isNeedSplitLine2) {
                    s = " | " + getString(R.string.detail_dl_count_label);
                } else {
                    s = getString(R.string.detail_dl_count_label);
                }

                convertView.findViewById(R.id.dv_dl_count_label).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_dl_count_label)).setText(s);

                convertView.findViewById(R.id.dv_dl_count_value).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.dv_dl_count_value)).setText(dlAvairavleCount);
            } else {
                convertView.findViewById(R.id.dv_dl_count_label).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.dv_dl_count_value).setVisibility(View.INVISIBLE);
            }
        }

        private void setContentsTextColor(View convertView, boolean useSettingColor) {
            // Normal colors come from per-field color resources. Otherwise all nine fields use one
            // gray, parsed from the text of the gray color resource.
            if (useSettingColor) {

                ((TextView) convertView.findViewById(R.id.dv_contents_title)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_title_color));
                ((TextView) convertView.findViewById(R.id.dv_duration_value)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_duration_value_color));
                ((TextView) convertView.findViewById(R.id.dv_duration_label)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_duration_label_color));
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_label)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_data_capacity_label_color));
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_value)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_data_capacity_value_color));
                ((TextView) convertView.findViewById(R.id.dv_dl_available_label)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_dl_available_label_color));
                ((TextView) convertView.findViewById(R.id.dv_dl_available_value)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_dl_available_value_color));
                ((TextView) convertView.findViewById(R.id.dv_dl_count_label)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_dl_count_label_color));
                ((TextView) convertView.findViewById(R.id.dv_dl_count_value)).setTextColor(getColor(DetailViewActivity.this, R.color.contents_dl_count_value_color));
            } else {
                int colorInt = Color.parseColor(getTextString(R.color.gray));

                ((TextView) convertView.findViewById(R.id.dv_contents_title)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_duration_value)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_duration_label)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_label)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_data_capacity_value)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_dl_available_label)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_dl_available_value)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_dl_count_label)).setTextColor(colorInt);
                ((TextView) convertView.findViewById(R.id.dv_dl_count_value)).setTextColor(colorInt);
            }
        }

        private void setContentsIconByDownloadState(View convertView, boolean isDownloaded, String contentsType) {

            ImageView icon = ((ImageView) convertView.findViewById(R.id.download_icon));

            // The icon is chosen by comparing the type with the music, movie and book string
            // resources; other types leave the image unchanged.
            if (contentsType.equals(getString(R.string.detail_type_music))) {
                icon.setImageResource(R.drawable.ic_music);
            } else if (contentsType.equals(getString(R.string.detail_type_movie))) {
                icon.setImageResource(R.drawable.ic_movie);
            } else if (contentsType.equals(getString(R.string.detail_type_book))) {
                icon.setImageResource(R.drawable.ic_booklet);
            }

            icon.setVisibility(View.VISIBLE);

            ImageView optionView = (ImageView) convertView.findViewById(R.id.dv_detail_menu);

            // The tint marks download state, gray when not downloaded and black when downloaded,
            // and is applied to both the type icon and the menu button.
            if (!isDownloaded) {
                icon.setColorFilter(Color.GRAY);
                optionView.setColorFilter(Color.GRAY);


            } else {
                icon.setColorFilter(Color.BLACK);
                optionView.setColorFilter(Color.BLACK);
            }
        }
    }
}
