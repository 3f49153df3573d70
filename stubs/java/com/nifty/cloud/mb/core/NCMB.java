/*
 * Stand-in for the NCMB push backend client (mobile backend service): only the members that
 * PushService calls. Nothing leaves the process; see NCMBInstallation.
 */
package com.nifty.cloud.mb.core;

import android.content.Context;

public class NCMB {
    static Context context;
    static String applicationKey;
    static String clientKey;

    public static void initialize(Context context, String applicationKey, String clientKey) {
        NCMB.context = context.getApplicationContext();
        NCMB.applicationKey = applicationKey;
        NCMB.clientKey = clientKey;
    }
}
