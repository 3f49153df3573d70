/*
 * Shows the signed-in user's account screen: the toolbar title, the user's address, and a logout
 * button that asks for confirmation first. The screen also hosts the shared mini player and mini
 * download bars in its footer. Both bars start hidden. The base activity's service-connection
 * callbacks and broadcast handlers then show, hide or refresh them. The audio and download
 * services are started and bound in onCreate and unbound in onPause, and the logout sequence
 * relies on both bound service references. After confirmation, logout clears local state first,
 * then calls the logout API, and the screen closes whether that call succeeds or fails.
 */
package jp.co.calnera.discplus.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discplus.helper.MessageManager;
import jp.co.calnera.discpluslib.entity.AlertDialogEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.UserStatusHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.LogoutCallbacks;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;
import jp.co.calnera.discpluslib.utilities.DirectoryUtil;
import jp.co.calnera.discpluslib.utilities.callbacks.AlertActionCallback;

/**
 * アカウント情報詳細画面
 */
public class AccountInfoActivity extends AppBaseActivity {
    private static final String TAG = "AccountInfoActivity";
    /**
     * Screen code copied into the base class's field of the same name in onCreate; this private
     * constant hides that field, which is why the assignment uses super.
     */
    private static final String ACTIVITY_CODE = "01";
    /**
     * Checked by the logout button; the confirmation dialog opens only while this is false.
     * onCreate sets it to false.
     */
    private boolean isLoading;
    /**
     * Created during construction, so it is tied to the thread that builds the activity. The
     * logout API callbacks post finish() through it.
     */
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.ACTIVITY_CODE = ACTIVITY_CODE;
        setContentView(R.layout.activity_setting_account_info);

        // Phones are locked to portrait; devices reported as sw600dp keep free rotation.
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setHeadrNav();

        isLoading = false;

