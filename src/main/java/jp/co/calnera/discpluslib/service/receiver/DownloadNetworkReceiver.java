/*
 * Turns connectivity broadcasts into a Message with an integer "status" in its data and sends it
 * to a shared Handler. Status 1 means Wi-Fi, or a non-Wi-Fi connection while the current user's
 * Wi-Fi-only setting is off. Status 0 means offline, or a non-Wi-Fi connection while that setting
 * is on. Nothing is sent until a handler has been registered and the current user is logged in.
 */
package jp.co.calnera.discpluslib.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import jp.co.calnera.discpluslib.helper.CurrentUserHelper;
import jp.co.calnera.discpluslib.service.UserService;

public class DownloadNetworkReceiver extends BroadcastReceiver {

    private static final String TAG = DownloadNetworkReceiver.class.getSimpleName();
    /**
     * Static, so every receiver instance, including ones the system creates, sends to whatever
     * handler was last registered; null until registerHandler is called.
     */
    public static Handler handler;


    @Override
    public void onReceive(Context context, Intent intent) {

       // ユーザーが認証されてない場合は、処理を行わない
        if (handler == null || !CurrentUserHelper.getInstance().isLogin()) {
            // Broadcasts that arrive before a handler is registered are dropped rather than
            // queued.
            return;
        }



        final Bundle extras = intent.getExtras();
        // A broadcast without extras produces no message.
        if (extras != null) {
            // Message
            Message msg = new Message();
            Bundle data = new Bundle();
            ConnectivityManager conn =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // This is null when no network is active, which falls into the offline branch below.
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                if (ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    /* WIFI */
                    Log.i(TAG, "Network state has changed to WIFI");
                    data.putInt("status", 1);
                }else if (networkInfo != null) {
                    UserService service = new UserService();
                    // Reads the current user's WIFI_ONLY setting through UserService; with the
                    // default "1", a non-Wi-Fi connection yields status 0.
                    if (service.isWifiOnly()) {
                        /* MOBILE */
                        Log.i(TAG, "Network state has changed to Mobile Start");
                        data.putInt("status", 0);
                    }else {
                        /* MOBILE */
                        Log.i(TAG, "Network state has changed to Mobile Stop");
                        data.putInt("status", 1);
                    }
                }

            }else {
                Log.i(TAG, "Network state has changed to Offline");
                data.putInt("status", 0);

            }

            msg.setData(data);
            // Each accepted broadcast sends exactly one message; for example, losing the
            // connection sends status 0.
            handler.sendMessage(msg);
        }
    }

    public void registerHandler(Handler locationUpdateHandler) {
        // This writes the static field, so the last handler registered replaces any earlier one
        // for all instances.
        handler = locationUpdateHandler;
    }
}
