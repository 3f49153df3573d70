/*
 * Translates request failures into string error codes. errorOnFailureCode maps transport
 * exceptions to internal codes, and errorCodeMessage maps HTTP statuses to internal codes.
 * getApiErrorMessageCode narrows those internal codes to a smaller set of UI codes, so subclass
 * callbacks usually pass the result of one of the first two methods into the third.
 */
package jp.co.calnera.discpluslib.helper.api;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

/**
 * APIリクエスト基本クラス
 *
 */
public class APIBaseHelper {

    /**
     * リクエスト失敗時エラーコード返却(リクエストエラー判断参照)
     *
     * @param e IOException
     * @return String
     */
    protected static String errorOnFailureCode(IOException e) {
        // Any IOException other than the two checked subclasses falls through to 999.
        String ret = "999";
        if (e instanceof ConnectException) {
            ret = "655";
        } else if (e instanceof UnknownHostException) {
            ret = "656";
        }
        return ret;
    }

    /**
     * リクエストレスポンスコードからエラーコードを取得
     *
     * @param resCode
     * @return String
     */
    protected static String errorCodeMessage(int resCode) {
        // Any status not listed below, such as 302 or 206, yields 657.
        String ret = "657";
        if (resCode == APIConstants.STATUS_UNAUTHORIZED) {
            ret = "658";
        } else if (resCode == APIConstants.STATUS_NOTFOUND) {
            ret = "659";
        } else if (resCode == APIConstants.STATUS_INTERNAL_SERVER_ERROR) {
            ret = "660";
        }

        return ret;
    }

    /**
     * APIレスポンス戻り値のエラーコードからUI向けエラーコードを取得
     *
     * @param apiMessageCode String
     * @return String
     */
    public static String getApiErrorMessageCode(String apiMessageCode) {
        // Example: 655 or 656 from errorOnFailureCode, or 650, yield 901, while 657 to 660 from
        // errorCodeMessage all fall through to 999.
        if ("653".equals(apiMessageCode)) {
            return "850";
        } else if ("655".equals(apiMessageCode)
                || "656".equals(apiMessageCode)
                || "650".equals(apiMessageCode)) {
            return "901";
        }
        return "999";
    }
}
