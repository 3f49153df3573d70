/*
 * Registers this device for push notifications with the NIFTY Cloud mobile backend (NCMB).
 * ncmbInstallation checks Google Play services, initializes the SDK with the keys given to the
 * constructor, then asks for a registration ID for the sender ID and saves the current
 * installation. If that save fails with code E409001, updateInstallation looks up the stored
 * record by device token and saves again under that record's objectId. Every backend step runs in
 * background callbacks, so ncmbInstallation returns before registration ends, and outcomes are
 * only logged.
 */
package jp.co.calnera.discpluslib.service;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nifty.cloud.mb.core.DoneCallback;
import com.nifty.cloud.mb.core.FindCallback;
import com.nifty.cloud.mb.core.NCMB;
import com.nifty.cloud.mb.core.NCMBException;
import com.nifty.cloud.mb.core.NCMBInstallation;
import com.nifty.cloud.mb.core.NCMBQuery;

import java.util.List;

public class PushService {
    /**
     * Request code handed to the Play services error dialog for the resolution it starts from the
     * given activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * The three keys are set once by the constructor: appKey and clientKey feed NCMB.initialize,
     * senderId feeds the registration ID request.
     */
    private String appKey = null;
    private String clientKey = null;
    private String senderId = null;

    public PushService(String appKey, String clientKey, String senderId) {
        this.appKey = appKey;
        this.clientKey = clientKey;
        this.senderId = senderId;
    }

    public void ncmbInstallation(Activity activity) {
        // Whatever the check finds, initialization and registration below still run; the check
        // only logs and may show a dialog.
        checkServiceAvailable(activity);
        //アプリキーとクライアントキーを設定し、SDKの初期化を行う
        NCMB.initialize(activity.getApplicationContext(), appKey, clientKey);

        //端末情報を扱うNCMBInstallationのインスタンスを作成
        final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();

        //端末情報をデータストアに登録
        installation.getRegistrationIdInBackground(senderId, new DoneCallback() {
            @Override
            public void done(NCMBException e) {
                // The save is attempted only after a registration ID was obtained without error.
                if (e == null) {
                    // 新規端末のため登録
                    installation.saveInBackground(new DoneCallback() {
                        @Override
                        public void done(NCMBException e) {
                            if (e == null) {
                                // 登録成功時の処理
                                Log.d("ncmbInstallation", "端末情報のデータストア登録：成功");
                            } else if ("E409001".equals(e.getCode())) {
                                // 登録失敗(IDの重複エラー)の場合は、端末情報を更新する
                                Log.d("ncmbInstallation", "端末情報のデータストア登録：重複のため更新");
                                // Code E409001 is the case treated here as a duplicate ID, so the
                                // existing record is updated instead.
                                updateInstallation(installation);
                            } else {
                                // その他のエラー
                                Log.d("ncmbInstallation", "端末情報のデータストア登録：失敗");
                            }
                        }
                    });
                } else {
                    // On this path nothing is saved to the backend.
                    Log.d("ncmbInstallation", "RegistrationId取得エラー");
                }
            }
        });
    }

    /**
     * Takes an Activity rather than a plain context because the recoverable-error branch needs it
     * to show a dialog.
     */
    private void checkServiceAvailable(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getApplicationContext());
        // 利用可能な場合
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.d("checkServiceAvailable", "1");
        } else if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            // ユーザーによるエラーから復帰できる場合、エラーダイアログを表示
            Log.d("checkServiceAvailable", "2");
            // The dialog is shown only for errors Play services reports as user-recoverable.
            GooglePlayServicesUtil.getErrorDialog(
                    resultCode,
                    activity,
                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
        } else {
            // その他のエラー
            Log.d("checkServiceAvailable", "3");
        }
    }

    /**
     * Static, so it uses only the installation passed in; that installation must already hold its
     * device token for the lookup to match.
     */
    public static void updateInstallation(final NCMBInstallation installation) {

        NCMBQuery<NCMBInstallation> query = NCMBInstallation.getQuery();
        //deviceTokenで登録済みの端末を検索
        query.whereEqualTo("deviceToken", installation.getDeviceToken());
        query.findInBackground(new FindCallback<NCMBInstallation>() {
            @Override
            public void done(List<NCMBInstallation> objects, NCMBException e) {
                // Needs no error and at least one match; with several matches the first one's
                // objectId is used.
                if (e == null && objects != null && !objects.isEmpty()) {
                    //端末情報の取得に成功
                    installation.setObjectId(objects.get(0).getObjectId());
                    // With the stored objectId set, the save targets that record instead of a new
                    // one; no callback, so its result is not observed.
                    installation.saveInBackground();
                }
            }
        });
    }
}
