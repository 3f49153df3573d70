/*
 * Defines error codes as short strings grouped by a name prefix and by hundreds. 006 to 011 hold
 * settings-parse and NA codes, and 1xx holds the MA, DA, DFS, IA and LA groups. 2xx covers WebView
 * and PV player, and 3xx covers file and download steps. 4xx to 6xx are mostly database insert,
 * update, delete and find failures, plus the HTTP and API-helper run 650 to 660. 7xx is mostly API
 * connect and parse errors, 8xx utilities, and 9xx playback files plus the catch-all 999. Leading
 * zeros count, so "006" is not "6". A private constructor prevents instances.
 */
package jp.co.calnera.discpluslib.helper.constant;

/**
 * エラーコード定数
 */
public class ErrorCodeConst {

    // プライベートコンストラクタ
    private ErrorCodeConst() {}

    /**
     * 未定義エラー
     */
    public static final String ERR_UNKOWN = "999";

    /**
     * 未定義ホストエラー
     */
    public static final String ERR_UNKOWN_HOST = "656";

    /**
     * 外部接続エラー
     */
    public static final String ERR_CONNECT = "655";


    /**
     * JSONパースエラー
     */
    public static final String ERR_JSON_PASE = "654";

    /**
     * HTTPステータスコード未定義
     */
    public static final String ERR_HTTP_STATUS_UNKOWN = "657";

    /**
     * HTTPステータスコード401
     */
    public static final String ERR_HTTP_STATUS_401 = "658";

    /**
     * HTTPステータスコード404
     */
    public static final String ERR_HTTP_STATUS_404 = "659";

    /**
     * HTTPステータスコード500
     */
    public static final String ERR_HTTP_STATUS_500 = "660";

    /**
     * API連携処理エラー
     */
    public static final String ERR_API_NG = "653";

    /**
     * URLからの情報取得エラー（GET）
     */
    public static final String ERR_APIH_GET_REQ = "650";

    /**
     * URLからの情報取得エラー（HEAD）
     */
    public static final String ERR_APIH_HEAD_REQ = "651";

   /**
    * 未定義ホストエラー
    */
    public static final String ERR_APIH_NOT_FOUND_HOST = "652";

    /**
     * 登録エラー
     */
    public static final String ERR_AD_INSERT = "581";

    /**
     * 削除エラー
     */
    public static final String ERR_AD_DELETE = "580";

    /**
     * ダウンロードカウント超過
     */
    public static final String ERR_DA_DL_COUNT = "130";

    /**
     * 利用可能期限超過
     */
    public static final String ERR_DA_DL_TERM = "131";

    /**
    * 登録エラー
    */
    public static final String ERR_DHD_INSERT = "540";

    /**
     * DH_NOT_NUMBER
     */
    public static final String ERR_DH_NOT_NUMBER = "680";

    /**
     * DH_NOT_LENGTH
     */
    public static final String ERR_DH_NOT_LENGTH = "681";

    /**
     * DH_RES_CODE
     */
    public static final String ERR_DH_RES_CODE = "682";

    /**
     * DH_DOWNLOAD_END_RES
     */
    public static final String ERR_DH_DOWNLOAD_END_RES = "683";

    /**
     * DH_DOWNLOAD_END_CHK_NG
     */
    public static final String ERR_DH_DOWNLOAD_END_CHK_NG = "684";

    /**
     * DH_DOWNLOAD_END_BODY
     */
    public static final String ERR_DH_DOWNLOAD_END_BODY = "685";

    /**
     * DH_DOWNLOAD_COUNT_RES
     */
    public static final String ERR_DH_DOWNLOAD_COUNT_RES = "686";

    /**
     * DH_DOWNLOAD_COUNT_CHK_NG
     */
    public static final String ERR_DH_DOWNLOAD_COUNT_CHK_NG = "687";

    /**
     * DH_DOWNLOAD_COUNT_BODY
     */
    public static final String ERR_DH_DOWNLOAD_COUNT_BODY = "688";

    /**
    * 設定データパースエラー
    */
    public static final String ERR_DA_UPDATE_SETTINGS_DPE = "006";

    /**
     * 設定データ未登録エラー（InsertOrUpdateFailure）
     */
    public static final String ERR_SD_UPDATE_KEY_VALUE = "560";

    /**
     * 設定データ未登録エラー（InsertOrUpdateFailure）
     */
    public static final String ERR_SD_INSERT_DEFAULT_SETTINGS = "561";

