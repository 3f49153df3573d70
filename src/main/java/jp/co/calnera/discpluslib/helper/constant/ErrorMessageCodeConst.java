/*
 * Defines message codes as strings in a code space separate from ErrorCodeConst, where the same
 * string can mean something else. For example, "901" is ERR_CONNECT_STATE here but
 * ERR_MUSIC_MEDIAPLAYER_IO there, and "999" is the catch-all in both. The values fall into three
 * bands. The first is 1 to 45 for ERR_API_01 to ERR_API_45, without leading zeros, so ERR_API_01
 * holds "1", not "01". The second is 850 to 865 and 901 to 909, and the third is 999 alone. No
 * value repeats within this class.
 */
package jp.co.calnera.discpluslib.helper.constant;

/**
 * エラーメッセージコード定数
 */
public class ErrorMessageCodeConst {

    /**
     * 未定義エラー
     */
    public static final String ERR_SYSTEM = "999";

    /**
     * ERR_API_01
     */
    public static final String ERR_API_01 = "1";

    /**
     * ERR_API_02
     */
    public static final String ERR_API_02 = "2";

    /**
     * ERR_API_03
     */
    public static final String ERR_API_03 = "3";

    /**
     * ERR_API_04
     */
    public static final String ERR_API_04 = "4";

    /**
     * ERR_API_05
     */
    public static final String ERR_API_05 = "5";

    /**
     * ERR_API_06
     */
    public static final String ERR_API_06 = "6";

    /**
     * ERR_API_07
     */
    public static final String ERR_API_07 = "7";

    /**
     * ERR_API_08
     */
    public static final String ERR_API_08 = "8";

    /**
     * ERR_API_09
     */
    public static final String ERR_API_09 = "9";

    /**
     * ERR_API_10
     */
    public static final String ERR_API_10 = "10";

    /**
     * ERR_API_11
     */
    public static final String ERR_API_11 = "11";

    /**
     * ERR_API_12
     */
    public static final String ERR_API_12 = "12";

    /**
     * ERR_API_13
     */
    public static final String ERR_API_13 = "13";

    /**
     * ERR_API_14
     */
    public static final String ERR_API_14 = "14";

    /**
     * ERR_API_15
     */
    public static final String ERR_API_15 = "15";

    /**
     * ERR_API_16
     */
    public static final String ERR_API_16 = "16";

    /**
     * ERR_API_17
     */
    public static final String ERR_API_17 = "17";

    /**
     * ERR_API_18
     */
    public static final String ERR_API_18 = "18";

    /**
     * ERR_API_19
     */
    public static final String ERR_API_19 = "19";

    /**
     * ERR_API_20
     */
    public static final String ERR_API_20 = "20";

    /**
     * ERR_API_21
     */
    public static final String ERR_API_21 = "21";

    /**
     * ERR_API_22
     */
    public static final String ERR_API_22 = "22";

    /**
     * ERR_API_23
     */
    public static final String ERR_API_23 = "23";

    /**
     * ERR_API_24
     */
    public static final String ERR_API_24 = "24";

    /**
     * ERR_API_25
     */
    public static final String ERR_API_25 = "25";

    /**
     * ERR_API_26
     */
    public static final String ERR_API_26 = "26";

    /**
     * ERR_API_27
     */
    public static final String ERR_API_27 = "27";

    /**
     * ERR_API_28
     */
    public static final String ERR_API_28 = "28";

    /**
     * ERR_API_29
     */
    public static final String ERR_API_29 = "29";

    /**
     * ERR_API_30
     */
    public static final String ERR_API_30 = "30";

    /**
     * ERR_API_31
     */
    public static final String ERR_API_31 = "31";

    /**
     * ERR_API_32
     */
    public static final String ERR_API_32 = "32";

    /**
     * ERR_API_33
     */
    public static final String ERR_API_33 = "33";

    /**
     * ERR_API_34
     */
    public static final String ERR_API_34 = "34";

    /**
     * ERR_API_35
     */
    public static final String ERR_API_35 = "35";

    /**
     * ERR_API_36
     */
    public static final String ERR_API_36 = "36";

