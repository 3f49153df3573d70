/*
 * Shows a web page in a WebViewFragment under a custom toolbar, with a music-player bar and a
 * download bar in the footer. onCreate reads the intent extras and marks a logged-in user's notice
 * read. It then builds the toolbar, adds the fragment, inflates both bars hidden, starts the audio
 * and download services and binds to them. From then on, the service-connected callbacks and the
 * broadcast handlers decide when each bar is refreshed and shown. onPause unbinds the services and
 * hides the download bar, and onStart shows it again when isVisibleDownloading() is true.
 */
package jp.co.calnera.discplus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.fragment.WebViewFragment;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

public class WebViewActivity extends AppBaseActivity implements WebViewFragment.OnFragmentInteractionListener {

    /**
     * Copied into AppBaseActivity's field of the same name during onCreate.
     */
    private static final String ACTIVITY_CODE = "28";

    /** ログ用タグ */
    public static final String TAG = "WebViewActivity";

    /**
     * 使用するFlagmentを管理するFlagmentManager フラグメントの利用・管理・追加・削除をサポートするAPIのメインエントリーポイントのクラス
     */
    FragmentManager fragmentManager = getSupportFragmentManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The assignment comes after super.onCreate, so code in the base onCreate still sees the
        // base class's earlier value.
        super.ACTIVITY_CODE = this.ACTIVITY_CODE;
        setContentView(R.layout.activity_web_view);

        Intent i = getIntent();
        String url = i.getStringExtra("URL");
        String title = i.getStringExtra("TITLE");
        i.getIntExtra("TITLE_ID", 0);
        // NOTICE_ID and PAGE_TYPE default to 0 when absent. A 0 notice id skips marking read, and
        // a 0 page type selects the down-arrow icon.
        int noticeId = i.getIntExtra("NOTICE_ID", 0);
        int pageType = i.getIntExtra("PAGE_TYPE", 0);

        // お知らせ開封の既読処理
        if (CurrentUserHelper.getInstance().isLogin() && (noticeId != 0)) {
            // This block runs only for a logged-in user with a non-zero notice id.
            InformationService informationService = new InformationService(CurrentUserHelper.getInstance().getAppUserId());
            // A DPException from marking the notice read is caught here, and the badge is reloaded
            // either way.
            try {
                informationService.updateReaded(noticeId);
            } catch (DPException e) {
            }
            // バッジを更新
            informationService.reloadBadge(getApplicationContext());
        }

        // Devices that DeviceUtil does not report as sw600dp are locked to portrait; others keep
        // the default orientation.
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setHeadrNav(title, pageType);