    /**
     * 登録エラー（InsertFailure）
     */
    public static final String ERR_CD_INSERT = "462";

    /**
     * 更新エラー（UpdateFailure）
     */
    public static final String ERR_CD_UPDATE = "463";

    /**
     * 共通エラー
     */
    public static final String ERR_CU = "860";

    /**
     * ユーザ番号未存在エラー
     */
    public static final String ERR_US_NOTFOUND_USERNO = "850";

    /**
     * archive.listファイル未存在エラー
     */
    public static final String ERR_MVUTIL_NOTFOUND_FILENAME = "862";

    /**
     * archive.listファイルHASH値未存在エラー
     */
    public static final String ERR_MVUTIL_NOTFOUND_HASH = "863";

    /**
     * archive.listファイル作成機失敗
     */
    public static final String ERR_MVUTIL_SYS = "864";

    /**
     * 共通エラー
     */
    public static final String ERR_UZU_FILURE = "861";

    /**
     * PD_INSERT
     */
    public static final String ERR_PD_INSERT = "440";

    /**
     * PD_UPDATE
     */
    public static final String ERR_PD_UPDATE = "441";

    /**
     * パースエラー
     */
    public static final String ERR_CGLS_JSON_JS = "870";

    /**
     * DB INSERTエラー 未よみ
     */
    public static final String ERR_CGLS_UPDATE_INFO_DPE = "871";

    /**
     * DB INSERTエラー 既よみ
     */
    public static final String ERR_CGLS_UPDATE_INFO_E = "872";

    /**
     * パースエラー
     */
    public static final String ERR_IA_UPDATE_INFO_DPE = "170";

    /**
     * DB INSERTエラー
     */
    public static final String ERR_IA_UPDATE_INFO_E = "171";

    /**
     * パースエラー
     */
    public static final String ERR_LA_UPDATE_INFO_DPE = "180";

    /**
     * DB INSERTエラー
     */
    public static final String ERR_LA_UPDATE_INFO_E = "181";


    /**
     * パースエラー
     */
    public static final String ERR_MA_UPDATE_INFO_DPE = "101";

    /**
     * DB INSERTエラー
     */
    public static final String ERR_MA_UPDATE_INFO_E = "102";

    /**
     * パースエラー
     */
    public static final String ERR_MA_UPDATE_SETTINGS_DPE = "103";

    /**
     * pushNotification通知エラー（NotificationServiceInitError）
     */
    public static final String ERR_NA_NOTIFICATIONENABLED_NSME = "008";

    /**
     * pushNotification通知エラー（NotificationServiceFailure）
     */
    public static final String ERR_NA_NOTIFICATIONENABLED_NSFE = "009";

    /**
     * pushNotification通知エラー（IllegalTokenError）
     */
    public static final String ERR_NA_NOTIFICATIONENABLED_ITE = "010";

    /**
     * pushNotification通知エラー（IllegalArgumentError）
     */
    public static final String ERR_NA_NOTIFICATIONENABLED_IAE = "011";

    // メッセージ表示
    public static final String ERR_WEBVIEW_CONNECT_ERROR = "210";
    /**
     * Three codes exist for an unresolved host: 211 here, ERR_UNKOWN_HOST 656 and
     * ERR_APIH_NOT_FOUND_HOST 652. The reported value depends on which constant a caller picks,
     * not on the failure itself.
     */
    public static final String ERR_WEBVIEW_UNKNOWN_HOST = "211";
    /**
     * 212 is the WebView missing-file code. It is separate from ERR_ULIZA_FILE_NOT_FOUND 730,
     * ERR_MUSIC_FILE_NOT_FOUND 900 and ERR_BOOKLET_FILE_NOT_FOUND 910.
     */
    public static final String ERR_WEBVIEW_FILE_NOT_FOUND = "212";
    /**
     * 213 is the only timeout code in the WebView run; downloads have their own, ERR_DFM_TIME_OUT
     * 327.
     */
    public static final String ERR_WEBVIEW_TIMEOUT = "213";
    /**
     * 214 closes the WebView run 210 to 214. It differs from the general ERR_UNKOWN 999, so a
     * check for 999 does not match a WebView failure.
     */
    public static final String ERR_WEBVIEW_UNKNOWN_ERROR = "214";

