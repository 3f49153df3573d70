/*
 * Maps the device's current UI mode type from UiModeManager onto a small enum and uses it to
 * detect Android TV; nothing is cached, so each call queries the system service again.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * UiManagerを参照して特定のUi状態を判定するヘルパークラス
 */
public class UiManagerHelper {

    /**
     * UI モード
     * normal, TV, Watchの識別用のEnum
     */
    public enum UiMode {
        UNKNOWN, NORMAL, TELEVISION, WATCH,
    }

    /**
     * UI モード（FLAG）を判定し、UIモードを判定する
     *
     * @param context コンテキスト
     * @return UiMode
     */
    @SuppressLint("switchintdef")
    public static UiMode getUiMode(Context context) {
        UiMode retUiMode;

        // A null context yields UNKNOWN without touching the system service.
        if(context == null){
            retUiMode = UiMode.UNKNOWN;
        }
        else {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            switch (uiModeManager.getCurrentModeType()) {
                case Configuration.UI_MODE_TYPE_NORMAL:
                    retUiMode = UiMode.NORMAL;
                    break;
                case Configuration.UI_MODE_TYPE_TELEVISION:
                    retUiMode = UiMode.TELEVISION;
                    break;
                case Configuration.UI_MODE_TYPE_WATCH:
                    retUiMode = UiMode.WATCH;
                    break;
                // Any other mode type, such as car, desk or appliance, falls to UNKNOWN.
                default:
                    retUiMode = UiMode.UNKNOWN;
                    break;
            }
        }

        return retUiMode;
    }

    /**
     * AndroidTVかどうかの判定を行う
     *
     * @param context コンテキスト
     * @return true:AndroidTV / false:それ以外
     */
    public static boolean isAndroidTv(Context context){
        // True only for TELEVISION; a null context or any non-TV mode gives false.
        return (getUiMode(context) == UiMode.TELEVISION) ? true:false;
    }
}
