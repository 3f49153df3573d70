/*
 * Runs the sign-in screen: it styles the labels and title from resources and keeps the sign-in
 * button enabled only while both fields hold text. The button path first asks for READ_PHONE_STATE
 * on API 23 and up, then attemptLogin hashes the password and calls UserService.login. On success
 * it starts downloads, fetches and stores the information list, and finishes with RESULT_OK. On
 * failure it shows an alert and re-enables the button. onCreate also starts the audio and
 * download-file services and binds a service, and onPause unbinds it; the mini player stays hidden
 * until a music-player broadcast arrives.
 */
package jp.co.calnera.discplus.activity.auth;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.calnera.discplus.R;
import jp.co.calnera.discplus.activity.AppBaseActivity;
import jp.co.calnera.discplus.helper.ErrorMessageManager;
import jp.co.calnera.discpluslib.entity.AlertEntity;
import jp.co.calnera.discpluslib.entity.api.APIInformationListEntity;
import jp.co.calnera.discpluslib.entity.api.ApIInformationEntity;
import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.helper.api.InformationListHelper;
import jp.co.calnera.discpluslib.helper.api.callbacks.InformationListCallbacks;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import jp.co.calnera.discpluslib.service.AudioPlayerService;
import jp.co.calnera.discpluslib.service.DownloadFileService;
import jp.co.calnera.discpluslib.service.DownloadService;
import jp.co.calnera.discpluslib.service.InformationService;
import jp.co.calnera.discpluslib.service.UserService;
import jp.co.calnera.discpluslib.service.callbacks.CallBacks;
import jp.co.calnera.discpluslib.utilities.AlertUtil;
import jp.co.calnera.discpluslib.utilities.DeviceUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import static android.Manifest.permission.READ_PHONE_STATE;

/**
 * サインイン画面
**/
public class LoginActivity extends AppBaseActivity {
    /**
     * エラーコントロール用画面コード
     */
    private static final String ACTIVITY_CODE = "09";

    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    /**
     * Request code passed to requestPermissions in mayRequestPhoneState and matched again in
     * onRequestPermissionsResult; it differs from REQUEST_READ_CONTACTS (0), so the two results
     * can't be confused.
     */
    private static final int REQUEST_READ_PHONE_STATE = 1;

    // UI references.
    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;
    private LinearLayout mLoginLayout;
    /**
     * Enabled only by checkTextCount and by the login callbacks; attemptLogin disables it while a
     * request is in flight.
     */
    private Button mEmailSignInButton;

    /**
     * TAG
     */
    public static final String TAG = "LoginActivity";

    // viewのtread
    final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 十インチ以外は縦画面にする
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            // Devices that DeviceUtil does not report as sw600dp are locked to portrait; the same
            // check runs again after setContentView.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_login);