    // PV
    public static final String ERR_PVPLAYER_RESOURCE_NOT_FOUND = "220";
    /**
     * The PV player run is contiguous from 220 to 225. 221 is the DRM case, kept apart from the
     * decoder cases that follow.
     */
    public static final String ERR_PVPLAYER_UNSUPPORTEDDRM = "221";
    /**
     * 222 concerns the decoder query. It is separate from the two EXO-prefixed decoder codes 224
     * and 225 below.
     */
    public static final String ERR_PVPLAYER_DECODERQUERY = "222";
    /**
     * 223 is the case where a secure decoder is required, not the case where no decoder exists,
     * which is 224.
     */
    public static final String ERR_PVPLAYER_SECUREDECODERREQUIRED = "223";
    /**
     * 224 and 225 are the two EXO-prefixed codes: no decoder at all, versus a decoder that could
     * not be instantiated.
     */
    public static final String ERR_PVPLAYER_EXO_ERROR_NO_DECODER = "224";
    /**
     * 225 is the highest 2xx value in this class, so 226 to 299 are free.
     */
    public static final String ERR_PVPLAYER_EXO_ERROR_CANT_INSTANCE_DECODER = "225";


    // UPH API
    /**
     * JSONパースエラー
     */
    public static final String ERR_UPH_API_PARSE = "702";


    /**
     * 未接続エラー
     */
    public static final String ERR_UPH_NOT_CONNECT = "700";

    /**
     * ユーザ情報登録要求エラー
     */
    public static final String ERR_UPH_API_NG = "701";

    /**
     * pv一覧要求エラー
     */
    public static final String ERR_UPH_LIST_API_NG = "704";

    /**
     * JSONパースエラー PV一覧
     */
    public static final String ERR_UPH_LIST_API_PARSE = "705";

    /**
     * 未接続エラー PV一覧
     */
    public static final String ERR_UPH_LIST_NOT_CONNECT = "703";

    /**
     * データの取得ができない
     */
    public static final String ERR_UPH_API_NG_13 = "706";

    /**
     * JSONObjectが文字から作成される途中
     */
    public static final String ERR_UPH_API_NG_14 = "707";

    // UPH API END

    // LI API
    /**
     * 未接続エラー
     */
    public static final String ERR_USH_LI_NOT_CONNECT = "710";

    /**
     * エラーコード
     */
    public static final String ERR_USH_LI_API_NG = "711";

    /**
     * JSONパースエラー
     */
    public static final String ERR_USH_LI_API_PARSE = "712";

    // LI API END

    // LO API
    /**
     * 未接続エラー
     */
    public static final String ERR_USH_LO_NOT_CONNECT = "713";

    /**
     * エラーコード
     */
    public static final String ERR_USH_LO_API_NG = "714";

    /**
     * JSONパースエラー
     */
    public static final String ERR_USH_LO_API_PARSE = "715";

    // LO API END

    // WP API

    /**
     * 未接続エラー
     */
    public static final String ERR_WPH_NOT_CONNECT = "740";

    /**
     * エラーコード
     */
    public static final String ERR_WPH_API_NG = "741";

    /**
     * JSONパースエラー
     */
    public static final String ERR_WPH_API_PARSE = "742";

    // WP API END

    // ULIZA
    /**
     * 未存在エラー
     */
    public static final String ERR_ULIZA_FILE_NOT_FOUND = "730";
    // ULIZA END

    // ILH_API
    /**
     * 未接続エラー
     */
    public static final String ERR_ILH_NOT_CONNECT = "760";

    /**
     * エラーコード
     */
    public static final String ERR_ILH_API_NG = "761";

    /**
     * JSONパースエラー
     */
    public static final String ERR_ILH_API_PARSE = "762";

    // ILH_API END

    // NPH_API
    /**
     * 未接続エラー
     */
    public static final String ERR_NPH_NOT_CONNECT = "690";

    /**
     * エラーコード
     */
    public static final String ERR_NPH_API_NG = "691";

    /**
     * JSONパースエラー
     */
    public static final String ERR_NPH_API_PARSE = "692";

    // 15が来た時
    public static final String ERR_NPH_API_NG_15 = "696";

    /**
     * NPH_LIST未接続エラー
     */
    public static final String ERR_NPH_LIST_NOT_CONNECT = "693";

    /**
     * NPH_LISTエラーコード
     */
    public static final String ERR_NPH_LIST_API_NG = "694";

    /**
     * NPH_LIST JSONパースエラー
     */
    public static final String ERR_NPH_LIST_API_PARSE = "695";

    // NPH_API END

