package jp.co.calnera.discpluslib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.nifty.cloud.mb.core.NCMBGcmListenerService;

import jp.co.calnera.discpluslib.R;
import jp.co.calnera.discpluslib.helper.constant.ApplicationConst;
import jp.co.calnera.discpluslib.utilities.ActivityManagerUtil;

/**
 * プッシュ通知受信サービス<br>
 * Receives a pushed notice (its URL, title, notice id and message). With the app in front the
 * open screen shows it through the pushAlert broadcast; otherwise a notification opens
 * DivideNotificationActivity with the notice.
 */
public class CustomGcmListenerService extends NCMBGcmListenerService {

    private static final String TAG = "CustomGcmListener";

    // プッシュのペイロードのキー
    public static final String PUSH_URL = "URL";
    public static final String PUSH_TITLE = "TITLE";
    public static final String PUSH_NOTICE_ID = "NOTICE_ID";
    public static final String PUSH_MESSAGE = "MESSAGE";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String url = data.getString(PUSH_URL);
        String title = data.getString(PUSH_TITLE);
        String message = data.getString(PUSH_MESSAGE);
        // Push payload values arrive as strings; the screens read the notice id as an int.
        int noticeId = Integer.parseInt(data.getString(PUSH_NOTICE_ID, "0"));

        if (ActivityManagerUtil.isForeground(this)) {
            Log.d(TAG, "isForeground");
            Intent intent = new Intent(ApplicationConst.BROADCAST_ACTION_PUSH_ALERT);
            intent.putExtra(ApplicationConst.BROADCAST_INTENT_NOTIFICATION_ALERT_URL, url);
            intent.putExtra(ApplicationConst.BROADCAST_INTENT_NOTIFICATION_ALERT_TITLE, title);
            intent.putExtra(ApplicationConst.BROADCAST_INTENT_NOTIFICATION_ALERT_TITLE_ID, R.string.information_title_label);
            intent.putExtra(ApplicationConst.BROADCAST_INTENT_NOTIFICATION_ALERT_ID, noticeId);
            intent.putExtra(ApplicationConst.BROADCAST_INTENT_NOTIFICATION_ALERT_MESSAGE, message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Log.d(TAG, "isBackground");
            sendNotification(url, title, noticeId, message);
        }
    }

    /**
     * 通知バーにお知らせを出す
     */
    protected void sendNotification(String url, String title, int noticeId, String message) {
        try {
            // The screen is in the app's package, so it is loaded by name as DownloadFileService does.
            Class<?> clazz = Class.forName("jp.co.calnera.discplus.activity.DivideNotificationActivity");
            Intent intent = new Intent(this, clazz);
            intent.putExtra(PUSH_URL, url);
            intent.putExtra(PUSH_TITLE, title);
            intent.putExtra(PUSH_NOTICE_ID, noticeId);
            // One pending intent per notice, so each notification keeps its own extras.
            PendingIntent pi = PendingIntent.getActivity(this, noticeId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(this)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(-1)
                    .setContentIntent(pi)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.notify(noticeId, notification);
        } catch (Exception e) {
            Log.d(TAG, "Notification error");
        }
    }
}
