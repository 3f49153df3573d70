/*
 * Runs the download screen: two tabs swap an active-download list and a download history list into
 * one container, the toolbar's navigation icon closes the screen, and a mini music player bar sits
 * in the footer. onCreate builds the layout, adds the active-download fragment only on a fresh
 * start, starts the audio and download services and binds to them, and onStart wires the tab
 * buttons. Row actions from the download fragment arrive through the listener methods, go to the
 * download service, and then refresh the list. Broadcast handlers update progress, refresh the
 * list, show or hide the mini player and show error or notice dialogs.
 */
package jp.co.calnera.discplus.activity.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.fragment.download.DownloadFragment;
import jp.co.calnera.discplus.fragment.download.DownloadHisotryFragment;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.MessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class DownloadActivity extends AppBaseActivity implements DownloadFragment.DownloadFragmentListener {

    public static final String TAG = "DownloadActivity";

    /**
     * Taken once when the activity object is constructed, then reused by onCreate and both tab
     * listeners for their transactions.
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Both fragments are created with the activity, so tab switches put these same instances back
     * into the container. After the activity is recreated, the fragment the system restores is a
     * different object from this field, which is why the refresh and progress handlers look the
     * fragment up by tag.
     */
    DownloadFragment downloadFragment = new DownloadFragment();
    DownloadHisotryFragment downloadHisotryFragment = new DownloadHisotryFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // 画面コードの設定
        ACTIVITY_CODE = "30";

        // setView
        setContentView(R.layout.activity_download);
        // Only when DeviceUtil.isSw600dp reports false is the screen locked to portrait; otherwise
        // it may rotate.
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            // 画面の向きを固定
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // ヘッダ部分のレイアウト修正
        setHeadrNav();

        // ダウンロード中画面の表示
        if (savedInstanceState == null) {
            // Only on a fresh start: on recreation the fragment manager restores the fragment
            // already in the container, and adding it again would stack a second copy under the
            // same tag.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.DownloadDataListView, downloadFragment, "DownloadFragment");
            transaction.commit();
        }


        // 音楽プレーヤーの生成と設定
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        // Inflated with no parent, set up, then attached to the footer bar; it stays hidden until
        // _onServiceConnected or a music broadcast makes it visible.
        initializeMiniPlayer(miniPlayer, this);
        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        // 音楽プレーヤの表示状態切り替え
        // 起動時にはミニ音楽プレーヤーを表示しない
        miniPlayer.setVisibility(View.GONE);

        // サービスを起動する
        startService(new Intent(DownloadActivity.this, AudioPlayerService.class));
        // ダウンロードサービス起動
        startService(new Intent(DownloadActivity.this, DownloadFileService.class));
        // サービス接続
        doBindService();
    }

    /**
     * The tab listeners are built and attached on every start; setting them again replaces the
     * previous listener on each button, so a click is handled once.
     */
    @Override
    protected void onStart() {

        super.onStart();

        // Tab制御
        View.OnClickListener downloadTabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Selected-tab look: the left button gets the active background and white text,
                // the right one the inactive background and primary button colour. Sizes are
                // parsed from string resources with Float.parseFloat, so those resources must hold
                // numeric text or the click throws.
                Button btnDownload = (Button) findViewById(R.id.download_tab_button);
                if (btnDownload != null) {
                    btnDownload.setBackground(getDrawableResource(R.drawable.btn_left_tab_active));
                    btnDownload.setTextColor(getColor(getApplicationContext(), R.color.white));
                    btnDownload.setText(getResources().getString(R.string.download_list_label));
                    btnDownload.setTextSize(Float.parseFloat(getResources().getString(R.string.download_list_label_size)));
                    btnDownload.setTypeface(Typeface.create(getResources().getString(R.string.download_list_label_size), Typeface.NORMAL));
                }
                Button downloadButton = (Button) findViewById(R.id.download_history_tab_button);
                if (downloadButton != null) {
                    downloadButton.setBackground(getDrawableResource(R.drawable.btn_right_tab_none));
                    downloadButton.setTextColor(getColor(getApplicationContext(), R.color.colorPrimaryButton));
                    downloadButton.setText(getResources().getString(R.string.download_history_list_label));
                    downloadButton.setTextSize(Float.parseFloat(getResources().getString(R.string.download_history_list_label_size)));
                    downloadButton.setTypeface(Typeface.create(getResources().getString(R.string.download_history_list_label_size), Typeface.NORMAL));
                }

                // replace swaps whatever fills the container for the active-download fragment
                // under the tag "DownloadFragment", the tag the refresh and progress handlers
                // search for.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.DownloadDataListView, downloadFragment, "DownloadFragment");
                transaction.commit();
            }
        };
        View.OnClickListener downloadHistoryTabListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Mirror of the other listener: the left button is styled inactive and the right
                // one active.
                Button btnDownload = (Button) findViewById(R.id.download_tab_button);
                if (btnDownload != null) {
                    btnDownload.setBackground(getDrawableResource(R.drawable.btn_left_tab_none));
                    btnDownload.setTextColor(getColor(getApplicationContext(), R.color.colorPrimaryButton));
                    btnDownload.setText(getResources().getString(R.string.download_list_label));
                    btnDownload.setTextSize(Float.parseFloat(getResources().getString(R.string.download_list_label_size)));
                    btnDownload.setTypeface(Typeface.create(getResources().getString(R.string.download_list_label_size), Typeface.NORMAL));
                }
                Button downloadButton = (Button) findViewById(R.id.download_history_tab_button);
                if (downloadButton != null) {
                    downloadButton.setBackground(getDrawableResource(R.drawable.btn_right_tab_active));
                    downloadButton.setTextColor(getColor(getApplicationContext(), R.color.white));
                    downloadButton.setText(getResources().getString(R.string.download_history_list_label));
                    downloadButton.setTextSize(Float.parseFloat(getResources().getString(R.string.download_history_list_label_size)));
                    downloadButton.setTypeface(Typeface.create(getResources().getString(R.string.download_history_list_label_size), Typeface.NORMAL));
                }

                // The history fragment goes in under its own tag, so while it is shown a lookup
                // for "DownloadFragment" finds nothing and list refreshes and progress updates are
                // skipped until the first tab is chosen again.
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.DownloadDataListView, downloadHisotryFragment, "DownloadHisotryFragment");
                transaction.commit();
            }
        };

        // ボタン設定
        Button button = (Button) findViewById(R.id.download_tab_button);
        // Each button is wired only if the layout contains it.
        if (button != null) {
            button.setOnClickListener(downloadTabListener);
        }
        Button historyButton = (Button) findViewById(R.id.download_history_tab_button);
        if (historyButton != null) {
            historyButton.setOnClickListener(downloadHistoryTabListener);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Sets up the toolbar with an empty built-in title and a custom title view styled from
     * resources, and makes the navigation icon close the screen. It must run after setContentView,
     * since it finds the toolbar in the loaded layout.
     */
    public void setHeadrNav(){

        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        toolbar.setNavigationIcon(R.drawable.ic_down_arrow); // set icon
        if (toolbar != null) {

            // タイトル
            toolbar.setTitle("");
            TextView mTitle = (TextView)toolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(getTextString(R.string.download_title_label));
            mTitle.setTextSize(Float.valueOf(getTextString(R.string.download_title_size)));
            // Color.parseColor throws IllegalArgumentException if the resource text is not a
            // colour string it accepts, such as "#RRGGBB".
            mTitle.setTextColor(Color.parseColor(getTextString(R.color.download_title_color)));
            mTitle.setTypeface(Typeface.create(getTextString(R.string.download_title_family), Typeface.BOLD));

            // back_image
            setSupportActionBar(toolbar);


            // back button
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {

                // The navigation icon ends this activity instead of navigating to a parent screen.
                @Override
                public void onClick(View v) {
                    // activity finish.
                    finish();

                }
            });
        }
        // getSupportActionBar returns the toolbar installed by setSupportActionBar above; without
        // that call it could be null here.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    /**
     * Context.getDrawable exists from API 21 (LOLLIPOP) on; older systems fall back to
     * Resources.getDrawable.
     */
    @Override
    public Drawable getDrawableResource(int resourceID) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return getDrawable(resourceID);
        } else {
            return getResources().getDrawable(resourceID);
        }
    }

    /**
     * Each time the screen leaves the foreground the service binding is released and the timer is
     * stopped.
     */
    @Override
    public void onPause() {

        Log.w(TAG, "onPause");

        super.onPause();

        // サービス切断
        doUnbindService();
        // タイマースレッド停止
        stopTimer();

    }

    /**
     * Once the binding completes, the audio service's playlist decides visibility: with items, the
     * bar's content is refreshed before it is shown, so no stale track appears.
     */
    @Override
    protected void _onServiceConnected() {

        // ミニプレイヤーの表示判定
        boolean existPlayitem = mAudioPlayerService.isPlaylistAvailable();
        if(existPlayitem) {
            // プレイヤー表示を設定
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            // プレイヤーを非表示に設定
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _polling2Service() {

    }


    /**
     * The service restarts the transfer, then the list is refreshed so the row shows its new
     * state.
     */
    @Override
    public void onReStartDownload(int downloadId) {

        Log.d(TAG, "onReStartDownload");

        // ダウンロードの再開
        mDownloadService.reStartDownload(downloadId);

        // Viewのデータを再設定
        notifyDataSetChanged();

    }
    /**
     * Pausing from the list is carried out by the service's cancelDownload for that id.
     */
    @Override
    public void onPauseDownload(int downloadId) {

        Log.d(TAG, "onPauseDownload");

        // ダウンロードの停止
        mDownloadService.cancelDownload(downloadId);

        // Viewのデータを再設定
        notifyDataSetChanged();

    }
    /**
     * The service removes the download, then the list is redrawn without it.
     */
    @Override
    public void onDeleteDownload(int downloadId) {

        Log.d(TAG, "onDeleteDownload");

        // ダウンロードの削除
        mDownloadService.deleteDownload(downloadId);

        // Viewのデータを再設定
        notifyDataSetChanged();

    }

    /**
     * ダウンロードリスト反映
     */
    private void notifyDataSetChanged() {

        // 進捗状況の更新
        if (getSupportFragmentManager().findFragmentByTag("DownloadFragment") != null
                && getSupportFragmentManager().findFragmentByTag("DownloadFragment") instanceof DownloadFragment) {
            // ダウンロード画面表示時の進捗更新
            DownloadFragment downloadFragment = (DownloadFragment)getSupportFragmentManager().findFragmentByTag("DownloadFragment");
            // Reached only while the active-download fragment is attached under its tag; while
            // history is shown, this refresh does nothing.
            downloadFragment.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * 音楽プレーヤーブロードキャストリスナー
     */
    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // ミニ音楽プレイヤー表示コントロール
        updateMiniPlayerView(miniPlayer);

        // ミニ音楽プレーヤー表示状態更新
        boolean isVisibleMiniPlayer = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        // The bar's content is updated first in every case; the visibility then follows the
        // broadcast flag, which defaults to hidden when the extra is missing.
        if (isVisibleMiniPlayer) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }

    }

    /**
     * ダウンロード進捗ブロードキャストリスナー
     */
    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {
        // ダウンロードコードを取得
        int downloadId = intent.getIntExtra("downloadId", 0);
        // 進捗状況を取得
        int size = intent.getIntExtra("size", 0);
        // 進捗状況の更新
        if (getSupportFragmentManager().findFragmentByTag("DownloadFragment") != null
                && getSupportFragmentManager().findFragmentByTag("DownloadFragment") instanceof DownloadFragment) {
            // ダウンロード画面表示時の進捗更新
            DownloadFragment downloadFragment = (DownloadFragment)getSupportFragmentManager().findFragmentByTag("DownloadFragment");
            // downloadId and size both default to 0 when the extras are missing; the update is
            // passed on only while the active-download fragment is attached.
            downloadFragment.updateProgress(downloadId, size);
        }

    }

    /**
     * ダウンロード完了ブロードキャストリスナー
     */
    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {

        // ダウンロードリストの反映
        notifyDataSetChanged();

        // ダウンロード実行中のスリープ防止の解除
        setNotSleepDuringDownload();

    }

    /**
     * ダウンロードリロードブロードキャストリスナー
     */
    @Override
    public void receivedDownloadReload(Context context, Intent intent) {

        // ダウンロードリストの反映
        notifyDataSetChanged();

    }

    /**
     * ダウンロードエラーダイアログブロードキャストリスナー
     */
    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {

        // Any of these extras may be missing; whether opeCode is present decides how the message
        // is built.
        String messageCode = intent.getStringExtra("messageCode");
        String activityCode = intent.getStringExtra("activityCode");
        String opeCode = intent.getStringExtra("opeCode");
        String errorCode = intent.getStringExtra("errorCode");
        String message;

        // エラーメッセージの表示
        if (opeCode != null) {
            // With an operation code, ErrorMessageManager combines the activity, operation and
            // error codes into one error code that, together with the message code, selects the
            // text; otherwise MessageManager looks the message up by its code alone.
            String messageErrorCode = ErrorMessageManager.getMessageErrorCode(activityCode, opeCode, errorCode);
            message = ErrorMessageManager.getMessage(messageCode, messageErrorCode);
        } else {
            // メッセージ生成
            message = MessageManager.getMessage(messageCode);
        }

        // タイトル取得
        String title = "エラー";
        // Every dialog from this handler carries the same fixed title string.
        AlertEntity alertEntity = new AlertEntity(title, message);
        // エラーダイアログの表示
        AlertUtil.showAlert(DownloadActivity.this, alertEntity);

    }

    /**
     * 通知アラートブロードキャストリスナー
     */
    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        // お知らせアラート
        showNotificationAlert(DownloadActivity.this, intent);
    }

}