        // 十インチ以外は縦画面にする
        if (!DeviceUtil.isSw600dp(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //-------------------------------------------
        //ログインタイトル関係のデザイン設定
        //-------------------------------------------
        //emailラベル
        TextView emailLabel = (TextView) findViewById(R.id.login_email_label);
        emailLabel.setText(getTextString(R.string.login_email));
        // The size comes from a string resource through Float.parseFloat, so a non-numeric value
        // throws NumberFormatException here and onCreate fails; the same holds for every label
        // styled this way.
        emailLabel.setTextSize(Float.parseFloat(getTextString(R.string.login_email_label_size)));
        // Color.parseColor accepts only forms such as "#RRGGBB" or a named colour and throws
        // IllegalArgumentException otherwise.
        emailLabel.setTextColor(Color.parseColor(getTextString(R.color.login_email_label_color)));
        emailLabel.setTypeface(Typeface.create(getTextString(R.string.login_email_label_family), Typeface.NORMAL));

        //passwordラベル
        TextView passwordLabel = (TextView) findViewById(R.id.login_password_label);
        passwordLabel.setText(getTextString(R.string.login_password));
        passwordLabel.setTextSize(Float.parseFloat(getTextString(R.string.login_password_label_size)));
        passwordLabel.setTextColor(Color.parseColor(getTextString(R.color.login_password_label_color)));
        passwordLabel.setTypeface(Typeface.create(getTextString(R.string.login_password_label_family), Typeface.NORMAL));

        //Password,IDお忘れの場合ラベル
        TextView forgetLabel = (TextView) findViewById(R.id.login_forget);
        forgetLabel.setText(getTextString(R.string.login_forget_label));
        forgetLabel.setTextSize(Float.parseFloat(getTextString(R.string.login_forget_label_size)));
        forgetLabel.setTextColor(Color.parseColor(getTextString(R.color.login_forget_label_color)));
        forgetLabel.setTypeface(Typeface.create(getTextString(R.string.login_forget_label_family), Typeface.NORMAL));

        //ラベル押下時のイベントを付与
        forgetLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //外部ブラウザでwebViewリンクを開く
                Uri uri = Uri.parse(getTextString(R.string.webview_forgot_id_pass_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        // Set up the login form.
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

        // メールアドレス入力時のイベントを付与
        mEmailView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit of the email field recomputes whether the sign-in button may be
                // enabled.
                checkTextCount();
            }
        });

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {

                // Fires for the custom IME action id R.id.login or for IME_NULL, which is what the
                // Enter key of a hardware keyboard sends. Unlike the button click, this path calls
                // attemptLogin without going through mayRequestPhoneState.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // キーボードを強制的に閉じる
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // ログイン処理に移る
                    attemptLogin();
                    // Returning true consumes the action; 172 returns false so any other editor
                    // action keeps its default handling.
                    return true;
                }
                return false;
            }
        });

        //パスワード入力時のイベントを付与
        mPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkTextCount();
            }
        });

        mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        // Starts disabled because both fields are empty when the screen is created.
        mEmailSignInButton.setEnabled(false);
        // ボタンが押された場合ログイン処理に移る
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // When the permission is not yet granted, the request is sent and the login
                // resumes from onRequestPermissionsResult instead of here.
                if (LoginActivity.this.mayRequestPhoneState()) {
                    attemptLogin();
                }
            }
        });

        mLoginLayout = (LinearLayout) findViewById(R.id.email_login_form);

        // 十インチの場合
        if (DeviceUtil.isSw600dp(getApplicationContext())) {
            // 720dp
            float windowWidth = 720;

            // 画面幅の取得
            float screenWidth = (float) DeviceUtil.getWidth(getApplicationContext());
            // Centres a 720-wide column: for a screen width of 1280 the padding is (1280 - 720) *
            // 0.5 = 280 on each side. A width below 720 gives a negative value.
            int padding = (int) ((screenWidth - windowWidth) * 0.5);

            mLoginLayout.setPadding(padding, 50, padding, 0);
        }

        // ミニプレイヤー
        miniPlayer = getLayoutInflater().inflate(R.layout.mini_window_music_player_bar, null);
        initializeMiniPlayer(miniPlayer,this);
        LinearLayout footer = (LinearLayout) findViewById(R.id.footer_bar);
        footer.addView(miniPlayer);
        // ミニプレイヤーをhidden
        miniPlayer.setVisibility(View.GONE);

        // toolbar set up
        setHeadrNav();

        // service start
        startService(new Intent(this, AudioPlayerService.class));
        // Started services keep running apart from any binding, so the doBindService that follows
        // and the unbind in onPause do not stop them.
        startService(new Intent(this, DownloadFileService.class));

        // service bind
        this.doBindService();
    }

    ////-------------------------------------------
    /**
     * ヘッダ部分画面デザインUI設定
     */
    ////-------------------------------------------
    public void setHeadrNav() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.base_tool_bar);

        // An empty title keeps the toolbar's default title from showing beside the custom
        // toolbar_title view.
        toolbar.setTitle("");
        // ナビゲーションに矢印マークを設定
        toolbar.setNavigationIcon(R.drawable.ic_down_arrow);

        //-------------------------------------------
        //サインインのタイトル
        //-------------------------------------------
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        mTitle.setText(getTextString(R.string.login_title_label));
        mTitle.setTextSize(Float.parseFloat(getTextString(R.string.login_title_size)));
        mTitle.setTextColor(Color.parseColor(getTextString(R.color.login_title_color)));
        mTitle.setTypeface(Typeface.create(getTextString(R.string.login_title_family), Typeface.BOLD));

        // setSupportActionBar must run before the getSupportActionBar calls below; without it they
        // return null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //前画面に戻る
                Intent returnIntent = new Intent();
                // RESULT_CANCELED with an empty intent lets the caller tell a back navigation
                // apart from the RESULT_OK set after a successful login.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }


    ////-------------------------------------------
    /**
     * メールアドレス、パスワードチェクメソッド
     */
    ////-------------------------------------------
    public void checkTextCount() {

        // Only lengths are compared, so whitespace counts: an email of " " with a password of "a"
        // enables the button.
        int emailTextCount = mEmailView.getText().toString().length();
        int passwordTextCount = mPasswordView.getText().toString().length();

        if (emailTextCount > 0 && passwordTextCount > 0) {
            mEmailSignInButton.setEnabled(true);
        } else {
            mEmailSignInButton.setEnabled(false);
        }
    }


    private boolean mayRequestPhoneState() {
        // Runtime permissions exist only from API 23 (M). Below that the permission is granted at
        // install, and the method returns true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                // Returning false stops the caller from logging in now; the outcome arrives
                // asynchronously in onRequestPermissionsResult.
                requestPermissions(new String[]{READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            // An interrupted permission dialog delivers an empty grantResults array, which fails
            // the length check and falls through to the denial alert.
            if (grantResults.length == 1 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                attemptLogin();
            }else{
                AlertEntity alert = new AlertEntity(
                        getString(R.string.alert_window_title),
                        getString(R.string.login_permission_deny));
                AlertUtil.showAlert(this, alert);
            }
        }
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     */
    private void attemptLogin() {
        // ログインボタンを無効にする
        mEmailSignInButton.setEnabled(false);

        /**
         * ログイン処理
         * */
        final LoginActivity activity = this;
        UserService userService = new UserService();
        String email = this.mEmailView.getText().toString();
        // DigestUtils.sha1 encodes the string as UTF-8 and returns 20 bytes, and Hex.encodeHex
        // turns them into 40 lowercase hex characters, so only that digest reaches
        // UserService.login.
        String password = new String(Hex.encodeHex(DigestUtils.sha1(this.mPasswordView.getText().toString())));
        userService.login(email, password, new CallBacks() {

            // ログイン成功したら呼び出されるメソッド
            @Override
            public void completed(Object obj) {

                // インフォメーションリストを取得
                Map<String, String> params = new HashMap<>();
                // Both keys are present in the map but hold null values.
                params.put("count", null);
                params.put("page", null);

                // mDownloadService is set only once the bound service has connected; if that has
                // not happened yet, no download is started here.
                if(mDownloadService != null){
                    mDownloadService.startDownload();
                }

                // The request runs asynchronously, and the finish posted below does not wait for
                // it, so these callbacks can arrive after the screen has finished.
                InformationListHelper.informationList(params, new InformationListCallbacks() {

                    @Override
                    public void informationListCompleted(APIInformationListEntity informationList) {
                        updateInformationList(informationList.getNotices());

                    }

                    @Override
                    public void informationListFailed(String errorMessage, String errorCode) {
                        // The message code combines this screen's code "09", step "01" and the
                        // server's error code, and ErrorMessageManager maps it to display text.
                        String messageCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", errorCode);
                        String message = ErrorMessageManager.getMessage(errorMessage, messageCode);
                        AlertEntity alert = new AlertEntity(
                                getResources().getString(R.string.alert_window_title), message);
                        AlertUtil.showAlert(LoginActivity.this, alert);
                    }
                });

                // The handler was created on the thread that built the activity, so the result,
                // the button state and finish() run there, whatever thread delivers this callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Intent returnIntent = new Intent();
                        setResult(RESULT_OK, returnIntent);

                        //ログインボタンを有効に戻す
                        mEmailSignInButton.setEnabled(true);
                        finish();
                    }
                });


            }

            // ログイン失敗したら呼び出されるメソッド
            @Override
            public void failed(String type, String errorCode) {
                String messageCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "01", errorCode);
                String message = ErrorMessageManager.getMessage(type, messageCode);
                AlertEntity alert = new AlertEntity(
                        "エラー", message);
                AlertUtil.showAlert(activity, alert);

                // ui更新処理
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        //ログインボタンを有効に戻す
                        mEmailSignInButton.setEnabled(true);
                    }
                });
            }
        });
    }

    ////-------------------------------------------
    /**
     * オーバーライドメソッド：onStart
     */
    ////-------------------------------------------
    @Override
    public void onStart() {
        super.onStart();
    }


    ////-------------------------------------------
    /**
     * オーバーライドメソッド：画面向き変更イベント
     */
    ////-------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 720dp
        float windowWidth = 720;

        // 画面幅の取得
        float screenWidth = (float)DeviceUtil.getWidth(getApplicationContext());
        // Uses the same 720-wide centring as onCreate, but without the sw600dp check, so it runs
        // on every configuration change this activity receives.
        int padding = (int)((screenWidth - windowWidth) * 0.5);

        mLoginLayout.setPadding( padding, 50, padding, 0 );

    }

    @Override
    public void onPause() {
        Log.w(TAG, "onPause");
        super.onPause();
        // Releases the binding made in onCreate; stopTimer then stops the timer kept by the base
        // class.
        this.doUnbindService();
        stopTimer();
    }

    // neutral method
    @Override
    protected void _polling2Service(){}
    @Override
    protected void _onServiceConnected(){}

    @Override
    public void receivedDownloadComplete(Context context, Intent intent){}

    @Override
    public void receivedDownloadReload(Context context, Intent intent){}

    @Override
    public void receivedDownloadProgress(Context context, Intent intent){}

    @Override
    protected void receivedMusicPlayer(Context context, Intent intent){
        // Refreshes the mini player's contents first and then makes it visible, so it never
        // appears with stale data.
        updateMiniPlayerView(miniPlayer);
        // ミニプレイヤーを表示
        miniPlayer.setVisibility(View.VISIBLE);
    }

    // インフォメーションリストを更新する
    private void updateInformationList(List<ApIInformationEntity> informations){
        try {
            // information service create
            InformationService accountService = new InformationService(CurrentUserHelper.getInstance().getAppUserId());
            // Stores the received notices and then recounts the badge from them; both calls can
            // throw, and each throw leads to one of the alerts below.
            accountService.updateInformation(informations);
            accountService.reloadBadge(getApplicationContext());

        } catch(DPException e){
            e.printStackTrace();
            // Step "02" with detail "180" marks a DPException and "181" marks any other exception,
            // so the displayed code shows which branch failed; "999" is passed as the message type
            // in both.
            String messageCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "02", "180");
            String message = ErrorMessageManager.getMessage("999", messageCode);
            AlertEntity alert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            AlertUtil.showAlert(this, alert);
        } catch (Exception e){
            e.printStackTrace();
            String messageCode = ErrorMessageManager.getMessageErrorCode(ACTIVITY_CODE, "02", "181");
            String message = ErrorMessageManager.getMessage("999", messageCode);
            AlertEntity alert = new AlertEntity(getResources().getString(R.string.alert_window_title), message);
            AlertUtil.showAlert(this, alert);
        }
    }

    private void updateDownloadList(){
        // Recomputes the download badge for the current app user, in the same way the information
        // badge is reloaded after a list update.
        DownloadService downloadService = new DownloadService(CurrentUserHelper.getInstance().getAppUserId());
        downloadService.reloadBadge(getApplicationContext());

    }

    @Override
    public void receivedDownloadAlert(Context context, Intent intent) {
    }

    @Override
    public void receivedNotificationAlert(Context context, Intent intent) {
        // Notification broadcasts are passed to the base-class alert with this activity as the
        // host.
        showNotificationAlert(this, intent);
    }
}