    /**
     * Musicダウンロード失敗
     */
    public static final String ERR_DOWNLOAD_MUSIC = "321";

    /**
     * Movieダウンロード失敗
     */
    public static final String ERR_DOWNLOAD_MOVIE = "322";

    /**
     * PDFダウンロード失敗
     */
    public static final String ERR_DOWNLOAD_BOOKLET = "323";

    /**
     * ダウンロード中のエラー　容量超過
     */
    public static final String ERR_DOWNLOAD_CAPACITY_OVER = "324";

    /**
     *　一時ファイル作成エラー
     */
    public static final String ERR_DFM_CREATE_TMP = "325";

    /**
     *　ファイル作成エラー
     */
    public static final String ERR_DFM_CREATE_FILE = "326";

    /**
     *　ダウンロード中タイムアウト
     */
    public static final String ERR_DFM_TIME_OUT = "327";

    /**
     *　ダウンロード中 API容量超過
     */
    public static final String ERR_DFS_API_CAPACITY_OVER = "328";

    /**
     *　ダウンロード中 サーバーレスポンスエラー
     */
    public static final String ERR_DFS_API_RESPONSE = "141";

    /**
     *　ダウンロード中 期限切れ
     */
    public static final String ERR_DFS_OVER_TERM = "142";

    /**
     * ダウンロード中 容量超過
     */
    public static final String ERR_DFS_CAPACITY_OVER = "329";

    /**
     * ダウンロードカウントエラー
     */
    public static final String ERR_DS_DOWNLOAD_COUNT = "333";

    /**
     * 利用開始期間前
     */
    public static final String ERR_DS_OVER_AVAILABLE_DATE = "334";

    /**
     * 日付パースエラー
     */
    public static final String ERR_DS_PARSE_DATE = "335";

    /**
     * 336 extends the DS run 330 to 335 by one, though its prefix is DFM, whose other codes are
     * 325 to 327. It also differs from ERR_HTTP_STATUS_401 658, so two values exist for a 401
     * case. With it, every value from 300 to 336 is used exactly once in this class, and a new 3xx
     * code would start at 337.
     */
    public static final String ERR_DFM_401 = "336";

    /**
     * DRB_REG_FH
     */
    public static final String ERR_DRB_REG = "309";

    /**
     * 307 and 308 form the DMFB pair. The EX variant is the plain code plus one, the same pattern
     * as DMDFB 314 and 315.
     */
    public static final String ERR_DMFB_MOVE = "307";

    /**
     * 308 sits between DMFB_MOVE 307 and ERR_DRB_REG 309, which have unrelated prefixes, so the
     * 3xx numbers do not follow name groups in order.
     */
    public static final String ERR_DMFB_EX_MOVE = "308";

    /**
     * 314 and 315 come right after the DCHB run 310 to 313 and separate it from ERR_DCB_UPDATE
     * 316.
     */
    public static final String ERR_DMDFB_MOVE = "314";

    /**
     * 315 is the EX variant of 314, one higher.
     */
    public static final String ERR_DMDFB_EX_MOVE = "315";

    /**
     * 317 and 318 form the save-filepath pair for the DFB and DFDB prefixes, with the second one
     * higher by one.
     */
    public static final String ERR_DFB_SAVE_FILEPATH = "317";

    /**
     * 318 differs from ERR_DFB_SAVE_FILEPATH 317 only by prefix and value. A caller must pick the
     * matching prefix, since the two values are not interchangeable.
     */
    public static final String ERR_DFDB_SAVE_FILEPATH = "318";

    /**
     * 319 pairs with ERR_DF_NOTFOUND_DATA 320 below; both carry the DF prefix. From 321 on, the
     * values belong to the download failure codes.
     */
    public static final String ERR_DF_NOTFOUND_TYPE = "319";

    /**
     * データ未存在エラー
     */
    public static final String ERR_DF_NOTFOUND_DATA = "320";

    /**
     * ユーザー情報未存在エラー
     */
    public static final String ERR_DS_NOTFOUND_USER_CONTENT = "330";

    /**
     * 既ダウンロードエラー
     */
    public static final String ERR_DS_ALREADY_DOWNLOAD = "331";

    /**
     * 既ダウンロードエラー
     */
    public static final String ERR_DS_ALREADY_DOWNLOADED = "332";

    /**
     * musicファイル未存在エラー
     */
    public static final String ERR_MUSIC_FILE_NOT_FOUND = "900";