        // Inflated with no parent and attached to the footer below, so the bars sit in the footer
        // layout rather than the content area.
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer, this);

        miniDownload = getLayoutInflater().inflate(R.layout.mini_window_download_bar, null);

        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        footer.addView(miniDownload);

        // Both bars start hidden. They become visible only after a service connects or a broadcast
        // arrives.
        miniPlayer.setVisibility(View.GONE);
        miniDownload.setVisibility(View.GONE);

        // Started before binding, so the services keep running as started services after
        // doBindService's binding is released in onPause.
        startService(new Intent(AccountInfoActivity.this, AudioPlayerService.class));
        startService(new Intent(AccountInfoActivity.this, DownloadFileService.class));

        doBindService();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluated on every start because onPause always hides the download bar.
        if (isVisibleDownloading()) {
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();

        doUnbindService();

        stopTimer();

        miniDownload.setVisibility(View.GONE);

    }

    @Override
    protected void receivedMusicPlayer(Context c, Intent intent) {
        updateMiniPlayerView(miniPlayer);

        // A missing extra reads as false, so the player bar is hidden.
        boolean isVisible = intent.getBooleanExtra("BROADCAST_MUSIC_PLAYER_IS_VISIBLE", false);
        if (isVisible) {
            miniPlayer.setVisibility(View.VISIBLE);
        } else {
            miniPlayer.setVisibility(View.GONE);
        }

    }

    @Override
    protected void _onServiceConnected() {

        // Runs once the audio service is bound; the player bar appears only if the service reports
        // an available playlist.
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
        // Prepares the download bar only for a logged-in user whose display setting allows it, and
        // still leaves it hidden. Progress or reload broadcasts decide when it appears.
        if (CurrentUserHelper.getInstance().isLogin()) {
            UserService service = new UserService();
            if (service.isDisplayDownloadBar()) {
                initializeMiniDownload(miniDownload, AccountInfoActivity.this);
                miniDownload.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void _polling2Service() {

    }

    @Override
    public void receivedDownloadProgress(Context c, Intent intent) {
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // Both conditions must hold. For example, the extra is true but isVisibleDownloading() is
        // false, so the bar stays hidden.
        if (isVisible && isVisibleDownloading()) {
            updateMiniDownloadView(intent, miniDownload, AccountInfoActivity.this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadComplete(Context c, Intent intent) {
        completeNotification(intent);
        miniDownload.setVisibility(View.GONE);
        setNotSleepDuringDownload();
    }

    @Override
    public void receivedDownloadReload(Context context, Intent intent) {
        // get value
        boolean isVisible = intent.getBooleanExtra("DOWNLOAD_BAR_VISIBLE", false);
        // Unlike the progress handler, a reload re-initializes the bar instead of updating it from
        // the intent.
        if (isVisible && isVisibleDownloading()) {
            initializeMiniDownload(miniDownload, AccountInfoActivity.this);
            miniDownload.setVisibility(View.VISIBLE);
        } else {
            miniDownload.setVisibility(View.GONE);
        }
    }

    @Override
    public void receivedDownloadAlert(Context c, Intent intent) {
        receivedAlert(this, intent);
    }

    @Override
    public void receivedNotificationAlert(Context c, Intent intent) {
        showNotificationAlert(this, intent);
    }

    /**
     * Besides the toolbar, also fills in the user's address and wires up the logout flow; called
     * once from onCreate.
     */
    public void setHeadrNav() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.base_tool_bar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_left_arrow);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        // Set toolbar title
        mTitle.setText(getTextString(R.string.settings_account_info_detail_title_label));
        // Set title custom styles
        mTitle.setTextSize(Float.valueOf(getTextString(R.string.account_info_detail_title_size)).floatValue());
        // Style values are read as resource text. The size must parse as a float, or Float.valueOf
        // throws NumberFormatException. The color must be a parseColor string such as #RRGGBB, or
        // parseColor throws IllegalArgumentException.
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.account_info_detail_title_color)));

        mTitle.setTypeface(Typeface.create(getTextString(R.string.account_info_detail_title_family), Typeface.BOLD));

        // home button
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The back arrow simply finishes this activity rather than navigating to a declared
        // parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });

        TextView textView = (TextView) findViewById(R.id.setting_account_email);
        // The address is read once at setup and is not refreshed while the screen stays open.
        textView.setText(CurrentUserHelper.getInstance().getAddress());
        textView.setTextSize(Float.valueOf(getTextString(R.string.account_email_size)).floatValue());
        textView.setTextColor(Color.parseColor(getTextString(R.color.account_email_color)));

        textView.setTypeface(Typeface.create(getTextString(R.string.account_email_family), Typeface.NORMAL));

        // Captured here because inside the anonymous listeners and callbacks, this refers to the
        // listener, not the activity.
        AccountInfoActivity activity = this;
        final Button logoutBtn = (Button) findViewById(R.id.setting_account_logout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isLoading) {
                    // Confirmation dialog titled with the logout string, with message code "2"
                    // from MessageManager. The callback passed here holds the whole logout
                    // sequence.
                    AlertDialogEntity alertDialogEntity = new AlertDialogEntity(getTextString(R.string.logout),
                            MessageManager.getMessage("2"), new AlertActionCallback() {
                                // Local teardown comes first: disable the button, stop downloads,
                                // log out the current user, delete key files, stop the player. The
                                // device is therefore logged out locally even if the API call
                                // fails.
                                @Override
                                public void execute(Object params) {
                                    // 多重アクションの禁止
                                    logoutBtn.setEnabled(false);

                                    // ダウンロード停止
                                    mDownloadService.stopDownload();

                                    // 現在のユーザーのログアウト
                                    CurrentUserHelper.getInstance().logout();

                                    // 鍵ファイルの削除
                                    DirectoryUtil.removeKeyFiles(activity.getFilesDir());

                                    // Mini download
                                    if (miniDownload != null) {
                                        // Null-checked because this runs inside a dialog callback,
                                        // possibly long after onCreate.
                                        miniDownload.setVisibility(View.GONE);
                                    }

                                    // Mini player
                                    mAudioPlayerService.stop();
                                    // After stopping playback, clears the service's
                                    // playlist-available flag and its notification, then hides the
                                    // player bar.
                                    mAudioPlayerService.setPlayListAvailable(false);
                                    mAudioPlayerService.clearNotification();
                                    if (miniPlayer != null) {
                                        miniPlayer.setVisibility(View.GONE);
                                    }

                                    // ログアウトAPI呼び出し
                                    UserStatusHelper.logout(new LogoutCallbacks() {

                                        @Override
                                        public void logoutCompleted() {
                                            // Posting to the handler runs finish() on the
                                            // handler's thread, whatever thread delivers the API
                                            // callback.
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    finish();
                                                }
                                            });
                                        }

                                        @Override
                                        public void logoutFailed(final String msgCode, final String errorCode) {
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    // Builds an error code from "01", "01" and the
                                                    // server's error code, and resolves it with the
                                                    // message code. The result is only logged, and the
                                                    // screen then closes exactly as on success.
                                                    String errorMessageCode = ErrorMessageManager.getMessageErrorCode(
                                                            "01",
                                                            "01",
                                                            errorCode);
                                                    String errorCodeAsMsgCode = ErrorMessageManager.getMessage(msgCode,
                                                            errorMessageCode);
                                                    Log.d(TAG, "ログアウト失敗: " + errorCodeAsMsgCode);
                                                    finish();
                                                }
                                            });

                                        }

                                    });

                                }

                            }, null);
                    AlertUtil.showDialog(activity, alertDialogEntity);

                }
            }

        });


    }

    /**
     * Broadcasts a count of 0 for the "InfoReloadBadge" and "DLReloadBadge" actions through
     * LocalBroadcastManager, so only receivers registered in this app's process get them.
     */
    public void reloadBadge(Context pContext) {
        Intent intentInfo = new Intent("InfoReloadBadge");
        intentInfo.putExtra("count", 0);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intentInfo);

        Intent intentDL = new Intent("DLReloadBadge");
        intentDL.putExtra("count", 0);
        LocalBroadcastManager.getInstance(pContext).sendBroadcast(intentDL);
    }
}