    /**
     * ERR_API_37
     */
    public static final String ERR_API_37 = "37";

    /**
     * ERR_API_38
     */
    public static final String ERR_API_38 = "38";

    /**
     * ERR_API_39
     */
    public static final String ERR_API_39 = "39";

    /**
     * ERR_API_40
     */
    public static final String ERR_API_40 = "40";

    /**
     * ERR_API_41
     */
    public static final String ERR_API_41 = "41";

    /**
     * ERR_API_42
     */
    public static final String ERR_API_42 = "42";

    /**
     * ERR_API_43
     */
    public static final String ERR_API_43 = "43";

    /**
     * ERR_API_44
     */
    public static final String ERR_API_44 = "44";

    /**
     * ERR_API_45
     */
    public static final String ERR_API_45 = "45";

    /**
     * ログイン時接続状態チェックメッセージ
     */
    public static final String ERR_LOGIN_CONNECT_STATE = "852";

    /**
     * ログアウト時接続状態チェックメッセージ
     */
    public static final String ERR_LOGOUT_CONNECT_STATE = "853";

    /**
     * webview 読み込み
     */
    public static final String ERR_LOAD_PAGE_CONNECT_STATE = "854";

    /**
     * 855 is the page-load code without the connect-state qualifier; it follows 854, the
     * connect-state variant for the same page load.
     */
    public static final String ERR_LOAD_PAGE = "855";

    /**
     * PDFを開いたときの トークンエラー
     */
    public static final String ERR_BOOKLET_OPEN = "856";

    /**
     * 857 ends the run 850 to 857. 858 and 859 are unused, and the next run starts at 860.
     */
    public static final String ERR_GET = "857";

    /**
     * 削除ボタン
     */
    public static final String ERR_DELETE_CONTENT = "851";

    /**
     * URLから認証・トークン取得
     */
    public static final String ERR_GET_FROM_API = "850";

    /**
     * 詳細画面 未取得
     */
    public static final String ERR_DETAIL_USER_NO_DATA = "865";

    /**
     * コンテンツが全て無いインジケータ
     */
    public static final String ERR_GET_CONTENT_ALL = "860";

    /**
     * パスワードが違います
     */
    public static final String ERR_LOGIN_PASS = "863";

    /**
     * 同期対象コンテンツが存在しません
     */
    public static final String ERR_GET_CONTENT = "861";

    /**
     * 既に、複数のデバイスが登録されています。アカウントごとに１デバイスのみの登録になります。
     */
    public static final String ERR_LOGIN_OVER_DEVICE = "864";

    /**
     * 862 fills the gap between ERR_GET_CONTENT 861 and ERR_LOGIN_PASS 863, which completes the
     * run 860 to 865.
     */
    public static final String ERR_DLCOUNT_AVAILABLE = "862";

    /**
     * 901 starts the 9xx run, 901 to 909. That run is declared out of order, with 907 last.
     */
    public static final String ERR_CONNECT_STATE = "901";

    /**
     * 902 is the message value for a download count limit. The similarly named error value is
     * ERR_DA_DL_COUNT 130 in ErrorCodeConst.
     */
    public static final String ERR_DL_COUNT = "902";

    /**
     * 903 likewise matches ERR_DA_DL_TERM 131 in ErrorCodeConst by name only. The numbers are
     * unrelated, so neither can be derived from the other.
     */
    public static final String ERR_DL_TERM = "903";

    /**
     * 904 is distinct from the error-side music codes ERR_MUSIC_FILE_NOT_FOUND 900 and
     * ERR_MUSIC_MEDIAPLAYER_IO 901.
     */
    public static final String ERR_MUSIC_PLAY = "904";

    /**
     * No 906 follows 905; the run resumes at 907 to 909 below, so 906 is the only free value
     * inside the 9xx run.
     */
    public static final String ERR_DOWNLOAD = "905";

    /**
     * ユーザの環境では再生が出来ません
     */
    public static final String ERR_PV_PLAY = "908";

    /**
     * ULIZAファイル再生ができません
     */
    public static final String ERR_ULIZA_PLAY = "909";

    /**
     * 容量不足
     */
    public static final String ERR_LACK_SPACE = "907";
}
