/*
 * Defines operation codes whose value is the two-digit, zero-padded suffix of the constant name,
 * so CODE_07 holds "07". The run is contiguous from 01 to 38 with no repeats. Since the codes are
 * strings, "07" and "7" do not match.
 */
package jp.co.calnera.discpluslib.helper.constant;

/**
 * 操作コード定数
 */
public class OpeCodeConstant {

    // 再生ボタン
    public static final String CODE_01 = "01";

    // 設定->アカウント情報->チェックボックス
    public static final String CODE_02 = "02";

    // ログインボタン
    public static final String CODE_03 = "03";

    // マイリスト削除ボタン
    public static final String CODE_04 = "04";

    // マイリスト登録ボタン
    public static final String CODE_05 = "05";

//    ○ 「ライブラリ画面」
//        * 「ライブラリ画面」上でユーザがブックボタンをクリックした場合
//        * 「BK001」のウェブビューに遷移
    public static final String CODE_06 = "06";

    // ライブラリ画面 カテゴリ一覧ボタン
    public static final String CODE_07 = "07";

    // ライブラリ画面 マイリストボタン
    public static final String CODE_08 = "08";

    // ライブラリ画面「ダウンロード完了」メーター
    public static final String CODE_09 = "09";

    // 設定 アプリ情報一覧
    public static final String CODE_10 = "10";

    // 設定 アプリ情報一覧/音楽再生画面が一時停止時に、一時停止ボタン
    public static final String CODE_11 = "11";

    // 設定 アプリ情報一覧/音楽再生画面が再生中に、一時停止ボタン
    public static final String CODE_12 = "12";

    /**
     * CODE_13 to CODE_16 follow the same name-to-value rule and fill the run between 12 and 17.
     */
    public static final String CODE_13 = "13";

    public static final String CODE_14 = "14";

    public static final String CODE_15 = "15";

    public static final String CODE_16 = "16";

    // Docks/PV再生画面/大きい画面
    public static final String CODE_17 = "17";

    // Docks/PV再生画面/小さい画面
    public static final String CODE_18 = "18";

    /**
     * CODE_19 to CODE_21 keep the run unbroken between 18 and 22.
     */
    public static final String CODE_19 = "19";

    public static final String CODE_20 = "20";

    public static final String CODE_21 = "21";

    // しおり画面 開くボタン
    public static final String CODE_22 = "22";

    // しおり画面 戻るボタン
    public static final String CODE_23 = "23";

    /**
     * CODE_24 to CODE_30 continue the run up to 30, just before CODE_31.
     */
    public static final String CODE_24 = "24";

    public static final String CODE_25 = "25";

    public static final String CODE_26 = "26";

    public static final String CODE_27 = "27";

    public static final String CODE_28 = "28";

    public static final String CODE_29 = "29";

    public static final String CODE_30 = "30";

    // 所属校選択画面
    public static final String CODE_31 = "31";

    // 所属校選択画面 ログインボタン
    public static final String CODE_32 = "32";

    // タップで最大化
    public static final String CODE_33 = "33";

    // 授業資料一覧
    public static final String CODE_34 = "34";

    // 削除ボタンアラート
    public static final String CODE_35 = "35";

    // 全部ダウンロードボタンアラート
    public static final String CODE_36 = "36";

    // ログアウトアラート
    public static final String CODE_37 = "37";

    // ログインボタン CT001
    public static final String CODE_38 = "38";

}