    /**
     * musicファイルIOエラー
     */
    public static final String ERR_MUSIC_MEDIAPLAYER_IO = "901";

    /**
     * pdfファイル未存在エラー
     */
    public static final String ERR_BOOKLET_FILE_NOT_FOUND = "910";

    /**
     * DD_INSERT
     */
    public static final String ERR_DD_INSERT = "400";

    /**
     * DD_UPDATE
     */
    public static final String ERR_DD_UPDATE = "401";

    /**
     * DD_UPDATE_STATUS
     */
    public static final String ERR_DD_UPDATE_STATUS = "402";

    /**
     * DD_UPDATE_UPDATETIME
     */
    public static final String ERR_DD_UPDATE_UPDATETIME = "403";

    /**
     * DD_DELETE
     */
    public static final String ERR_DD_DELETE = "404";

    /**
     * DDD_INSERT
     */
    public static final String ERR_DDD_INSERT = "620";

    /**
     * DDD_UPDATE
     */
    public static final String ERR_DDD_UPDATE = "621";

    /**
     * DDD_UPDATE_STATUS
     */
    public static final String ERR_DDD_UPDATE_STATUS = "622";

    /**
     * DDD_DELETE
     */
    public static final String ERR_DDD_DELETE = "623";

    /**
     * CHB_HASH_CHECK_FH
     */
    public static final String ERR_CHB_HASH = "300";

    /**
     * CHB_NO_ALG_FH
     */
    public static final String ERR_CHB_NO_ALG = "301";

    /**
     * CHB_NO_FILE_FH
     */
    public static final String ERR_CHB_NOT_FOUND_FILE = "302";

    /**
     * CHB_IO_FH
     */
    public static final String ERR_CHB_IO = "303";

    /**
     * DCHB_HASH_CHECK_FH
     */
    public static final String ERR_DCHB_HASH = "310";

    /**
     * DCHB_NO_ALG_FH
     */
    public static final String ERR_DCHB_NO_ALG = "311";

    /**
     * DCHB_NO_FILE_FH
     */
    public static final String ERR_DCHB_NOT_FOUND_FILE = "312";

    /**
     * DCHB_IO_FH
     */
    public static final String ERR_DCHB_IO = "313";

    /**
     * DUB_UNZIP_FH
     */
    public static final String ERR_DUB_UNZIP = "304";

    /**
     * DUB_NO_FILE_FH
     */
    public static final String ERR_DUB_NOT_FOUND_ZIP = "305";

    /**
     * DUB_OVER_CAPACITY_FH
     */
    public static final String ERR_DUB_OVERCAP = "306";

    /**
     * DCB_UPDATE
     */
    public static final String ERR_DCB_UPDATE = "316";

    /**
     * UD_INSERT
     */
    public static final String ERR_UD_INSERT = "420";

    /**
     * UD_UPDATE
     */
    public static final String ERR_UD_UPDATE = "421";

    /**
     * UD_DELETE_ALL
     */
    public static final String ERR_UD_DELETE_ALL = "422";

    /**
     * UCD_FIND_ONE_WHERE_CONTENT_ID
     */
    public static final String ERR_UCD_FIND_ONE_WHERE_CONTENT_ID = "521";

    /**
     * UCD_INSERT
     */
    public static final String ERR_UCD_INSERT = "520";

    /**
     * UCD_UPDATE
     */
    public static final String ERR_UCD_UPDATE = "522";

    /**
     * TD_INSERT
     */
    public static final String ERR_TD_INSERT = "480";

    /**
     * TD_FIND_LIST_BY_CONTENT_ID
     */
    public static final String ERR_TD_FIND_LIST_BY_CONTENT_ID = "481";

    /**
     * TD_UPDATE
     */
    public static final String ERR_TD_UPDATE = "482";

    /**
     * 通知サービスチェック
     */
    public static final String ERR_NA_NOTIFICATIONENABLED_CNFE = "007";

    /**
     * ID_UPDATE
     */
    public static final String ERR_ID_UPDATE = "600";

    /**
     * ID_UPDATE_READ
     */
    public static final String ERR_ID_UPDATE_READ = "601";

    /**
     * ID_UPDATE_READ_NOT_FOUND
     */
    public static final String ERR_ID_UPDATE_READ_NOT_FOUND = "602";

    /**
     * UPD_INSERT
     */
    public static final String ERR_UPD_INSERT = "500";

    /**
     * UPD_UPDATE
     */
    public static final String ERR_UPD_UPDATE = "501";
}
