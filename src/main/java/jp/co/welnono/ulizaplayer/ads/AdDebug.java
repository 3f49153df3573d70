package jp.co.welnono.ulizaplayer.ads;

import android.content.Context;

/**
 * プレ・中・ポストロールのデバッグ用クラス.
 *
 */
public class AdDebug {

    /**
     * Log. 何も出力しない.
     *
     * @param context コンテキスト
     * @param message Message
     */
    public static void log(Context context, String message) {
    }

}
