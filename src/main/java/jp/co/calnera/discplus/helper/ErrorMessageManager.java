/*
 * Turns error codes into user-facing message text and builds the composite error code shown with
 * it. getMessage looks a message code up in a fixed table of string resource IDs and loads the
 * text through StringResourceHelper. It then formats that text with a second code.
 * getMessageErrorCode assembles such a code from control, operation and error parts, filling
 * defaults for missing parts. The two methods share no state, so its result can be passed straight
 * to getMessage as errCode.
 */
package jp.co.calnera.discplus.helper;

import com.raizlabs.android.dbflow.StringUtils;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import jp.co.calnera.discplus.R;

public class ErrorMessageManager {

    /**
     * Fallback format used when no resource text is found; it carries one %s, so errCode still
     * shows in the output.
     */
    private static final String DEFAULT_ERR_MESSAGE = "メッセージが取得できませんでした(%s)";

    private static final String SEPARATOR = "-";

    /**
     * Substituted for a null or empty part, so the assembled code always has the shape
     * ctrl+ope-err; with every part missing it is 0000-000.
     */
    private static final String DEFAULT_CTRL_CD = "00";
    private static final String DEFAULT_OPE_CD = "00";
    private static final String DEFAULT_ERR_CD = "000";

    /**
     * Maps message codes to Android string resource IDs: "1" to "45" go to numbered entries and
     * the three-digit codes each go to their own resource. It is filled once by an instance
     * initializer when the class loads. No key repeats, so no entry overwrites another.
     */
    private static Map<String, Integer> messageMap = new HashMap<String, Integer>() {
        {
            put("1", R.string.msg_err_api_01);
            put("2", R.string.msg_err_api_02);
            put("3", R.string.msg_err_api_03);
            put("4", R.string.msg_err_api_04);
            put("5", R.string.msg_err_api_05);
            put("6", R.string.msg_err_api_06);
            put("7", R.string.msg_err_api_07);
            put("8", R.string.msg_err_api_08);
            put("9", R.string.msg_err_api_09);
            put("10", R.string.msg_err_api_10);
            put("11", R.string.msg_err_api_11);
            put("12", R.string.msg_err_api_12);
            put("13", R.string.msg_err_api_13);
            put("14", R.string.msg_err_api_14);
            put("15", R.string.msg_err_api_15);
            put("16", R.string.msg_err_api_16);
            put("17", R.string.msg_err_api_17);
            put("18", R.string.msg_err_api_18);
            put("19", R.string.msg_err_api_19);
            put("20", R.string.msg_err_api_20);
            put("21", R.string.msg_err_api_21);
            put("22", R.string.msg_err_api_22);
            put("23", R.string.msg_err_api_23);
            put("24", R.string.msg_err_api_24);
            put("25", R.string.msg_err_api_25);
            put("26", R.string.msg_err_api_26);
            put("27", R.string.msg_err_api_27);
            put("28", R.string.msg_err_api_28);
            put("29", R.string.msg_err_api_29);
            put("30", R.string.msg_err_api_30);
            put("31", R.string.msg_err_api_31);
            put("32", R.string.msg_err_api_32);
            put("33", R.string.msg_err_api_33);
            put("34", R.string.msg_err_api_34);
            put("35", R.string.msg_err_api_35);
            put("36", R.string.msg_err_api_36);
            put("37", R.string.msg_err_api_37);
            put("38", R.string.msg_err_api_38);
            put("39", R.string.msg_err_api_39);
            put("40", R.string.msg_err_api_40);
            put("41", R.string.msg_err_api_41);
            put("42", R.string.msg_err_api_42);
            put("43", R.string.msg_err_api_43);
            put("44", R.string.msg_err_api_44);
            put("45", R.string.msg_err_api_45);

            put("852", R.string.msg_err_login_connect_state);
            put("863", R.string.msg_err_login_pass);
            put("864", R.string.msg_err_login_over_device);
            put("901", R.string.msg_err_connect_state);
            put("902", R.string.msg_err_dl_count);
            put("903", R.string.msg_err_dl_term);
            put("856", R.string.msg_err_booklet_open);
            put("851", R.string.msg_err_delete_content);
            put("860", R.string.msg_err_get_content_all);
            put("861", R.string.msg_err_get_contetnt);
            put("862", R.string.msg_err_dl_count_available);
            put("907", R.string.msg_err_lack_space);
            put("850", R.string.msg_err_get_from_aou);
            put("854", R.string.msg_err_load_page_connect_state);
            put("857", R.string.msg_err_get);
            put("904", R.string.msg_err_music_play);
            put("908", R.string.msg_err_pv_play);
            put("909", R.string.msg_err_uliza_play);
            put("905", R.string.msg_err_download);
            put("999", R.string.msg_err_system);
            put("865", R.string.msg_err_detail_user_no_data);
            put("853", R.string.msg_err_log_out_connect_state);
            put("855", R.string.msg_err_load_page);
        }
    };

    public static String getMessage(String errMsgCode, String errCode) {

        // An unmapped code, including null (HashMap accepts a null key), gives a null resId, and
        // the resource lookup is skipped.
        Integer resId = messageMap.get(errMsgCode);
        String message = resId != null ? StringResourceHelper.getString(resId.intValue()) : null;

        // Covers both an unmapped code and a null string returned from StringResourceHelper.
        if (message == null) {
            message = DEFAULT_ERR_MESSAGE;
        }
        // The message is used as a format string with errCode as its only argument. A text with %s
        // shows the code, while a text without it ignores the code, and a null errCode prints as
        // null. Example: code "999" with errCode "0102-123" gives that resource's text with
        // 0102-123 wherever it holds %s.
        Formatter fm = new Formatter();

        return fm.format(message, errCode).toString();
    }

    /**
     * Joins the control and operation codes, then a hyphen, then the error code, and any part that
     * is null or empty takes its default. Parts are copied as given, with no padding or length
     * check. Example: ("01", null, "123") gives 0100-123.
     */
    public static String getMessageErrorCode(String ctrlCode, String opeCode, String errorCode) {

        StringBuffer messageErrorCode = new StringBuffer();

        if (StringUtils.isNotNullOrEmpty(ctrlCode)) {
            messageErrorCode.append(ctrlCode);
        } else {
            messageErrorCode.append(DEFAULT_CTRL_CD);
        }

        if (StringUtils.isNotNullOrEmpty(opeCode)) {
            messageErrorCode.append(opeCode);
        } else {
            messageErrorCode.append(DEFAULT_OPE_CD);
        }

        messageErrorCode.append(SEPARATOR);

        if (StringUtils.isNotNullOrEmpty(errorCode)) {
            messageErrorCode.append(errorCode);
        } else {
            messageErrorCode.append(DEFAULT_ERR_CD);
        }

        return messageErrorCode.toString();

    }

}