        // The fragment is added only on a fresh start. After recreation the FragmentManager
        // restores the existing WebViewFragment, and adding another would put a second one in the
        // same container.
        if (savedInstanceState == null) {
            // Fragmentの追加
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragmentWebView, WebViewFragment.newInstance(url));
            transaction.commit();
        }

        // The layout is inflated with a null parent, so layout attributes on its root are not
        // applied; it gets its params when added to footerBar.
        miniPlayer = this.getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);        // 音楽プレイヤーのミニウィンドウの初期化
        // ダウンロードミニウィンドウの取得
        miniDownload = this.getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);
        LinearLayout footerBar = (LinearLayout)findViewById(R.id.footer_bar);
        footerBar.addView(miniPlayer);
        footerBar.addView(miniDownload);                       // ダウンロードをフッターバーに追加
        // Both bars start hidden, and later callbacks and broadcasts decide when they appear.
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);                 // 表示をOFFにする

        // 音楽プレイヤーサービスを開始
        startService(new Intent(this, AudioPlayerService.class));
        // ダウンロードのサービスを開始
        startService(new Intent(this, DownloadFileService.class));

        // サービスをバインド
        doBindService();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start because onPause always hides the download bar.
        if(this.isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        // Undoes the binding made in onCreate and hides the download bar while the screen is not
        // in front.
        super.onPause();

        // サービスをアンバインド
        doUnbindService();
        stopTimer();

        // ダウンロードアクティビティの非表示
        miniDownload.setVisibility(View.GONE);
    }

    @Override
    protected void receivedMusicPlayer(Context context, Intent intent) {
        // The mini player is refreshed first. Its visibility then follows the
        // BROADCAST_MUSIC_PLAYER_IS_VISIBLE flag, which defaults to hidden when the extra is
        // missing.
        updateMiniPlayerView(miniPlayer);

        // フラグメント上でミニウィンドウを表示させるかどうか判定
        boolean isVisibleFragmentMiniWindow = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if (isVisibleFragmentMiniWindow) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * page_type 1 selects a left arrow and any other value a down arrow. Every navigation tap
     * finishes the activity.
     */
    public void setHeadrNav(String title_str, int page_type) {
        new ArrayList<>(Arrays.asList(getTextString(R.string.settings_tos_detail_title_label), getTextString(R.string.settings_privacy_policy_detail_title_label)));

        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        // The built-in title is blanked so the text appears only in the custom toolbar_title view.
        toolbar.setTitle("");

        if (page_type == 1) {
            toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_down_arrow);
        }
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        mTitle.setText(title_str);
        // Size, color and typeface are read from resources as strings and parsed here. A
        // non-numeric size string makes parseFloat throw NumberFormatException, and a malformed
        // color string makes Color.parseColor throw IllegalArgumentException.
        mTitle.setTextSize(Float.parseFloat(getTextString(R.string.header_title_size)));
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.header_title_color)));
        mTitle.setTypeface(Typeface.create(getTextString(R.string.header_title_family), Typeface.BOLD));

        // The toolbar is set as the action bar before the up-button calls, because
        // getSupportActionBar refers to it only after this call.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // 前の画面に戻る
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void _polling2Service() {

    }

    @Override
    protected void _onServiceConnected() {
        // プレイリストが無ければミニプレイヤーを隠す
        boolean isVisibleMiniPlayer = false;

        // The mini player is shown, after a refresh, only when the bound audio service reports a
        // playlist; otherwise it is hidden.
        if (mAudioPlayerService.isPlaylistAvailable()) {
            isVisibleMiniPlayer = true;
        }
        if (isVisibleMiniPlayer) {
            updateMiniPlayerView(miniPlayer);
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void _onDownloadServiceConnected() {
        // For a logged-in user whose setting shows the download bar, the bar is initialized but
        // left hidden until a progress or reload broadcast shows it.
        if(CurrentUserHelper.getInstance().isLogin()) {
            UserService userService = new UserService();
            if(userService.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, this);        // ダウンロードミニウィンドウの初期化
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void receivedDownloadProgress(Context context, Intent intent) {
        boolean isVisibleDownloadBar = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // The bar needs both the DOWNLOAD_BAR_VISIBLE extra (false when missing) and
        // isVisibleDownloading(); if either is false, it is hidden.
        if(isVisibleDownloadBar && this.isVisibleDownloading()) {
            updateMiniDownloadView(intent, miniDownload, this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context context, Intent intent) {

        // ダウンロード完了の通知
        this.completeNotification(intent);

        // ミニダウンロードの非表示
        miniDownload.setVisibility(View.GONE);

        // ダウンロード中のスリープ設定を更新
        this.setNotSleepDuringDownload();

    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        boolean isVisibleDownloadBar = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        if(isVisibleDownloadBar && this.isVisibleDownloading()) {
            // Unlike a progress update, a reload re-initializes the bar instead of updating it
            // from the intent's data.
            this.initializeMiniDownload(miniDownload, this);        // ダウンロードミニウィンドウの初期化
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
        // Delegates to the base class's alert handling, passing this activity rather than the
        // receiver's context.
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        // Delegates to the base class's notification alert, again with this activity as the
        // context.
        showNotificationAlert(this, intent);
    }
}
