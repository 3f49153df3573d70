package jp.co.calnera.discpluslib.helper.constant;

/**
 * アプリケーションメッセージ定数
 */
public class MessageCodeConst {

    /**
     * 再生メッセージ
     */
    public static final String MSG_PLAY_STREAMING = "1";

    /**
     * ログアウトメッセージ
     */
    public static final String MSG_LOGOUT = "2";

    /**
     * ダウンロードアラートメッセージ
     */
    public static final String MSG_DOWNLOAD = "3";

    /**
     * 全ダウンロードアラートメッセージ
     */
    public static final String MSG_ALL_DOWNLOAD = "4";

    /**
     * コンテンツ削除アラート
     */
    public static final String MSG_CONTENT_DELETE = "5";

    /**
     * Wi－Fiアラート
     */
    public static final String MSG_WIFI = "6";

    /**
     * ダウンロード中アラート
     */
    public static final String MSG_DOWNLOADING = "7";

    /**
     * ダウンロード回数超過アラート
     */
    public static final String MSG_DOWNLOAD_OVER_COUNT = "8";

    /**
     * ダウンロード完了お知らせ
     */
    public static final String MSG_DOWNLOAD_COMPLETE_INFO = "9";
}
