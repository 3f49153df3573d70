/*
 * Classifies the device's active network into one of the int codes below. checkNetworkStat gets
 * the active network from getNetworkInfo, tests its conditions in a fixed order and returns the
 * code of the first one that fails. It consults AppSettings to decide whether a mobile connection
 * is acceptable.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.co.welnono.ulizaplayer.AppSettings;

/**
 * ネットワークユーティリ .
 */
public class NetworkUtils {
    protected static final String TAG = NetworkUtils.class.getSimpleName();
    /** ネットワーク接続エラーなし */
    public static final int NETWORK_NO_ERROR = 0;
    /** ネットワークエラー不明 */
    public static final int NETWORK_ERROR_UNKOWN = 1000;
    /** ネットワーク未割当 */
    public static final int NETWORK_UNAVAILABLE = 1001;
    /** ネットワーク未接続 */
    public static final int NETWORK_NOT_CONNECTED = 1002;
    /** モバイルネットワークからのダウンロード不許可 */
    public static final int NETWORK_NOT_ALLOWED_MOBILE = 1003;

    /**
     * ネットワークの状態を取得 .
     * 
     * @param context
     *            コンテキスト
     * @return 状態種別
     */
    public static int checkNetworkStat(Context context) {
        NetworkInfo nwi = getNetworkInfo(context);

        int value = NETWORK_ERROR_UNKOWN;

        // No active network gives the unknown code, not NETWORK_UNAVAILABLE.
        if (nwi == null) {
            value = NETWORK_ERROR_UNKOWN;
        } else if (!nwi.isAvailable()) { // ネットワークが割り当てられていません
            value = NETWORK_UNAVAILABLE;
        } else if (!nwi.isConnectedOrConnecting()) { // ネットワークに接続されていません
            value = NETWORK_NOT_CONNECTED;
        } else if (!AppSettings.allowDownloadViaMobileNetwork()
                && nwi.getType() == ConnectivityManager.TYPE_MOBILE) {
            // モバイルネットワークはダウンロード不許可
            value = NETWORK_NOT_ALLOWED_MOBILE;
        } else {
            // Reached only for an available network that is connected or still connecting, and
            // that is either not mobile or allowed to be mobile.
            value = NETWORK_NO_ERROR;
        }

        return value;
    }

    /**
     * ネットワーク情報の取得 .
     * 
     * @param context
     *            コンテキスト
     * @return ネットワーク情報
     */
    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cmgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which
        // checkNetworkStat maps to NETWORK_ERROR_UNKOWN.
        NetworkInfo nwi = cmgr.getActiveNetworkInfo();

        return nwi;
    }
}
