/*
 * Holds the two-digit string codes that name each screen, fragment or service, zero-padded so that
 * "06" and "6" are different strings. The values are neither contiguous nor declared in numeric
 * order, and "27" comes last. No value repeats within the class.
 */
package jp.co.calnera.discpluslib.helper.constant;

/**
 * アクティビティコード定数
 */
public class ActivityCodeConstant {

    // メイン画面
    public static final String MAIN_ACTIVITY = "00";
    // アカウント情報
    public static final String ACCOUNT_INFO_ACTIVITY = "01";
    // アプリ情報
    public static final String APP_INFO_ACTIVITY = "02";
    // カタログフラグメント
    public static final String CATALOG_LIST_FRAGMENT = "03";
    // カテゴリフラグメント
    public static final String CATEGORY_LIST_FRAGMENT = "04";
    // ダウンロードフラグメント
    public static final String DOWNLOAD_FRAGMENT = "05";
    // 詳細画面
    public static final String DETAIL_VIEW_ACTIVITY = "06";
    // ダウンロード履歴フラグメント
    public static final String DOWNLOAD_HISTORY_FRAGMENT = "07";
    // お知らせ画面
    public static final String INFORMATION_ACTIVITY = "08";
    // ログイン画面
    public static final String LOGIN_ACTIVITY = "09";
    // PV再生画面
    public static final String PV_PLAYER_ACTIVITY = "10";
    // Music再生画面
    public static final String MUSIC_PLAYER_ACTIVITY = "11";
    // マイリストフラグメント
    public static final String MY_LIST_FRAGMENT = "12";
    // 設定
    public static final String SETTING_LIST_ACTIVITY = "15";
    // ブックレット画面
    public static final String BOOKLET_ACTIVITY = "25";
    // ダウンロードサービス
    public static final String DOWNLOAD_FILE_SERVICE = "26";
    // WebView画面
    public static final String WEBVIEW_ACTIVITY = "28";
    // WebViewフラグメント
    public static final String WEBVIEW_FRAGMENT = "29";
    // ダウンロード
    public static final String DOWNLOAD_ACTIVITY = "30";
    // Movie再生画面
    public static final String MOVIE_PLAYER_ACTIVITY = "34";

    /**
     * Codes 31 to 33 fill the gap between DOWNLOAD_ACTIVITY "30" and MOVIE_PLAYER_ACTIVITY "34".
     * That leaves 00 to 12, 15 and 25 to 34 taken and 13, 14 and 16 to 24 free. Nothing here
     * checks for clashes, so a new code must avoid every taken value by hand.
     */
    public static final String NOTIFICATION_ACTIVITY = "31";
    public static final String CUSTOM_GCM_LISTENER_SERVICE = "32";
    public static final String DOWNLOAD_SETTINGS_ACTIVITY = "33";

    /**
     * バックグラウンド音楽プレイヤー
     */
    public static final String AUDIO_PLAYER_MANAGER = "27";
}
