/*
 * Stand-in for the NCMB push backend client (mobile backend service): the base of the app's push
 * listener. Nothing leaves the process; the push backend delivers a notice by starting the
 * listener service with the notice's payload as the intent's extras.
 */
package com.nifty.cloud.mb.core;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Hands each delivered payload to onMessageReceived, then stops.
 */
public class NCMBGcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            onMessageReceived(data.getString("from"), data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
